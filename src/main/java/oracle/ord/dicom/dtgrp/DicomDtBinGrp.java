/*
 * Keeps the values of one binary data type group in a growable array of DicomDt children, filled
 * by addChild, merge and read, which all append through addDtValue. Comparison, containment, regex
 * and emptiness checks walk the children, while value access, length calculation and output use
 * only the first child and warn, raise or write nothing when there are more. The constructor
 * accepts only data types that checkType maps to BIN_GRP, and equals and contains demand a BIN_GRP
 * of the same data type, so callers check canCompare first. m_num_children, not m_values.length,
 * bounds every loop over the array.
 */
package oracle.ord.dicom.dtgrp;

import java.io.IOException;
import java.util.logging.Logger;

import oracle.ord.dicom.attr.DicomAttrValue;
import oracle.ord.dicom.attr.UserAttrTag;
import oracle.ord.dicom.dt.DicomDt;
import oracle.ord.dicom.engine.DicomAssertion;
import oracle.ord.dicom.engine.DicomException;
import oracle.ord.dicom.engine.DicomRuntimeException;
import oracle.ord.dicom.io.DicomInputStream;
import oracle.ord.dicom.io.DicomOutputStream;
import oracle.ord.dicom.io.DicomPrintWriter;
import oracle.ord.dicom.util.Lazy;
import oracle.ord.dicom.util.LazyLogger;

/**
 * This class represents a group of Data Elements that have no textual
 * representation.
 *
 */
class DicomDtBinGrp extends DicomDtGrp implements Cloneable
{
  /**
   * Backing array: gets 5 slots on the first add and doubles when full; slots at or past
   * m_num_children are unused.
   */
  private DicomDt[] m_values = null;
  /**
   * Count of filled entries at the front of m_values.
   */
  int m_num_children = 0;

  private static LazyLogger s_log =
        new LazyLogger(Logger.getLogger("oracle.ord.dicom.dt.DicomDtStrGrp"));

  /**
   * constructor
   *
   * @param dt_type Data Type
   */
  DicomDtBinGrp(int dt_type)
  {
    // checkType accepts only 12, 13, 14, 15, 21, 25 and 27 for BIN_GRP; any other type, for
    // example 16, fails here.
    if (!checkType(dt_type, DT_GRP_TYPE.BIN_GRP))
    {
      throw new DicomAssertion("Invalid code path, wrong data type for BinGrp" ,
                               53599);
    }
    m_data_type = dt_type;
  }

  @Override
  DT_GRP_TYPE getType()
  {
    return DT_GRP_TYPE.BIN_GRP;
  }

  @Override
  public boolean equals(Object grp)
  {
    // Callers must pass a DicomDtGrp of the same group and data type; a mismatch raises an
    // assertion rather than returning false.
    DicomDtGrp dtGrp = (DicomDtGrp)grp;
    if (dtGrp.getType() != DT_GRP_TYPE.BIN_GRP)
    {
      throw new DicomAssertion("wrong code path, incompatible data types." ,
                               53599);
    }

    if (m_data_type != dtGrp.m_data_type)
    {
      throw new DicomAssertion("wrong code path, forget to check canCompare." ,
                               53599);
    }

    DicomDtBinGrp binGrp = (DicomDtBinGrp)dtGrp;

    if (m_num_children != binGrp.m_num_children)
    {
      return false;
    }

    // Children are compared by position, so the same values in a different order are not equal.
    for(int i = 0; i< m_num_children; i++)
    {
      if(m_values[i].compareTo(binGrp.m_values[i]) != 0)
        return false;
    }
    return true;
  }

  @Override
  public int hashCode()
  {
    // Uses only data type and child count, which equals never contradicts; type 12 with 2 children
    // hashes to 12 + 31 * 2 = 74. With a null array the count is 0, so both branches agree.
    if(m_values == null)
      return m_data_type;
    else
      return m_data_type + 31 * m_num_children;
  }

  @Override
  public Object clone() throws CloneNotSupportedException
  {
    DicomDtBinGrp dup = new DicomDtBinGrp(m_data_type);
    // The copy gets its own array of the same capacity but shares the DicomDt children, so later
    // appends to either group leave the other's array alone.
    dup.m_values = (m_values == null) ? null : new DicomDt[m_values.length];
    for(int i=0; i<m_num_children; i++)
      dup.m_values[i] = m_values[i];

    dup.m_num_children = m_num_children;
    return dup;
  }

  @Override
  public boolean contains(DicomDtGrp other)
  {
    if(other.getType() != DT_GRP_TYPE.BIN_GRP)
      throw new DicomAssertion("Mismatching grp type for contains op",
                              53460);
    DicomDtBinGrp binGrp = (DicomDtBinGrp)other;
    if(m_data_type != other.m_data_type)
    {
      throw new DicomAssertion("incompatible data type", 
                             53599);
    }
    // Every child of the other group must be contained by at least one child here; an empty other
    // group gives true.
    for(int i=0; i<binGrp.m_num_children; i++)
    {
      boolean contained = false;
      for(int j=0; j< m_num_children; j++)
      {
        if(m_values[j].contains(binGrp.m_values[i]))
        {
          contained=true;
          break;
        }
      }
      if(!contained)
          return false;
    }
    return true;
  }

  @Override
  public boolean containsOrNotEmpty(int numItems,
                                    UserAttrTag.TAG_FIELD field,
                                    boolean checkContains)
  {
    // numItems of -1 means any child may satisfy the check. Otherwise the entry count must reach
    // numItems and only a single child is checked; a child with 2 entries and numItems 3 gives
    // false.
    if (numItems != -1)
    {
      int valueCount = getNumItems();
      if(valueCount < numItems)
        return false;

      if(m_num_children == 1)
      {
        if(checkContains)
          return m_values[0].contains(field);
        else
          return m_values[0].notEmpty(field);
      }
      else
      {
        throw new DicomAssertion("Invalid code path, " +
            "cannot evaluate  notEmpty or contains op on multiple " +
            "non-mergable dt values",
               53599);

      }
    }

    // Check if any value inside this group satisfies the op.
    for(int i=0; i< m_num_children; i++)
    {
        if(checkContains)
        {
          if(m_values[i].contains(field))
            return true;
        }
        else if (m_values[i].notEmpty(field))
          return true;
    }
    return false;
  }

  @Override
  public boolean matches(String regex)
  {
    // Types in the first list support regex matching but are never binary groups. Of the binary
    // types, only 12, 21 and 27 match: each child's first entry, read as a string, must match, and
    // an empty group gives false.
    switch(m_data_type)
    {
    case 1:
    case 2:
    case 3:
    case 4:
    case 5:
    case 7:
    case 11:
    case 16:
    case 17:
    case 22:
    case 23:
            throw new DicomAssertion("Invalid code path, wrong datatype",
                                          53599);

    case 12:
    case 21:
    case 27:
      {
        if(m_num_children == 0)
          return false;

        for(int i = 0; i< m_num_children; i++)
        {
          if(!m_values[i].isValid())
          {
             DicomException.handleRuntimeException(
                           "Cannot regular expr match. Invalid values",
                             53805, s_log);
            // Covers the case where handleRuntimeException returns instead of throwing.
            return false;
          }
          String curVal = m_values[i].getAsString(0);
          if(!curVal.matches(regex))
            return false;
        }
      }
      break;
    default:
        throw new DicomAssertion(
                "Invalid code path Forget to check matchSupported?",
                                          53599);
    }
    return true;
  }

  /**
   * Checks if the value of this dt group satisfies not empty condition.
   *
   * @return True if the value exists.
   */
  @Override
  public boolean notEmpty()
  {
    for(int i=0; i<m_num_children; i++)
    {
      if(m_values[i] != null && m_values[i].notEmpty())
        return true;
    }
    return false;
  }

  @Override
  public boolean isLongAttr()
  {
    if(m_num_children < 1)
      return false;

    try
    {
      // A first child with one entry never counts as long; otherwise it is long when its byte
      // length, measured with no stream, exceeds SKIP_LEN.
      if(m_values[0].getNumEntry() == 1)
      {
        return false;
      }

      return (m_values[0].getByteLength(null) >
                                         DicomAttrValue.SKIP_LEN);
    }
    catch(Exception e)
    {
      throw new DicomAssertion(
           "Invalid code path, check longAttr", e,
                                          53599);
    }
  }

  @Override
  public int canCompare(DicomDtGrp other)
  {
    if(other.getType() != DT_GRP_TYPE.BIN_GRP)
      return 0;

    DicomDtBinGrp binGrp = (DicomDtBinGrp)other;
    if(m_data_type != binGrp.m_data_type )
      return 0;
    // Returns 0 for a different group or data type and 1 when either side lacks exactly one child
    // or holds an invalid value. Otherwise the result comes from DicomDt.compareSupported.
    if (m_num_children == 1 && binGrp.m_num_children == 1)
    {
      // Skipped or error values cannot be compared.
      if(m_values[0].isValid() && binGrp.m_values[0].isValid())
        return DicomDt.compareSupported(m_data_type);
      else
        return 1;
    }
    else
      return 1;
  }

  @Override
  public boolean addChild(DicomDt child) throws DicomException
  {
    // A null child is ignored and reported with false rather than an exception.
    if(child == null)
      return false;

    addDtValue(child);
    return true;
  }

  @Override
  public boolean merge(DicomDtGrp other)
  {
    if(other.getType() != DT_GRP_TYPE.BIN_GRP)
    {
      final DicomDtGrp source = other;
      s_log.warning(new Lazy<String>() {
        @Override
        public String force() {
          return "try to merge incompatible dt grp "
                               + source.getType() + " to BIN_GRP.";
        }
      });
      DicomException.handleRuntimeException(
            "Mismatching grp type for merging",
              53408, s_log);
      return false;
    }
    DicomDtBinGrp binGrp = (DicomDtBinGrp)other;
    for(int i=0; i<binGrp.m_num_children; i++)
    {
      // Children of the source are appended after the existing ones, keeping their order.
      addDtValue(binGrp.m_values[i]);
    }
    return true;
  }

  /**
   * getStringValue
   *
   * @param index Index
   * @return String value
   */
  @Override
  public String getStringValue(int index, UserAttrTag.TAG_FIELD field)
  {
    if (m_values == null || m_num_children==0)
      return null;

    if (m_num_children>1)
    {
      DicomException.handleRuntimeException(
           "Try to get String value from an array of non-mergeable values",
            53410, s_log);
    }

    // Callers pass a 1-based index, so index 1 reads entry 0 of the only child.
    return m_values[0].getAsString(index-1, field);
  }

  @Override
  public DicomDt getDtValue()
  {
      if (m_num_children==0)
        return null;
      else if (m_num_children>1)
      {
        throw new DicomRuntimeException(
              "Invalid code path, " +
                        "try to get dt value from an array of non-mergable type",
          53599);
      }
      else
        return m_values[0];
  }

  /** Returns the number of items. */
  @Override
  public int getNumItems()
  {
      if (m_num_children>1)
      {
        //on dataset, or multiple dt values. should not get to here.
        throw new DicomRuntimeException(
            "Invalid code path, " +
                                  "try getItemNum from multivalued non-mergable dtGrp",
             53599);
      }
      else if (m_num_children==0)
      {
        // no value.
        return 0;
      }
      return m_values[0].getNumEntry();
  }

  /** Returns the VM. */
  @Override
  public int getVM()
  {
    // Always 1; more than one child only adds a warning.
    if (m_num_children > 1)
    {
      //Do not call this method for multivalued dt.
      s_log.warning("Multiple Dt values  (VM.gt.1) in a non-mergable type.");
      return 1;
    }
    return 1;
  }

  @Override
  public void readVarLen(DicomInputStream stream)
                  throws DicomException, IOException
  {
    // Only data types 25, 13 and 15 are expected with undefined length; others go to
    // handleException.
    if (!(m_data_type == 25 ||
          m_data_type == 13 ||
          m_data_type == 15))
    {
      DicomException.handleException(
             "Found variable length attribute that is not UN type",
                           53412, s_log);
    }
    // Scans forward to the end of the undefined-length value, measures the bytes consumed, seeks
    // back and reads them as a fixed length. A start at 100 and an end at 164 give len 64.
    long position = stream.getFilePointer();
    stream.readOrSkipVarLenSeq(false);

    //calculate the length of the undefined length
    long len = stream.getFilePointer() - position;
    int seek_len = stream.getSeekLength();
    // Values longer than the seek length or reaching SKIP_LEN cannot be re-read after the seek
    // back, so they are rejected.
    if(seek_len >= 0 && (seek_len < len || len >= DicomAttrValue.SKIP_LEN))
    {
      throw new DicomAssertion(
                            "Not implemented",
                            53992);
    }
    stream.seek(position);

    read(stream, len);
  }

  @Override
  public long calcOutputLen(DicomOutputStream stream) throws DicomException
  {
    if(m_num_children>1)
    {
      throw new DicomAssertion(
            "Invalid code path, " +
                                "cannot write multi valued DtBinGrp type",
           53599);
    }
    if(m_num_children == 0)
      return 0;

    int len = m_values[0].getByteLength(stream);
    // A byte length of -1 marks undefined length, written as the 0xFFFFFFFF length field that
    // DICOM uses for it.
    if(len == -1)
      return 4294967295L;

    // DICOM value lengths are even, so an odd length such as 7 is padded to 8.
    if((len & 1) == 1)
      len++;
    return len;
  }

  @Override
  public void write(DicomOutputStream stream, long outputLen)
                                      throws DicomException, IOException
  {
    // Writes only with exactly one child; an empty or multi-valued group writes nothing.
    if (m_num_children != 1)
      return;

    m_values[0].write(stream, outputLen);
  }

  @Override
  public void writeXML(DicomPrintWriter pw, int flag) throws DicomException
  {
    // An empty group or an invalid first value is exported as a nil element.
    if (m_num_children==0 || m_values==null || !m_values[0].isValid())
    {
      pw.printNilAttribute();
      pw.printStartElement(null, true);
      return;
    }

    if(m_num_children > 1)
    {
      final int os = m_num_children;
      s_log.warning(new Lazy<String>() {
        @Override
        public String force() {
          return "Try to export " + os
                                    + " multi-valued DtBinGrp type to XML.";
        }
      });
    }
    // With several children, only the first is exported, after the warning above.
    pw.printStartElement(null, true);
    m_values[0].writeXML(pw, 0);
    return;
  }

  @Override
  public String toString()
  {
    String retStr = new String("DtBinGrp with " + m_num_children + " values.");
    for (int i=0; i<m_num_children; i++)
    {
      retStr += "[ " + i + ": " + m_values[i].toString() + "], ";
    }
    return retStr;
  }

  /**
   * Adds a new value to the array of values
   *
   * @param dtValue new Dt value.
   */
  private void addDtValue(DicomDt dtValue)
  {
    // The first add reuses an existing array, as after cloning an empty group, and allocates 5
    // slots only when none exists.
    if(m_num_children == 0)
    {
      // no child,
      m_num_children=1;
      if(m_values == null)
      {
        m_values = new DicomDt[5];
      }
      m_values[0] = dtValue;
      return;
    }

    // Grows as soon as the array fills, so a free slot is always left for the next append; the
    // fifth add makes the count 5 equal to length 5 and the array doubles to 10.
    m_values[m_num_children++] = dtValue;
    int origNum = m_values.length;

    if (m_num_children == origNum)
    {
      // need to increase.
      DicomDt [] dtValues = new DicomDt[origNum*2];

      // copy old where they should be
      for (int i=0; i<origNum; ++i)
        dtValues[i] =  m_values[i];
      m_values = dtValues;
    }
  }
}
