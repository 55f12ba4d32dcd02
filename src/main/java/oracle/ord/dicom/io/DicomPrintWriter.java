package oracle.ord.dicom.io;

import java.io.IOException;
import java.io.Writer;

import oracle.ord.dicom.ds.DicomDataSet;
import oracle.ord.dicom.engine.DicomRuntimeException;

public class DicomPrintWriter {
  public static final String NEWLINE = System.getProperty("line.separator");
  private DicomDataSet m_curScope = null;
  private boolean m_stdTag = false;

  private static final int BUFFER_SIZE = 4096;
  private final char[]      m_buffer   = new char[BUFFER_SIZE];
  private int               m_pos      = 0;
  private Writer m_pw = null;
  
  private DicomPrintWriter() {}
  
  public DicomPrintWriter(Writer w) {
    m_pw = w;
  }
  
  public void setCurScope(DicomDataSet curScope) {
    m_curScope = curScope;
  }

  public DicomDataSet getCurScope() {
    return m_curScope;
  }
  
  public void setStdTag(boolean stdTag) {
    m_stdTag = stdTag;
  }

  public boolean getStdTag() {
    return m_stdTag;
  }
  
  // --- close and flush
  
  public void flush() { 
    flushBuffer();
    try {
      m_pw.flush();
    } catch (IOException e) {
      throw new DicomRuntimeException(e, 53902);
    }
  }
  
  public void close() {
    try {
      try {
        flushBuffer();
      } finally {
        m_pw.close();
      }
    } catch (IOException e) {
      throw new DicomRuntimeException(e, 53902);
    }
  }
  
  // --- XML printing
  
  public void printXMLHeader() {
    print("<?xml version = '1.0'?>");
  }
  
  public void printAttribute(String name, String value, boolean escape) {
    assert name != null;
    print(' ');
    print(name);
    print("=\"");
    if (escape) {
      printEscaped(value, true);
    } else {
      print(value);
    }
    print('\"');
  }

  public void printNilAttribute() {
    print(" xsi:nil=\"true\"");
  }
  
  public void printStartElement(String name, boolean closeStart) {
    if (name == null) {
      assert closeStart;
      print('>');
    } else {
      print('<');
      print(name);
      if (closeStart) { 
        print('>');
      }
    }
  }
  
  public void printStartElementLn(String name, boolean closeStart) {
    printStartElement(name, closeStart);
    newLine();
  }
  
  public void printEndElement(String name) {
    assert name != null;
    print("</");
    print(name);
    print('>');
  }
  
  public void printEndElementLn(String name) {
    printEndElement(name);
    newLine();
  }
  
  public void printTextValue(String s, boolean escape) {
    if (escape) {
      printEscaped(s, false);
    } else {
      print(s);
    }
  }

  private void printEscaped(String s, boolean escapeQuotes) {
    int length = s.length();
    for (int i = 0; i < length; i++) {
      int c = s.charAt(i);
      int c1 = c;
      char c2 = '\u0000';

      int next = i + 1;
      if (((c1 & 0xFC00) == 0xD800) && (next < length)) {
        c2 = s.charAt(next);
        if ((c2 & 0xFC00) == 0xDC00) {
          c = 0x10000 + ((c1 - 0xD800) << 10) + (c2 - 0xDC00);
          i++;
        }
      }

      String repl = getReplacement(c, escapeQuotes);
      if (repl != null) {
        print(repl);
      } else if (c == 0x9 || c == 0xA  || c == 0xD || 
                 c >= 0x20 && c < 0x10FFFF) {
        if (c < 0x10000) {
          print((char)c);  
        } else {
          print((char)c1);
          print((char)c2);
        }
      } else {
        print("&#x");
        print(Integer.toHexString(c));
        print(';');
      }
    }
  }
  
  private String getReplacement(int c, boolean escapeQuotes) {
    switch (c) {
      case '&': return "&amp;";
      case '<': return "&lt;";
      case '>': return "&gt;";
      case '\"': 
        return escapeQuotes ? "&quot;" : null;
      default:
        return null;
    }
  }

  // --- Low-level char printing
  private void newLine() {
    print(NEWLINE);
  }
  
  private void flushBuffer() {
    if (m_pos <= 0) return;
    try {
      m_pw.write(m_buffer, 0, m_pos);
      m_pos = 0;
    } catch (IOException e) {
      throw new DicomRuntimeException(e, 53902);
    }
  }
  
  private void print(String s) {
    assert s != null;
    int length = s.length();
    int offset = 0;
    while (offset < length) {
      int rem = length - offset;
      int spaceLeft = BUFFER_SIZE - m_pos;
      int copyCount = rem < spaceLeft ? rem : spaceLeft;
      s.getChars(offset, offset + copyCount, m_buffer, m_pos);
      m_pos += copyCount;
      offset += copyCount;
      if (m_pos == BUFFER_SIZE) {
        flushBuffer();
      }
    }
  }
  
  private void print(char c) {
    if (m_pos == BUFFER_SIZE) {
      flushBuffer();
    }
    m_buffer[m_pos++] = c;
  }
}
