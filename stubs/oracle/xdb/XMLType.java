/*
 * Stand-in for the Oracle XML DB XMLType value (outside code, not available here): an XML value
 * held as text, which getBlobVal returns encoded in a database character set as a BLOB.
 */
package oracle.xdb;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;

import oracle.sql.BLOB;

public class XMLType {

  private final String m_xml;

  /** Creates an XML value from its text, for the session of conn. */
  public XMLType(Connection conn, String xml) throws SQLException {
    if (xml == null)
      throw new SQLException("null XML value");
    m_xml = xml;
  }

  /**
   * Returns the XML text as a new BLOB, encoded in the database character set with the id
   * csid: 1 US7ASCII, 31 WE8ISO8859P1, 871 UTF8, 873 AL32UTF8, 2000 AL16UTF16.
   */
  public BLOB getBlobVal(int csid) throws SQLException {
    BLOB b = new BLOB();
    b.setBytes(1, m_xml.getBytes(charset(csid)));
    return b;
  }

  private static Charset charset(int csid) throws SQLException {
    switch (csid) {
    case 1:
      return StandardCharsets.US_ASCII;
    case 31:
      return StandardCharsets.ISO_8859_1;
    case 871:
    case 873:
      return StandardCharsets.UTF_8;
    case 2000:
      return StandardCharsets.UTF_16BE;
    default:
      throw new SQLException("unsupported character set id " + csid);
    }
  }
}
