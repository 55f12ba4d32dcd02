package oracle.ord.dicom.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Blob;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Logger;

import oracle.ord.dicom.engine.DicomAssertion;
import oracle.ord.dicom.engine.DicomException;
import oracle.xdb.dom.XDBDocument;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLNode;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DicomUtil {

	private static Logger s_logger = Logger.getLogger("oracle.ord.dicom.util.DicomUtil");
	/**
	 * Construt a 4 character hex string from an integer.
	 * 
	 * @param value Integer
	 * @return String
	 */
	public static String toHex4(int value) {
		String str = "0000" + Integer.toHexString(value);
		int len = str.length();
		return str.substring(len - 4, len).toUpperCase(Locale.US);
	}
	
	/**
	 * Construct an 8 character hex string from an integer.
	 * 
	 * @param value long
	 * @return String
	 */
	public static String toHex8(long value) {
		String str = "00000000" + Long.toHexString(value);
		int len = str.length();
		return str.substring(len - 8, len).toUpperCase(Locale.US);
	}
	
	/**
	 * Return true if the input string is null or has a zero length
	 * 
	 * @param string String
	 * @return boolean
	 */
	public static boolean nullOrEmpty(String string) {
		if (string == null)
			return true;
		if (string.length() == 0)
			return true;
		return false;
	}
	
	/**
	 * Return true if the input string is null or contains only spaces.
	 * 
	 * @param value String
	 * @return boolean
	 */
	public static boolean isNullOrSpaces(String value) {
		if (null == value)
			return true;
		String st = value.trim();
		if (st.length() == 0)
			return true;
		return false;
	}
	
	/**
	 * Throw an assertion if the first parameter is null.
	 * 
	 * @param object Object
	 * @param descr String
	 * @param messageID int
	 * @throws DicomAssertion
	 */
	public static void assertNull(Object object, String descr, int messageID) {
		if (object == null)
			throw new DicomAssertion(descr + " is null", messageID);
	}
	
	/**
	 * Throw an assertion if the input is null or a string containing only
	 * spaces.
	 * 
	 * @param string String
	 * @param descr String
	 * @param messageID int
	 * @throws DicomAssertion
	 */
	public static void assertNullOrSpaces(String string, String descr, int messageID) {
		if (isNullOrSpaces(string))
			throw new DicomAssertion(descr + " is null or empty(spaces)", messageID);
	}
	
	/**
	 * Throw an assertion if the input integer has the value zero.
	 * 
	 * @param value int
	 * @param descr String
	 * @param messageID int
	 * @throws DicomAssertion
	 */
	public static void assertZero(int value, String descr, int messageID) {
		if (value == 0)
			throw new DicomAssertion(descr + " is zero", messageID);
	}
	
	/**
	 * Copy a SQL Blob 
	 * 
	 * @param bFrom Blob
	 * @param bTo Blob
	 * @throws SQLException
	 * @throws DicomAssertion
	 */
	public static void copyBlob(Blob bFrom, Blob bTo) throws SQLException {
		final int messageID = 53599;
		DicomUtil.assertNull(bFrom, "source BLOB", messageID);
		DicomUtil.assertNull(bTo, "destination BLOB", messageID);
		int bufferSize = 32*1024;
		byte[] buffer = null;
		long totalBytesCopied = 0;
		long totalLength = bFrom.length();
		while(totalBytesCopied < totalLength) {
			buffer = bFrom.getBytes(totalBytesCopied+1, bufferSize);
			DicomUtil.assertNull(buffer, "buffer from getBytes", messageID);
			if(buffer.length > 0) {
				bTo.setBytes(totalBytesCopied+1, buffer);
				totalBytesCopied += buffer.length;
			}
			if(buffer.length < bufferSize) break;
		}
	}
	
	/**
	 * Remove the specified character from the String.
	 * 
	 * @param value String
	 * @param c char
	 * @return String
	 */
	public static String delChar(String value, char c) {
		if(value == null) return value;
		int i = value.lastIndexOf(c);
		while(i >= 0) {
			value = value.substring(0, i) + value.substring(i+1);
			i = value.lastIndexOf(c);
		}
		return value;
	}

	// get all bytes from a LOB object
	/**
	 * Return all of the bytes from a Blob within the sepcified limits.
	 * 
	 * @param dataBlob Blob
	 * @param offset long
	 * @param maxLength long
	 * @return byte[]
	 * @throws DicomException
	 * @throws DicomAssertion
	 */
	public static byte[] getAllBytes(Blob dataBlob, long offset, long maxLength) throws DicomException{
		try {
			long blobLength = dataBlob.length();
			if(blobLength > Integer.MAX_VALUE) {
				throw new DicomAssertion("Cannot handle large Blob", 53430);
			}
			int blobLen = (int)(blobLength - offset + 1);
			int bufferLen = (blobLen < maxLength) ? blobLen : (int)maxLength;
			byte[] buffer  = null;
			if(bufferLen > 0) {
				buffer = new byte[bufferLen];
			} else {
				return buffer;
			}	
			long startPos = offset;  // Blob's first byte has position 1
			int byteWanted = bufferLen;
	        int bufferOffset = 0;
		    while(bufferOffset < bufferLen) {
				byte[] tmpBuf = dataBlob.getBytes(startPos, byteWanted);
				int bytesRead = tmpBuf.length;
				startPos += bytesRead;
				byteWanted -= bytesRead;
				for(int i = 0; i < bytesRead; i++) {
					buffer[bufferOffset++] = tmpBuf[i];
				}
			}
		    return buffer;
		} catch(SQLException se) {
			throw new DicomException("Blob read error", se, 53910);
		}
	}
      
	/**
	 * Return all of the bytes from the specified file within the limits.
	 * 
	 * @param file File
	 * @param offset long
	 * @param maxLength long
	 * @return byte[]
	 * @throws DicomException
	 * @throws DicomAssertion
	 */
	public static byte[] getAllBytes(File file, long offset, long maxLength) throws DicomException{
		try {
			long fileLength = file.length();
			if(fileLength > Integer.MAX_VALUE) {
				throw new DicomAssertion("Cannot handle large File", 53430);
			}
			int fileLen = (int)(fileLength - offset);
			int bufferLen = (fileLen < maxLength) ? fileLen : (int)maxLength;
			byte[] buffer  = null;
			if(bufferLen > 0) {
				buffer = new byte[bufferLen];
			}	
			long startPos = offset;
			int byteWanted = bufferLen;
	        int bufferOffset = 0;
	        FileInputStream is = null;
	        int bytesRead = 0;
	        is = new FileInputStream(file);
	        try {
	        if(!file.canRead()) {
	        	throw new DicomException("Cannot read from File", 53906);
	        }
		    while(bufferOffset < bufferLen) {
		    	bytesRead = is.read(buffer, bufferOffset, bufferLen - bufferOffset);
		    	if(bytesRead < 0) {
		    		throw new DicomAssertion("wrong code path,  get EOF when reading from a file", 53599);
		    	}
				bufferOffset += bytesRead;
			}
		    return buffer;
	        } finally {
	        	is.close();
	        }
		} catch(IOException ie) {
			throw new DicomException("IO erorr when reading from a file", ie, 53906);
		}
	}

    public static void write(Document doc, OutputStream os) throws DicomException{
        if(doc instanceof XDBDocument) {
            try {
            	((XDBDocument)doc).writeToOutputStream(os);
            } catch(Exception e) {
                throw new DicomException("error writing XML documenxt", e, 53922);
            }
        } else if(doc instanceof XMLDocument) {
            try {
                ((XMLDocument)doc).print(os);
            } catch(Exception e) {
                throw new DicomException("error writing XML document", e, 53922);
            }
        } else {
        	throw new DicomAssertion("wrong code path, not implemented", 53599);
        }
    }
      
    public static String getTextNodeValue(Node node) {
        String s = new String("");
        if(node.hasChildNodes()) {
            NodeList nList = node.getChildNodes();
            for(int i = 0; i < nList.getLength(); i++) {
                Node n = nList.item(i);
                if(n.getNodeType() == Node.TEXT_NODE) {
                    s += n.getNodeValue();
                }
            }
        }
        return s;
    }

    public static String getRootElemNS(Document doc) {
        Element rootElem = doc.getDocumentElement();
        if (rootElem == null) {
        	return null;
        }
        return rootElem.getNamespaceURI();
    }

    public static String toString(XMLNode node) throws IOException{
        StringWriter sw = new StringWriter();
        node.print(new PrintWriter(sw));
        sw.flush();
        return sw.toString();
    }
    
    public static Element getFirstElementChild(Element parent) {
    	NodeList nodeList = parent.getChildNodes();
    	if(nodeList == null) return null;
    	for(int i = 0; i < nodeList.getLength(); i++) {
    		if(nodeList.item(i).getNodeType() == org.w3c.dom.Node.ELEMENT_NODE) {
    			return (Element)nodeList.item(i);
    		}
    	}
    	return null;
    }
    
    public static String getText(XMLNode xmlNode) {
        XMLNode child = (XMLNode) xmlNode.getFirstChild();
        if (child != null) {
          String resString = "";
          StringBuffer stringBuf = null;
          while (child != null ) {
            short nodeType = child.getNodeType();
            if (nodeType == org.w3c.dom.Node.COMMENT_NODE || nodeType == org.w3c.dom.Node.PROCESSING_INSTRUCTION_NODE) {
              child = (XMLNode) child.getNextSibling();
              continue;
            }
            String childText = getText(child);
            if ( (childText != null) && (childText.length() != 0)) {
              if (resString.length() == 0) {
                resString = childText;
              }
              else {
                if (stringBuf == null) {
                  stringBuf = new StringBuffer();
                  stringBuf.append(resString);
                }
                stringBuf.append(" " + childText);
              }
            }
            child = (XMLNode) child.getNextSibling();
          }
          if (stringBuf != null) {
            return stringBuf.toString();
          }
          else {
            return resString;
          }
        }
        else {
          return xmlNode.getText();
        }
    }
    
    public static String encodeBase64(byte[] data) throws DicomException {
    	DicomBase64Encoder m_b64Encoder = new DicomBase64Encoder();
    	return m_b64Encoder.encodeBase64(data);
    }
    
    public static byte[] decodeBase64(byte[] data) throws DicomException {
    	DicomBase64Decoder m_b64Decoer = new DicomBase64Decoder();
    	return m_b64Decoer.decodeBase64(data);
    }
    
    public static byte[] decodeBase64(String data) throws DicomException {
    	DicomBase64Decoder m_b64Decoer = new DicomBase64Decoder();
    	return m_b64Decoer.decodeBase64(data);
    }

	public static long[] castToLongArray(Vector<Long> vectorLong) {
		if( vectorLong == null ) {
			return null;
		}

		long[] longs = new long[vectorLong.size()];
		
		int i = 0;
		for(Long longValue : vectorLong) {
			longs[i++] = longValue; 
		}
		
		return longs;
	}
	
	public static Vector<Long> castToLongVector(long[] longs) {
		if( longs == null ) {
			return null;
		}

		int l = longs.length;
	
		Vector<Long> vectorLong = new Vector<Long>(l);
		long tmp;
		
		for(int i = 0; i < l; i++) {
			tmp = longs[i];
			vectorLong.add(new Long(tmp));
		}
		
		return vectorLong;
	}
	
	/**
	 * Copies all elements from the given {@code in} iterator to the {@code out} iterator.
	 * Each occurrence of a element in {@code toEscape} is prepended by a {@code escapeChar}.
	 *
	 * @param in Input iterator to escape
	 * @param out Output iterator to copy escaped characters to
	 * @param escapeChar The Characters used to escape the elements
	 * @param toEscape A set of elements, including {@code escapeChar}, to escape from the input
	 * @param <T> Any type
	 * @throws IllegalArgumentException Thrown if {@code escapeChar} is not in the set of elements to escape
	 */
	public static <T> void escape(final Iterator<T> in, final ListIterator<T> out, final T escapeChar, final Set<T> toEscape) {
		if(!toEscape.contains(escapeChar)) {
			throw new IllegalArgumentException("The set of characters to escape must include the escape character.");
		}

		while(in.hasNext()) {
			final T next = in.next();

			if(toEscape.contains(next)) {
				out.add(escapeChar);
			}

			out.add(next);
		}
	}

	/**
	 * Copies all elements from the given {@code in} iterator to the {@code out} iterator
	 * and unescapes all occurrences of {@code escapeChar} according to the
	 * the DICOM standard.
	 *
	 * @param in Input iterator to unescape
	 * @param out Output iterator to copy unescaped characters to
	 * @param escapeChar The character used to escape the elements
	 * @param toUnescape A set of elements, including {@code escapeChar}, to unescape from the input.
	 *                   Must be non-{@code null}.
	 * @param <T> Any type
	 * @return {@code true} if an invalid escape sequence or an element missing its escape was found
	 * @throws IllegalArgumentException Thrown if {@code escapeChar} is not in the set of elements to unescape
	 */
	public static <T> boolean unescape(final Iterator<T> in, final ListIterator<T> out, final T escapeChar, final Set<T> toUnescape) {
		return unescape(in, out, escapeChar, toUnescape, null);
	}

	private static <T> boolean unescape(final Iterator<T> in, final ListIterator<T> out, final T escapeChar, final Set<T> toUnescape, final UnescapeErrorHandler<T> errorHandler) {
		if(!toUnescape.contains(escapeChar)) {
			throw new IllegalArgumentException("The set of characters to unescape must include the escape character.");
		}

		boolean invalid = false, escapeFound = false;
		while(in.hasNext()) {
			final T next = in.next();

			if(escapeFound) {//Previous element was escapeChar
				escapeFound = false;

				if(!toUnescape.contains(next)) {//Invalid escape - does not match any element in the set of elements to unescape
					invalid = true;
					if(errorHandler != null) {
						errorHandler.notifyInvalidEscapeSequence(next);
					}

					out.add(escapeChar);//Output regardless
				}

				out.add(next);
			} else if(escapeChar != null && escapeChar.equals(next) || escapeChar == next) {
				escapeFound = true;
			} else {
				if(toUnescape.contains(next)) {//Invalid escape - implicit escape not preceded by escapeChar
					invalid = true;
					if(errorHandler != null) {
						errorHandler.notifyMissingEscapeElement(next);
					}
				}

				out.add(next);
			}
		}

		if(escapeFound) {//Escape found but no value to escape
			invalid = true;
			if(errorHandler != null) {
				errorHandler.notifyInvalidEscapeSequence(null);
			}
			out.add(escapeChar);//Output regardless
		}

		return invalid;
	}

	/**
	 * Searches for the first occurrence of the given {@code target} in the given {@code string},
	 * ignoring escaped elements according to the Dicom standard
	 *
	 * @param string String to search
	 * @param target Target character to look for
	 * @param escapeChar Character being used to escape other elements
	 * @param toUnescape Set of elements to treat as escaped if found preceded by {@code escapeChar}
	 * @return The index of the first occurrence of {@code target} in {@code string}, or
	 *         -1 if {@code target} is not found in {@code string}
	 * @throws IllegalArgumentException if {@code toUnescape} does not contain {@code escapeChar}
	 */
	public static int indexOfUnescaped(String string, final char target, final Character escapeChar, final Set<Character> toUnescape) {
		final int result[] = new int[1];
		final boolean disableNext[] = new boolean[1];
		result[0] = -1;
		try {
			DicomUtil.unescape(new StringIterator(string), new AppendableIterator<Character>() {
				private int index = -1;
				@Override
				public void add(final Character val) {
					index++;//Account for the character being added
					if(!disableNext[0] && toUnescape.contains(val)) {
						index++;//If this character was escaped, we need to add it twice
					} else if(target == val) {//If valid character, do comparison
						result[0] = index;
						throw new IndexFoundException();
					}
					disableNext[0] = false;
				}
			}, escapeChar, toUnescape, new UnescapeErrorHandler<Character>() {
				@Override
				public void notifyInvalidEscapeSequence(Character e) {
					disableNext[0] = true;
				}

				@Override
				public void notifyMissingEscapeElement(final Character e) {
					disableNext[0] = true;
				}
			});
		} catch(final IndexFoundException i) {
			/* Swallow this exception, it is not an error */
		}

		return result[0];
	}

	/**
	 * Escapes all occurrences of {@code toEscape} in {@code string}
	 * using the Dicom standard.
	 *
	 * @param string String to escape
	 * @param escapeChar character being used to escape other elements
	 * @param toEscape set of elements to escape if found in {@code string}
	 * @return String with all occurrences of {@code toEscape} appropriately escaped
	 * @throws IllegalArgumentException if {@code toEscape} does not contain {@code escapeChar}
	 */
	public static String escape(String string, final Character escapeChar, final Set<Character> toEscape) {
		StringBuilder builder = new StringBuilder(string.length());

		escape(new StringIterator(string), new StringBuilderIterator(builder), escapeChar, toEscape);

		return builder.toString();
	}

	/**
	 * Unescapes all occurrences of {@code toUnescape} in {@code string}
	 * using the Dicom standard.
	 *
	 * @param string String to unescape
	 * @param escapeChar character used to escape other elements
	 * @param toUnescape set of elements to unescape if found in {@code string}
	 * @return String with all occurrences of {@code toUnescape} unescaped
	 * @throws IllegalArgumentException if {@code escapeChar} is not part of {@code toUnescape}
	 */
	public static String unescape(String string, final Character escapeChar, final Set<Character> toUnescape) {
		StringBuilder builder = new StringBuilder(string.length());
		unescape(new StringIterator(string), new StringBuilderIterator(builder), escapeChar, toUnescape);

		return builder.toString();
	}

	private static class IndexFoundException extends Error {

	}

	private static abstract class AppendableIterator<T> implements ListIterator<T> {

		@Override
		public boolean hasNext() {
			throw new UnsupportedOperationException();
		}

		@Override
		public T next() {
			throw new UnsupportedOperationException();
		}

		@Override
		public boolean hasPrevious() {
			throw new UnsupportedOperationException();
		}

		@Override
		public T previous() {
			throw new UnsupportedOperationException();
		}

		@Override
		public int nextIndex() {
			throw new UnsupportedOperationException();
		}

		@Override
		public int previousIndex() {
			throw new UnsupportedOperationException();
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException();
		}

		public void set(final T e) {
			throw new UnsupportedOperationException();
		}

	}

	private static final class StringBuilderIterator extends AppendableIterator<Character> {

		private final StringBuilder builder;

		private StringBuilderIterator(final StringBuilder builder) {
			this.builder = builder;
		}


		@Override
		public void add(final Character ch) {
			builder.append(ch.charValue());
		}

	}

	private static final class StringIterator implements Iterator<Character> {

		private final String in;
		/**
		 * Total number of characters in {@link #in}.
		 */
		private final int length;
		/**
		 * Position of the last character accessed.
		 */
		private int pos = -1;

		private StringIterator(final String in) {
			this.in = in;
			this.length = in.length();
		}

		@Override
		public boolean hasNext() {
			return pos < length - 1;
		}

		@Override
		public Character next() {
			if(!hasNext()) {
				throw new NoSuchElementException();
			}

			pos++;
			return in.charAt(pos);
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException();
		}

	}

	/**
	 * Interface to provide a method of handling semantic errors encountered during unescaping
	 *
	 * @param <T> Type of elements in iterator being unescaped
	 */
	private interface UnescapeErrorHandler<T> {

		/**
		 * Called when an invalid escape sequence has been encountered.
		 *
		 * In this case, a value not in the set of values to unescape is found immediately after the
		 * escape character, or the input ends with the escape character.
		 *
		 * @param invalidChar The invalid character, or {@code null} at the end of the input
		 */
		void notifyInvalidEscapeSequence(T invalidChar);

		/**
		 * Called when an unescaped value that requires escaping is found.
		 *
		 * In this case, a value in {@code toUnescape} but not equal to {@code escapeChar}
		 * is found and was expected to be preceded by an instance of {@code escapeChar}.
		 *
		 * @param expected The expected value (should be in {@code toUnescape} set)
		 */
		void notifyMissingEscapeElement(T expected);

	}

}
