/*
 * Loads private dictionary attributes from the fixed-width resource ordcmpv.txt into the shared
 * DicomDict. parse reads 88-byte records while the stream reports bytes available and slices each
 * into tag, definer, VR, VM and a retired digit. It derives the VR number and datatype name
 * through DicomDictAttr and adds one DicomDictAttr per record, stamped with the class's fixed UID
 * constant. Errors become a single DicomRuntimeException, thrown after the stream is closed.
 */
package oracle.ord.dicom.repos;

import java.io.EOFException;
import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.ord.dicom.engine.DicomRuntimeException;
import oracle.ord.dicom.util.LazyLogger;

/**
 * DicomPrvDictDoc represents the internal Private Dictionary doc
 * 
 *
 */
public class DicomPrvDictDoc extends DicomDoc {

  private static LazyLogger s_logger = 
    new LazyLogger(Logger.getLogger("oracle.ord.dicom.repos.DicomPrvDictDoc"));

  private static final String ORACLE_DEFINER = "ORACLE";
  private static final String ORACLE_UID = "1.2.826.0.1.3680043.2.1170.9";
  

  /**
   * Allocate an instance and read the DICOM Private Dictionary document

   * @param docId Private Dict doc id
   */
  public DicomPrvDictDoc(String docId) {
    super(docId, 22);
  }


  void parse() {

    String tag, name, definer, vm, dtName, vr;
    int vrNum, retired, isWildcard;

    DicomRuntimeException e = null;

    DicomDict dict = DicomDict.getDicomDict();

    s_logger.finest("Get reader for prv dict");

    InputStream in = getResource("ordcmpv.txt");

    byte[] buffer;

    s_logger.finest("Parsing prv dict");

    try {
      while (in.available() > 0) { 

        // fixed-size record: tag(8) definer(64) vr(5) vm(10) retired(1)
        buffer = readBytes(in, 88);

        if (s_logger.isLoggable(Level.FINEST)) {
          s_logger.finest("bytesRead: " + buffer.length); 
        }

        // Records carry no name field, so every private attribute is added with a null name.
        name = null;

        // The 8-byte tag is kept untrimmed, unlike the padded fields after it; offsets run 0-7
        // tag, 8-71 definer, 72-76 VR, 77-86 VM, 87 retired.
        tag = new String(buffer, 0, 8, "US-ASCII");

	definer = 
           new String(buffer, 8, 
                      64, "US-ASCII").trim();

        vr = new String(buffer, 72, 
			5, "US-ASCII").trim();

        vm = new String(buffer, 
                        77, 10, 
			"US-ASCII").trim();

        // Subtracting 48, the ASCII code of '0', turns the digit byte into its value: '1' gives 1,
        // '0' gives 0.
        retired = ((int) buffer[87]) - 48;

        // getDtName receives both the VR text and its number; any exception it raises that is not
        // a DicomRuntimeException lands in the generic catch below and is wrapped.
        vrNum = DicomDictAttr.getVrNum(vr);
        dtName = DicomDictAttr.getDtName(vr, vrNum);

	isWildcard = 0; // No prv attr is a wildcard by default

        if (DicomDictAttr.isWildcardTag(tag)) {
          isWildcard = 1;
        }

        if (s_logger.isLoggable(Level.FINEST)) {
          s_logger.finest("Tag= " + tag + ", " + "name= " + name +
                          ", " + "definer= " + definer + ", " + 
                          "vrNum= " + vrNum + ", " + "vm= " + vm + ", " + 
                          "retired= " + retired + ", " + "dtName= " + 
                          dtName);

        }

	// The definer comes from the record itself, while the UID is always the class constant.
	dict.add(new DicomDictAttr(tag, definer, 
                               DicomDictAttr.getNextVal_paId(),
                               DicomDictAttr.getNextVal_daId(), 
                               name, vrNum, vm,  retired, isWildcard,
                               ORACLE_UID, dtName));

      } // end-while

    } catch (EOFException eOFX) {

      e = new DicomRuntimeException("Prv Dict parsing failed, " + 
				    "did not read 88 bytes", eOFX, 
				    53990);

    } catch (DicomRuntimeException dicomEx) {
      // This catch sits ahead of the generic handler, so an existing DicomRuntimeException keeps
      // its own message and code instead of being rewrapped.
      e = dicomEx;
    } catch (Exception exception) {
      e = new DicomRuntimeException("Prv Dict parsing failed: ", 
				    exception, 
				    53990);
    } finally {

      try {
	in.close();
      } catch (Exception closeEx) {
	// Close failures are recorded only if parsing itself succeeded.
	if (e == null) {
	  e = new DicomRuntimeException("Got error closing input stream - " + 
                                        closeEx.getMessage(), closeEx, 
					53990);
	}
      }
      
      if (e != null) {
	throw e;
      }      
    }

  }

}
