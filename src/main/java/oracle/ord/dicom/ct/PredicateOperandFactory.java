/*
 * Turns the XML text of one predicate operand into a PredicateOperand subclass.
 * createPredicateOperand parses the text with a shared static DOM parser and takes the first
 * element under the root. It picks a subclass from that element's tag name and the operand
 * position: the first operand must be an attribute tag, while the second may be an attribute tag,
 * an XML value or a string. Text holding a ${...} placeholder becomes a HashtableOperand so that
 * macro arguments can be substituted later. Parse failures and DicomException are rethrown as
 * DicomRuntimeException carrying the predicate's exception code.
 */
package oracle.ord.dicom.ct;

import java.io.IOException;
import java.io.StringReader;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.ord.dicom.engine.DicomException;
import oracle.ord.dicom.engine.DicomRuntimeException;
import oracle.ord.dicom.util.DicomUtil;
import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.XMLElement;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

class PredicateOperandFactory
{
  private static Logger s_logger = Logger.getLogger(
    "oracle.ord.dicom.ct.PredicateOperandFactory");
  /**
   * One parser instance serves every call. convert2XML reads its document straight after parsing,
   * so the document read there comes from the parse just before it.
   */
  static DOMParser s_parser = new DOMParser();
  static
  {
    s_parser.setValidationMode(1);
    s_parser.setPreserveWhitespace(false);
  }

  /**
   * Only the hashtable operands receive isMultiple; locator-path and string operands are always
   * built with false.
   */
  static PredicateOperand createPredicateOperand(
    String xmlString, int opPos, boolean isMultiple, CtPredicate cp)
  {
    int exceptionCode = cp.getExceptionCode();
    try
    {
      XMLElement xe = convert2XML(xmlString, opPos, exceptionCode, cp);
      String tagName = xe.getTagName();
      // The trimmed element text is used for attribute-tag and string operands. An XML value uses
      // its child element instead.
      String str = xe.getText().trim();
      if (s_logger.isLoggable(Level.FINEST))
        s_logger.finest(
          "Creating operand using " + str + " with type " + tagName);
      PredicateOperand operand = null;
      if (opPos == 0)
      {
        // The first operand accepts only ATTRIBUTE_TAG. FUNCTION gets its own error code, and
        // every other tag is reported with the predicate's exception code.
        if ("ATTRIBUTE_TAG".equals(tagName))
          operand = createFromAttributeTag(str, isMultiple, opPos, cp);
        else if ("FUNCTION".equals(tagName))
          throw new DicomRuntimeException("<FUNCTION> in constraint documents",
            53980);
        else
          throw new DicomRuntimeException("the first operand of predicate " +
            cp.printId() + " should not be <" +
            tagName + ">", exceptionCode);
      }
      else // the second operand of predicate
      {
        // the match operator requires a string operand
        if (cp.getOp() == 17 &&
          !"STRING_VALUE".equals(tagName))
          throw new DicomRuntimeException("the second operand " +
            "of the match operator of predicate " +
            cp.printId() + " should be <STRING_VALUE> ", exceptionCode);
        if ("ATTRIBUTE_TAG".equals(tagName))
          operand = createFromAttributeTag(str, isMultiple, opPos, cp);
        else if ("XML_VALUE".equals(tagName))
        {
          // The XML operand wraps the first element nested inside <XML_VALUE>, not the wrapper
          // element itself.
          xe = (XMLElement) DicomUtil.getFirstElementChild(xe);
          operand = createXMLOperand(xe, opPos, cp);
        }
        else if ("STRING_VALUE".equals(tagName))
          operand = createFromString(str, isMultiple, opPos, cp);
        else
        {
          if ("FUNCTION".equals(tagName))
            throw new DicomRuntimeException("<FUNCTION> in constraint documents",
            53980);
          else
            throw new DicomRuntimeException("the " + opPos + " operand <" +
              tagName + "> of predicate " + cp.printId() + " is invalid",
              exceptionCode);
        }
      }

      // Every branch above either assigns operand or throws, so operand is non-null here.
      if (s_logger.isLoggable(Level.FINER))
        s_logger.finer("Created operand " + operand.toString());
      return operand;
    }
    catch (SAXException e)
    {
      throw new DicomRuntimeException("the " + opPos + " operand " +
        xmlString + " of predicate " + cp.printId() + " is invalid", e,
        exceptionCode);
    }
    catch (IOException e)
    {
      throw new DicomRuntimeException("the " + opPos + " operand " +
        xmlString + " of predicate " + cp.printId() + " is invalid", e,
        exceptionCode);
    }
    catch (DicomException e)
    {
      // With code 53025 the message depends on the predicate. If a macro was invoked, the error
      // names that macro and its invoking rule or macro. If not, the rethrown error carries 53599
      // instead. Any other code is kept unchanged.
      if (exceptionCode == 53025)
      {
        if (cp.getInvokedMacro() != null)
        {
          throw new DicomRuntimeException("invalid invoking macro " +
            cp.getInvokedMacro() + " by rule/macro " + cp.getInvokingPSName(),
            e, exceptionCode);
        }
        else
        {
          throw new DicomRuntimeException("the " +
            opPos + " operand " + xmlString + " of predicate " +
            cp.printId() + " is invalid", e, 53599);
        }
      }
      else
      {
        throw new DicomRuntimeException("the " +
          opPos + " operand " + xmlString + " of predicate " +
          cp.printId() + " is invalid", e, exceptionCode);
      }
    }
  }

  private static PredicateOperand createFromAttributeTag(
    String xmlString, boolean isMultiple, int opPos,  CtPredicate cp)
    throws DicomException
  {
    PredicateOperand pvOperand;
    // Attribute-tag text without a ${...} placeholder becomes a locator path operand. Text with
    // one becomes a HashtableOperand of operand type 1.
    if (!hasParam(xmlString))
      pvOperand = createLocatorPathOperand(xmlString, false, opPos, cp);
    else
      pvOperand = createHashtableOperand(xmlString, isMultiple, opPos,
        1, cp);
    return pvOperand;
  }

  private static PredicateOperand createFromString(
    String xmlString, boolean isMultiple, int opPos,  CtPredicate cp)
    throws DicomException
  {
    PredicateOperand pvOperand;

    // When the op is 17, placeholder text never becomes a HashtableOperand and stays a
    // StringOperand. With any other op, placeholder text gives a HashtableOperand of operand type
    // 2.
    if (cp.getOp() != 17 && hasParam(xmlString))
    {
      pvOperand = createHashtableOperand(xmlString, isMultiple, opPos,
        2, cp);
    }
    else // do not need to create a HashtableOperand
    {
      pvOperand = createStringOperand(xmlString, false, opPos, cp);
    }
    return pvOperand;
  }

  static boolean hasParam(String str)
  {
    // we have to check if the user is referencing any 
    // of the macro parameters
    // later we will replace them with actual value during rule logic parsing
    int startIndex = str.indexOf("${");
    int endIndex = str.indexOf("}", startIndex);
    // note that if user specifies ${name} but we do not get that in the 
    // macro argument list, endIndex finds the closing curly brace of the
    // constraint operand like <STRING_VALUE>${name}</STRING_VALUE>
    if (startIndex >=0 && endIndex > startIndex) // looks like ${...} presents
      return true;
    else // no ${...} found
      return false;
  }

  static PredicateOperand createHashtableOperand(
    String xmlString, boolean isMultiple, int opPos,
    int operandType, CtPredicate cp)
    throws DicomException
  {
    return new HashtableOperand(
      xmlString, isMultiple, opPos, operandType, cp);
  }
  
  static PredicateOperand createLocatorPathOperand(
    String dlpStr, boolean isMultiple,  int opPos,  CtPredicate cp)
    throws DicomException
  {
    return new LocatorPathOperand(dlpStr, isMultiple, opPos, cp); 
  }
  
  static PredicateOperand createLocatorPathOperand(
    String dlpStr, boolean isMultiple, 
    int opPos,  CtPredicate cp, boolean forEver)
    throws DicomException
  {
    return new LocatorPathOperand(
      dlpStr, isMultiple, opPos,  cp, forEver); 
  }
  
  static PredicateOperand createStringOperand(
    String str, boolean isMultiple, int pos, CtPredicate cp)
  {
    return new StringOperand(str, isMultiple, pos, cp);
  }

  static PredicateOperand createXMLOperand(
    XMLElement xe, int pos, CtPredicate cp)
  {
    return new XMLOperand(xe, pos, cp);
  }

  static PredicateOperand createGenericOperand(
    String xmlString, int pos, CtPredicate cp)
  {
    return new GenericOperand(xmlString, pos, cp);
  }

  private static XMLElement convert2XML(
    String xmlString, int opPos, int exceptionCode,
    CtPredicate cp) throws SAXException, IOException
  {
    // xmlString must be a complete document whose root wraps the operand element, e.g.
    // <root><STRING_VALUE>x</STRING_VALUE></root>. The root's own tag is not checked.
    s_parser.parse(new StringReader(xmlString));
    Element e = DicomUtil.getFirstElementChild(
      s_parser.getDocument().getDocumentElement());
    // If the root has no element child, the operand is empty, and this is reported with the
    // predicate's exception code.
    if (e == null)
      throw new DicomRuntimeException("the " + opPos + " operand of predicate " +
        cp.printId() + " is null", exceptionCode);

    return (XMLElement) e;
  }
}
