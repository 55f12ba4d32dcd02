package oracle.ord.dicom.dtgrp;

import java.io.IOException;
import java.util.logging.Logger;

import oracle.ord.dicom.attr.UserAttrTag;
import oracle.ord.dicom.ds.DicomDataSet;
import oracle.ord.dicom.dt.DicomDt;
import oracle.ord.dicom.dt.DicomDtSQ;
import oracle.ord.dicom.engine.DicomAssertion;
import oracle.ord.dicom.engine.DicomException;
import oracle.ord.dicom.engine.DicomRuntimeException;
import oracle.ord.dicom.io.DicomInputStream;
import oracle.ord.dicom.io.DicomOutputStream;
import oracle.ord.dicom.io.DicomPrintWriter;

class DicomDtStrGrp extends DicomDtGrp implements Cloneable {
  private DicomDt m_value = null;;

  /*
   * The class that represents a string group. It wraps around DicomDt
   */
  DicomDtStrGrp(int data_type) {
    super();
    if (!checkType(data_type, DT_GRP_TYPE.STR_GRP))
      throw new DicomAssertion("Invalid code path, wrong" + " data type for StrGrp", 53599);

    m_data_type = data_type;
  }

  DT_GRP_TYPE getType() {
    return DT_GRP_TYPE.STR_GRP;
  }

  public Object clone() throws CloneNotSupportedException {
    DicomDtStrGrp grp = new DicomDtStrGrp(m_data_type);
    grp.m_value = m_value;
    return grp;
  }

  /*
   * Calculate the output length of the value
   * 
   * If m_value is null or invalid return 0;
   */
  public long calcOutputLen(DicomOutputStream os) throws DicomException {
    if (m_value == null)
      return 0;

    if (!m_value.isValid())
      return 0;

    int vLen = m_value.getByteLength(os);
    if (vLen == -1)
      return 4294967295L;

    if ((vLen & 1) == 1)
      vLen++;

    return vLen;
  }

  public void write(DicomOutputStream dos, long len) throws DicomException, IOException {
    if (m_value == null || !m_value.isValid())
      return;
    // m_value knows exactly what to do
    // according to whether len is indefinitem or whether len makes sense
    m_value.write(dos, len);
  }

  public void writeXML(DicomPrintWriter pw, int indentation) throws DicomException {
    if (m_value == null || !m_value.isValid() || (getNumItems() == 0)) {
      if (m_data_type != 19)
        pw.printNilAttribute();

      pw.printStartElement(null, true);
      return;
    }

    if (m_data_type == 19) {
      /*
       * Indentation for the element must take place before getting in
       * DicomAttribute (the top level of non-excp types) because otherwise the
       * indentation of the internal attributes will also be added.
       * 
       * Therefore m_value.writeXML must call with an indentation -1 which means
       * do not print any spaces. We will be adding newline char at the end and
       * that will make it look just about the same.
       */
      pw.printStartElementLn(null, true);
      m_value.writeXML(pw, -1);
    } else {
      pw.printStartElement(null, true);
      m_value.writeXML(pw, indentation);
    }

    return;
  }

  /*
   * We assume that:
   *  - there is no clash of data types
   *  - the input is always of DT_GRP_TYPE.STR_GRP
   */
  public boolean equals(Object grpObj) {
    DicomDtGrp grp = (DicomDtGrp) grpObj;

    if (grp.getType() != DT_GRP_TYPE.STR_GRP)
      throw new DicomRuntimeException("wrong code path, " + "incompatible data types.", 53599);

    if (m_data_type != grp.m_data_type)
      throw new DicomAssertion("wrong code path, forget to check canCompare.", 53599);

    DicomDtStrGrp other = (DicomDtStrGrp) grp;

    if (m_value == null) {
      return (other.m_value == null);
    }

    if (other.m_value == null)
      return false;

    int numVals = m_value.getNumEntry();
    int rNumVals = other.m_value.getNumEntry();

    if (numVals != rNumVals)
      return false;

    // the simple case when there is only 1 val (most cases)
    if (numVals == 1)
      return (m_value.compareTo(other.m_value) == 0);

    for (int i = 0; i < numVals; ++i) {
      if (!m_value.getAsString(i).equals(other.m_value.getAsString(i)))
        return false;
    }
    return true;
  }

  // This function must be checked very carefully to follow the same rules
  // as 'equals'. Otherwise, strange things will surely happen. We need
  // to guarantee obj1.equals(obj2) => obj1.hashCode() == obj2.hashCode()
  public int hashCode() {
    if (m_value == null) {
      return m_data_type;
    }
    return m_value.hashCode();
  }

  public int compareTo(DicomDtGrp grp) {
    if (grp.getType() != DT_GRP_TYPE.STR_GRP) {
      throw new DicomAssertion("Mismatching grp " + "type for comparing, forget to check canCompare?"
          , 53460);
    }

    DicomDtStrGrp other = (DicomDtStrGrp) grp;
    return m_value.compareTo(other.m_value);
  }

  public boolean contains(DicomDtGrp grp) {
    if (grp.getType() != DT_GRP_TYPE.STR_GRP)
      throw new DicomRuntimeException("Mismatching grp type" + " for contains op", 53460);

    DicomDtStrGrp other = (DicomDtStrGrp) grp;

    if (m_data_type != other.m_data_type)
      throw new DicomRuntimeException("incompatible data type", 53599);

    DicomDt dt = other.m_value;

    return m_value.contains(dt);
  }

  //continuation value is either containsValue or matches value
  public boolean containsOrNotEmpty(int n, UserAttrTag.TAG_FIELD tag, boolean isContains) {
    //if n is -1, check the value is not null for every non-null value in it
    //  otherwise, only check the index n item
    //for each non-null item check continuation value
    //return true at the 1st non-null oocurring value
    if (n != -1) {
      //only check the n-th item
      if (getNumItems() < n) {
        return false;
      }
      if (isContains)
        return m_value.contains((n - 1), tag);
      return m_value.notEmpty((n - 1), tag);
    }

    int numItems = getNumItems();
    for (int i = 0; i < numItems; ++i) {
      if (isContains) {
        if (m_value.contains(i, tag))
          return true;
      }
      else {
        if (m_value.notEmpty(i, tag))
          return true;
      }
    }
    return false;
  }

  public boolean matches(String regEx) {
    switch (m_data_type) {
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
    case 23: {
      if (m_value == null) {
        return false;
      }
      if (!m_value.isValid()) {
        DicomException.handleRuntimeException("Cannot regular expr match. Invalid values"
            , 53805, s_log);
        return false;
      }

      for (int i = 0; i < m_value.getNumEntry(); ++i) {
        String val = m_value.getAsString(i);
        if (!val.matches(regEx))
          return false;
      }
      return true;
    }
    case 12:
    case 21:
    case 27:
      throw new DicomAssertion("Invalid code path, wrong datatype", 53599);
    default:
      throw new DicomAssertion("Invalid code path "
          + "Forget to check matchSupported?", 53599);
    }
  }

  //it is not empty only when all values are set and not empty
  public boolean notEmpty() {
    if (m_value == null || !m_value.notEmpty())
      return false;
    return true;
  }

  /*
   * canCompare checks whether the grp can compare with the input grp.
   * 
   * Returns 0 if the input grp is not a string group or the data types
   * differ. If both sides hold exactly one valid value, the result is
   * whether the data type supports comparing; otherwise 1.
   * 
   * This function will not throw exceptions.
   */
  public int canCompare(DicomDtGrp grp) {
    if (grp.getType() != DT_GRP_TYPE.STR_GRP)
      return 0;
    DicomDtStrGrp strGrp = (DicomDtStrGrp) grp;

    if (m_data_type != grp.m_data_type)
      return 0;

    if (m_value == null || strGrp.m_value == null)
      return 1;

    if (!m_value.isValid() || !strGrp.m_value.isValid())
      return 1;

    if (m_value.getNumEntry() > 1 || strGrp.m_value.getNumEntry() > 1)
      return 1;

    return DicomDt.compareSupported(m_data_type);
  }

  public boolean addChild(DicomDt dt) throws DicomException {
    if (dt == null)
      return false;

    if (m_value == null) {
      m_value = dt;
      return true;
    }

    return m_value.merge(dt);
  }

  public boolean merge(DicomDtGrp grp) {
    if (grp.getType() != DT_GRP_TYPE.STR_GRP)
      throw new DicomRuntimeException("Mismatching grp type" + " for merging", 53460);

    DicomDtStrGrp other = (DicomDtStrGrp) grp;

    if (m_value == null) {
      m_value = other.m_value;
      return true;
    }

    if ((other.m_value == null) || (other.m_value.getNumEntry() == 0)) {
      return true;
    }

    return m_value.merge(other.m_value);
  }

  public int getNumItems() {
    if (m_value == null)
      return 0;
    return m_value.getNumEntry();
  }

  public int getVM() {
    // VM of SQ is always 1
    if (m_data_type == 19)
      return 1;
    return getNumItems();
  }

  public DicomDataSet getDataSet(int vm) {
    if (m_value == null)
      return null;
    try {
      DicomDtSQ tmp = (DicomDtSQ) m_value;
      return tmp.getDataSet(vm);
    }
    catch (DicomException e) {
    }
    return null;
  }

  public long getIntValue(int vm) {
    verifyNotNull("getIntValue");
    verifyScalar(vm, "getIntValue");

    return m_value.getAsLong(vm - 1);
  }

  public double getDoubleValue(int vm) {
    verifyNotNull("getDoubleValue");
    verifyScalar(vm, "getDoubleValue");

    return m_value.getAsDouble(vm - 1);
  }

  public String getStringValue(int vm, UserAttrTag.TAG_FIELD tag) {
    if (m_value == null) {
      return null;
    }

    verifyScalar(vm, "getStringValue");

    return (m_value.getAsString(vm - 1, tag));
  }

  public long[] getIntArrayValue() {
    // user should do verification
    return m_value.getAsLongs();
  }

  public double[] getDoubleArrayValue() {
    return m_value.getAsDoubles();
  }

  public String[] getStringArrayValue() {
    return m_value.getAsStrings();
  }

  public DicomDt getDtValue() {
    return m_value;
  }

  public void readVarLen(DicomInputStream dis) throws DicomException, IOException {
    if (m_data_type != 19) {
      // only SQ is expected to have a variable length
      DicomException.handleException("Found variable length attribute that" +
      		" is not SQ type", 53412, s_log);
    }
    read(dis, 4294967295L);
  }

  public String toString() {
    String outputStr = new String("");

    for (int i = 0; i < getNumItems(); ++i) {
      outputStr += " dt[" + i + "]:<" + m_value.getAsString(i) + "> ";
    }
    return outputStr;
  }

  private void verifyNotNull(String methodName) {
    if (m_value == null) {
      DicomException
          .handleRuntimeException("Cannot get a value from a null dt value, " + methodName
              + "."
          , 53016, s_log);
    }
  }

  private void verifyScalar(int vm, String methodName) {
    if (vm == -1 && m_value.getNumEntry() > 1) {
      DicomException.handleRuntimeException("Try to get a scalar from an array of values"
          , 53410, s_log);
    }
  }
  
  private static Logger s_log = Logger.getLogger("oracle.ord.dicom.dt.DicomDtStrGrp");
}
