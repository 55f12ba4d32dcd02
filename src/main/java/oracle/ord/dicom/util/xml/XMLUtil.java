package oracle.ord.dicom.util.xml;

import java.io.StringWriter;
import java.io.Writer;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

/**
 * Some utilities for XML.
 */
public class XMLUtil {
  /**
   * Write the contents of the DOM to the given Writer,
   * with indentation.
   * @param w The Writer to write to.
   * @param doc The DOM to write.
   *
   * @throws TransformerException
   * @throws TransformerConfigurationException
   */
  public static void writeDOM( Writer w, Document doc )
      throws TransformerException, TransformerConfigurationException {
    TransformerFactory factory = TransformerFactory.newInstance();

    Transformer t = factory.newTransformer();
    t.setOutputProperty( OutputKeys.OMIT_XML_DECLARATION, "no" );
    t.setOutputProperty( OutputKeys.INDENT, "yes" );

    StreamResult result = new StreamResult( w );
    DOMSource source = new DOMSource( doc );
    t.transform( source, result );
  }

  /**
   * Return the given DOM document as a String, with indentation.
   * @param doc The DOM to write.
   * @return The serialized document.
   *
   * @throws TransformerException
   * @throws TransformerConfigurationException
   */
  public static String stringOfDOM( Document doc )
      throws TransformerException, TransformerConfigurationException {
    StringWriter w = new StringWriter();
    writeDOM( w, doc );
    return w.toString();
  }
}
