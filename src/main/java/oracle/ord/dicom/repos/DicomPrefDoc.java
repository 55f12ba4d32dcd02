/*
 * Loads runtime preferences from the bundled resource ordcmpf.txt into the shared DicomPref
 * object. parse reads fixed 364-byte records while the stream reports bytes available, trims each
 * name and value, and stores the pair with setPrefParam. Any failure is turned into one
 * DicomRuntimeException, which is thrown only after the stream has been closed.
 */
package oracle.ord.dicom.repos;

import java.io.EOFException;
import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.ord.dicom.engine.DicomRuntimeException;
import oracle.ord.dicom.util.LazyLogger;

/**
 * DicomPrefDoc represents the Dicom Preference Doc
 * 
 *
 */

public class DicomPrefDoc extends DicomDoc {

  private static LazyLogger s_logger = 
    new LazyLogger(Logger.getLogger("oracle.ord.dicom.repos.DicomPrefDoc"));


  public DicomPrefDoc(String docId) {
    super(docId, 25);
  }

  void parse() {

    DicomPref pref = DicomPref.getRuntimePref();

    DicomRuntimeException ex = null; 

    InputStream in = getResource("ordcmpf.txt");
    
    s_logger.finest("Parsing Preference Doc");

    try {
      // If the stream ends partway through a record, the resulting EOFException is reported by the
      // first catch as a short read.
      while (in.available() > 0) {

        // fixed-size record: 64 byte name followed by 300 byte value
        byte[] buffer = readBytes(in, 364);

        if (s_logger.isLoggable(Level.FINEST)) {
          s_logger.finest("bytesRead: " + buffer.length);
        }

        // Bytes 0-63 hold the name and 64-363 the value; trim strips the padding that fills each
        // fixed-width field.
        String prefName = 
          new String(buffer, 0, 64, "US-ASCII").trim();

        String prefValue = 
          new String(buffer, 64, 
                     300, "US-ASCII").trim();

        pref.setPrefParam(prefName, prefValue);

      }
    } catch (EOFException eOFX) {

      ex = new DicomRuntimeException("Preference doc parsing failed, " + 
				     "did not read 364 bytes", eOFX, 
				     53990);

    } catch (DicomRuntimeException dicomEx) {
      ex = dicomEx;
    } catch (Exception exception) {
      ex = new DicomRuntimeException("Preference doc parsing failed: ", 
				     exception, 
				     53990);
    } finally {

      // A close error is recorded only when nothing failed earlier, so it never hides the original
      // parsing failure.
      try {
	in.close();
      } catch (Exception closeEx) {
	if (ex == null) {
	  ex = new DicomRuntimeException("Got error closing stream - " + 
					 closeEx.getMessage(), closeEx, 
					 53990);
	}
      }
      
      if (ex != null) {
	throw ex;
      }      
    }
    
  }
}
