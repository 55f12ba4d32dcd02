/*
 * Holds a DICOM sequence as a growable array of DicomDataSet items, where m_item_count says how
 * many leading slots are real items. readOrSkipSequence reads tags from a DicomInputStream and
 * branches on item, item-delimiter and sequence-delimiter tags, passing each parsed item to
 * addItem, which doubles the array when it is full. write emits each item with a length patched in
 * afterwards, and writeXML and read(Element) convert items to and from ITEM elements. m_valid and
 * m_count gate contains, notEmpty and getNumEntry, so items only show up after a read finishes
 * normally or after addNewItem. The numeric getters all throw because items are data sets, not
 * scalars.
 */
package oracle.ord.dicom.dt;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.ord.dicom.attr.DicomAttrTag;
import oracle.ord.dicom.attr.DicomAttrTagFactory;
import oracle.ord.dicom.attr.DicomAttrValue;
import oracle.ord.dicom.attr.UserAttrTag;
import oracle.ord.dicom.ds.DicomDataSet;
import oracle.ord.dicom.engine.DicomAssertion;
import oracle.ord.dicom.engine.DicomException;
import oracle.ord.dicom.engine.DicomRuntimeException;
import oracle.ord.dicom.io.DicomInputStream;
import oracle.ord.dicom.io.DicomOutputStream;
import oracle.ord.dicom.io.DicomPrintWriter;
import oracle.ord.dicom.util.Lazy;
import oracle.ord.dicom.util.LazyLogger;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Sequence class
 */
public class DicomDtSQ extends DicomDt
{

  private static LazyLogger s_log = new LazyLogger(Logger.getLogger(DicomDtSQ.class.getName()));

  /**
   * Length value that marks an undefined-length sequence or item; a long, so it compares directly
   * with the result of readUnsignedInt.
   */
  private static final long VAR_LEN_INDICATOR = 0xFFFFFFFFL;

  // initial capacity of the item array
  private static final int DEFAULT_ITEMS_NUM = 5;

  /**
   * Element name that wraps each item, both in writeToXML and in the getAsString text.
   */
  private static final String XML_ELEM_ITEM = "ITEM";

  // the number of item actually in the array
  private int m_item_count = 0;

  /**
   * Shared zero-length array, swapped in when an undefined-length sequence grows past the skip
   * limit; m_item_count is set to 0 with it, and addItem allocates a new array before storing.
   */
  private static final Object[] EMPTY_SQ = new DicomDataSet[0];

  // initialize DICOM type info.
  // store actual data as DicomDataSet[]
  private void init(){
    m_dtType = 19;
    m_type = 9;
    m_defLength = 0;  // var length of a SQ attr
    // Starts invalid with m_count 0, so contains and notEmpty report nothing until a read or
    // addNewItem succeeds.
    m_valid = false;
    m_count = 0;
    m_item_count = 0;
  }

  /**
   * Constructs an empty DicomDtSQ
   */
  public DicomDtSQ(){
    init();
    // Five slots are ready but none is counted; the instance stays invalid until items are added
    // or read.
    m_data = new DicomDataSet[DEFAULT_ITEMS_NUM];
  }

  /**
   * Constructor
   * @param obj should be of type DicomDataSet[]
   */
  public DicomDtSQ(Object obj){
    init();
    // The caller's array is used as it is, and m_item_count takes its full length, so every slot
    // counts as an item.
    m_data = (DicomDataSet[])obj;
    m_item_count = ((DicomDataSet[])obj).length;
    m_count = 1;
    m_valid = true;
  }

  /**
   * not used.
   */
  public int compareTo(Object obj){
    throw new DicomRuntimeException("not implemented", 53592);
  }

  /**
   * Returns true if this DicomDt instance contains any meaningful data as
   * specified by <code>field</code>. This is always true for field NumEntry,
   * ByteOffset, ByteLength, and VR because even if Sequence array is present,
   * it is valid for it to have zero entries.
   */
  public boolean contains(int index, UserAttrTag.TAG_FIELD field){
    // Validity and the index are checked before the field: an unread sequence, or an index at or
    // past m_item_count, gives false for any field.
    if( !m_valid || m_count == 0 )
      return false;
    if( index >= m_item_count )
      return false;

    if (field == UserAttrTag.TAG_FIELD.NONE){
      return true;
    }
    else if (field == UserAttrTag.TAG_FIELD.NumEntry
             || field == UserAttrTag.TAG_FIELD.ByteLength
             || field == UserAttrTag.TAG_FIELD.ByteOffset
             || field == UserAttrTag.TAG_FIELD.VR){
      // The four metadata fields are answered as present even for an empty item; any field other
      // than these and NONE reaches the assertion.
      return true;
    }
    else{
      // should not reach here
      throw new DicomAssertion("Invalid code path", 53599);
    }
  }

  /**
   * Returns true only if this DicomDt has meaningful data for the index-th
   * value as specified by <code>field</code>. Always true for field NumEntry,
   * ByteOffset, ByteLength, and VR because the array with fake empty value
   * is valid.
   */
  public boolean notEmpty(int index, UserAttrTag.TAG_FIELD field){
    // Built on contains, so an invalid sequence or out-of-range index gives false first; then a
    // null slot gives false, a non-empty item gives true, and an empty item gives true only for
    // the metadata fields, e.g. VR yields true but NONE yields false.
    if( !contains(index, field) )
      return false;

    DicomDataSet[] data = (DicomDataSet[]) m_data;
    if (data[index] == null)
      return false;

    if (data[index].size() > 0) // at least one tag item
      return true;

    if ( field == UserAttrTag.TAG_FIELD.NumEntry
         || field == UserAttrTag.TAG_FIELD.ByteLength
         || field == UserAttrTag.TAG_FIELD.ByteOffset
         || field == UserAttrTag.TAG_FIELD.VR )
      return true;

    return false;
  }

  /**
   * Returns true only if this DicomDt has meaningful data.
   */
  public boolean notEmpty(){
    if( !m_valid || m_count == 0 )
      return false;

    DicomDataSet[] dss  = (DicomDataSet[]) m_data;
    boolean empty = true;
    // The loop stops at the first item with at least one attribute; each slot below m_item_count
    // is dereferenced.
    for(int i = 0; i < m_item_count && empty; i++)
      if( dss[i].size() > 0)
        empty = false;

    return !empty;
  }

  public byte[] getAsBytes(){
    // A sequence has no numeric value, so every numeric accessor below rejects the call with the
    // same code.
    throw new DicomRuntimeException(new ClassCastException(), 53596);
  }

  public short[] getAsShorts(){
    throw new DicomRuntimeException(new ClassCastException(), 53596);
  }

  public int[] getAsInts(){
    throw new DicomRuntimeException(new ClassCastException(), 53596);
  }

  public long[] getAsLongs(){
    throw new DicomRuntimeException(new ClassCastException(), 53596);
  }

  public float[] getAsFloats(){
    throw new DicomRuntimeException(new ClassCastException(), 53596);
  }

  public double[] getAsDoubles(){
    throw new DicomRuntimeException(new ClassCastException(), 53596);
  }

  public int getAsInt(int index){
    throw new DicomRuntimeException(new ClassCastException(), 53596);
  }

  public long getAsLong(int index){
    throw new DicomRuntimeException(new ClassCastException(), 53596);
  }

  public float getAsFloat(int index){
    throw new DicomRuntimeException(new ClassCastException(), 53596);
  }

  public double getAsDouble(int index){
    throw new DicomRuntimeException(new ClassCastException(), 53596);
  }

  public String[] getAsStrings(){

    // Always renders only item 0, whatever the item count; read(Element) calls this as a check.
    String[] str_array = new String[1];
    str_array[0] = getAsString(0);
    return str_array;
  }

  /**
   * NOTE, calling getAsString() is potentially expensive.
   */
  public String getAsString(int index){
    // The allowed range is 0 to m_item_count-1, so with no items even index 0 lies outside it.
    assertIndex(0, m_item_count - 1, index, "getAsString");

    DicomDataSet[] dss = (DicomDataSet[]) m_data;
    return "<" + XML_ELEM_ITEM + '>' + dss[index].toString() + "</" + XML_ELEM_ITEM + '>';
  }

  /**
   * Appends the items of the given sequence to the items of this one.
   */
  public boolean merge(DicomDt dt){
    try{
      // A non-sequence argument raises ClassCastException here, which becomes an assertion below.
      DicomDtSQ sqdt = (DicomDtSQ) dt;
      if( !m_valid || !sqdt.isValid() || m_dtType != sqdt.getDtType() )
        return false;

      DicomDataSet[] dss = (DicomDataSet[]) m_data;
      DicomDataSet[] dss2 = (DicomDataSet[]) sqdt.m_data;
      // The new array is sized exactly, e.g. 2 items plus 3 gives 5 slots: this sequence's items
      // first, then the other's, sharing the same DicomDataSet objects.
      DicomDataSet[] dss3 = new DicomDataSet[m_item_count + sqdt.m_item_count];

      for(int i = 0; i < m_item_count; i++)
        dss3[i] = dss[i];
      for(int i = 0; i < sqdt.m_item_count; i++)
        dss3[m_item_count + i] = dss2[i];

      m_item_count += sqdt.m_item_count;
      m_data = dss3;

      return true;
    }
    catch(ArrayIndexOutOfBoundsException e){
      throw new DicomAssertion(e, 53592);
    }
    catch(ClassCastException e){
      throw new DicomAssertion(e, 53592);
    }
  }


  public void read(DicomInputStream in, long length)
    throws DicomException
  {
    // Sequence lengths arrive as long, so only this overload reads; the int version below rejects
    // the call.
    readSequence(in, length);
  }


  public void read(DicomInputStream in, int length)
    throws DicomException
  {
   throw new DicomAssertion("wrong code path", 53599);
  }

  /**
   * Return the total number of sequence items.
   */
  public int getNumEntry(){
    // An unread or failed sequence reports zero items even if slots were filled before the
    // failure.
    return m_valid ? m_item_count : 0;
  }

  /**
   * Returns the itemNumber-th (1-based) item of this sequence.
   * @throws DicomException if itemNumber is out of range.
   */
  public DicomDataSet getDataSet(int itemNumber)
    throws DicomException
  {
    // itemNumber is 1-based: 1 returns dss[0] and m_item_count returns the last item.
    if( itemNumber < 1 || itemNumber > m_item_count )
      throw new DicomException("invalid Sequence item number", 53824);
    DicomDataSet[] dss = (DicomDataSet[]) m_data;
    return dss[itemNumber-1];
  }

  /**
   * This should not be called!
   */
  public void read(String str)
    throws DicomException
  {
    // Sequences are built only from streams or XML elements, never from a single string.
    throw new DicomRuntimeException
      ("wrong code path, SQ type cannot be constructed from String",
       53596);
  }

  /**
   * Reads sequence elements.
   */
  public void readSequence(DicomInputStream in, long length)
    throws DicomException
  {
    readOrSkipSequence(in, length, true);
  }


  /**
   * skip all tags from sequence length.
   */
  public void skipSequence(DicomInputStream in, long length)
    throws DicomException
  {
    readOrSkipSequence(in, length, false);
  }

  /**
   * skip or read sequence.
   * @param parseItems true to parse and keep the items, false to skip them.
   */
  public void readOrSkipSequence(DicomInputStream in,
                                 long length,
                                 boolean parseItems)
    throws DicomException
  {

    // undefined (variable) length sequence
    boolean do_skip = (length == VAR_LEN_INDICATOR);

    DicomAttrTag tag = null;
    // Any earlier content is dropped; m_valid stays false until the loop ends normally in parse
    // mode.
    m_count = 1;
    m_data = new DicomDataSet[DEFAULT_ITEMS_NUM];
    m_item_count = 0;
    m_valid = false; // invalid until everything has been read
    long prev_len = -1;
    long startPos = 0;
    // Scope of the enclosing data set, taken before parsing, so each item's default tag list
    // chains from it.
    DicomDataSet prevSet = in.getCurScope();

    try{
      startPos = in.getFilePointer();
      // With a defined length and nothing to keep, the whole value is skipped at once and the
      // sequence stays invalid.
      if (!do_skip && !parseItems) {
        // a sequence of known length can be skipped as a whole
        in.skip(length);
        return;
      }

      // integrity check:
      // a buffer of consecutive bad visits in a row.
      // check twice, then throws
      int buffer = 0;
      // Each pass reads one tag; the loop ends at a sequence delimiter, at the defined length, or
      // by exception.
      do {
        long cur_len = in.getFilePointer();
        // Defined length ends at the byte count, e.g. startPos 100 and length 40 stop once the
        // pointer reaches 140.
        if( !do_skip && ( cur_len-startPos ) >= length )
          break;
        // An undefined-length sequence past SKIP_LEN bytes switches to discard mode: later items
        // are still consumed to find the delimiter, but none are kept and the sequence stays
        // invalid.
        if( do_skip && (cur_len - startPos) > DicomAttrValue.SKIP_LEN ){
          // too long: go on reading without keeping any item
          parseItems = false;
          m_data = EMPTY_SQ;
          m_item_count = 0;
          m_valid = false;
        }

        // try to read an attribute tag
        tag = DicomAttrTagFactory.createDicomAttrTag(in);

        // A sequence delimiter ends the loop whether or not the expected zero-length tail follows;
        // a missing tail is passed to handleException.
        if(tag.equals(DicomAttrTag.SQ_DELIM)){
          // check if SQ_DELIM has NULL length after
          DicomAttrTag tail_tag = DicomAttrTagFactory.createDicomAttrTag(in);
          if( !tail_tag.equals(DicomAttrTag.NULL_LENGTH) ){
            s_log.warning("Missing null length tag from sequence");
            DicomException.handleException
              ("Missing zero length sequence deliminator tail",
               53408, s_log);
          }
          break;
        }
        else if(tag.equals(DicomAttrTag.ITEM_DELIM)){
          // A valid delimiter clears the strike count, so only consecutive bad tags lead to the
          // throw below.
          buffer = 0;
          // check if ITEM_DELIM has NULL length after
          DicomAttrTag tail_tag = DicomAttrTagFactory.createDicomAttrTag(in);
          if( !tail_tag.equals(DicomAttrTag.NULL_LENGTH) ){
            DicomException.handleException
              ("Missing zero length item deliminator tail",
               53408, s_log);
          }
        }
        else if(tag.equals(DicomAttrTag.ITEM)){
          buffer = 0;
          // Item length is read as unsigned 32 bits into a long, so the undefined marker equals
          // VAR_LEN_INDICATOR.
          long item_len = in.readUnsignedInt();
          if (!parseItems){
            // A defined-length item can be stepped over; an undefined one must be parsed to find
            // its delimiter, and the result is discarded.
            if (item_len != VAR_LEN_INDICATOR){
              in.skip(item_len);
              continue;
            }
            s_log.fine("Cannot safely skip a variable length item");
            // parse up to the item delimiter, but do not keep the item
            DicomDataSet newSet = new DicomDataSet();
            newSet.parse(in, in.getFilePointer(), item_len, DicomAttrTag.ITEM_DELIM);
            continue;
          }


          // The item's scope is prevSet plus its 1-based number, m_item_count+1, set before
          // parsing.
          DicomDataSet newSet = new DicomDataSet();
          // the scope is going to be prevSet followed by this new item.
          newSet.initDefaultTagList(prevSet, m_item_count+1);
          // important to include item_len
          if (item_len == VAR_LEN_INDICATOR)
            newSet.parse(in, in.getFilePointer(), item_len, DicomAttrTag.ITEM_DELIM);
          else
            newSet.parse(in, in.getFilePointer(), item_len, DicomAttrTag.ITEM);
          addItem(newSet);
        }
        else{
          // First unknown tag is reported and tolerated; a second with no item or item delimiter
          // in between throws, e.g. bad, item, bad passes but bad, bad throws.
          if( s_log.isLoggable(Level.FINER) )
            s_log.finer("found invalid SQ delim tag <"
                        + tag + "> at " + cur_len);
          if (buffer == 0){
            buffer = 1;
            DicomException.handleException
              ("Found invalid sequence delimiter, strike 1",
               53408, s_log);
          }
          else{
            // throws
             throw
              new DicomException("Found invalid sequence delimiter, strike 2",
               53408);
          }
        }
      } while (true);
      // Only parse mode makes the sequence valid; skip or discard mode leaves it invalid and
      // empty.
      if (parseItems)
        m_valid = true;
    }
    catch(IOException e){
      // Any stream failure aborts the read with m_valid still false.
      throw new DicomException("IO error when read", e, 53906);
    }
  }

  /**
   * Appends in place while there is room, otherwise doubles, e.g. 5 full slots become 10.
   * Math.max(1, ...) covers an empty zero-length array, which grows to one slot.
   */
  private void addItem(DicomDataSet newItem){
    DicomDataSet[] dss = (DicomDataSet[]) m_data;
    if( m_item_count < dss.length ){
      dss[m_item_count++] = newItem;
    }
    else{
      DicomDataSet[] dss1 = new DicomDataSet[Math.max(1, m_item_count * 2)];
      for(int i = 0; i < m_item_count; i++)
        dss1[i] = dss[i];
      dss1[m_item_count++] = newItem;
      m_data = dss1;
    }
  }

  /**
   * Add one new model Item to this Sequence.
   */
  public void addNewItem(DicomDataSet newItem){
    // The sequence is marked valid even for a null item, which adds nothing, so an empty sequence
    // can be made valid this way.
    m_valid = true;
    m_count = 1;
    if (newItem == null)
      return;
    try{
      addItem(newItem);
    }
    catch(Throwable t){
      // not valid if exception is thrown
      m_valid = false;
      // A failed append marks the whole sequence invalid, so getNumEntry then reports 0.
      m_count = 0;
      s_log.log(Level.SEVERE,
                "error adding sequence item", t);
    }
  }

  /**
   * Wraps any failure in the private checked exception, so write can tell a failed backward seek
   * apart from IOException.
   */
  private static void seek(DicomOutputStream out, long pos)
    throws DicomSeekFailureException
  {
    try {
      out.seek(pos);
    } catch (Throwable e) {
      throw new DicomSeekFailureException(e);
    }
  }

  /**
   * write it out !
   */
  public int write(DicomOutputStream out, int numEntry)
    throws DicomException
  {
    try {
     // When this preference is set, no sequence delimiter is written after the items, unless a
     // seek fails.
     boolean sq_write_len =
       DicomAttrValue.SQ_WRITE_LEN; // the value the header was written by
      long startPos = out.getFilePointer();
      DicomDataSet[] dss  = (DicomDataSet[])m_data;
      for(int i = 0; i < m_item_count; i++){
        // item tag
        DicomAttrTag.ITEM.write(out);

        // placeholder for the item length, overwritten once the item is written
        long sizePos = out.getFilePointer();
        // Four-byte placeholder, replaced by the real length once the item is written.
        out.writeInt(0xFFFFFFFF);  // -1 for unspecified length
        dss[i].write(out, null, null);

        try {
          long pos = out.getFilePointer();
          seek(out, sizePos);
          // Length counts only the item body after the placeholder, e.g. placeholder at 200 and
          // end at 260 give 56.
          out.writeUnsignedInt(pos - sizePos - 4);
          out.seek(pos);
        } catch (DicomSeekFailureException e) {
          // in case the seek fail
          s_log.warning("Unable to seek backwards to overwrite the variable length indicator!");
          // The placeholder stays as the undefined marker, so the item needs an explicit
          // delimiter, and the sequence delimiter is forced for the end as well.
          DicomAttrTag.ITEM_DELIM.write(out);
          DicomAttrTag.NULL_LENGTH.write(out);
          sq_write_len = false;
        }
      }

      if( !sq_write_len ){
        DicomAttrTag.SQ_DELIM.write(out);
        DicomAttrTag.NULL_LENGTH.write(out);
      }
      long endPos = out.getFilePointer();
      // Returns the bytes written for the items and any delimiters, cast to int.
      return (int) (endPos - startPos);
    } catch(IOException e) {
      throw new DicomException("IO error when read", e, 53902);
    }
  }



  /**
   * @param aPrinter is where xml data is written to;
   * @param numEntry specify the item to print out; printing out
   * all items when -1.
   */
  public void writeXML(DicomPrintWriter aPrinter, int numEntry)
    throws DicomException
  {
    s_log.finest("to write XML SQ attr");
    final DicomDataSet[] dss = (DicomDataSet[])m_data;
    final DicomDataSet curScope = aPrinter.getCurScope();


    // numEntry is a 0-based item index, or -1 for all items.
    if( numEntry != -1 ){
      writeToXML(aPrinter, dss, numEntry, curScope);
    }
    else {
      for(int i = 0; i < m_item_count; i++){
        final int currentGroup = i;
        // Lazy message, built only if FINEST is enabled; currentGroup is a final copy for the
        // anonymous class.
        s_log.finest(new Lazy<String>(){
          public String force(){
            return "item " + currentGroup + " size is: " + dss[currentGroup].size();
          }
        });
        writeToXML(aPrinter, dss, i, curScope);
      }
    }
  }

  /**
   * Writes one item as XML.
   */
  private void writeToXML(DicomPrintWriter aPrinter,
                          DicomDataSet[] dss,
                          int numEntry,
                          DicomDataSet curScope)
    throws DicomException
  {
    // With no scope (lightbox mode) every non-empty item is written out in full.
    boolean lightboxMode = (curScope==null);
    aPrinter.printStartElement(XML_ELEM_ITEM, false);
    // The number attribute is 1-based, matching getDataSet and the scope's covers check.
    aPrinter.printAttribute("number", Integer.toString(numEntry+1), false);

    // empty or uncovered items are written as nil

    if( dss[numEntry].size() == 0 ||
        (!lightboxMode && !curScope.covers(numEntry+1))){
      // Empty items, and items the current scope does not cover, are written as nil elements with
      // no content.
      aPrinter.printNilAttribute();
      aPrinter.printStartElementLn(null, true);
    }
    else{
      aPrinter.printStartElementLn(null, true);
      // The item's default tag list is set from curScope and its number before writeXML, the same
      // chaining readOrSkipSequence does.
      dss[numEntry].initDefaultTagList(curScope, numEntry+1);
      dss[numEntry].writeXML(aPrinter);
    }

    aPrinter.printEndElementLn(XML_ELEM_ITEM);

  }

  /**
   * Throws DicomException if any error happens when loading doc.
   *
   * sample:
   * <SQ tag="(0008,1110)">
   *   <item number="1">
   *   <da tag="(0008,1140)">
   *     <value>20020402</value>
   *   </da>
   *   <tm tag="(0008,1155)">
   *     <value>234152</value>
   *   </tm>
   *  </item>
   * </SQ>
   *
   */
  public boolean read(final Element elem)
    throws DicomException
  {
    // Existing items are not cleared, so each call appends to what is already there.
    m_valid = true;
    m_count = 1;
    s_log.finer(
      new Lazy<String>() {
        public String force() {
          return "reading sequence elem <" + elem.getNodeName() + ">";
        }
      }
    );

    if( elem.hasChildNodes() ){
      NodeList children = elem.getChildNodes();

      for(int i = 0; i < children.getLength(); i++){
        final int currentIndex = i;
        Node node = (Node) children.item(i);
        short type = node.getNodeType();

        // Text and comment children are skipped; each element child becomes one item, in document
        // order.
        if( node.getNodeType() == Node.ELEMENT_NODE ){
          try{
            // load dicom data from the given DataSet node
            DicomDataSet newItem = new DicomDataSet();
            newItem.read(((Element)node));

            // add a new Item to sequence
            addItem(newItem);
          }
          catch(Throwable th){
            // A child that fails marks the whole sequence invalid and the failure is passed on to
            // the caller.
            m_valid = false;
            m_count = 0;
            s_log.log(Level.SEVERE,
              new Lazy<String>() {
                public String force() {
                  return "error parsing " + currentIndex + "-th sequence elem";
                }
              }, th);
            if (th instanceof DicomException)
              throw (DicomException) th;
            if (th instanceof RuntimeException)
              throw (RuntimeException) th;
            throw (Error) th;
          }
        }
      }
    }

    // The returned strings are discarded; only the call itself matters.
    if( m_item_count > 0 )
      getAsStrings();  // makes sure to check for invalid tag values

    return true;
  }


  /**
   * Reads every element of the list as a sequence element.
   */
  public boolean read(NodeList elems)
    throws DicomException
  {
    for (int i = 0; i < elems.getLength(); ++i) {
      // Each entry is cast to Element and appended to this same sequence, since read(Element)
      // keeps earlier items.
      Element elem = (Element) elems.item(i);  // access by index
      read(elem);
    }
    return true;
  }

  /**
   * return -1, i.e. unspecified.
   */
  public int getByteLength(DicomOutputStream out)
    throws DicomException
  {
    // The size is only known after writing, when write patches each item length.
    return -1;  // unspecified
  }

  /**
   * Checked and private, so only seek can raise it and only write catches it.
   */
  private static class DicomSeekFailureException extends Exception {
    public DicomSeekFailureException(Throwable e) {
      super(e);
    }
  }

}
