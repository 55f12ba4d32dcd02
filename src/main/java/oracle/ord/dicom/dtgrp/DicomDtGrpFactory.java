/*
 * Picks the group class for a data type code: 0 gives an exception group, the listed codes give a
 * binary group, and any other code gives a string group; skip and exception groups can also be
 * built directly.
 */
package oracle.ord.dicom.dtgrp;

public class DicomDtGrpFactory {
  public static DicomDtGrp createDtGrp(int data_type) {
    switch (data_type) {
    case 0:
      return new DicomDtExcpGrp(data_type);
    // binary group
    case 12:
    case 13:
    case 14:
    case 15:
    case 21:
    case 25:
    case 27:
      return new DicomDtBinGrp(data_type);
    default:
      return new DicomDtStrGrp(data_type);
    }
  }

  public static DicomDtGrp createSkipGrp(int data_type, long lenToSkip) {
    return new DicomDtSkipGrp(data_type, lenToSkip);
  }

  public static DicomDtGrp createExcpGrp(int data_type) {
    return new DicomDtExcpGrp(data_type);
  }

  public static DicomDtGrp createExcpGrp(DicomDtGrp prevGrp) {
    return new DicomDtExcpGrp(prevGrp);
  }

}
