package oracle.ord.dicom.util.parsing;

import java.nio.ByteBuffer;
import java.util.ArrayList;

import oracle.ord.dicom.util.type.UnitType;

/**
 * A SimpleParser that consumes its bytes and returns the unit value.
 * 
 * 
 */
public class UnitParser extends SimpleParser<UnitType> {
  /**
   * Constructor, passes parameters unchanged to SimpleParser.
   * 
   * @param size
   *          The size of the unit, in bytes
   */
  public UnitParser(final int size) {
    super(size, size);
  }

  @Override
  protected UnitType processBuffer(final ArrayList<ByteBuffer> buffer) {
    return UnitType.instance;
  }
}
