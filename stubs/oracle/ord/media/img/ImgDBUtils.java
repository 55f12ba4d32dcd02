/*
 * Stand-in for the imaging library's database helpers (outside code, not available here):
 * the Java locale of the database session, from its NLS_LANGUAGE and NLS_TERRITORY settings,
 * read over the server-side default connection (oracle.jdbc.OracleDriver.defaultConnection).
 */
package oracle.ord.media.img;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import oracle.jdbc.OracleDriver;

public class ImgDBUtils {

  private static final Map<String, String> languages = new HashMap<String, String>();
  private static final Map<String, String> territories = new HashMap<String, String>();

  static {
    String[][] lang = {
      {"AMERICAN", "en"}, {"ENGLISH", "en"}, {"ARABIC", "ar"}, {"BRAZILIAN PORTUGUESE", "pt"},
      {"CZECH", "cs"}, {"DANISH", "da"}, {"DUTCH", "nl"}, {"FINNISH", "fi"}, {"FRENCH", "fr"},
      {"CANADIAN FRENCH", "fr"}, {"GERMAN", "de"}, {"GREEK", "el"}, {"HEBREW", "iw"},
      {"HUNGARIAN", "hu"}, {"ITALIAN", "it"}, {"JAPANESE", "ja"}, {"KOREAN", "ko"},
      {"LATIN AMERICAN SPANISH", "es"}, {"MEXICAN SPANISH", "es"}, {"NORWEGIAN", "no"},
      {"POLISH", "pl"}, {"PORTUGUESE", "pt"}, {"ROMANIAN", "ro"}, {"RUSSIAN", "ru"},
      {"SIMPLIFIED CHINESE", "zh"}, {"SLOVAK", "sk"}, {"SPANISH", "es"}, {"SWEDISH", "sv"},
      {"THAI", "th"}, {"TRADITIONAL CHINESE", "zh"}, {"TURKISH", "tr"}};
    for (String[] l : lang) {
      languages.put(l[0], l[1]);
    }
    String[][] terr = {
      {"AMERICA", "US"}, {"UNITED KINGDOM", "GB"}, {"AUSTRALIA", "AU"}, {"AUSTRIA", "AT"},
      {"BELGIUM", "BE"}, {"BRAZIL", "BR"}, {"CANADA", "CA"}, {"CHINA", "CN"},
      {"CZECH REPUBLIC", "CZ"}, {"DENMARK", "DK"}, {"EGYPT", "EG"}, {"FINLAND", "FI"},
      {"FRANCE", "FR"}, {"GERMANY", "DE"}, {"GREECE", "GR"}, {"HONG KONG", "HK"},
      {"HUNGARY", "HU"}, {"INDIA", "IN"}, {"IRELAND", "IE"}, {"ISRAEL", "IL"}, {"ITALY", "IT"},
      {"JAPAN", "JP"}, {"KOREA", "KR"}, {"MEXICO", "MX"}, {"THE NETHERLANDS", "NL"},
      {"NEW ZEALAND", "NZ"}, {"NORWAY", "NO"}, {"POLAND", "PL"}, {"PORTUGAL", "PT"},
      {"ROMANIA", "RO"}, {"RUSSIA", "RU"}, {"SAUDI ARABIA", "SA"}, {"SINGAPORE", "SG"},
      {"SLOVAKIA", "SK"}, {"SPAIN", "ES"}, {"SWEDEN", "SE"}, {"SWITZERLAND", "CH"},
      {"TAIWAN", "TW"}, {"THAILAND", "TH"}, {"TURKEY", "TR"}};
    for (String[] t : terr) {
      territories.put(t[0], t[1]);
    }
  }

  private ImgDBUtils() {
  }

  /** The locale of the current database session; fails outside the database. */
  public static Locale GetLocaleFromNLS() throws SQLException {
    String language = null;
    String territory = null;
    Connection conn = new OracleDriver().defaultConnection();
    Statement st = conn.createStatement();
    try {
      ResultSet rs = st.executeQuery("select parameter, value from nls_session_parameters "
          + "where parameter in ('NLS_LANGUAGE', 'NLS_TERRITORY')");
      try {
        while (rs.next()) {
          String p = rs.getString(1);
          String v = rs.getString(2);
          if ("NLS_LANGUAGE".equalsIgnoreCase(p)) {
            language = v;
          } else if ("NLS_TERRITORY".equalsIgnoreCase(p)) {
            territory = v;
          }
        }
      } finally {
        rs.close();
      }
    } finally {
      st.close();
    }
    return toLocale(language, territory);
  }

  static Locale toLocale(String language, String territory) {
    String lang = language == null ? null : languages.get(language.trim().toUpperCase(Locale.US));
    String country = territory == null ? null
        : territories.get(territory.trim().toUpperCase(Locale.US));
    if (lang == null) {
      return Locale.getDefault();
    }
    return country == null ? new Locale(lang) : new Locale(lang, country);
  }
}
