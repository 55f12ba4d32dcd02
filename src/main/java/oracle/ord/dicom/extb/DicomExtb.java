/*
 * Manages an extension blob made of fixed-size records that store offset tables for a DICOM
 * object. There are three kinds of table: attribute offsets, long-attribute offsets and
 * image-frame offsets. A blob or file is read whole into memory and parsed: a master record comes
 * first, and its record count drives how many typed records follow. The setters split a table
 * across as many records as needed and append them. Records they replace are only flagged as
 * removed. On output, the master count is set to the surviving records, which are then written
 * grouped by type ID.
 */
package oracle.ord.dicom.extb;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.sql.Blob;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Logger;

import oracle.ord.dicom.attr.DicomAttrTag;
import oracle.ord.dicom.dt.DicomDtUI;
import oracle.ord.dicom.engine.DicomAssertion;
import oracle.ord.dicom.engine.DicomException;
import oracle.ord.dicom.engine.DicomRuntimeException;
import oracle.ord.dicom.io.DicomIOException;
import oracle.ord.dicom.io.DicomInputStream;
import oracle.ord.dicom.io.DicomOutputStream;
import oracle.ord.dicom.io.SeekableByteArrayInputStream;
import oracle.ord.dicom.util.DicomUtil;
import oracle.ord.dicom.util.HashMap2;
import oracle.ord.dicom.util.Lazy;
import oracle.ord.dicom.util.LazyLogger;
import oracle.ord.dicom.util.Tuple2;
import oracle.ord.media.jai.io.BlobOutputStream;
import oracle.ord.media.jai.io.ByteArraySeekableOutputStream;

/**
 * Records live in m_recs, and the parallel array m_rec_id holds each record's type, so record i
 * has type m_rec_id[i]. Construct from a blob or file to read records, or from a UID and model ID
 * to start a new set with just a master record.
 */
public class DicomExtb
{
  /**
   * Type IDs are stored as the first int of each record; write() emits the types from REC_ID_NULL
   * to REC_MAX_ID in ascending order.
   */
  static final int              REC_ID_NULL = 0;
  static final int              REC_ID_MASTER = 1;
  static final int              REC_ID_LONGATTR = 2;
  static final int              REC_ID_IMGFRAME = 3;
  static final int              REC_ID_OFFSET = 4;
  static final int              REC_MAX_ID = 4;
  /**
   * Every record spans exactly REC_SIZE bytes, which lets readers seek from one record start to
   * the next.
   */
  static final int              REC_SIZE = 1024;
  /**
   * Fixes the length of m_rec_id and caps how many records addRecord accepts.
   */
  static final int              REC_MAX_NUM = 65536;      // 64k

  /**
   * Most messages are passed as Lazy values, so their strings are only built when the level is
   * enabled.
   */
  static LazyLogger s_log = new LazyLogger(Logger.getLogger("oracle.ord.dicom.extb.DicomExtb"));

  /**
   * Set only when constructing from a blob or file; after parsing it is no longer used.
   */
  DicomInputStream              m_in = null;
  DicomExtbRecMaster            m_master_rec = null;
  Vector<DicomExtbRec>          m_recs = null;
  /**
   * Allocated at REC_MAX_NUM so that records added after reading still have type slots.
   */
  int[]                         m_rec_id = null;


  /**
   * construct DICOM extension blob instance from database blob
   * @param blob database blob column
   */
  public DicomExtb(Blob blob)
    throws DicomException
  {
    // SQL and IO failures are both wrapped in DicomException with different codes; parse errors
    // from readRecords propagate unchanged.
    try
    {
      // The read starts at position 1, matching JDBC's 1-based Blob positions; the File
      // constructor starts at 0.
      byte[] rawb = DicomUtil.getAllBytes(blob, 1, blob.length());
      s_log.finest("read extb content");
      // On null content, m_master_rec and m_recs stay null, so getSopInstUid and getDataModelId
      // will then throw DicomAssertion.
      if (rawb == null)
      {
        s_log.finest("extb content is null");
        return;
      }
      m_in = new DicomInputStream(new SeekableByteArrayInputStream(rawb));
      // The byte order is set here and again inside readRecords, which resets it itself.
      m_in.setByteOrder(1);
      readRecords();
    }
    catch (SQLException sql_ex)
    {
      throw new DicomException("Extension Blob construction error",
                               sql_ex, 53910);
    }
    catch (IOException e)
    {
      throw new DicomException("IO error when reading from extension blob file",
                               e, 53906);
    }
  }

  public DicomExtb(File fname)
      throws DicomException
  {
    try
    {
      // The whole file is loaded into memory; unlike the Blob path, no null check is made on the
      // returned bytes.
      byte[] rawb = DicomUtil.getAllBytes(fname, 0, fname.length());
      m_in = new DicomInputStream(new SeekableByteArrayInputStream(rawb));
      m_in.setByteOrder(1);
      readRecords();
    }
    catch (IOException e)
    {
      throw new DicomException("IO error when reading from extension blob file",
                               e, 53906);
    }
  }

  /**
   * construct a DICOM extension blob instance to store offset tables
   * @param inst_uid SOP instance UID
   */
  public DicomExtb(final DicomDtUI inst_uid, final int model_id)
  {
    // A fresh master record gets this model ID and UID; its record count is filled in only at
    // write time by write().
    m_master_rec = new DicomExtbRecMaster();

    m_master_rec.setDataModelID(model_id);
    s_log.finer(new Lazy<String>()
                { public String force(){return "instance uid is <" + inst_uid + ">";}});
    m_master_rec.setSopInstUid(inst_uid);

    m_recs = new Vector<DicomExtbRec>();
    // Reserves the full REC_MAX_NUM type slots so that later setters can append records.
    m_rec_id = new int[REC_MAX_NUM];

    m_recs.add(m_master_rec);
    // The master is placed directly at index 0 instead of going through addRecord, so it needs its
    // type set here by hand.
    m_rec_id[0] = REC_ID_MASTER;
  }


  /**
   * set offset tables for all non-pixeldata attributes
   * @param offset_tab the hash map from attribute tag to offset and value length
   */
  public void setOffsetTable(final HashMap2<DicomAttrTag, Long, Long> offset_tab)
  {
    // A null table leaves existing records untouched; an empty table still marks old offset
    // records removed and adds none.
    if (offset_tab == null)
    {
      return;
    }
    // Old offset records stay in m_recs, flagged so that write and numValidRecords skip them; the
    // new records are appended after them.
    removeRecords(REC_ID_OFFSET);

    s_log.finest(new Lazy<String>()
                 { public String force(){return "Extb offset table size <"
                                         + offset_tab.size() + ">";}});
    Set key_set = offset_tab.keySet();
    s_log.finest(new Lazy<String>()
                 { public String force(){return "Extb offset table key size <"
                                         + key_set.size() + ">";}});
    ArrayList<DicomAttrTag> key_lst = new ArrayList<DicomAttrTag>(key_set);
    // Sorting the tags gives each record a contiguous, ascending slice of the table, and the
    // slices are assigned in order by copyOffsetTable.
    Collections.sort(key_lst);
    final int num_offsets = key_lst.size();         // num of attributes

    s_log.finest(new Lazy<String>()
                 { public String force(){return "Extb sorted key size <"
                                         + num_offsets + ">";}});

    int nentry_per_rec = DicomExtbRecOffset.getNumRecEntry();
    s_log.finer(new Lazy<String>()
                { public String force(){return "add offset table of size <"
                                        + num_offsets + ">";}});

    // This rounds the record count up. With 250 entries and 100 per record, num_recs_i is 2 and
    // 2.5 != 2, so 3 records are made. With 200 entries the quotient equals 2, so exactly 2 are
    // made.
    int num_recs_i = num_offsets / nentry_per_rec;  // num of records needed
    int num_recs = ((float)num_offsets / (float)nentry_per_rec) == num_recs_i
                   ? num_recs_i : (num_recs_i + 1);

    DicomExtbRecOffset rec = null;
    int next_id = 0;
    // All but the last record are filled to capacity, and next_id carries the position in key_lst
    // from one call to the next.
    for (int i=0; i<num_recs-1; i++)
    {
      rec = new DicomExtbRecOffset();
      next_id = copyOffsetTable(rec, offset_tab, key_lst, next_id,
                                nentry_per_rec);
      addRecord(rec);
    }

    if (num_recs > 0)  // create last (probably non-full) record
    {
      // The last record takes the remainder: with 250 entries, 100 per record and 3 records, nele
      // is 250 - 2*100 = 50.
      int nele = num_offsets - (num_recs-1) * nentry_per_rec;
      rec = new DicomExtbRecOffset();
      next_id = copyOffsetTable(rec, offset_tab, key_lst, next_id, nele);
      addRecord(rec);
    }
  }


  /**
   * get offset tables for all non-pixeldata attributes
   * @return the hash map from attribute tag to offset and value length
   */
  public HashMap2<DicomAttrTag, Long, Long> getOffsetTable()
  {
    DicomExtbRec[] recs = getRecord(REC_ID_OFFSET);
    // Null means no records of this type exist, not an empty table.
    if (recs == null) return null;

    // get number of attributes in each table
    int num_attr = ((DicomExtbRecOffset) recs[0]).getNumAttrs();
    HashMap2<DicomAttrTag, Long, Long> offset_tab = new HashMap2<DicomAttrTag, Long, Long>(num_attr);

    for (int i=0; i<recs.length; i++)
    {
      DicomExtbRecOffset rec = (DicomExtbRecOffset) recs[i];
      // A count differing from the first record's makes the whole result null rather than a
      // partial table.
      if (rec.getNumAttrs() != num_attr)
      {
        s_log.severe("mismatch attribute offset table size in extention records");
        return null;
      }
      DicomAttrTag[] attr_tags = rec.getAttrTags();
      long[] attr_lengths = rec.getAttrLengths();
      long[] attr_offsets = rec.getAttrOffsets();
      for (int j=0; j<attr_tags.length; j++)
      {
        // Each record contributes its own slice of tags. The map stores the length first and the
        // offset second, the same order copyOffsetTable reads back.
        offset_tab.put(attr_tags[j],
                       new Long(attr_lengths[j]),
                       new Long(attr_offsets[j]));
      }
    }

    return offset_tab;
  }


  /**
   * set offset tables for all long (non-pixeldata) attributes
   * @param offset_tab the hash map from attribute tag to offset and value length
   */
  public void setLongAttrTable(final HashMap2<DicomAttrTag, Long, Long> offset_tab)
  {
    if (offset_tab == null)
    {
      return;
    }
    // Same splitting scheme as setOffsetTable, using DicomExtbRecLongAttr records and their
    // per-record capacity.
    removeRecords(REC_ID_LONGATTR);

    Set key_set = offset_tab.keySet();
    ArrayList<DicomAttrTag> key_lst = new ArrayList<DicomAttrTag>(key_set);
    Collections.sort(key_lst);
    final int num_offsets = key_lst.size();         // num of attributes

    int nentry_per_rec = DicomExtbRecLongAttr.getNumRecEntry();
    int num_recs_i = num_offsets / nentry_per_rec;  // num of records needed
    final int num_recs = ((float)num_offsets / (float)nentry_per_rec) == num_recs_i
                   ? num_recs_i : (num_recs_i + 1);
    // A separate final copy of the count is kept for the anonymous Lazy logging class.
    final int num_recs_f = num_recs;                // for logging

    s_log.finer(new Lazy<String>()
                { public String force(){return "long attribute set size "
                                        + num_offsets;}});
    s_log.finer(new Lazy<String>()
                { public String force(){return "num records "
                                        + num_recs_f;}});
    s_log.finer(new Lazy<String>()
                { public String force(){return "number of entry per record "
                                        + nentry_per_rec;}});

    DicomExtbRecLongAttr rec = null;
    int next_id = 0;
    for (int i=0; i<num_recs-1; i++)
    {
      rec = new DicomExtbRecLongAttr();
      // logging
      final int next_id_f = next_id;
      s_log.finer(new Lazy<String>()
                  { public String force(){return "key id"
                                          + next_id_f;}});
      next_id = copyOffsetTable(rec, offset_tab, key_lst, next_id,
                                nentry_per_rec);
      addRecord(rec);
    }

    if (num_recs > 0)  // create last (probably non-full) record
    {
      int nele = num_offsets - (num_recs-1) * nentry_per_rec;
      rec = new DicomExtbRecLongAttr();
      next_id = copyOffsetTable(rec, offset_tab, key_lst, next_id, nele);
      addRecord(rec);
    }
  }


  /**
   * get offset tables for all long (non-pixeldata) attributes
   * @return the hash map from attribute tag to offset and value length
   */
  public HashMap2<DicomAttrTag, Long, Long> getLongAttrTable()
  {
    DicomExtbRec[] recs = getRecord(REC_ID_LONGATTR);
    if (recs == null) return null;

    // get number of attributes in each table
    int num_attr = ((DicomExtbRecLongAttr) recs[0]).getNumAttrs();
    HashMap2<DicomAttrTag, Long, Long> offset_tab = new HashMap2<DicomAttrTag, Long, Long>(num_attr);

    for (int i=0; i<recs.length; i++)
    {
      DicomExtbRecLongAttr rec = (DicomExtbRecLongAttr) recs[i];
      // The count check runs before the expiry check, so an expired record with a different count
      // still makes the result null.
      if (rec.getNumAttrs() != num_attr)
      {
        s_log.severe("mismatch long attr offset table size in extention records");
        return null;
      }
      // Expired records are skipped rather than failing, so the returned table may hold fewer
      // entries than the stored counts say.
      if (rec.expiredByModel())
      {
        s_log.warning("Long attribute offset table expired");
        continue;
      }
      DicomAttrTag[] attr_tags = rec.getAttrTags();
      long[] attr_lengths = rec.getAttrLengths();
      long[] attr_offsets = rec.getAttrOffsets();
      for (int j=0; j<attr_tags.length; j++)
      {
        offset_tab.put(attr_tags[j],
                       new Long(attr_lengths[j]),
                       new Long(attr_offsets[j]));
      }
    }

    return offset_tab;
  }


  /**
   * set offset tables for image frames
   * @param frame_offset  array of frame offsets in file
   */
  public void setFrameTable(long[] frame_offset)
  {
    // Only a null array is ignored; a zero-length array creates no records.
    if (frame_offset == null)
    {
      return;
    }
    removeRecords(REC_ID_IMGFRAME);

    final int num_offsets = frame_offset.length;         // num of frames
    s_log.finer(new Lazy<String>()
                { public String force(){return "add image frame offset table of size "
                                        + num_offsets;}});

    int nentry_per_rec = DicomExtbRecImgframe.getNumRecEntry();
    int num_recs_i = num_offsets / nentry_per_rec;  // num of records needed
    int num_recs = ((float)num_offsets / (float)nentry_per_rec) == num_recs_i
                   ? num_recs_i : (num_recs_i + 1);

    DicomExtbRecImgframe rec = null;
    int next_id = 0;
    // Each frame record is told the total frame count and its starting frame index, so
    // getImgFrameTable can put the slices back together.
    for (int i=0; i<num_recs-1; i++)
    {
      rec = new DicomExtbRecImgframe();
      next_id = copyOffsetTable(rec, frame_offset, next_id,
                                nentry_per_rec);
      addRecord(rec);
    }

    if (num_recs > 0)  // create last (probably non-full) record
    {
      int nele = num_offsets - (num_recs-1) * nentry_per_rec;
      rec = new DicomExtbRecImgframe();
      next_id = copyOffsetTable(rec, frame_offset, next_id, nele);
      addRecord(rec);
    }
  }


  /**
   * get offset tables for image frames
   * @return array of frame offsets in file
   */
  public long[] getImgFrameTable()
  {
    DicomExtbRec[] recs = getRecord(REC_ID_IMGFRAME);
    if (recs == null) return null;

    // get number of frames for this object
    int num_frames = ((DicomExtbRecImgframe) recs[0]).getNumFrames();
    // The table is sized from the total frame count stored in the first record, not from the
    // number of offsets present.
    long[] frame_offset = new long[num_frames];

    for (int i=0; i<num_frames; i++)
    {
      // Minus one marks a frame not yet filled; any still left after merging causes a null return.
      frame_offset[i] = -1;               // may be filled by concrete values
    }                                     // based on individual records

    for (int i=0; i<recs.length; i++)
    {
      DicomExtbRecImgframe rec = (DicomExtbRecImgframe) recs[i];
      if (rec.getNumFrames() != num_frames)
      {
        s_log.severe("mismatch image frame number in extention records");
        return null;
      }

      long[] frame_offset_sub = rec.getFrameOffsets();
      // Each record's slice goes in at its starting frame index. For 5 frames, a record starting
      // at 0 with 3 offsets fills slots 0 to 2, and one starting at 3 with 2 offsets fills slots 3
      // and 4.
      int start_frm = rec.getStartingFrameID();
      for (int j=0; j<frame_offset_sub.length; j++)
      {
        frame_offset[start_frm + j] = frame_offset_sub[j];
      }
    }
    // A gap left by a missing record makes the whole table null instead of returning -1 values.
    for (int i=0; i<num_frames; i++)
    {
      if (frame_offset[i] == -1)
      {
        final int fidx = i;
        s_log.severe(new Lazy<String>()
                     { public String force(){return "frame <"
                                             + fidx + "> has no offset value";}});
        return null;
      }
    }

    return frame_offset;
  }


  /**
   * get sop instance uid based on master record
   * return SOP instance UID
   */
  public DicomDtUI getSopInstUid()
  {
    // The master is null only when the Blob constructor found no content.
    if (m_master_rec == null)
    {
      throw new DicomAssertion("master extb record uninitialized",
                               53599);
    }
    return m_master_rec.getSOPInsantanceUID();
  }


  /**
   * get data model id based on master record
   * return data model id
   */
  public int getDataModelId()
  {
    if (m_master_rec == null)
    {
      throw new DicomAssertion("master extb record uninitialized",
                               53599);
    }
    return m_master_rec.getDataModelID();
  }


  /**
   * write the DICOM extension blob to the given database blob object
   */
  public void writeToBlob(Blob extb_blob)
    throws DicomException
  {
    try
    {
      // empty blob so that we do not encounter problems updating it
      extb_blob.truncate(0);
      BlobOutputStream bos = new BlobOutputStream(extb_blob);
      write(new DicomOutputStream(bos));
      // Closing the BlobOutputStream completes the Blob update; IO and SQL failures map to
      // different error codes.
      bos.close();
    }
    catch (IOException e)
    {
      throw new DicomException("IO error writing extension Blob", e,
                               53902);
    }
    catch (SQLException sql_ex)
    {
      throw new DicomException("Extension Blob write error", sql_ex,
                               53910);
    }
  }


  /**
   * write the DICOM extension blob to the given file
   */
  public void writeToFile(File extb_file)
    throws DicomException
  {
    try
    {
      s_log.finer(new Lazy<String>()
                  { public String force(){return "total valid records to write <"
                                          + numValidRecords() + ">";}});
      // The buffer is presized to one REC_SIZE block per record that write() will emit; the
      // ByteArrayOutputStream still grows if more bytes arrive.
      ByteArrayOutputStream baos =
        new ByteArrayOutputStream(REC_SIZE * numValidRecords());
      ByteArraySeekableOutputStream bsos =
        new ByteArraySeekableOutputStream(baos);
      // Records are serialized into memory first, then copied to the file in one writeTo call.
      write(new DicomOutputStream(bsos));
      bsos.flush();
      FileOutputStream fos = new FileOutputStream(extb_file);
      try
      {
        baos.writeTo(fos);
        baos.flush();
        baos.close();
        fos.flush();
      }
      finally
      {
        fos.close();
      }
    }
    catch (IOException e)
    {
      throw new DicomException("IO error writing extension Blob", e,
                               53902);
    }
  }


  /**
   * print DICOM extension blob
   */
  public void print(PrintStream out)
  {
    // Lists every record in m_recs, including those flagged removed or expired.
    out.println("total number of records " + m_recs.size());
    for (int i=0; i<m_recs.size(); i++)
    {
      out.println(" --- rec " + i + " ---");
      m_recs.get(i).print(out);
    }
  }


  //***************** private mothods *****************

  /**
   * get all records of a certain type
   * @param rec_type record type ID
   * @ return array of records, or null if none
   */
  private DicomExtbRec[] getRecord(int rec_type)
  {
    // Two passes over m_recs: the first counts matches to size the array, and the second copies
    // them in their stored order.
    int nrecs = 0, k = 0;
    for (int i=0; i<m_recs.size(); i++)
    {
      if (m_rec_id[i] == rec_type) nrecs ++;
    }
    if (nrecs == 0)
    {
      return null;
    }
    DicomExtbRec[] recs = new DicomExtbRec[nrecs];
    for (int i=0; i<m_recs.size(); i++)
    {
      if (m_rec_id[i] == rec_type)
      {
        recs[k++] = m_recs.get(i);
      }
    }
    return recs;
  }


  /**
   * read records from extension blob, assuming that
   * the file pointer is at the beginning of blob
   */
  private void readRecords()
    throws DicomException
  {
    try
    {
      // Parsing always starts from position 0, whatever the stream's current position.
      m_in.seek(0);
      m_in.setByteOrder(1);       // always Java
      int rid = m_in.readInt();
      // The first int must be the master type ID, so a blob whose first record is anything else is
      // rejected.
      if (rid != REC_ID_MASTER)
      {
        throw new DicomException(
                    "Wrong extension Blob format, missing master recod",
                    53990);
      }
      // The master constructor reads its body from the stream and yields the record count that
      // bounds the loop below.
      m_master_rec = new DicomExtbRecMaster(m_in);
      s_log.finer(new Lazy<String>()
                  { public String force(){return "total number of recs in extb "
                                          + m_master_rec.getNumRecords();}});
      m_recs = new Vector<DicomExtbRec>(m_master_rec.getNumRecords());
      // room for records added later when tables are replaced
      m_rec_id = new int[REC_MAX_NUM];

      addRecord(m_master_rec);
      // The master counts itself, so a count of 1 means no further records are read.
      while (m_recs.size() < m_master_rec.getNumRecords())
      {
        // Each record starts with its type int; the record constructors take the stream positioned
        // just after it.
        rid = m_in.readInt();
        DicomExtbRec rec = null;
        switch (rid)
        {
          case REC_ID_LONGATTR:
          {
            rec = new DicomExtbRecLongAttr(m_in);
            break;
          }
          case REC_ID_OFFSET:
          {
            rec = new DicomExtbRecOffset(m_in);
            break;
          }
          case REC_ID_IMGFRAME:
          {
            rec = new DicomExtbRecImgframe(m_in);
            break;
          }
          default:
          {
            // Unknown type IDs are kept as generic records holding their raw bytes.
            rec = new DicomExtbRec(m_in, rid);
            break;
          }
        }
        // addRecord throws once REC_MAX_NUM records are held, which bounds how many records a blob
        // can load.
        addRecord(rec);
      }
    }
    catch (IOException e)
    {
      throw new DicomException("IO erorr when reading from a file", e,
                               53906);
    }
  }


  private void addRecord(DicomExtbRec rec)
  {
    // The record is appended and its type stored at the matching index, keeping m_recs and
    // m_rec_id aligned.
    m_recs.add(rec);
    m_rec_id[m_recs.size()-1] = rec.getID();
    // fail once the record limit is reached
    if (m_recs.size() == REC_MAX_NUM)
    {
      throw new DicomRuntimeException(
                  "Total number of records exceed maximum allowed value",
                  53430);
    }
  }


  /**
   * remove records of a certain type
   * @param rec_type type ID of record to be removed
   */
  private void removeRecords(int rec_type)
  {
    // Records are only flagged, never taken out, so the indexes in m_rec_id stay valid.
    for (int i=0; i<m_recs.size(); i++)
    {
      if (m_rec_id[i] == rec_type)
      {
        DicomExtbRec rec = m_recs.get(i);
        rec.setRecRemoved();
      }
    }
  }


  /**
   * write all records to output, assuming
   * starting position in output is 0
   */
  private void write(DicomOutputStream out)
    throws DicomException
  {
    try
    {
      // Readers also force this byte order, so the written and read layouts match.
      out.setByteOrder(1);       // always Java
    }
    catch (DicomIOException e)
    {
      throw new DicomException("cannot set byte order", e,
                               53902);
    }

    // loop through all record types, because we want to write them
    // group by group
    m_master_rec.setNumRecords(numValidRecords());
    // The master record count is set to the valid records before anything is written. Because the
    // master is type 1, it precedes the long-attribute, frame and offset groups, which readRecords
    // needs. Records whose type is outside REC_ID_NULL to REC_MAX_ID are not written by this loop.
    for (int rid=DicomExtb.REC_ID_NULL; rid<=DicomExtb.REC_MAX_ID; rid++)
    {
      final int rid_f = rid;
      s_log.finer(new Lazy<String>()
                  { public String force(){return "to write record of type "
                                          + rid_f;}});
      for (int i=0; i<m_recs.size(); i++)
      {
        final int idx = i;
        // Within a group, records keep the order they have in m_recs.
        if (m_rec_id[i] == rid)
        {
          DicomExtbRec rec = m_recs.get(i);
          s_log.finer(new Lazy<String>()
                      { public String force(){return "to write record "
                                              + idx;}});
          // if this entry is removed, do nothing, it will be skipped
          // or expired, we should not get it
          if (!(rec.isRemoved() || rec.expiredByModel()))
          {
            s_log.finer(new Lazy<String>()
                        { public String force(){
                            try
                            {
                              long cur_pos = out.getFilePointer();
                              return "to write, begin address " + cur_pos;
                            }
                            catch (Throwable t)
                            {
                              return "begin writing, cannot get file pointer";
                            }}});
            // Each record writes its own bytes at the current position; the pointer logging around
            // it only runs when the finer level is enabled.
            rec.write(out);
            s_log.finer(new Lazy<String>()
                        { public String force(){
                          try
                          {
                            long cur_pos = out.getFilePointer();
                            return "done wring, ending address " + cur_pos;
                          }
                          catch (Throwable t)
                          {
                            return "end writing, cannot get file pointer";
                          }}});
          }
          else
          {
            s_log.finer("record expired, no changes");
          }
        }
      }
    }
  }


  /**
   * get total number of valid records that should be
   * written to extension blob, this method is used
   * to populate the record count in master record
   * that will be written to extb blob, all records that
   * are removed/expired will be ignored
   */
  private int numValidRecords()
  {
    // Uses the same removed-or-expired test as write(), so the master count matches what write()
    // emits for types 0 to 4.
    int nvalid = 0;
    for (int i=0; i<m_recs.size(); i++)
    {
      DicomExtbRec rec = m_recs.get(i);
      if (!(rec.isRemoved() || rec.expiredByModel()))
      {
        nvalid ++;
      }
    }
    return nvalid;
  }

  private int copyOffsetTable(DicomExtbRecOffset rec,
                              HashMap2<DicomAttrTag, Long, Long> offset_tab,
                              ArrayList<DicomAttrTag> key_lst,
                              int obj_id, int nele)
  {
    // Copies nele consecutive tags from key_lst starting at obj_id, with their length and offset,
    // and returns the next unused index. For example, obj_id 100 with nele 50 copies keys 100 to
    // 149 and returns 150.
    DicomAttrTag[] sub_attr_tags = new DicomAttrTag[nele];
    long[] sub_attr_lengths = new long[nele];
    long[] sub_attr_offsets = new long[nele];
    for (int i=0; i<nele; i++)
    {
      sub_attr_tags[i] = key_lst.get(obj_id);
      Tuple2<Long, Long> lv_tup = offset_tab.get(sub_attr_tags[i]);
      // Every tag in key_lst came from offset_tab.keySet(), so the lookup finds an entry for each
      // key.
      sub_attr_lengths[i] = lv_tup.getElem1().longValue();
      sub_attr_offsets[i] = lv_tup.getElem2().longValue();
      obj_id ++;
    }

    rec.setOffsets(sub_attr_tags, sub_attr_lengths, sub_attr_offsets);
    return obj_id;
  }

  private int copyOffsetTable(DicomExtbRecLongAttr rec,
                              HashMap2<DicomAttrTag, Long, Long> offset_tab,
                              ArrayList<DicomAttrTag> key_lst,
                              int obj_id, int nele)
  {
    // Same slicing as the offset-record overload above, but fills a long-attribute record.
    DicomAttrTag[] sub_attr_tags = new DicomAttrTag[nele];
    long[] sub_attr_lengths = new long[nele];
    long[] sub_attr_offsets = new long[nele];
    for (int i=0; i<nele; i++)
    {
      sub_attr_tags[i] = key_lst.get(obj_id);
      Tuple2<Long, Long> lv_tup = offset_tab.get(sub_attr_tags[i]);
      sub_attr_lengths[i] = lv_tup.getElem1().longValue();
      sub_attr_offsets[i] = lv_tup.getElem2().longValue();
      obj_id ++;
    }

    rec.setOffsets(sub_attr_tags, sub_attr_lengths, sub_attr_offsets);
    return obj_id;
  }


  private int copyOffsetTable(DicomExtbRecImgframe rec,
                              long[] frame_offset,
                              int obj_id,
                              int nele)
  {
    // Every frame record carries the full frame count along with its own starting index, so its
    // slice can be placed in the whole table.
    rec.setNumFrames(frame_offset.length);
    rec.setStartingFrameID(obj_id);

    long[] sub_offsets = new long[nele];
    for (int i=0; i<nele; i++)
    {
      // Copies frame_offset[obj_id] onward; for example, obj_id 3 with nele 2 copies frames 3 and
      // 4 and returns 5.
      sub_offsets[i] = frame_offset[obj_id];
      obj_id ++;
    }

    rec.setFrameOffsets(sub_offsets);
    return obj_id;
  }
}
