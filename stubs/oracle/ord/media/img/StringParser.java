/*
 * Stand-in for the imaging library's command string scanner (outside code, not available here):
 * a cursor over a string that skips characters, cuts tokens and reads numbers and patterns.
 * The next* readers throw ImgException 530 when no value of the kind is at the cursor, and then
 * leave the cursor where it was.
 */
package oracle.ord.media.img;

import java.util.Locale;

public class StringParser {

  /** Error code for "no next value here". */
  static final int NO_NEXT = 530;

  private final String data;
  private int pos = 0;

  public StringParser(String data) {
    this.data = data == null ? "" : data;
  }

  public String getData() {
    return data;
  }

  public int getCurrentPos() {
    return pos;
  }

  /** Whether any character is left after the cursor. */
  public boolean hasMoreTokens() {
    return pos < data.length();
  }

  /** The character at the cursor, or '\0' at the end. */
  public char currentChar() {
    return pos < data.length() ? data.charAt(pos) : '\0';
  }

  /** Moves the cursor one character on. */
  public StringParser skipChar() {
    if (pos < data.length()) {
      pos++;
    }
    return this;
  }

  /** Skips white space. */
  public StringParser skip() {
    while (pos < data.length() && Character.isWhitespace(data.charAt(pos))) {
      pos++;
    }
    return this;
  }

  /** Skips every character that is one of chars. */
  public StringParser skip(String chars) {
    while (pos < data.length() && chars.indexOf(data.charAt(pos)) >= 0) {
      pos++;
    }
    return this;
  }

  /** Moves the cursor to the next character that is one of chars, or to the end. */
  public StringParser skipTo(String chars) {
    while (pos < data.length() && chars.indexOf(data.charAt(pos)) < 0) {
      pos++;
    }
    return this;
  }

  /** The characters from the cursor up to the next delimiter (or the end); may be empty. */
  public String nextToken(String delims) {
    int start = pos;
    skipTo(delims);
    return data.substring(start, pos);
  }

  /** Reads an optionally signed decimal integer at the cursor. */
  public int nextInteger() throws ImgException {
    int end = scanInteger(pos);
    if (end < 0) {
      throw new ImgException("Parse failure: no next integer at position " + pos, NO_NEXT);
    }
    int value = toInt(data.substring(pos, end));
    pos = end;
    return value;
  }

  /** Reads the token up to the next delimiter as a whole integer. */
  public int nextInteger(String delims) throws ImgException {
    int start = pos;
    String token = nextToken(delims).trim();
    int end = scanInteger(0, token);
    if (token.length() == 0 || end != token.length()) {
      pos = start;
      throw new ImgException("Parse failure: '" + token + "' is not an integer", NO_NEXT);
    }
    try {
      return toInt(token);
    } catch (ImgException e) {
      pos = start;
      throw e;
    }
  }

  /** Reads a decimal number (sign, digits, fraction, exponent) at the cursor. */
  public float nextFloat() throws ImgException {
    int i = pos;
    int n = data.length();
    if (i < n && (data.charAt(i) == '+' || data.charAt(i) == '-')) {
      i++;
    }
    int digits = 0;
    while (i < n && Character.isDigit(data.charAt(i))) {
      i++;
      digits++;
    }
    if (i < n && data.charAt(i) == '.') {
      i++;
      while (i < n && Character.isDigit(data.charAt(i))) {
        i++;
        digits++;
      }
    }
    if (digits == 0) {
      throw new ImgException("Parse failure: no next number at position " + pos, NO_NEXT);
    }
    if (i < n && (data.charAt(i) == 'e' || data.charAt(i) == 'E')) {
      int j = i + 1;
      if (j < n && (data.charAt(j) == '+' || data.charAt(j) == '-')) {
        j++;
      }
      int expDigits = 0;
      while (j < n && Character.isDigit(data.charAt(j))) {
        j++;
        expDigits++;
      }
      if (expDigits > 0) {
        i = j;
      }
    }
    float value = Float.parseFloat(data.substring(pos, i));
    pos = i;
    return value;
  }

  /**
   * Matches the patterns, in order and ignoring case, at the cursor, moves past the first that
   * matches and returns its index. An empty pattern always matches.
   */
  public int nextPattern(String[] patterns) throws ImgException {
    String rest = data.substring(pos).toLowerCase(Locale.US);
    for (int i = 0; i < patterns.length; i++) {
      String p = patterns[i].toLowerCase(Locale.US);
      if (rest.startsWith(p)) {
        pos += p.length();
        return i;
      }
    }
    throw new ImgException("Parse failure: no expected pattern at position " + pos, NO_NEXT);
  }

  private int scanInteger(int from) {
    return scanInteger(from, data);
  }

  /** End of the integer starting at from in s, or -1 when there is none. */
  private static int scanInteger(int from, String s) {
    int i = from;
    if (i < s.length() && (s.charAt(i) == '+' || s.charAt(i) == '-')) {
      i++;
    }
    int start = i;
    while (i < s.length() && Character.isDigit(s.charAt(i))) {
      i++;
    }
    return i == start ? -1 : i;
  }

  private static int toInt(String s) throws ImgException {
    try {
      return Integer.parseInt(s.startsWith("+") ? s.substring(1) : s);
    } catch (NumberFormatException e) {
      throw new ImgException("Parse failure: integer out of range: " + s, NO_NEXT);
    }
  }
}
