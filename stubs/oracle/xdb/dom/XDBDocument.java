/*
 * Stand-in for the Oracle XML DB DOM document (outside code, not available here): an
 * XMLDocument that can write itself to a byte stream.
 */
package oracle.xdb.dom;

import java.io.IOException;
import java.io.OutputStream;

import oracle.xml.parser.v2.XMLDocument;

public class XDBDocument extends XMLDocument {

  /** Creates an empty document. */
  public XDBDocument() {
  }

  /** Writes the document as UTF-8 XML text, with an XML declaration, to out. */
  public void writeToOutputStream(OutputStream out) throws IOException {
    print(out);
  }
}
