/*
 * Builds DICOM attributes into a DicomObj from the SAX events of an XML metadata document. A
 * caller first calls reset(), then setDicomObj(), then optionally setRequiredTagList(), and then
 * runs the parser. The parser drives startElement, characters and endElement. Each ITEM element
 * pushes a DataSetScope and opens a fresh DicomDataSet, and handleEndItem pops it back into the
 * enclosing SQ value. When an element's tag is filtered out by the locator path group, skip mode
 * records the element depth, and endElement ignores everything down to the matching close.
 */
package oracle.ord.dicom.io;

import java.util.Stack;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.ord.dicom.attr.DicomAttrTag;
import oracle.ord.dicom.attr.DicomAttrTagFactory;
import oracle.ord.dicom.attr.DicomAttrValue;
import oracle.ord.dicom.attr.UserAttrTag;
import oracle.ord.dicom.ds.DicomDataSet;
import oracle.ord.dicom.dt.DicomDt;
import oracle.ord.dicom.dt.DicomDtOW;
import oracle.ord.dicom.dt.DicomDtPN;
import oracle.ord.dicom.dt.DicomDtSQ;
import oracle.ord.dicom.engine.DicomException;
import oracle.ord.dicom.obj.DicomAllAttrLPG;
import oracle.ord.dicom.obj.DicomLocatorPathGroup;
import oracle.ord.dicom.obj.DicomObj;
import oracle.ord.dicom.repos.DicomContext;
import oracle.ord.dicom.util.Lazy;
import oracle.ord.dicom.util.LazyLogger;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class DicomSaxHandler extends DefaultHandler
{
  private static LazyLogger s_log = 
    new LazyLogger(Logger.getLogger(
        "oracle.ord.dicom.io.DicomSaxHandler"));
  /**
   * Values of m_lastEvent. NO_ELEMENT only holds until the first startElement, so the root-element
   * check in startElement fires just once per document.
   */
  private static int START_ELEMENT = 0;
  private static int END_ELEMENT = 1;
  private static int NO_ELEMENT = -1;
  // these variables are refreshed upon every new object 
  private DicomObj m_obj = null;
  private DicomAttrValue m_currAttrValue = null;
  private String m_currTextValue = null;
  private String m_currNameType = null;
  private int m_lastEvent = DicomSaxHandler.NO_ELEMENT;
  /**
   * While m_skip is true, startElement and characters do nothing. endElement only tracks depth
   * until the element that started the skip closes.
   */
  private boolean m_skip = false;
  /**
   * m_embedDepth counts open elements and keeps counting during skip mode, so the skipped
   * element's closing tag can still be recognised.
   */
  private int m_embedDepth = 0; 
  private int m_embedDepthAtSkip = 0;      
  private boolean m_useTagList = false;
  /**
   * m_currScope is the scope for the dataset now receiving attributes. m_scopeStack holds the
   * enclosing scopes, one per open ITEM.
   */
  private DataSetScope m_currScope = new DataSetScope();
  private Stack<DataSetScope> m_scopeStack = new Stack<DataSetScope>();
  

  /**
   * Resets the SAX Handler for use on another XML metadata document. Also
   * releases references to other objects from the previous document.
   */
  public void reset()
  {
    m_lastEvent = DicomSaxHandler.NO_ELEMENT;
    m_obj = null;
    m_currAttrValue = null;
    m_currTextValue = null;
    m_currNameType = null;
    m_scopeStack.clear();
    m_currScope.clear();
    m_embedDepth = 0;
    m_embedDepthAtSkip = 0;
    m_useTagList = false;
    m_skip = false;
  }

  /**
   * Each metadata-writing operation must use a unique DicomObj instance.
   * Prior to calling this method, reset() should be called. reset() 
   * ensures that the SAX handler is ready for a new document.
   * 
   * @param obj the object to use
   */
  public void setDicomObj(DicomObj obj)
  {
    m_obj = obj;
    // The root scope writes into the object itself. reset() nulls this field, so setDicomObj must
    // follow reset() and not precede it.
    m_currScope.ds = m_obj;
    // clear away any previous data from the mdd. 
    // Note: this assumes that whoever calls the sax parser uses the
    // same instance of DicomObj for the metadata document. 
    m_obj.removeAllAttr();
  } 
  
  public DicomObj getDicomObj()
  {
    return m_obj;
  }
  
  public void setRequiredTagList(DicomLocatorPathGroup attrList)
  {
    // A null list sets skip at depth 0, which no end element reaches, because depth is at least 1
    // there. As a result every element of the document is ignored.
    if (attrList == null)
    {
      // a null tag list matches no tags
      m_skip = true;
      m_embedDepthAtSkip = m_embedDepth;
      return;
    }
    
    // A list that covers all tags leaves m_useTagList false, so canSkip and getChildGroup do no
    // filtering.
    if (!attrList.coversAll())
    {
      m_useTagList = true;
      m_currScope.attrList = attrList;
    }
  }
  
  
  @Override
  public void startElement(String namespaceURI, final String sName, 
                           final String qName, Attributes attributes)
                           throws SAXException
  {
   s_log.finest(new Lazy<String>() {
      public String force() {
        return "Start element: " + sName + "+" + qName + 
               " uri: " + namespaceURI;
      }
    });
    
    if (m_lastEvent == NO_ELEMENT && !"DICOM_OBJECT".equals(qName))
    {
      s_log.finest("Invalid metadata document");
      throw new SAXException("Invalid metadata document");
    }
    
   
    // Depth is raised before the skip check so that skipped elements still balance against
    // endElement's decrement.
    m_embedDepth++;
    m_lastEvent = START_ELEMENT;
    if (m_skip)
    {
      return;
    }
    // Text is collected per element, so a stale value from the previous element must not carry
    // over.
    m_currTextValue = null;
    
    if ("ITEM".equals(qName))
    {
      // currItem is 1-based: the first ITEM of a sequence makes it 1. endElement of the SQ sets it
      // back to 0.
      m_currScope.currItem++;
     
      // the current item (eventually) goes into the SQ, a child of 
      // the current attrList
      DicomLocatorPathGroup childGroup = this.getChildGroup(
          m_currScope.currSQAttr.getAttrTag(), m_currScope.currItem);
      
      // The scope is pushed even if getChildGroup just switched on skip. This is why endElement
      // calls handleEndItem when a skipped ITEM closes, which keeps push and pop balanced.
      m_scopeStack.push(m_currScope);
      m_currScope = new DataSetScope();
      m_currScope.ds = new DicomDataSet();
      m_currScope.attrList = childGroup;
    }
    else if (!"NAME".equals(qName))
    {
      try 
      { 
        int datatype = DicomContext.getContext().getVRNum(qName);
        final int dt = datatype;
        s_log.finest(new Lazy<String>() {
          public String force() {
            return "current data type: " + dt;
          } });
        // Element names that map to VR number 0 return here and leave m_currAttrValue unchanged.
        // Their text is then applied to the current attribute at endElement.
        if (datatype == 0)
        {
          return;
        }       
        if (!canSkip(attributes.getValue("tag"), attributes.getValue("definer")))
        {
          m_currAttrValue = new DicomAttrValue(datatype, attributes);  
          // 19: SQ
          if (datatype == 19)
          {
            // Each SQ start creates the SQ value and adds a null item before any ITEM is read. The
            // SQ attribute is remembered in the scope so that handleEndItem can find it.
            DicomDtSQ sqValue = (DicomDtSQ)getOrCreateValue(m_currAttrValue);
            if (sqValue != null)
            {
              sqValue.addNewItem(null);
            }
                      
            m_currScope.currSQAttr = m_currAttrValue;
          }
          // 16: PN
          if (datatype == 16)
          {
           s_log.finest(new Lazy<String>() {
                        public String force() {
                                return "current attribute value is " + m_currAttrValue; }} );
            ((DicomDtPN)getOrCreateValue(m_currAttrValue)).addPNGroup();
          }
        }
      } 
      catch (Exception e)
      {
        s_log.log(Level.WARNING, "exception reading XML attributes with SAX", e);
        throw new SAXException(e);
      }   
    }
    else
    {
      // The NAME type is kept so that the name-component end tags that follow can pass it to
      // putPNValue.
      m_currNameType = attributes.getValue("type");
    }

  }
  
  
  @Override
  public void characters(char[] buf, int offset, int len) throws SAXException
  {
    // Text that arrives after an end tag, such as whitespace before the next start tag, is
    // dropped. Chunks are concatenated because SAX may deliver one text node in several calls.
    if (!m_skip && len > 0 && m_lastEvent != END_ELEMENT)
    {
      m_currTextValue = 
        (m_currTextValue == null ? "" : m_currTextValue) + new String(buf, offset, len);
      s_log.finest(new Lazy<String>(){
        public String force() {
          return " character trunk: " + new String(buf, offset, len) + " with len: " + len;
        }});
    }   
  }
  
  
  @Override
  public void endElement(String namespaceURI, String localName, 
                         final String qName) throws SAXException
  {
    m_lastEvent = END_ELEMENT;
   
    // An element is inside the skipped region when its depth, before the decrement, is at least
    // the depth saved at setSkip. Only the element at exactly that depth ends skip mode.
    if (m_skip && m_embedDepth >= m_embedDepthAtSkip)
    {
      s_log.finest(new Lazy<String>() {
        public String force() {
          return "skipping the end element: " + qName; }});
     
      if (m_embedDepth == m_embedDepthAtSkip)
      {
        m_skip = false;
        if ("ITEM".equals(qName))
        {
          this.handleEndItem();
        }
      }
      
      m_embedDepth--;
      return;
    }
    
    m_embedDepth--;

    if ("NAME".equals(qName) || "AGE_IN_DAYS".equals(qName) || 
        "DICOM_OBJECT".equals(qName))
    {
      // nothing to do here, consume the current tag
    }
    else
    {
      try
      {
        if ("ITEM".equals(qName))
        {
          this.handleEndItem();
        }
        else if ("VALUE".equals(qName))
        {
          readData(m_currAttrValue, m_currTextValue);
        }
        else
        {
          // For these end tags m_currAttrValue is the attribute opened by the last VR start
          // element, or the SQ attribute that handleEndItem restored.
          final int datatype = m_currAttrValue.getDataType();
          s_log.finest(new Lazy<String>() {
            public String force() {
              return "end elem" + qName + " cur datatype is: " + datatype; 
            }} );
          boolean addToDataSet = true;
           
          // 19: SQ
          if (datatype == 19)
          {
            s_log.finest("Handling end element SQ");
            m_currScope.currItem = 0;
          }              
          // 16: PN, whose name components are inner tags
          else if (datatype == 16)
          {
            if ("PERSON_NAME".equals(qName))
            {
              m_currNameType = null;
            }
            else 
            {
              addToDataSet = false;
              s_log.finest("Handling the PN inner tags");
              DicomDtPN pnValue = (DicomDtPN)getOrCreateValue(m_currAttrValue);
              // A name component goes into the newest PN group, tagged with the last NAME type.
              // Missing text is stored as "". The component itself is not added to the dataset,
              // because only PERSON_NAME adds the PN attribute.
              pnValue.putPNValue(pnValue.getNumEntry() - 1, m_currNameType, 
                                 qName, m_currTextValue == null ? "" : m_currTextValue);           
            }
          }
          else if (datatype != 2)
          {
            readData(m_currAttrValue, m_currTextValue);
          }
          if (addToDataSet)
          {
            // The attribute joins the dataset of the current scope. That is the root object at top
            // level, or the item's DicomDataSet inside an ITEM.
            m_currScope.ds.add(m_currAttrValue);
          }
        }
      }
      catch (Exception e)
      {
        s_log.log(Level.SEVERE, "End elment failed", e);
        // any failure here should be thrown as a SAX exception to
        // stop parsing
        throw new SAXException(e);
      }
    }
  }
  
  private void setSkip()
  {
    m_skip = true;
    m_embedDepthAtSkip = m_embedDepth;
  }
  
  // Decides from the tag and definer alone whether the element can be
  // skipped, before its attribute value is built.
  private boolean canSkip(String tag, String definer)
  {
    // The tag is resolved as a standard tag when the definer is absent or "DICOM", and otherwise
    // with its definer. An unreferenced tag starts skip mode at the current depth.
    if (m_useTagList && !m_currScope.attrList.coversAll())
    {
      final DicomAttrTag attrTag;
      if (definer == null || definer.equals("DICOM"))
        attrTag = DicomAttrTagFactory.createStdAttrTag(tag);
      else
        attrTag = DicomAttrTagFactory.createDicomAttrTag(tag, definer);
      if (!m_currScope.attrList.references(attrTag))
      {
        s_log.finest(new Lazy<String>() {
          public String force() {
            return "Skipping the element: " + attrTag; }});
        setSkip();        
      }
    }
    // startElement returns early while skipping, so the result here is true only if this call just
    // set the skip.
    return m_skip;
  }
 
  private DicomLocatorPathGroup getChildGroup(
    DicomAttrTag tag, int itemIndex)
  {    
    DicomAttrTag itemTag = tag;
    if (m_useTagList)
    {
      // Items after the first get a UserAttrTag that carries the item number. For example, the
      // third ITEM of a sequence is looked up as its tag with item number 3.
      if (itemIndex > 1) 
      {
        // only user attr tags have itemNums
        itemTag = new UserAttrTag(itemTag);
        ((UserAttrTag)itemTag).setItemNum(m_currScope.currItem);
      }
      
      if (!m_currScope.attrList.covers(itemTag))
      {
        final DicomAttrTag attrTag = itemTag;
        s_log.finest(new Lazy<String>() {
          public String force() {
            return "the current tag list is:  " + m_currScope.attrList;
          }} );
        s_log.finest(new Lazy<String>() {
          public String force() {
            return "Skipping the element: " + attrTag;}
        });
        setSkip(); 
      }
      // The child group is returned even when the tag is not covered. The new scope gets a group
      // either way, though its contents are skipped.
      return m_currScope.attrList.getChildGroup(itemTag);
    }
    // the child group matches everything if we aren't using tag lists
    return DicomAllAttrLPG.getInstance();
  }

  
  private void handleEndItem()
  {
    s_log.finest("Handling end element ITEM");
    
    ((DicomDtSQ)getOrCreateValue(
      m_scopeStack.peek().currSQAttr))
      .addNewItem(m_currScope.ds);
    
    m_currScope = m_scopeStack.pop();
    // Restoring the SQ attribute means the SQ's own end tag adds it to the parent dataset.
    m_currAttrValue = m_currScope.currSQAttr;
  }


  /** 
   * Private helper method. DT.read() throws DicomException but checked
   * exceptions make it more difficult to use in visitor methods.
   * Stick it in a wrapper method to minimize try-catching elsewhere.
   * 
   * @param attr attribute
   * @param value value to set
   * @throws DicomException if value can't be set
   */
  private void readData(DicomAttrValue attr, String value) throws DicomException
  {
    if (value == null)
    {
      value = "";
    }
    DicomDt dt = getOrCreateValue(attr);
    if (dt != null)
    {
      // 15: OW
      if (attr.getDataType() == 15)
      {
        // The stored byte order selects the mode flag for DicomDtOW.read: true passes 0 and false
        // passes 1.
        boolean byteOrder = attr.getByteOrder();
        ((DicomDtOW)dt).read(value, byteOrder ? 0 : 1);                
      }
      else
      {
        final String finalValue= value;
        s_log.finest(new Lazy<String>() {
          public String force() {
            return "The attr value is: " + finalValue + " with length: " + finalValue.length() + 
                        " for tag: " + attr.getAttrTag() ;
          }} );

        dt.read(value);
      }
    }
  }
  

  private DicomDt getOrCreateValue(DicomAttrValue value)
  {
    // The value is created on first use. If creation fails or the attribute rejects the child,
    // null is returned and callers that check for null skip the read.
    DicomDt dt = value.getValue();
    if (dt == null)
    {
      try
      {
        dt = DicomDt.create(value.getDataType());
        if (!value.addChild(dt))
        {
          dt = null;
        }
      }
      catch (DicomException e)
      {
        s_log.log(Level.WARNING, "Cannot create dt in empty attr ", e);
        dt = null;
      }
    }
    return dt;
  }

  
  // helper class
  private class DataSetScope
  {
    DicomDataSet ds = null;
    DicomLocatorPathGroup attrList = DicomAllAttrLPG.getInstance();
    DicomAttrValue currSQAttr = null;
    int currItem = 0;
    
    void clear()
    {
      ds = null;
      attrList = DicomAllAttrLPG.getInstance();
      currSQAttr = null;
      currItem = 0;
    }
  }
} // class DicomSaxHandler
