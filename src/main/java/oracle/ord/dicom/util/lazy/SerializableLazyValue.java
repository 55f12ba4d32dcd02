/*
 * A LazyValue that is also Serializable and only holds Serializable value types.
 */
package oracle.ord.dicom.util.lazy;

import java.io.Serializable;

public abstract class SerializableLazyValue<T extends Serializable> extends LazyValue<T>
    implements Serializable
{ }
