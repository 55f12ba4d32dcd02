/*
 * Stand-in for the database's SQL layer (outside code, not available here), which calls the
 * in-database adapters as Java stored procedures. It loads the data model from the classpath
 * documents, wraps the input files in the oracle.sql LOB stand-ins, calls the adapter method
 * named on the command line with the arguments the SQL layer passes (OUT parameters as
 * one-element arrays), writes the OUT LOBs to files and prints the return code, the error
 * message and the OUT values. An exception the method lets through (the SQL layer would report
 * an uncaught Java exception) is printed as "exception".
 *
 * There is no database session here to give the NLS locale that the server-side image
 * conversion reads (oracle.ord.media.img.ImgDBUtils; without it every conversion fails with
 * 525), so the host has the conversions run as on a client (DcmCvtCore.setClientSide): with the
 * JVM's default locale and the client's codec set.
 *
 *   java -cp target/dicom-1.0.0.jar:target/lib/* dbhost.AdapterHost VERB ARGS...
 *
 * SRC is read as a BLOB or a BFILE as KIND says ("blob" or "bfile"). The first OUT LOB is
 * written to OUT; a new object's metadata CLOB to OUT.xml and its extension BLOB to OUT.ext.
 */
package dbhost;

import java.io.File;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import oracle.ord.dicom.adapter.DicomAnonymousAdapter;
import oracle.ord.dicom.adapter.DicomConformanceAdapter;
import oracle.ord.dicom.adapter.DicomGetMetaAdapter;
import oracle.ord.dicom.adapter.DicomProcessCopyAdapter;
import oracle.ord.dicom.adapter.DicomWriteMetaAdapter;
import oracle.ord.dicom.ct.DicomCtRepository;
import oracle.ord.dicom.engine.DicomEngine;
import oracle.ord.dicom.engine.DicomException;
import oracle.ord.dicom.engine.DicomRuntimeException;
import oracle.ord.dicom.img.DcmCvtCore;
import oracle.ord.dicom.repos.DicomRepos;
import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;
import oracle.sql.BFILE;
import oracle.sql.BLOB;
import oracle.sql.CLOB;

public class AdapterHost {

  static final String USAGE =
      "verbs:\n"
    + "  getDicomProperties KIND SRC OUT [MODE TAGTYPE MAPPINGKEY]   (defaults 1 ALL ordcmmp.xml)\n"
    + "  getDicomProperties KIND SRC OUT TAG[:TAG...]\n"
    + "  writeMetadata KIND SRC XML OUT [METHOD [SOPINSTANCEUID]]\n"
    + "  createDicomImage KIND IMAGE XML OUT\n"
    + "  processCopy|processCopy_large KIND SRC OPTIONS OUT [SOPINSTANCEUID [DESTXML]]\n"
    + "  makeAnonymous KIND SRC PROFILE SOPINSTANCEUID OUT [METHOD]\n"
    + "  isAnonymous KIND SRC PROFILE\n"
    + "  conformanceValidate KIND SRC CONSTRAINT\n"
    + "  setDataModel MODEL USER | isModelLoaded_java MODEL FLAG\n"
    + "  writeZipFile DIR ZIP MANIFEST USER SCOPE | unzipFile DIR ZIP\n"
    + "  processAttrTags DOCID PATH... | isCovered_MP DOCNAME | isCovered_CT DOCID\n"
    + "  isTagValueValid TAG VALUE | insert DOCXML STARTPREDID";

  public static void main(String[] args) throws Exception {
    if (args.length == 0) {
      System.err.println(USAGE);
      System.exit(2);
    }
    try {
      for (Map.Entry<String, Object> e : run(args).entrySet())
        System.out.println(e.getKey() + ": " + e.getValue());
    } catch (IllegalArgumentException | ArrayIndexOutOfBoundsException e) {
      System.err.println("bad arguments: " + e.getMessage() + "\n" + USAGE);
      System.exit(2);
    }
  }

  /** Loads the data model, runs one verb and returns its printed values by name. */
  public static Map<String, Object> run(String... a) throws Exception {
    DicomRepos.setDataModel();
    DcmCvtCore.setClientSide(true);
    Map<String, Object> r = new LinkedHashMap<String, Object>();
    String[] err = new String[1];
    try {
      call(a, r, err);
    } catch (DicomException | DicomRuntimeException e) {
      r.put("exception", e.getClass().getSimpleName() + " " + code(e) + ": " + e.getMessage());
    }
    if (r.containsKey("return"))
      r.put("error message", err[0]);
    return r;
  }

  static void call(String[] a, Map<String, Object> r, String[] err) throws Exception {
    String[] series = new String[1], study = new String[1], sop = new String[1];
    String[] cls = new String[1];
    CLOB[] md = {clob(null)};
    BLOB[] ext = {new BLOB()}, dest = {new BLOB()};
    Integer[] flag = new Integer[1];
    int rc;
    switch (a[0]) {
    case "getDicomProperties":
      if (a.length == 5) {
        rc = blob(a[1]) ? DicomGetMetaAdapter.getDicomProperties(toBlob(a[2]), a[4], md, err)
                        : DicomGetMetaAdapter.getDicomProperties(new BFILE(a[2]), a[4], md, err);
        r.put("return", rc);
        save(md[0], a[3]);
        return;
      }
      int mode = a.length > 4 ? Integer.parseInt(a[4]) : 1;
      String tagType = a.length > 5 ? a[5] : "ALL", key = a.length > 6 ? a[6] : "ordcmmp.xml";
      rc = blob(a[1])
          ? DicomGetMetaAdapter.getDicomProperties(mode, toBlob(a[2]), tagType, key, md, series,
                                                   study, sop, cls, ext, err)
          : DicomGetMetaAdapter.getDicomProperties(mode, new BFILE(a[2]), tagType, key, md,
                                                   series, study, sop, cls, ext, err);
      r.put("return", rc);
      save(md[0], a[3]);
      if (mode == 1)
        save(ext[0], a[3] + ".ext");
      break;
    case "writeMetadata":
      int method = a.length > 5 ? Integer.parseInt(a[5]) : 1;
      sop[0] = a.length > 6 ? a[6] : null;
      rc = blob(a[1])
          ? DicomWriteMetaAdapter.writeMetadata(method, toBlob(a[2]), null, dest, clob(a[3]),
                                                md, series, study, sop, cls, ext, err)
          : DicomWriteMetaAdapter.writeMetadata(method, new BFILE(a[2]), null, dest, clob(a[3]),
                                                md, series, study, sop, cls, ext, err);
      r.put("return", rc);
      saveObject(a[4], dest[0], method == 1 ? md[0] : null, ext[0]);
      break;
    case "createDicomImage":
      rc = blob(a[1]) ? DicomWriteMetaAdapter.createDicomImage(toBlob(a[2]), dest, clob(a[3]), err)
                      : DicomWriteMetaAdapter.createDicomImage(new BFILE(a[2]), dest, clob(a[3]), err);
      r.put("return", rc);
      save(dest[0], a[4]);
      return;
    case "processCopy":
    case "processCopy_large":
      boolean large = a[0].endsWith("_large");
      if (a.length == 5) {
        rc = blob(a[1])
            ? (large ? DicomProcessCopyAdapter.processCopy_large(0, toBlob(a[2]), null, null, a[3], dest, err)
                     : DicomProcessCopyAdapter.processCopy(0, toBlob(a[2]), null, null, a[3], dest, err))
            : (large ? DicomProcessCopyAdapter.processCopy_large(0, new BFILE(a[2]), null, null, a[3], dest, err)
                     : DicomProcessCopyAdapter.processCopy(0, new BFILE(a[2]), null, null, a[3], dest, err));
        r.put("return", rc);
        save(dest[0], a[4]);
        return;
      }
      CLOB destXml = a.length > 6 ? clob(a[6]) : null;
      if (blob(a[1])) {
        BLOB s = toBlob(a[2]);
        rc = large ? DicomProcessCopyAdapter.processCopy_large(1, s, null, null, a[3], dest, destXml,
                         md, series, study, a[5], cls, ext, err)
                   : DicomProcessCopyAdapter.processCopy(1, s, null, null, a[3], dest, destXml,
                         md, series, study, a[5], cls, ext, err);
      } else {
        BFILE s = new BFILE(a[2]);
        rc = large ? DicomProcessCopyAdapter.processCopy_large(1, s, null, null, a[3], dest, destXml,
                         md, series, study, a[5], cls, ext, err)
                   : DicomProcessCopyAdapter.processCopy(1, s, null, null, a[3], dest, destXml,
                         md, series, study, a[5], cls, ext, err);
      }
      r.put("return", rc);
      saveObject(a[4], dest[0], md[0], ext[0]);
      sop = null;
      break;
    case "makeAnonymous":
      method = a.length > 6 ? Integer.parseInt(a[6]) : 1;
      sop[0] = a[4];
      rc = blob(a[1])
          ? DicomAnonymousAdapter.makeAnonymous(method, toBlob(a[2]), null, null, a[3], dest, md,
                                                series, study, sop, cls, ext, err)
          : DicomAnonymousAdapter.makeAnonymous(method, new BFILE(a[2]), null, null, a[3], dest,
                                                md, series, study, sop, cls, ext, err);
      r.put("return", rc);
      saveObject(a[5], dest[0], method == 1 ? md[0] : null, ext[0]);
      break;
    case "isAnonymous":
      rc = blob(a[1]) ? DicomAnonymousAdapter.isAnonymous(0, toBlob(a[2]), null, null, a[3], flag, err)
                      : DicomAnonymousAdapter.isAnonymous(0, new BFILE(a[2]), null, null, a[3], flag, err);
      r.put("return", rc);
      r.put("flag", flag[0]);
      return;
    case "conformanceValidate":
      rc = blob(a[1])
          ? DicomConformanceAdapter.conformanceValidate(0, toBlob(a[2]), null, null, a[3], flag, err)
          : DicomConformanceAdapter.conformanceValidate(0, new BFILE(a[2]), null, null, a[3], flag, err);
      r.put("return", rc);
      r.put("flag", flag[0]);
      return;
    case "setDataModel":
      DicomEngine.setDataModel(a[1], a[2]);
      r.put("done", "model loaded");
      return;
    case "isModelLoaded_java":
      r.put("loaded", DicomRepos.isModelLoaded_java(a[1], a[2]));
      return;
    case "writeZipFile":
      r.put("return", DicomRepos.writeZipFile(a[1], a[2], toBlob(a[3]), a[4], Integer.parseInt(a[5]), err));
      return;
    case "unzipFile":
      ARRAY[] files = new ARRAY[1];
      r.put("return", DicomRepos.unzipFile(a[1], a[2], files, err));
      r.put("files", files[0] == null ? null : Arrays.toString((Object[]) files[0].getArray()));
      return;
    case "processAttrTags":
      r.put("return", DicomRepos.processAttrTags(strings(Arrays.copyOfRange(a, 2, a.length)),
                                                 Integer.parseInt(a[1]), err));
      return;
    case "isCovered_MP":
    case "isCovered_CT":
      rc = a[0].endsWith("MP") ? DicomRepos.isCovered_MP(a[1], flag, err)
                               : DicomRepos.isCovered_CT(Integer.parseInt(a[1]), flag, err);
      r.put("return", rc);
      r.put("covered", flag[0]);
      return;
    case "isTagValueValid":
      r.put("valid", DicomRepos.isTagValueValid(a[1], a[2]));
      return;
    case "insert":
      // a document that refers to no rules or macros of other documents
      ARRAY s = strings(new String[0]), n = numbers();
      r.put("return", DicomCtRepository.insert(clob(a[1]), s, n, n, s, n, n, s, s, s, s, s,
                                               Integer.parseInt(a[2]), err));
      return;
    default:
      throw new IllegalArgumentException("unknown verb " + a[0]);
    }
    r.put("seriesInstanceUID", series[0]);
    r.put("studyInstanceUID", study[0]);
    if (sop != null)
      r.put("sopInstanceUID", sop[0]);
    r.put("sopClassUID", cls[0]);
  }

  static boolean blob(String kind) {
    if (!kind.equals("blob") && !kind.equals("bfile"))
      throw new IllegalArgumentException("source kind must be blob or bfile: " + kind);
    return kind.equals("blob");
  }

  /** A BLOB holding the file's bytes. */
  public static BLOB toBlob(String file) throws Exception {
    BLOB b = new BLOB();
    b.setBytes(1, Files.readAllBytes(new File(file).toPath()));
    return b;
  }

  /** A temporary CLOB holding the file's text, or empty for a null file. */
  public static CLOB clob(String file) throws Exception {
    CLOB c = CLOB.createTemporary(null, true, 10);
    if (file != null)
      c.setString(1, new String(Files.readAllBytes(new File(file).toPath()), StandardCharsets.UTF_8));
    return c;
  }

  static ARRAY strings(String[] v) throws SQLException {
    return new ARRAY(ArrayDescriptor.createDescriptor("ORDSYS.ORD_STR_LIST", null), null, v);
  }

  static ARRAY numbers() throws SQLException {
    return new ARRAY(ArrayDescriptor.createDescriptor("NUMBER_LIST", null), null, new BigDecimal[0]);
  }

  static void saveObject(String out, BLOB dest, CLOB md, BLOB ext) throws Exception {
    save(dest, out);
    if (md != null) {
      save(md, out + ".xml");
      save(ext, out + ".ext");
    }
  }

  /**
   * An OUT LOB left empty writes no file at all, so an older file of that name stays as it was; a
   * database caller would instead get the empty LOB back.
   */
  static void save(BLOB b, String file) throws Exception {
    if (b.length() > 0)
      Files.write(new File(file).toPath(), b.getBytes(1, (int) b.length()));
  }

  static void save(CLOB c, String file) throws Exception {
    if (c.length() > 0)
      Files.write(new File(file).toPath(),
                  c.getSubString(1, (int) c.length()).getBytes(StandardCharsets.UTF_8));
  }

  static int code(Throwable e) {
    return e instanceof DicomException ? ((DicomException) e).getErrorCode()
                                       : ((DicomRuntimeException) e).getErrorCode();
  }
}
