/*
 * Part of the database host stand-in (for the DICOM protocol package's configuration documents,
 * outside code). A protocol document names the attributes that processing indexes and that a
 * search may use, each with its type (the adapter searches "date" attributes by range), and may
 * give the base URL of WADO links and ask for previews:
 *
 *   <dicomProtocol>
 *     <wado url="http://host:port/wado"/>       (optional)
 *     <preview/>                                 (optional)
 *     <attribute tag="00100010" type="string"/>  (one per attribute, tags of 8 hex digits)
 *     <attribute tag="00080020" type="date"/>
 *   </dicomProtocol>
 *
 * Processing also indexes, whatever the document says, the attributes the package's own
 * functions use (UIDs, patient ID, modality, transfer syntax).
 */
package dbhost.protocol;

import java.io.File;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import oracle.ord.dicom.client.DicomTagService;

final class ProtocolDocument {

  static final String[] OWN = { "00020010", "00080016", "00080018", "00080060", "00100020",
                                "0020000D", "0020000E" };

  final Map<String, String> tagTypes = new LinkedHashMap<String, String>();
  final String wadoURL;
  final boolean preview;
  // the tags processing reads, and their reader
  final String[] tags;
  final DicomTagService reader;

  private ProtocolDocument(Element root) throws Exception {
    NodeList l = root.getElementsByTagName("attribute");
    Set<String> tags = new LinkedHashSet<String>(Arrays.asList(OWN));
    for (int i = 0; i < l.getLength(); i++) {
      Element e = (Element) l.item(i);
      String tag = e.getAttribute("tag").trim().toUpperCase();
      tagTypes.put(tag, e.getAttribute("type").length() == 0 ? "string" : e.getAttribute("type"));
      tags.add(tag);
    }
    l = root.getElementsByTagName("wado");
    wadoURL = l.getLength() == 0 ? null : ((Element) l.item(0)).getAttribute("url");
    preview = root.getElementsByTagName("preview").getLength() > 0;
    this.tags = tags.toArray(new String[tags.size()]);
    reader = new DicomTagService(this.tags, false);
  }

  static ProtocolDocument read(File f) throws SQLException {
    if (!f.isFile())
      throw new SQLException("no protocol document " + f.getName() + " (no file " + f + ")");
    try {
      Element root =
        DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(f).getDocumentElement();
      if (!root.getTagName().equals("dicomProtocol"))
        throw new SQLException("not a protocol document (root dicomProtocol): " + f);
      return new ProtocolDocument(root);
    } catch (SQLException e) {
      throw e;
    } catch (Exception e) {
      throw new SQLException("protocol document " + f + ": " + e, e);
    }
  }
}
