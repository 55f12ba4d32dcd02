/*
 * Stand-in for the Oracle XML parser's DOM node class (outside code, not available here).
 * An XMLNode wraps one node of a JDK (JAXP) DOM tree and forwards the org.w3c.dom calls to it.
 * Every node it hands back is wrapped too, so callers only ever see XMLNode objects and may cast
 * them: elements are XMLElement, documents XMLDocument, and the other node kinds are XMLNode
 * subclasses that also implement the matching DOM interface (Attr, Text, Comment, ...). Nodes
 * passed in are unwrapped before they reach the JDK DOM. A node's wrapper is stored in the
 * node's user data, so one node always gives the same wrapper object. Adds getText() and print().
 */
package oracle.xml.parser.v2;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.util.List;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Attr;
import org.w3c.dom.CDATASection;
import org.w3c.dom.CharacterData;
import org.w3c.dom.Comment;
import org.w3c.dom.DOMException;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.Entity;
import org.w3c.dom.EntityReference;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Notation;
import org.w3c.dom.ProcessingInstruction;
import org.w3c.dom.Text;
import org.w3c.dom.TypeInfo;
import org.w3c.dom.UserDataHandler;

/**
 * The JDK node is the only state; a wrapper holds nothing but the reference to it. The static wrap
 * picks the subclass from the node type and finds earlier wrappers again through user data. The
 * nested classes apply the same unwrap-before, wrap-after forwarding to each DOM interface, to
 * node lists and maps, to user-data handlers and to the DOM implementation.
 */
public class XMLNode implements Node {

  // User-data key under which a JDK DOM node keeps its wrapper.
  private static final String WRAPPER_KEY = "oracle.xml.parser.v2.XMLNode";

  final Node m_node;

  XMLNode(Node node) {
    if (node == null)
      throw new NullPointerException("node");
    m_node = node;
    // Every constructor registers itself here, so the next wrap of this node finds it. No handler
    // is given, so the JDK is not asked to pass the wrapper on when the node is cloned or
    // imported.
    node.setUserData(WRAPPER_KEY, this, null);
  }

  /** Returns the wrapper of a JDK DOM node, making it on first use. */
  static XMLNode wrap(Node node) {
    if (node == null)
      return null;
    // A node that is already a wrapper comes back as it is, so calling wrap twice on a node does
    // no harm.
    if (node instanceof XMLNode)
      return (XMLNode) node;
    Object w = node.getUserData(WRAPPER_KEY);
    // A wrapper found in user data is reused only if it wraps this very node. Otherwise a new one
    // is made, and its constructor overwrites the entry.
    if (w instanceof XMLNode && ((XMLNode) w).m_node == node)
      return (XMLNode) w;
    switch (node.getNodeType()) {
    case ELEMENT_NODE:
      return new XMLElement((Element) node);
    case DOCUMENT_NODE:
      return new XMLDocument((Document) node);
    case ATTRIBUTE_NODE:
      return new AttrNode((Attr) node);
    case TEXT_NODE:
      return new TextNode((Text) node);
    case CDATA_SECTION_NODE:
      return new CDataNode((CDATASection) node);
    case COMMENT_NODE:
      return new CommentNode((Comment) node);
    case PROCESSING_INSTRUCTION_NODE:
      return new PINode((ProcessingInstruction) node);
    case DOCUMENT_TYPE_NODE:
      return new DocTypeNode((DocumentType) node);
    case DOCUMENT_FRAGMENT_NODE:
      return new FragmentNode((DocumentFragment) node);
    case ENTITY_REFERENCE_NODE:
      return new EntityRefNode((EntityReference) node);
    case ENTITY_NODE:
      return new EntityNode((Entity) node);
    case NOTATION_NODE:
      return new NotationNode((Notation) node);
    default:
      return new XMLNode(node);
    }
  }

  /** Returns the JDK DOM node behind a wrapper; other nodes are returned as they are. */
  static Node unwrap(Node node) {
    return node instanceof XMLNode ? ((XMLNode) node).m_node : node;
  }

  static NodeList wrapList(NodeList list) {
    return list == null ? null : new WrappedNodeList(list);
  }

  /**
   * Returns the text of this node: for an element, document or fragment the text of all its
   * descendant text and CDATA nodes; for other nodes their value ("" if none).
   */
  public String getText() {
    String s;
    // DOM gives null as the text content of a document node, so the root element's text is used
    // instead. A document with no root element gives "".
    if (m_node.getNodeType() == DOCUMENT_NODE) {
      Element root = ((Document) m_node).getDocumentElement();
      s = root == null ? null : root.getTextContent();
    } else {
      s = m_node.getTextContent();
    }
    return s == null ? "" : s;
  }

  /** Writes this node as XML text to out. */
  public void print(Writer out) throws IOException {
    // An attribute is written by hand as name="value", with the value escaped. For example, a
    // value a<b&"c" is written as name="a&lt;b&amp;&quot;c&quot;".
    if (m_node.getNodeType() == ATTRIBUTE_NODE) {
      out.write(m_node.getNodeName() + "=\"" + escape(m_node.getNodeValue()) + "\"");
    } else {
      // No encoding is set for a Writer, because it does its own character encoding; only the
      // OutputStream overload sets UTF-8.
      serialize(new StreamResult(out), null);
    }
    out.flush();
  }

  /** Writes this node as XML text, encoded in UTF-8, to out. */
  public void print(OutputStream out) throws IOException {
    if (m_node.getNodeType() == ATTRIBUTE_NODE) {
      out.write((m_node.getNodeName() + "=\"" + escape(m_node.getNodeValue()) + "\"")
                .getBytes("UTF-8"));
    } else {
      serialize(new StreamResult(out), "UTF-8");
    }
    out.flush();
  }

  // A document is written with an XML declaration, any other node without one.
  private void serialize(StreamResult result, String encoding) throws IOException {
    try {
      Transformer t = TransformerFactory.newInstance().newTransformer();
      t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION,
                          m_node.getNodeType() == DOCUMENT_NODE ? "no" : "yes");
      if (encoding != null)
        t.setOutputProperty(OutputKeys.ENCODING, encoding);
      t.transform(new DOMSource(m_node), result);
    } catch (TransformerException e) {
      throw new IOException("cannot print XML: " + e.getMessage(), e);
    }
  }

  private static String escape(String s) {
    StringBuilder b = new StringBuilder();
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      switch (c) {
      case '&': b.append("&amp;"); break;
      case '<': b.append("&lt;"); break;
      case '>': b.append("&gt;"); break;
      case '"': b.append("&quot;"); break;
      // Tab, newline and carriage return are written as character references. A parser turns these
      // characters into spaces when they appear literally in an attribute value, so the references
      // keep them.
      case '\t': b.append("&#9;"); break;
      case '\n': b.append("&#10;"); break;
      case '\r': b.append("&#13;"); break;
      default: b.append(c);
      }
    }
    return b.toString();
  }

  // ---- org.w3c.dom.Node ----

  public String getNodeName() {
    return m_node.getNodeName();
  }

  public String getNodeValue() throws DOMException {
    return m_node.getNodeValue();
  }

  public void setNodeValue(String nodeValue) throws DOMException {
    m_node.setNodeValue(nodeValue);
  }

  public short getNodeType() {
    return m_node.getNodeType();
  }

  public Node getParentNode() {
    return wrap(m_node.getParentNode());
  }

  public NodeList getChildNodes() {
    return wrapList(m_node.getChildNodes());
  }

  public Node getFirstChild() {
    return wrap(m_node.getFirstChild());
  }

  public Node getLastChild() {
    return wrap(m_node.getLastChild());
  }

  public Node getPreviousSibling() {
    return wrap(m_node.getPreviousSibling());
  }

  public Node getNextSibling() {
    return wrap(m_node.getNextSibling());
  }

  public NamedNodeMap getAttributes() {
    NamedNodeMap m = m_node.getAttributes();
    return m == null ? null : new WrappedNamedNodeMap(m);
  }

  public Document getOwnerDocument() {
    return (Document) wrap(m_node.getOwnerDocument());
  }

  public Node insertBefore(Node newChild, Node refChild) throws DOMException {
    return wrap(m_node.insertBefore(unwrap(newChild), unwrap(refChild)));
  }

  public Node replaceChild(Node newChild, Node oldChild) throws DOMException {
    return wrap(m_node.replaceChild(unwrap(newChild), unwrap(oldChild)));
  }

  public Node removeChild(Node oldChild) throws DOMException {
    return wrap(m_node.removeChild(unwrap(oldChild)));
  }

  public Node appendChild(Node newChild) throws DOMException {
    return wrap(m_node.appendChild(unwrap(newChild)));
  }

  public boolean hasChildNodes() {
    return m_node.hasChildNodes();
  }

  public Node cloneNode(boolean deep) {
    return wrap(m_node.cloneNode(deep));
  }

  public void normalize() {
    m_node.normalize();
  }

  public boolean isSupported(String feature, String version) {
    return m_node.isSupported(feature, version);
  }

  public String getNamespaceURI() {
    return m_node.getNamespaceURI();
  }

  public String getPrefix() {
    return m_node.getPrefix();
  }

  public void setPrefix(String prefix) throws DOMException {
    m_node.setPrefix(prefix);
  }

  public String getLocalName() {
    return m_node.getLocalName();
  }

  public boolean hasAttributes() {
    return m_node.hasAttributes();
  }

  public String getBaseURI() {
    return m_node.getBaseURI();
  }

  public short compareDocumentPosition(Node other) throws DOMException {
    return m_node.compareDocumentPosition(unwrap(other));
  }

  public String getTextContent() throws DOMException {
    return m_node.getTextContent();
  }

  public void setTextContent(String textContent) throws DOMException {
    m_node.setTextContent(textContent);
  }

  public boolean isSameNode(Node other) {
    return m_node.isSameNode(unwrap(other));
  }

  public String lookupPrefix(String namespaceURI) {
    return m_node.lookupPrefix(namespaceURI);
  }

  public boolean isDefaultNamespace(String namespaceURI) {
    return m_node.isDefaultNamespace(namespaceURI);
  }

  public String lookupNamespaceURI(String prefix) {
    return m_node.lookupNamespaceURI(prefix);
  }

  public boolean isEqualNode(Node arg) {
    return m_node.isEqualNode(unwrap(arg));
  }

  public Object getFeature(String feature, String version) {
    Object o = m_node.getFeature(feature, version);
    return o instanceof Node ? wrap((Node) o) : o;
  }

  public Object setUserData(String key, Object data, UserDataHandler handler) {
    return m_node.setUserData(key, data,
                              handler == null ? null : new WrappedUserDataHandler(handler));
  }

  public Object getUserData(String key) {
    return m_node.getUserData(key);
  }

  // ---- wrappers for the other node kinds ----

  static class AttrNode extends XMLNode implements Attr {
    AttrNode(Attr a) {
      super(a);
    }

    private Attr attr() {
      return (Attr) m_node;
    }

    public String getName() {
      return attr().getName();
    }

    public boolean getSpecified() {
      return attr().getSpecified();
    }

    public String getValue() {
      return attr().getValue();
    }

    public void setValue(String value) throws DOMException {
      attr().setValue(value);
    }

    public Element getOwnerElement() {
      return (Element) wrap(attr().getOwnerElement());
    }

    public TypeInfo getSchemaTypeInfo() {
      return attr().getSchemaTypeInfo();
    }

    public boolean isId() {
      return attr().isId();
    }
  }

  static class CharNode extends XMLNode implements CharacterData {
    CharNode(CharacterData c) {
      super(c);
    }

    private CharacterData chars() {
      return (CharacterData) m_node;
    }

    public String getData() throws DOMException {
      return chars().getData();
    }

    public void setData(String data) throws DOMException {
      chars().setData(data);
    }

    public int getLength() {
      return chars().getLength();
    }

    public String substringData(int offset, int count) throws DOMException {
      return chars().substringData(offset, count);
    }

    public void appendData(String arg) throws DOMException {
      chars().appendData(arg);
    }

    public void insertData(int offset, String arg) throws DOMException {
      chars().insertData(offset, arg);
    }

    public void deleteData(int offset, int count) throws DOMException {
      chars().deleteData(offset, count);
    }

    public void replaceData(int offset, int count, String arg) throws DOMException {
      chars().replaceData(offset, count, arg);
    }
  }

  static class TextNode extends CharNode implements Text {
    TextNode(Text t) {
      super(t);
    }

    private Text text() {
      return (Text) m_node;
    }

    public Text splitText(int offset) throws DOMException {
      return (Text) wrap(text().splitText(offset));
    }

    public boolean isElementContentWhitespace() {
      return text().isElementContentWhitespace();
    }

    public String getWholeText() {
      return text().getWholeText();
    }

    public Text replaceWholeText(String content) throws DOMException {
      return (Text) wrap(text().replaceWholeText(content));
    }
  }

  static class CDataNode extends TextNode implements CDATASection {
    CDataNode(CDATASection c) {
      super(c);
    }
  }

  static class CommentNode extends CharNode implements Comment {
    CommentNode(Comment c) {
      super(c);
    }
  }

  static class PINode extends XMLNode implements ProcessingInstruction {
    PINode(ProcessingInstruction pi) {
      super(pi);
    }

    private ProcessingInstruction pi() {
      return (ProcessingInstruction) m_node;
    }

    public String getTarget() {
      return pi().getTarget();
    }

    public String getData() {
      return pi().getData();
    }

    public void setData(String data) throws DOMException {
      pi().setData(data);
    }
  }

  static class DocTypeNode extends XMLNode implements DocumentType {
    DocTypeNode(DocumentType d) {
      super(d);
    }

    private DocumentType type() {
      return (DocumentType) m_node;
    }

    public String getName() {
      return type().getName();
    }

    public NamedNodeMap getEntities() {
      NamedNodeMap m = type().getEntities();
      return m == null ? null : new WrappedNamedNodeMap(m);
    }

    public NamedNodeMap getNotations() {
      NamedNodeMap m = type().getNotations();
      return m == null ? null : new WrappedNamedNodeMap(m);
    }

    public String getPublicId() {
      return type().getPublicId();
    }

    public String getSystemId() {
      return type().getSystemId();
    }

    public String getInternalSubset() {
      return type().getInternalSubset();
    }
  }

  static class FragmentNode extends XMLNode implements DocumentFragment {
    FragmentNode(DocumentFragment f) {
      super(f);
    }
  }

  static class EntityRefNode extends XMLNode implements EntityReference {
    EntityRefNode(EntityReference r) {
      super(r);
    }
  }

  static class EntityNode extends XMLNode implements Entity {
    EntityNode(Entity e) {
      super(e);
    }

    private Entity entity() {
      return (Entity) m_node;
    }

    public String getPublicId() {
      return entity().getPublicId();
    }

    public String getSystemId() {
      return entity().getSystemId();
    }

    public String getNotationName() {
      return entity().getNotationName();
    }

    public String getInputEncoding() {
      return entity().getInputEncoding();
    }

    public String getXmlEncoding() {
      return entity().getXmlEncoding();
    }

    public String getXmlVersion() {
      return entity().getXmlVersion();
    }
  }

  static class NotationNode extends XMLNode implements Notation {
    NotationNode(Notation n) {
      super(n);
    }

    public String getPublicId() {
      return ((Notation) m_node).getPublicId();
    }

    public String getSystemId() {
      return ((Notation) m_node).getSystemId();
    }
  }

  // ---- wrappers for node collections and helpers ----

  // A live JDK node list whose items come back wrapped.
  static class WrappedNodeList implements NodeList {
    private final NodeList m_list;

    WrappedNodeList(NodeList list) {
      m_list = list;
    }

    public Node item(int index) {
      return wrap(m_list.item(index));
    }

    public int getLength() {
      return m_list.getLength();
    }
  }

  // A fixed list of already wrapped nodes.
  static class FixedNodeList implements NodeList {
    private final List<Node> m_list;

    FixedNodeList(List<Node> list) {
      m_list = list;
    }

    public Node item(int index) {
      return index >= 0 && index < m_list.size() ? m_list.get(index) : null;
    }

    public int getLength() {
      return m_list.size();
    }
  }

  static class WrappedNamedNodeMap implements NamedNodeMap {
    private final NamedNodeMap m_map;

    WrappedNamedNodeMap(NamedNodeMap map) {
      m_map = map;
    }

    public Node getNamedItem(String name) {
      return wrap(m_map.getNamedItem(name));
    }

    public Node setNamedItem(Node arg) throws DOMException {
      return wrap(m_map.setNamedItem(unwrap(arg)));
    }

    public Node removeNamedItem(String name) throws DOMException {
      return wrap(m_map.removeNamedItem(name));
    }

    public Node item(int index) {
      return wrap(m_map.item(index));
    }

    public int getLength() {
      return m_map.getLength();
    }

    public Node getNamedItemNS(String namespaceURI, String localName) throws DOMException {
      return wrap(m_map.getNamedItemNS(namespaceURI, localName));
    }

    public Node setNamedItemNS(Node arg) throws DOMException {
      return wrap(m_map.setNamedItemNS(unwrap(arg)));
    }

    public Node removeNamedItemNS(String namespaceURI, String localName)
        throws DOMException {
      return wrap(m_map.removeNamedItemNS(namespaceURI, localName));
    }
  }

  // Hands the caller's handler wrapped nodes.
  static class WrappedUserDataHandler implements UserDataHandler {
    private final UserDataHandler m_handler;

    WrappedUserDataHandler(UserDataHandler handler) {
      m_handler = handler;
    }

    public void handle(short operation, String key, Object data, Node src, Node dst) {
      m_handler.handle(operation, key, data, wrap(src), wrap(dst));
    }
  }

  // Documents made through it are XMLDocuments.
  static class WrappedImplementation implements DOMImplementation {
    private final DOMImplementation m_impl;

    WrappedImplementation(DOMImplementation impl) {
      m_impl = impl;
    }

    public boolean hasFeature(String feature, String version) {
      return m_impl.hasFeature(feature, version);
    }

    public DocumentType createDocumentType(String qualifiedName, String publicId,
                                           String systemId) throws DOMException {
      return (DocumentType) wrap(m_impl.createDocumentType(qualifiedName, publicId, systemId));
    }

    public Document createDocument(String namespaceURI, String qualifiedName,
                                   DocumentType doctype) throws DOMException {
      return (Document) wrap(m_impl.createDocument(namespaceURI, qualifiedName,
                                                   (DocumentType) unwrap(doctype)));
    }

    public Object getFeature(String feature, String version) {
      Object o = m_impl.getFeature(feature, version);
      // If the JDK implementation returns itself as the feature, this wrapper is returned instead,
      // so callers go on getting wrapped documents.
      return o == m_impl ? this : o;
    }
  }
}
