/*
 * Stand-in for the Oracle XML parser's DOM element class (outside code, not available here):
 * an XMLNode wrapping a JDK DOM element, adding getChildrenByTagName.
 */
package oracle.xml.parser.v2;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.TypeInfo;

/**
 * Every Element call is forwarded to the wrapped JDK element: attribute arguments are unwrapped
 * before the call, and returned nodes and lists are wrapped. getChildrenByTagName is the only
 * method that works out its own result. It walks only the direct children and copies the matching
 * wrappers into a fixed list, so later changes to the tree do not show in it. getElementsByTagName
 * instead wraps the JDK's live list.
 */
public class XMLElement extends XMLNode implements Element {

  XMLElement(Element element) {
    super(element);
  }

  private Element elem() {
    return (Element) m_node;
  }

  /**
   * Returns the child elements (direct children only, in document order) whose local name is
   * name ("*" matches any) and whose namespace URI is namespaceURI (null for no namespace).
   */
  public NodeList getChildrenByTagName(String name, String namespaceURI) {
    List<Node> found = new ArrayList<Node>();
    for (Node c = m_node.getFirstChild(); c != null; c = c.getNextSibling()) {
      if (c.getNodeType() != ELEMENT_NODE)
        continue;
      String local = c.getLocalName() != null ? c.getLocalName() : c.getNodeName();
      String ns = c.getNamespaceURI();
      boolean nameOk = "*".equals(name) || local.equals(name);
      boolean nsOk = namespaceURI == null ? ns == null : namespaceURI.equals(ns);
      if (nameOk && nsOk)
        found.add(wrap(c));
    }
    return new FixedNodeList(found);
  }

  // ---- org.w3c.dom.Element ----

  public String getTagName() {
    return elem().getTagName();
  }

  public String getAttribute(String name) {
    return elem().getAttribute(name);
  }

  public void setAttribute(String name, String value) throws DOMException {
    elem().setAttribute(name, value);
  }

  public void removeAttribute(String name) throws DOMException {
    elem().removeAttribute(name);
  }

  public Attr getAttributeNode(String name) {
    return (Attr) wrap(elem().getAttributeNode(name));
  }

  public Attr setAttributeNode(Attr newAttr) throws DOMException {
    return (Attr) wrap(elem().setAttributeNode((Attr) unwrap(newAttr)));
  }

  public Attr removeAttributeNode(Attr oldAttr) throws DOMException {
    return (Attr) wrap(elem().removeAttributeNode((Attr) unwrap(oldAttr)));
  }

  public NodeList getElementsByTagName(String name) {
    return wrapList(elem().getElementsByTagName(name));
  }

  public String getAttributeNS(String namespaceURI, String localName) throws DOMException {
    return elem().getAttributeNS(namespaceURI, localName);
  }

  public void setAttributeNS(String namespaceURI, String qualifiedName, String value)
      throws DOMException {
    elem().setAttributeNS(namespaceURI, qualifiedName, value);
  }

  public void removeAttributeNS(String namespaceURI, String localName) throws DOMException {
    elem().removeAttributeNS(namespaceURI, localName);
  }

  public Attr getAttributeNodeNS(String namespaceURI, String localName) throws DOMException {
    return (Attr) wrap(elem().getAttributeNodeNS(namespaceURI, localName));
  }

  public Attr setAttributeNodeNS(Attr newAttr) throws DOMException {
    return (Attr) wrap(elem().setAttributeNodeNS((Attr) unwrap(newAttr)));
  }

  public NodeList getElementsByTagNameNS(String namespaceURI, String localName)
      throws DOMException {
    return wrapList(elem().getElementsByTagNameNS(namespaceURI, localName));
  }

  public boolean hasAttribute(String name) {
    return elem().hasAttribute(name);
  }

  public boolean hasAttributeNS(String namespaceURI, String localName) throws DOMException {
    return elem().hasAttributeNS(namespaceURI, localName);
  }

  public TypeInfo getSchemaTypeInfo() {
    return elem().getSchemaTypeInfo();
  }

  public void setIdAttribute(String name, boolean isId) throws DOMException {
    elem().setIdAttribute(name, isId);
  }

  public void setIdAttributeNS(String namespaceURI, String localName, boolean isId)
      throws DOMException {
    elem().setIdAttributeNS(namespaceURI, localName, isId);
  }

  public void setIdAttributeNode(Attr idAttr, boolean isId) throws DOMException {
    elem().setIdAttributeNode((Attr) unwrap(idAttr), isId);
  }
}
