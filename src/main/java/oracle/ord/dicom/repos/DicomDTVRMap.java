/*
 * Provides a cursor over a fixed table that maps VR numbers to their codes and type names. The
 * cursor starts before the first row, next advances it and reports whether a row exists, and the
 * getters read the current row. Getters are valid only after next has returned true, and reset
 * rewinds the cursor.
 */
package oracle.ord.dicom.repos;

class DicomDTVRMap
{
  /**
   * Each row holds the number as a string, the code and the type name. Numbers repeat: USS shares
   * 20 with SS, OWB shares 15 with OW, and EXTUN shares 0 with EX, so a number does not map back
   * to a single code.
   */
  private static final String[][] ORDDCM_VR_DT_MAP = { { "0", "EX", "EXCEPTION_TYPE" }, { "1", "AE", "APPLICATION_ENTITY" }, { "2", "AS", "AGE_STRING" }, { "3", "AT", "ATTRIBUTE_TAG" }, { "4", "CS", "CODE_STRING" }, { "5", "DA", "DATE" }, { "6", "DS", "DECIMAL_STRING" }, { "7", "DT", "DATE_TIME" }, { "8", "FL", "FLOAT_SINGLE" }, { "9", "FD", "FLOAT_DOUBLE" }, { "10", "IS", "INTEGER_STRING" }, { "11", "LO", "LONG_STRING" }, { "12", "LT", "LONG_TEXT" }, { "13", "OB", "OTHER_BYTE" }, { "14", "OF", "OTHER_FLOAT" }, { "15", "OW", "OTHER_WORD" }, { "16", "PN", "PERSON_NAME" }, { "17", "SH", "SHORT_STRING" }, { "18", "SL", "SIGNED_LONG" }, { "19", "SQ", "SEQUENCE" }, { "20", "SS", "SIGNED_SHORT" }, { "21", "ST", "SHORT_TEXT" }, { "22", "TM", "TIME" }, { "23", "UI", "UNIQUE_ID" }, { "24", "UL", "UNSIGNED_LONG" }, { "25", "UN", "UNKNOWN" }, { "26", "US", "UNSIGNED_SHORT" }, { "27", "UT", "UNLIMITED_TEXT" }, { "20", "USS", "SIGNED_SHORT" }, { "15", "OWB", "OTHER_WORD" }, { "0", "EXTUN", "EXTENDED_TYPE" } };
  /**
   * The table has 31 rows.
   */
  private static final int MAX = ORDDCM_VR_DT_MAP.length;
  private int current_pos = -1;

  /**
   * The first call moves the position to 0 and returns true. The 31st call reaches row 30 and
   * still returns true, and the 32nd returns false.
   */
  boolean next()
  {
    this.current_pos += 1;
    return this.current_pos < MAX;
  }

  String getVR()
  {
    return ORDDCM_VR_DT_MAP[this.current_pos][1];
  }

  String getDT()
  {
    return ORDDCM_VR_DT_MAP[this.current_pos][2];
  }

  /**
   * Parses the number string again on every call.
   */
  int getVR_NUM()
  {
    return Integer.parseInt(ORDDCM_VR_DT_MAP[this.current_pos][0]);
  }

  void reset()
  {
    this.current_pos = -1;
  }
}
