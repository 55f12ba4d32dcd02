/*
 * Extracts DICOM metadata from a BLOB or BFILE source and writes it as XML into a caller-supplied
 * CLOB, optionally returning the object's UIDs and extension data. Each public entry point checks
 * the data model, picks the tags to parse, builds a DicomObj from the source and hands it to the
 * private getDicomProperties, which writes the results. Results come back in element 0 of
 * one-element arrays. Each entry point returns 0 on success; for any Throwable it returns whatever
 * runErrorHandle yields, so no exception reaches the caller.
 */
package oracle.ord.dicom.adapter;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Vector;
import java.util.logging.Logger;

import oracle.ord.dicom.engine.DicomException;
import oracle.ord.dicom.obj.DicomAllAttrLPG;
import oracle.ord.dicom.obj.DicomLocatorPath;
import oracle.ord.dicom.obj.DicomLocatorPathGroup;
import oracle.ord.dicom.obj.DicomObj;
import oracle.ord.dicom.repos.DicomContext;
import oracle.ord.dicom.repos.DicomRepos;
import oracle.ord.dicom.util.Lazy;
import oracle.ord.dicom.util.LazyLogger;
import oracle.sql.BFILE;
import oracle.sql.BLOB;
import oracle.sql.CLOB;

public class DicomGetMetaAdapter extends DicomAdapter
{
  private static LazyLogger s_logger = new LazyLogger(Logger.getLogger(DicomGetMetaAdapter.class.getName()));
  
  public DicomGetMetaAdapter()
  {
  }

  /**
   * Reads from a BLOB. The mode picks the tag set in calculateTagList, and the same mode later
   * decides whether the UID arrays and extBlob are filled. The inner finally closes the DicomObj
   * before the outer catch turns a failure into a status.
   */
  public static int getDicomProperties(final int mode, BLOB dicomSource, final String tagType, final String mappingKey, CLOB[] metadata, String[] seriesInstanceUID, String[] studyInstanceUID, String[] sopInstanceUID, String[] sopClassUID, BLOB[] extBlob, String[] errorMsg)
  {
    try {
      DicomRepos.getRepos().checkDataModel();
      
      DicomLocatorPathGroup tagList = calculateTagList(mode, tagType, mappingKey);
      DicomObj dicomObj = createDicomObject(dicomSource, tagList);
      try {
        getDicomProperties(mode, dicomObj, tagType, mappingKey, metadata, seriesInstanceUID, studyInstanceUID, sopInstanceUID, sopClassUID, extBlob, errorMsg);
      } finally {
        dicomObj.close();
      }
    } catch (Throwable t) {
      return runErrorHandle(t, errorMsg);
    }
    return 0;
  }

  /**
   * BFILE form of the reader above, with the same steps and the same close-then-handle order.
   */
  public static int getDicomProperties(final int mode, BFILE dicomSource, final String tagType, final String mappingKey, CLOB[] metadata, String[] seriesInstanceUID, String[] studyInstanceUID, String[] sopInstanceUID, String[] sopClassUID, BLOB[] extBlob, String[] errorMsg)
  {
    try {
      DicomRepos.getRepos().checkDataModel();
      
      DicomLocatorPathGroup tagList = calculateTagList(mode, tagType, mappingKey);
      DicomObj dicomObj = createDicomObject(dicomSource, tagList);
      try {
        getDicomProperties(mode, dicomObj, tagType, mappingKey, metadata, seriesInstanceUID, studyInstanceUID, sopInstanceUID, sopClassUID, extBlob, errorMsg);
      } finally {
        dicomObj.close();
      }
    } catch (Throwable t) {
      return runErrorHandle(t, errorMsg);
    }
    return 0;
  }

  /**
   * Parses only the requested colon-separated tags plus the context's mandatory tags, and writes
   * them all to xml[0]. Mode 0 is passed on, so the null UID and extBlob arguments are never
   * touched.
   */
  public static int getDicomProperties(BLOB metadata, String tags, CLOB[] xml, String[] errorMsg)
  {
    try {
      DicomRepos.getRepos().checkDataModel();
      
      DicomLocatorPathGroup tagList;
      tagList = new DicomLocatorPathGroup();
      // the requested tags are separated by ':'
      String[] tagNames = tags.split(":");
      for (int i = 0; i < tagNames.length; i++)
      {
        // String.split drops trailing empty strings, so "A:B:" gives the same two names as "A:B",
        // while "A::B" passes an empty name to createLocatorPath.
        tagList.broaden(DicomLocatorPath.createLocatorPath(tagNames[i], false));
      }
      tagList = DicomLocatorPathGroup.merge(tagList, DicomContext.getContext().getMandatoryTagList());
      // A final copy is needed because the anonymous Lazy below can only capture final locals.
      final DicomLocatorPathGroup tagList1= tagList;
      s_logger.finest(new Lazy<String>(){
        public String force() {
          return "The tag list is: " + " " + tagList1;
        }});
      getDicomProperties(0, createDicomObject(metadata, tagList), "ALL", "ordcmmp.xml", xml, null, null, null, null, null, errorMsg);
    } catch (Throwable t) {
      return runErrorHandle(t, errorMsg);
    }
    return 0;
  }

  /**
   * BFILE form of the tag-list reader; only the source type differs.
   */
  public static int getDicomProperties(BFILE metadata, String tags, CLOB[] xml, String[] errorMsg)
  {
    try {
      DicomRepos.getRepos().checkDataModel();
      
      DicomLocatorPathGroup tagList;
      tagList = new DicomLocatorPathGroup();
      // the requested tags are separated by ':'
      String[] tagNames = tags.split(":");
      for (int i = 0; i < tagNames.length; i++)
      {
        tagList.broaden(DicomLocatorPath.createLocatorPath(tagNames[i], false));
      }
      tagList = DicomLocatorPathGroup.merge(tagList, DicomContext.getContext().getMandatoryTagList());
      final DicomLocatorPathGroup tagList1= tagList;
      s_logger.finest(new Lazy<String>(){
        public String force() {
          return "The tag list is: " + " " + tagList1;
        }});
      getDicomProperties(0, createDicomObject(metadata, tagList1), "ALL", "ordcmmp.xml", xml, null, null, null, null, null, errorMsg);
    } catch (Throwable t) {
      return runErrorHandle(t, errorMsg);
    }
    return 0;
  }

  /**
   * Mode 1 returns the context's stored tag list. In any other mode, a tagType of "mapped" (case
   * ignored) returns the mapping document's tags plus the mandatory ones, and every other tagType
   * returns the all-attributes group. A null tagType outside mode 1 throws NullPointerException,
   * which the callers turn into a status.
   */
  private static DicomLocatorPathGroup calculateTagList(int mode, String tagType, String mappingKey)
   throws DicomException
  {
    DicomContext ctx = DicomContext.getContext();
    // mode 1 reads only the tags that are stored for an existing object
    if (mode == 1)
    {
      final  DicomContext ctx1 = ctx;
      s_logger.finest(new Lazy<String>(){
        public String force() {
          return "returning the stored tag list" + ctx1.getStoredTagList();
        }});
      return ctx.getStoredTagList();
    }
    else
    {
      if (tagType.equalsIgnoreCase("mapped"))
      {
        Vector mappedTags = ctx.getMappingDocument(mappingKey).getMappedTags();
        DicomLocatorPathGroup requiredTagList = new DicomLocatorPathGroup();
        for (int i = 0; i < mappedTags.size(); i++)
        {
          requiredTagList.broaden((DicomLocatorPath)mappedTags.get(i));
        }
        final DicomLocatorPathGroup requiredTagList1 = requiredTagList;
        s_logger.finest(new Lazy<String>(){
          public String force() {
            return "returning the required tag list" + requiredTagList1;
          }});
        return addMandatoryTags(requiredTagList);
      }
      else
      {
        return DicomAllAttrLPG.getInstance();
      }
    }
  }

  /**
   * In mode 1 it first fills element 0 of the four UID arrays and writes extension data into
   * extBlob[0], so those arrays must then be non-null. In every mode it writes the XML to
   * metadata[0].
   */
  private static void getDicomProperties(int mode, DicomObj dicomObj, String tagType, String mappingKey, CLOB[] metadata, String[] seriesInstanceUID, String[] studyInstanceUID, String[] sopInstanceUID, String[] sopClassUID, BLOB[] extBlob, String[] errorMsg)
   throws DicomException, SQLException, IOException
  {
    if (mode == 1)
    {
      seriesInstanceUID[0] = dicomObj.getSeriesInstanceUID();
      studyInstanceUID[0] = dicomObj.getStudyInstanceUID();
      sopInstanceUID[0] = dicomObj.getSOPInstanceUID();
      sopClassUID[0] = dicomObj.getSOPClassUID();
      dicomObj.writeExtensionBlob(extBlob[0]);
      s_logger.finest("returning the UIDs for the ORDDicom object");
    }
    
    dicomObj.writeXMLToClob(metadata[0], mappingKey, tagType);
  }
}
