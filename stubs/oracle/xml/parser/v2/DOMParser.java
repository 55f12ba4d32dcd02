/*
 * Stand-in for the Oracle XML parser's DOM parser (outside code, not available here). Parses
 * with the JDK's namespace-aware DocumentBuilder and hands the result out as an XMLDocument,
 * so all its nodes are XMLNode/XMLElement wrappers.
 *
 * Validation mode 0 parses without validation; any other mode validates against the
 * document's DTD when the document has a DOCTYPE (a document without one is accepted as is).
 * With preserve-whitespace off, whitespace-only text nodes next to child elements (the
 * indentation between elements) are dropped, unless xml:space="preserve" applies.
 */
package oracle.xml.parser.v2;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class DOMParser {

  private static final String XML_NS = "http://www.w3.org/XML/1998/namespace";

  private int m_validationMode = 0;
  private boolean m_preserveWhitespace = true;
  private EntityResolver m_resolver = null;
  private XMLDocument m_document = null;

  public DOMParser() {
  }

  /** 0: no validation; other values: validate against the DTD when the document has one. */
  public void setValidationMode(int mode) {
    m_validationMode = mode;
  }

  public void setPreserveWhitespace(boolean flag) {
    m_preserveWhitespace = flag;
  }

  /** Sets the resolver for external entities and DTDs (null: the parser's default). */
  public void setEntityResolver(EntityResolver resolver) {
    m_resolver = resolver;
  }

  /** Parses the XML text read from in; the result is then available from getDocument(). */
  public synchronized void parse(Reader in) throws SAXException, IOException {
    parse(new InputSource(in));
  }

  /** Returns the document of the last successful parse, or null. */
  public synchronized XMLDocument getDocument() {
    return m_document;
  }

  private void parse(InputSource src) throws SAXException, IOException {
    boolean validate = m_validationMode != 0;
    DocumentBuilder builder;
    try {
      DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
      f.setNamespaceAware(true);
      f.setValidating(validate);
      builder = f.newDocumentBuilder();
    } catch (ParserConfigurationException e) {
      throw new SAXException("no XML parser available", e);
    }
    final List<SAXParseException> errors = new ArrayList<SAXParseException>();
    builder.setErrorHandler(new ErrorHandler() {
      public void warning(SAXParseException e) {
      }

      public void error(SAXParseException e) {
        errors.add(e);
      }

      public void fatalError(SAXParseException e) throws SAXException {
        throw e;
      }
    });
    if (m_resolver != null)
      builder.setEntityResolver(m_resolver);

    m_document = null;
    Document doc = builder.parse(src);
    // Validity errors count only for a document that declares a DTD.
    if (validate && doc.getDoctype() != null && !errors.isEmpty())
      throw errors.get(0);
    if (!m_preserveWhitespace)
      dropWhitespace(doc, false);
    m_document = (XMLDocument) XMLNode.wrap(doc);
  }

  // Removes whitespace-only text children of elements that also have element children.
  private static void dropWhitespace(Node parent, boolean preserve) {
    boolean hasElementChild = false;
    for (Node c = parent.getFirstChild(); c != null; c = c.getNextSibling()) {
      if (c.getNodeType() == Node.ELEMENT_NODE) {
        hasElementChild = true;
        break;
      }
    }
    Node c = parent.getFirstChild();
    while (c != null) {
      Node next = c.getNextSibling();
      if (c.getNodeType() == Node.ELEMENT_NODE) {
        String space = ((Element) c).getAttributeNS(XML_NS, "space");
        boolean keep = "preserve".equals(space) || (preserve && !"default".equals(space));
        dropWhitespace(c, keep);
      } else if (c.getNodeType() == Node.TEXT_NODE && hasElementChild && !preserve
                 && c.getNodeValue().trim().length() == 0) {
        parent.removeChild(c);
      }
      c = next;
    }
  }
}
