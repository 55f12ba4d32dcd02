/*
 * Loads UID definitions from the fixed-width resource ordcmui.txt into a map keyed by UID string.
 * parse reads 260-byte records while the stream reports bytes available, builds a DicomUidDef from
 * each through its text constructor, and stores it with add. Callers then look entries up through
 * getDicomUidDef or read the whole map. Parse failures become one DicomRuntimeException, thrown
 * after the stream is closed.
 */
package oracle.ord.dicom.repos;

import java.io.EOFException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.ord.dicom.engine.DicomAssertion;
import oracle.ord.dicom.engine.DicomRuntimeException;
import oracle.ord.dicom.util.LazyLogger;

/**
 * UidDoc
 * 
 *
 */
public class DicomUidDoc extends DicomDoc {

  private static LazyLogger s_logger = 
    new LazyLogger(Logger.getLogger("oracle.ord.dicom.repos.DicomUidDoc"));

  /**
   * The map is keyed by UID string, so adding a definition whose UID is already present replaces
   * the earlier one.
   */
  private HashMap<String, DicomUidDef> m_uidMap = 
    new HashMap<String, DicomUidDef>();

  public DicomUidDoc(int docType, String docId, int usage) {
    super(docType, docId, usage);

    // This constructor refuses any usage other than 26, the same value the one-argument
    // constructor passes to the superclass.
    if (usage != 26) {
      throw new DicomRuntimeException("Bad uid docType:" + usage, 
				      53122);
    }
  }

  public DicomUidDoc(String docId) {
    super(docId, 26);
  }

  void parse() {
  
    s_logger.finest("Parsing UID Doc");

    DicomRuntimeException e = null; 

    InputStream in = getResource("ordcmui.txt");
    
    s_logger.finest("Parsing UID Doc");
    
    try {
      while (in.available() > 0) { 

        // Record layout: UID in bytes 0-127, classification in 128-191, one digit for each of the
        // four flags at 192-195, and content type in 196-259.
        byte[] buffer = readBytes(in,  260);

        if (s_logger.isLoggable(Level.FINEST)) {
          s_logger.finest("bytesRead: " + buffer.length); 
        }

        int len = 0;

        String uid = new String(buffer, len, 128, 
                                "US-ASCII").trim(); 

        len = len + 128;

        String classification = new String(buffer, len, 64,
                                 "US-ASCII").trim();
      
        len = len + 64;

        // Each flag byte is an ASCII digit, and subtracting 48 ('0') gives its value; the
        // post-increments move len from 192 to 196, where the content type starts.
        int isLE = (buffer[len++] - 48);
        int isEVR = (buffer[len++] - 48);
        int isCompressed  = (buffer[len++] - 48);
        int isRetired = (buffer[len++] - 48);
        
        // A blank content type trims to an empty string, not null, which DicomUidDef then rejects
        // as unmapped.
        String contentType = 
          new String(buffer, len, 64,
                     "US-ASCII").trim(); 
        
        // DicomUidDef reports bad codes as DicomRuntimeException, which passes through the
        // matching catch with its own code.
        add(new DicomUidDef(uid, classification, isLE, isEVR, 
        		    isCompressed, isRetired, contentType));      
      
      } // while

    } catch (EOFException eOFX) {

      e = new DicomRuntimeException("Uid Doc parsing failed, " + 
				    "did not read 260 bytes", eOFX, 
				    53990);

    } catch (DicomRuntimeException dicomEx) {
      e = dicomEx;
    } catch (Exception exception) {
      e = new DicomRuntimeException("Uid Doc parsing failed: ", exception, 
				    53990);
    } finally {
      
      try {
	in.close();
      } catch (Exception closeEx) {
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

  public void add(DicomUidDef uidDef) {

    checkNull(uidDef, "uidDef");

    if (m_uidMap == null) {
      throw new DicomAssertion("m_uidMap is null or empty", 53126);
    }

    m_uidMap.put(uidDef.getDicomUid(), uidDef);
  }

  /**
   * Returns the live map rather than a copy, so any changes a caller makes affect later lookups.
   */
  public HashMap<String, DicomUidDef> getUidMap() {
    return m_uidMap;
  }

  public DicomUidDef getDicomUidDef(String uid) {
    
    checkNull(uid, "uid");

    assertMap(m_uidMap, "m_uidMap");

    // Returns null when no definition has that UID.
    return m_uidMap.get(uid);
  }

  public void print(PrintWriter out) {

    super.print();

    assertMap(m_uidMap, "m_uidMap");

    // HashMap iteration order is unspecified, so rows come out in no particular order.
    Iterator itr = m_uidMap.keySet().iterator();

    DicomUidDef uidDef = null;
    
    // The header labels follow the column order that DicomUidDef.print(PrintWriter) writes.
    out.println(
     " uid:             classification:  contentType:     isLE:            isEVR:           isCompressed:    isRetired:      ");    
    while (itr.hasNext()) {

      uidDef = m_uidMap.get((String) itr.next());

      uidDef.print(out);

    }

  }

  /**
   * Unlike print(PrintWriter), this version does not call super.print and sends each entry to the
   * log at FINEST.
   */
  public void print() {

    assertMap(m_uidMap, "m_uidMap");

    Iterator itr = m_uidMap.keySet().iterator();

    DicomUidDef uidDef = null;


    while (itr.hasNext()) {

      uidDef = m_uidMap.get((String) itr.next());

      uidDef.print(); 

    }
    
  }

}
