/*
 * Loads the standard dictionary from the XML resource ordcmsd.xml into the shared DicomDict.
 * parseXML feeds the stream to a SAX parser whose anonymous handler collects the TAG, NAME, VR, VM
 * and RETIRED child text. On each closing STANDARD_ATTRIBUTE_DEFINITION element, the handler
 * builds a DicomDictAttr with definer DICOM and a fixed UID. Element names match
 * case-insensitively. Failures, including those thrown from inside the handler, are collected into
 * one DicomRuntimeException raised after the stream is closed.
 */
package oracle.ord.dicom.repos;

import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.SAXParserFactory;

import oracle.ord.dicom.engine.DicomException;
import oracle.ord.dicom.engine.DicomRuntimeException;
import oracle.ord.dicom.util.LazyLogger;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * DicomStdDictDoc represents the internal Standard Dictionary doc
 * 
 *
 */
public class DicomStdDictDoc extends DicomDoc {

  private static LazyLogger s_logger = 
    new LazyLogger(Logger.getLogger("oracle.ord.dicom.repos.DicomStdDictDoc"));

  private static final String ATTRIBUTE = "STANDARD_ATTRIBUTE_DEFINITION";
  private static final String TAG = "TAG";
  private static final String NAME = "NAME";
  private static final String VR = "VR";
  private static final String VM = "VM";
  private static final String RET = "RETIRED";
  private static final char RET_1 = '1';


  /**
   * Allocate an instance and read the XML Standard Dictionary document

   * @param docId Std Dict doc id
   */
  public DicomStdDictDoc(String docId) {
    super(docId, 21);
  }


  void parse() {
    parseXML();
  }

  void parseXML() {

    // get dict instance
    final DicomDict dict = DicomDict.getDicomDict();

    final String stdUid = "1.2.840.10008.1";
    final String definer = "DICOM";

    DefaultHandler handler = 
      new DefaultHandler() {

      // Each is* flag marks which child element is currently open, so characters knows which field
      // the text belongs to; the field beside it holds that element's latest value.
      private boolean isTag = false;
      private String tag;

      private boolean isName = false;
      private String name;

      private boolean isVR = false;
      private String vr;

      private boolean isVM = false;
      private String vm;

      private boolean isRetired = false;
      private int retired = 0;

      // Accumulates the current element's text, because SAX may deliver a single text node over
      // several characters calls.
      private StringBuilder text = new StringBuilder();


      public void startElement(String uri, String localName, String qName,
                               Attributes attributes) throws SAXException {

	// Clearing the buffer at every start tag keeps text from the previous element out of the new
	// one.
	text.setLength(0);
	if (TAG.equalsIgnoreCase(qName)) {
	  isTag = true;
	} else if (NAME.equalsIgnoreCase(qName)) {
	  isName = true;
	} else if (VR.equalsIgnoreCase(qName)) {
	  isVR = true;
	} else if (VM.equalsIgnoreCase(qName)) {
	  isVM = true;
	} else if (RET.equalsIgnoreCase(qName)) {
	  isRetired = true;
	}

      }


      public void characters(char[] ch, int start,
                             int length) throws SAXException {

	// Appending and then re-trimming the whole buffer on each call means the value set by the
	// final chunk is the complete text; for example, chunks "0010" and "0010" leave tag as
	// "00100010".
	text.append(ch, start, length);
	String val = text.toString().trim();

	if (isTag) {
	  tag = val.toUpperCase();
	} else if (isName) {
	  name = val;
	} else if (isVR) {
	  vr = val;
	} else if (isVM) {
	  vm = val;
	} else if (isRetired) {
	  
	  // Only a case-insensitive "true" sets the flag; any other text, including "1", leaves
	  // retired at 0.
	  if (Boolean.parseBoolean(val)) {
	    retired = 1;
	  }

	}
      }

      public void endElement(String uri, String localName,
                             String qName) throws SAXException {

	// Every end tag clears all the flags, so whitespace between child elements is never written
	// into the last field.
	isTag = isName = isVR = isVM = isRetired = false;
	if (ATTRIBUTE.equalsIgnoreCase(qName)) {

	  if (s_logger.isLoggable(Level.FINEST)) {
	    s_logger.finest("TAG=" + tag + ", " +
                            NAME + "=" + name + ", " +
                            VR + "=" + vr + ", " +
                            VM + "=" + vm + ", " +
                            RET + "=" + retired);
	  }

	  int vrNum = DicomDictAttr.getVrNum(vr);
	  String dtName = null;
	  
	  try {
	    dtName = DicomDictAttr.getDtName(vr, vrNum);
	  } catch (DicomException dicomEx) {
	    // A DicomException from getDtName is rethrown as a DicomRuntimeException with the same
	    // message and error code; if it reaches parseXML's catch as is, it is kept unchanged.
	    throw new DicomRuntimeException(dicomEx.getMessage(), dicomEx,
					    dicomEx.getErrorCode());
	  }

	  int isWildcard = 0;

	  if (DicomDictAttr.isWildcardTag(tag)) {
	    isWildcard = 1;
	  }

	  if (s_logger.isLoggable(Level.FINEST)) {
	    s_logger.finest("DtName=" + dtName + ", " +
			    "VrNum=" + vrNum + ", " +
			    "isWildcard=" + isWildcard);
	  }


	  DicomDictAttr da = 
            new DicomDictAttr(tag, definer, 
                              DicomDictAttr.getNextVal_saId(),
                              DicomDictAttr.getNextVal_daId(), 
                              name,  
                              vrNum, vm, retired, isWildcard, 
			      stdUid, dtName);

	  dict.add(da);

	  // Only retired is reset after each attribute; tag, name, vr and vm keep their values until
	  // the next attribute's elements overwrite them.
	  retired = 0;
	  
	}

      }
    };


    DicomRuntimeException e = null;

    InputStream in = getResource("ordcmsd.xml");

    try {

      // A new factory and parser are created on each call, and the handler's state lives only for
      // this one parse.
      SAXParserFactory factory = SAXParserFactory.newInstance();

      factory.newSAXParser().parse(in, handler);

    } catch (DicomRuntimeException dicomEx) {
      e = dicomEx;
    } catch (Exception exception) {
      e = new DicomRuntimeException("Std Dict parsing failed: ", 
				    exception, 
				    53990);
    } finally {
      
      try {
	in.close();
      } catch (Exception closeEx) {
	// A close error is reported only when parsing itself succeeded, so it cannot replace the
	// earlier failure.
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
