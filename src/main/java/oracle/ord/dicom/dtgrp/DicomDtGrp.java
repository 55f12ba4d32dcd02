package oracle.ord.dicom.dtgrp;

import java.io.IOException;
import java.util.logging.Logger;

import oracle.ord.dicom.attr.UserAttrTag;
import oracle.ord.dicom.ds.DicomDataSet;
import oracle.ord.dicom.dt.DicomDt;
import oracle.ord.dicom.engine.DicomAssertion;
import oracle.ord.dicom.engine.DicomException;
import oracle.ord.dicom.io.DicomInputStream;
import oracle.ord.dicom.io.DicomOutputStream;
import oracle.ord.dicom.io.DicomPrintWriter;
import oracle.ord.dicom.util.Lazy;
import oracle.ord.dicom.util.LazyLogger;

/**
 * This class represents a data type group. Since a dicom data element's value 
 * field may be empty, VR, two and four bytes, VL, an original value, or raw 
 * data, we need to group them in one class in order to be able to parse them 
 * into an organize object-oriented object. For example, a planar configuration 
 * tag (0x28,0x6) is a unsigned short integer with a length of 2 bytes; a window 
 * center tag (0x28,0x1050) is a decimal string type, whose length can be 
 * categorized into different groups.
 *
 */
public abstract class DicomDtGrp implements Comparable<DicomDtGrp>, Cloneable
{

  enum DT_GRP_TYPE
  {
    // Attribute values that can be converting into numeric types.
    // For a compound type, this represents all values bound to this tag.
    // The purpose of having this is to compare and retrieve group of
    // values more efficiently.
    BIN_GRP,
    
    // Attribute values that are not binary type.
    STR_GRP,
    
    // Attribute values that are corrupted. Eg. bad length, or invalid
    // date. 
    EXCP_GRP,
    
    // Attribute values that are skipped.
    SKIP_GRP
  }

  /**
   * Dicom data type
   */
  int m_data_type;
  
  // Note: in case you need to display this in XML. The first extra space in the front
  //       is necessary.
  static final String NIL_ATTRIBUTE= " xsi:nil=\"true\"";
  
  private static LazyLogger s_log =
        new LazyLogger(Logger.getLogger("oracle.ord.dicom.dt.DicomDtGrp"));


  abstract DT_GRP_TYPE getType();

  @Override
  public boolean equals(Object grp)
  {
    DicomException.handleRuntimeException(
                          "Cannot check equalness. Skipped or invalid values",
                              53805, s_log);
    return false;
  }

  @Override
  public int hashCode()
  {
    return 0;
  }

  @Override
  public int compareTo(DicomDtGrp dtGrp)
  {
    DicomException.handleRuntimeException(
                          "Cannot compare. Skipped or invalid values",
                              53805, s_log);
    return -1;
  }

  /**
   * Can the two dt groups be compared.
   *
   * @param dtGrp
   * @return True if they can be compared.
   */
  public int canCompare(DicomDtGrp dtGrp)
  {
    return 0;
  }

  /**
   * Checks if this contains the other dt group.
   *
   * @param other DT group
   * @return True if the value of this dtGrp contains the given dt value.
   */
  public boolean contains(final DicomDtGrp other)
  {
    s_log.finest(new Lazy<String>() {
      @Override
      public String force() {
        return " check " + getType() + " contains "
                                  + other.getType();
      }
    });
    DicomException.handleRuntimeException(
                            "Cannot check contains op. Skipped or invalid values",
                              53805, s_log);
    return false;
  }

  /**
   * Checks if this value contains the given dt value. The dt value can be an array
   * This method is called in the following cases: the dt group can contain a
   * large number of values; we should give up checking if the match fails.
   *
   * @param numVals Number of values.
   * @param field Field to be checked
   * @param containsOp True if it is contains operator. false for non
   *                   blank operator
   * @return True if the value of this dt group contains the given dt value.
   */
  public boolean containsOrNotEmpty(int numVals, UserAttrTag.TAG_FIELD field,
                                           boolean containsOp)
  {
    if(numVals <= 1 && field == UserAttrTag.TAG_FIELD.NONE && containsOp)
    {
       return true;
    }
    DicomException.handleRuntimeException(
                           "Cannot check contains value. Skipped or invalid values",
                              53805, s_log);
    return false;
  }

  /**
   * Checks if the value of this dt group matches the given pattern. The value can 
   * be a fixed value, or a regular expression pattern.
   *
   * @param pattern Pattern
   * @return True if matched
   */
  public boolean matches(String pattern)
  {
    DicomException.handleRuntimeException(
                    "Cannot regular expr match. Skipped or invalid values",
                      53805, s_log);

    return false;
  }
  
  /**
   * Checks if the given data type supports regular expression match.
   *
   * @param dtType
   * @return true if regular expression comparison is supported.
   */
  public static boolean matchSupported(int dtType)
  {
    switch(dtType)
    {
    case 1:
    case 2:
    case 3:
    case 4:
    case 5:
    case 7:
    case 11:
    case 12:
    case 16:
    case 17:
    case 21:
    case 22:
    case 23:
    case 27:
      return true;
    }

    return false;
  }

  /**
   * Checks if the value of this dt group satisfies not empty condition.
   *
   * @return True if the value exists.
   */
  public abstract boolean notEmpty();

  /**
   * Gets the length of the value of this dt group. 
   *
   * @return Length of this dt value.
   */
  public int getNumItems()
  {
    return -1;
  }

  /**
   * Get data type of the dt group
   * @return data type
   */
  public int getDataType()
  {
    return m_data_type;
  }

  /**
   * Returns the number of items. 
   *
   * @return number of items
   */
  public int getVM()
  {
    switch (m_data_type)
    {
       case 12:
       case 13:
       case 14:
       case 15:
       case 19:
       case 21:
       case 25:
       case 27:
        return 1;
    }
    return -1;
  }

  /**
   * Adds a new value to the array of values
   *
   * @param dtValue new Dt value.
   */
  public boolean addChild(DicomDt dtValue) throws DicomException
  {
    if (dtValue.getDtType() != m_data_type )
    {
      throw new DicomException(
             "Mismatching data type for merging",
                  53460);
    }
    DicomException.handleException(
                            "Cannot add a dt " + dtValue +
                             " to " + "skipped or invalid values"
                              ,53406, s_log);
    return false;
  }

  /**
   * Merge a DtGrp to the current group. Eg. if there are two 'MONOCHROME1' 
   * values for a compound tag like (0008,0000) Group len, then merge these 
   * values into a single string 'MONOCHROME1'.
   *
   * @param sourceGrp Source DtGrp.
   * @return success
   */
  public boolean merge(final DicomDtGrp sourceGrp)
  {
    if(sourceGrp.m_data_type != m_data_type)
    {
      s_log.finest(new Lazy<String>() {
        @Override
        public String force() {
          return "dt grp source " + sourceGrp.m_data_type + " dt type dest " + m_data_type;
        }
      });
      throw new DicomAssertion("Mismatching data type for merging" , 
                             53460);
    }

    s_log.finest(new Lazy<String>() {
      @Override
      public String force() {
        return "current type " + getClass().getSimpleName()
                     + " targe type " + sourceGrp.getClass().getSimpleName();
      }
    });
    DicomException.handleRuntimeException(
                           "Cannot add a dt to skipped or invalid values",
                           53410,
                           s_log);
    return false;
  }


  /**
   * Whether this value should be treated as a long attribute.
   *
   * @return True when it is a long attribute.
   */
  public boolean isLongAttr()
  {
    return false;
  }

  /**
   * Gets the dataset.
   * @param index
   * @return
   */
  public DicomDataSet getDataSet(int index)
  {
    if(19 != m_data_type)
    {
      throw new DicomAssertion("Mismatching data type for getDataSet" ,
                                            53460);
    }
    DicomException.handleRuntimeException("Cannot get a dataset" +
                     " from a skipped or an invalid value",
                             53406,
                             s_log);
     return null;
  }

  /**
   * Get Integer value.
   * @param index
   * @return
   */
  public long getIntValue(int index)
  {
    checkGetValue("getIntValue");
    return -1;
  }
  
  /**
   * Get double value.
   * @param index
   * @return
   */
  public double getDoubleValue(int index)
  {
    checkGetValue("getDoubleValue");
    return -1.0;
  }
  
  /**
   * getStringValue
   *
   * @param index Index
   * @param field Field
   * @return String value
   */
  public String getStringValue(int index, UserAttrTag.TAG_FIELD field)
  {
    s_log.finest(new Lazy<String>() {
      @Override
      public String force() {
        return "Cannot get String value(s) from " + getType() + " type";
      }
    } );
    return null;
  }

  /**
   * Returns the DtValue. This method is usually called when the dt
   * value has a length of 1; or, the data type is binary type. For
   * other cases, we may create and return an array of dt values.
   * This way, we can avoid creating expensive array object when not
   * necessary.
   *
   * @return DT value.
   */
  public DicomDt getDtValue()
  {
    s_log.finest(new Lazy<String>() {
      @Override
      public String force() {
        return "try to get dt value from invalid dtGrp type + <" +
                   getType() + ">";
      }
    });
    return null;
  }

  /**
   * Returns the value of the dt as array of integers.
   *
   * @return array of int values
   */
  public long[] getIntArrayValue()
  {
    checkGetValue("getIntArrayValue");
    return null;
  }
  
  /** Returns the value of the dt as double array.
   *
   * @return array of double values
   */
  public double[] getDoubleArrayValue()
  {
    checkGetValue("getDoubleArrayValue");
    return null;
  }
  
  /**  Returns the value of the dt as String array.
   *
   * @return array of String values
   */
  public String[] getStringArrayValue()
  {
    checkGetValue("getStringArrayValue");
    return null;
  }

  /**
   * For skipped tags, this field is used to set
   * the length of the tag. It increases the dt group
   * length by the value of length.
   *
   * @param length Skipped length
   */
  public void setSkipLength(long length)
  {
    final DicomDtGrp obj = this;
    
    s_log.finest(new Lazy<String>() {
      @Override
      public String force() {
        return "current dtgrp type " + obj.getType();
      }
    });

    throw new DicomAssertion(
                           "Wrong code path, cannot set skip length " +
                           "for a dt group that is not " +
                           "DtSkipGrp instance",
                           53599);

  }

  /** For error dt groups, this field keeps raw data read
   *  from the binary input stream.
   * @param data
   * @param isLE
   */

  public void setRawData(byte[] data, boolean isLE)
  {
    throw new DicomAssertion(
                            "Wrong code path, cannot set raw bytes " +
                            "for a dt group that is not " +
                            "DtExcpGrp instance",
                            53599);
  }
    
  /**
   * For error dt groups, this field sets the exception that cause failure.
   * @param cause
   */

  public void setCause(Throwable cause)
  {
    throw new DicomAssertion(
                            "Wrong code path, cannot set cause " +
                            "for a dt group that is not " +
                            "DtExcpGrp instance",
                            53599);
  }

  // I/O related methods.

  /**
   * Method for undefined length attributes, reads the entire sequence
   * in an internal data structure so that we may
   * have a 'clean' copy of the buffer. No alignment checks occur.
   * We also do not check stream ends here. This part should be implemented
   * in the invoking piece.
   *
   * @param inputStream input stream
   */
  public void readVarLen(DicomInputStream inputStream)
                        throws DicomException, IOException
  {
    throw new DicomAssertion(
                            "Invalid code path, " +
                            "DtGrp cannot read from binary stream",
                            53599);
  }
  /**
   * Read from the input stream given the attribute length.
   * @param inputStream
   * @param length
   */
  public void read(DicomInputStream inputStream,
                   long length) throws DicomException, IOException
  {
    DicomDt dt = DicomDt.create(m_data_type);
    dt.read(inputStream, length);
    this.addChild(dt);
    if(!dt.isValid())
    {
      s_log.finer("Found invalid dt value");
    }
    return;
  }

  /**
   * Calculates the length of the attribute for output.
   *
   * @param stream DicomOutputStream
   * @return outputLen
   */
  public long calcOutputLen(DicomOutputStream stream)
                                            throws DicomException
  {
    throw new DicomAssertion(
                "Invalid code path, " +
                "cannot calculate output length for DtGrp type",
                 53599);
  }


  /**
   * Writes the value of the dicom attribute into an output stream.
   * Writes are always sequential. We always subtract the octets we write
   * to the stream, from outputLen. At the end, outputLen should return 0.
   *
   * @param outputStream Output stream
   * @param outputLen Output length
   */
  public void write(DicomOutputStream outputStream,
                    long outputLen) throws DicomException, IOException
  {
    throw new DicomAssertion(
                              "Invalid code path, " +
                              "cannot write DtGrp or skipped grp type",
                              53599);
  }

 /**
  * Writes the value of DtGrp to an XML formate file. * *
  * @param pw PrintWriter
  * @param outputFlags Output flags
 * @throws DicomException 
  */
 public void writeXML(DicomPrintWriter pw, int outputFlags)
           throws DicomException
 {
   throw new DicomAssertion(
                             "Invalid code path, " +
                             "cannot export DtGrp or skipped grp type to XML",
                             53599);
 }

  @Override
  public Object clone() throws CloneNotSupportedException
  {
    throw new CloneNotSupportedException();
  }

  boolean checkType(int dataType, DT_GRP_TYPE grpType)
  {
    if (grpType == DT_GRP_TYPE.SKIP_GRP)
    {
       return (dataType != 0);
    }
    switch (dataType)
    {
      case 0:
        //0 is used when constructing a dicom exception group.
        return grpType == DT_GRP_TYPE.EXCP_GRP;
      case 12:
      case 13:
      case 14:
      case 15:
      case 21:
      case 25:
      case 27:
        return grpType == DT_GRP_TYPE.BIN_GRP;
    }
    return grpType == DT_GRP_TYPE.STR_GRP;
  }

  private void checkGetValue(String  methodName)
  {
    DicomException.handleRuntimeException(
                           "Cannot get value(s) from a binary type, " +
                           "a skipped or an invalid value",
                           53406, 
                           s_log);
  }
}
