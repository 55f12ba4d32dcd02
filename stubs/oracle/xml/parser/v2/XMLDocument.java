/*
 * Stand-in for the Oracle XML parser's DOM document class (outside code, not available here):
 * an XMLNode wrapping a JDK DOM document (namespace aware). new XMLDocument() starts an empty
 * document; the nodes it creates are XMLElement/XMLNode wrappers. print() writes the document
 * with an XML declaration.
 */
package oracle.xml.parser.v2;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Attr;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Comment;
import org.w3c.dom.DOMConfiguration;
import org.w3c.dom.DOMException;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.EntityReference;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ProcessingInstruction;
import org.w3c.dom.Text;

public class XMLDocument extends XMLNode implements Document {

  /** Creates an empty document. */
  public XMLDocument() {
    this(newDocument());
  }

  XMLDocument(Document doc) {
    super(doc);
  }

  private static Document newDocument() {
    try {
      DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
      f.setNamespaceAware(true);
      return f.newDocumentBuilder().newDocument();
    } catch (ParserConfigurationException e) {
      throw new IllegalStateException("no XML document builder available", e);
    }
  }

  private Document doc() {
    return (Document) m_node;
  }

  // ---- org.w3c.dom.Document ----

  public DocumentType getDoctype() {
    return (DocumentType) wrap(doc().getDoctype());
  }

  public DOMImplementation getImplementation() {
    return new WrappedImplementation(doc().getImplementation());
  }

  public Element getDocumentElement() {
    return (Element) wrap(doc().getDocumentElement());
  }

  public Element createElement(String tagName) throws DOMException {
    return (Element) wrap(doc().createElement(tagName));
  }

  public DocumentFragment createDocumentFragment() {
    return (DocumentFragment) wrap(doc().createDocumentFragment());
  }

  public Text createTextNode(String data) {
    return (Text) wrap(doc().createTextNode(data));
  }

  public Comment createComment(String data) {
    return (Comment) wrap(doc().createComment(data));
  }

  public CDATASection createCDATASection(String data) throws DOMException {
    return (CDATASection) wrap(doc().createCDATASection(data));
  }

  public ProcessingInstruction createProcessingInstruction(String target, String data)
      throws DOMException {
    return (ProcessingInstruction) wrap(doc().createProcessingInstruction(target, data));
  }

  public Attr createAttribute(String name) throws DOMException {
    return (Attr) wrap(doc().createAttribute(name));
  }

  public EntityReference createEntityReference(String name) throws DOMException {
    return (EntityReference) wrap(doc().createEntityReference(name));
  }

  public NodeList getElementsByTagName(String tagname) {
    return wrapList(doc().getElementsByTagName(tagname));
  }

  public Node importNode(Node importedNode, boolean deep) throws DOMException {
    return wrap(doc().importNode(unwrap(importedNode), deep));
  }

  public Element createElementNS(String namespaceURI, String qualifiedName)
      throws DOMException {
    return (Element) wrap(doc().createElementNS(namespaceURI, qualifiedName));
  }

  public Attr createAttributeNS(String namespaceURI, String qualifiedName)
      throws DOMException {
    return (Attr) wrap(doc().createAttributeNS(namespaceURI, qualifiedName));
  }

  public NodeList getElementsByTagNameNS(String namespaceURI, String localName) {
    return wrapList(doc().getElementsByTagNameNS(namespaceURI, localName));
  }

  public Element getElementById(String elementId) {
    return (Element) wrap(doc().getElementById(elementId));
  }

  public String getInputEncoding() {
    return doc().getInputEncoding();
  }

  public String getXmlEncoding() {
    return doc().getXmlEncoding();
  }

  public boolean getXmlStandalone() {
    return doc().getXmlStandalone();
  }

  public void setXmlStandalone(boolean xmlStandalone) throws DOMException {
    doc().setXmlStandalone(xmlStandalone);
  }

  public String getXmlVersion() {
    return doc().getXmlVersion();
  }

  public void setXmlVersion(String xmlVersion) throws DOMException {
    doc().setXmlVersion(xmlVersion);
  }

  public boolean getStrictErrorChecking() {
    return doc().getStrictErrorChecking();
  }

  public void setStrictErrorChecking(boolean strictErrorChecking) {
    doc().setStrictErrorChecking(strictErrorChecking);
  }

  public String getDocumentURI() {
    return doc().getDocumentURI();
  }

  public void setDocumentURI(String documentURI) {
    doc().setDocumentURI(documentURI);
  }

  public Node adoptNode(Node source) throws DOMException {
    return wrap(doc().adoptNode(unwrap(source)));
  }

  public DOMConfiguration getDomConfig() {
    return doc().getDomConfig();
  }

  public void normalizeDocument() {
    doc().normalizeDocument();
  }

  public Node renameNode(Node n, String namespaceURI, String qualifiedName)
      throws DOMException {
    return wrap(doc().renameNode(unwrap(n), namespaceURI, qualifiedName));
  }
}
