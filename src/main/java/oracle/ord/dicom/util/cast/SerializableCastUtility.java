package oracle.ord.dicom.util.cast;

import java.io.Serializable;

/**
 * A cast that is also Serializable
 */
public interface SerializableCastUtility <B, A> extends CastUtility <B,A>, Serializable
{}
