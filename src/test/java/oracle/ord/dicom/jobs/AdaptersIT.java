/*
 * Integration tests that run the in-database DICOM adapter jobs through AdapterHost.run, which
 * takes a job name and string arguments and returns a map of results: a "return" code (0 on
 * success in these checks), extracted UIDs, flags, "error message" or "exception". Inputs come
 * from DIR, and outputs go into a TemporaryFolder that JUnit makes afresh for each test. Most
 * checks run getDicomProperties again on a produced file and search the XML text it writes, or
 * read produced images with ImageIO. The last test reaches DicomAdapter's private runErrorHandle
 * by reflection to check how throwables become return codes and messages.
 */
package oracle.ord.dicom.jobs;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Map;

import javax.imageio.ImageIO;

import dbhost.AdapterHost;
import oracle.ord.dicom.adapter.DicomAdapter;
import oracle.ord.dicom.engine.DicomAssertion;
import oracle.ord.dicom.engine.DicomException;
import oracle.ord.dicom.engine.DicomRuntimeException;
import oracle.ord.media.img.ImgException;
import oracle.ord.media.img.RuntimeImgException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The in-database adapters, called as the SQL layer calls them through the host stand-in. */
public class AdaptersIT {
  /**
   * A relative path, resolved against the process working directory, so the files are found only
   * when the tests start from the module root.
   */
  static final String DIR = "src/test/resources/dicom/";

  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * The same name always gives the same path, so repeated checks overwrite earlier outputs such as
   * check.xml.
   */
  String out(String name) {
    return new File(tmp.getRoot(), name).getPath();
  }

  static String text(String file) throws Exception {
    return new String(Files.readAllBytes(new File(file).toPath()), "UTF-8");
  }

  /**
   * Returns the last n bytes of the file; a file shorter than n makes the start index negative,
   * and copyOfRange throws.
   */
  static byte[] tail(String file, int n) throws Exception {
    byte[] b = Files.readAllBytes(new File(file).toPath());
    return Arrays.copyOfRange(b, b.length - n, b.length);
  }

  @Test public void getPropertiesFromBlobAndBfile() throws Exception {
    for (String kind : new String[] {"blob", "bfile"}) {
      // The same checks run for the blob and the bfile kind; the output XML goes to a file named
      // after the kind, and a non-empty companion file with ".ext" appended is expected beside it.
      Map<String, Object> r = AdapterHost.run("getDicomProperties", kind, DIR + "rgb.dcm", out(kind));
      assertEquals(r.toString(), 0, r.get("return"));
      assertEquals("1.2.826.0.1.3680043.2.1143.18626.1", r.get("sopInstanceUID"));
      assertEquals("1.2.826.0.1.3680043.2.1143.18626.2", r.get("studyInstanceUID"));
      assertEquals("1.2.840.10008.5.1.4.1.1.7", r.get("sopClassUID"));
      assertTrue(text(out(kind)).contains("Roe^Jane"));
      assertTrue(new File(out(kind) + ".ext").length() > 0);

      // The tag list asks for 00100010 and for 00081155 reached through 00081115, so the XML must
      // hold both values.
      r = AdapterHost.run("getDicomProperties", kind, DIR + "implicit.dcm", out("tags"),
                          "00100010:00081115.00081155");
      assertEquals(r.toString(), 0, r.get("return"));
      String xml = text(out("tags"));
      assertTrue(xml.contains("Doe^John") && xml.contains("1.2.826.0.1.3680043.2.1143.9.9"));
      // Rows was not requested, so its absence shows that the tag list limits the output.
      assertFalse(xml.contains("\"Rows\""));
    }
  }

  @Test public void writeMetadataAndCreateAnImage() throws Exception {
    AdapterHost.run("getDicomProperties", "blob", DIR + "rgb.dcm", out("rgb.xml"));
    // Rewrites the patient name wherever the XML carries it, both as the whole value and as
    // separate components.
    Files.write(new File(out("new.xml")).toPath(), text(out("rgb.xml"))
        .replace("Roe^Jane", "Poe^Edgar").replace(">Roe<", ">Poe<").replace(">Jane<", ">Edgar<")
        .getBytes("UTF-8"));
    // The PNG made here is the image input of the createDicomImage job below, so this step must
    // run first.
    AdapterHost.run("processCopy", "blob", DIR + "rgb.dcm", "fileFormat=png", out("rgb.png"));

    // Each row holds the job name, the kind, the source, the new metadata and, at index 4, the
    // output file.
    String[][] jobs = {{"writeMetadata", "bfile", DIR + "rgb.dcm", out("new.xml"), out("w.dcm")},
                       {"createDicomImage", "blob", out("rgb.png"), out("new.xml"), out("c.dcm")}};
    for (String[] job : jobs) {
      assertEquals(0, AdapterHost.run(job).get("return"));
      String made = job[4];
      AdapterHost.run("getDicomProperties", "bfile", made, out("check.xml"), "00100010");
      assertTrue(job[0], text(out("check.xml")).contains("Poe^Edgar"));
      // The final 768 bytes of each output must equal those of rgb.dcm, both when metadata is
      // rewritten and when the object is built from the PNG.
      assertArrayEquals(job[0], tail(DIR + "rgb.dcm", 768), tail(made, 768));
    }
    // a new size scales the image: Columns is its width, Rows its height
    AdapterHost.run("getDicomProperties", "blob", DIR + "gray16.dcm", out("g.xml"));
    // The named group keeps the start of the Rows element and only its value changes from 16 to 8;
    // this requires gray16's Rows value to be exactly 16.
    Files.write(new File(out("half.xml")).toPath(), text(out("g.xml"))
        .replaceFirst("(?<rows>name=\"Rows\"[^>]*>)16<", "${rows}8<").getBytes("UTF-8"));
    assertEquals(0, AdapterHost.run("writeMetadata", "blob", DIR + "gray16.dcm", out("half.xml"),
                                    out("h.dcm")).get("return"));
    AdapterHost.run("getDicomProperties", "blob", out("h.dcm"), out("check.xml"), "00280010:00280011");
    // (?s) lets the pattern span lines; Rows must come before Columns, and only the height changes
    // (8 against 16).
    assertTrue(text(out("check.xml")).matches("(?s).*\"Rows\"[^>]*>8<.*\"Columns\"[^>]*>16<.*"));
  }

  @Test public void processCopyToImagesAndTransferSyntaxes() throws Exception {
    // Each row holds the job, the kind, the file, the options and the expected width; for example,
    // gray16 at scale=2 must come out 32 wide, which is twice 16.
    String[][] images = {{"processCopy", "blob", "gray16.dcm", "fileFormat=jpeg, scale=2", "32"},
                         {"processCopy_large", "bfile", "multiframe.dcm", "fileFormat=png", "16"},
                         // a palette image has no subsampled form: the whole image is scaled
                         {"processCopy_large", "bfile", "palette16.dcm", "fileFormat=png, scale=0.1", "1"}};
    for (String[] j : images) {
      assertEquals(0, AdapterHost.run(j[0], j[1], DIR + j[2], j[3], out("img")).get("return"));
      BufferedImage im = ImageIO.read(new File(out("img")));
      // The options string is the failure message, so a failing row can be told apart.
      assertEquals(j[3], Integer.parseInt(j[4]), im.getWidth());
    }
    // a new DICOM object with a new SOP instance UID, and its metadata
    String[][] dicom = {{"processCopy", "bfile", "dicomrle", "1.2.840.10008.1.2.5"},
                        {"processCopy_large", "blob", "deflate", "1.2.840.10008.1.2.1.99"}};
    for (String[] j : dicom) {
      Map<String, Object> r = AdapterHost.run(j[0], j[1], DIR + "rgb.dcm",
          "fileFormat=dicm, compressionFormat=" + j[2], out("new.dcm"), "1.2.3.4");
      assertEquals(r.toString(), 0, r.get("return"));
      assertEquals("1.2.826.0.1.3680043.2.1143.18626.3", r.get("seriesInstanceUID"));
      r = AdapterHost.run("getDicomProperties", "blob", out("new.dcm"), out("check.xml"), "00020010");
      assertEquals(r.toString(), 0, r.get("return"));
      // 00020010 is the Transfer Syntax UID, so this confirms that the compression option took
      // effect.
      assertTrue(j[2], text(out("check.xml")).contains(">" + j[3] + "<"));
      assertTrue(text(out("new.dcm.xml")).contains(">1.2.3.4<"));
    }
    // a bad option is the image code's error, its message left to the SQL layer
    Map<String, Object> r = AdapterHost.run("processCopy", "blob", DIR + "rgb.dcm",
                                            "fileFormat=png, sharpen=2", out("bad"));
    assertEquals(523, r.get("return"));
    assertEquals("", r.get("error message"));
  }

  /** Jobs that need the database's document tables end in the code's own errors. */
  @Test public void databaseOnlyJobsEndInTheirOwnErrors() throws Exception {
    String src = DIR + "rgb.dcm";
    Files.write(new File(out("ct.xml")).toPath(), "<CONSTRAINTS/>".getBytes("UTF-8"));
    // Each row holds the arguments, the expected return code (null when the job ends in an
    // exception), and a prefix of the expected message.
    Object[][] jobs = {
      {new String[] {"makeAnonymous", "blob", src, "anon.xml", "1.2.3", out("a.dcm")}, 53990,
       "Anonymity document is not supported on mid-tier"},
      {new String[] {"isAnonymous", "bfile", src, "anon.xml"}, 53990,
       "Anonymity document is not supported on mid-tier"},
      {new String[] {"processAttrTags", "1", "00100010"}, 53024, "00100010"},
      {new String[] {"isCovered_MP", "ordcmmp.xml"}, null,
       "DicomRuntimeException 53990: isCovered_MP() is not supported on mid-tier"},
      {new String[] {"isCovered_CT", "1"}, null,
       "DicomRuntimeException 53990: isCovered_CT() - not supported on mid-tier"},
      {new String[] {"writeZipFile", tmp.getRoot().getPath(), "x.zip", out("ct.xml"), "DICOM", "2"},
       null, "DicomRuntimeException 53990: writeZipFile is not supported on mid-tier"},
      {new String[] {"unzipFile", tmp.getRoot().getPath(), "x.zip"}, null,
       "DicomRuntimeException 53990: unzipFile is not supported on mid-tier"},
      {new String[] {"insert", out("ct.xml"), "1"}, 53024, ""},
      {new String[] {"setDataModel", "DEFAULT", "DICOM"}, null, "DicomException 53910: "},
    };
    for (Object[] j : jobs) {
      Map<String, Object> r = AdapterHost.run((String[]) j[0]);
      // The message is read from "exception" when no code is expected, and from "error message"
      // otherwise.
      String msg = (String) r.get(j[1] == null ? "exception" : "error message");
      assertEquals(((String[]) j[0])[0], j[1], r.get("return"));
      // A prefix check, so the empty prefix of the insert row accepts any message and only its
      // code 53024 is tested.
      assertTrue(((String[]) j[0])[0] + ": " + msg, msg.startsWith((String) j[2]));
    }
    Map<String, Object> r = AdapterHost.run("conformanceValidate", "blob", src, "no_rules");
    assertEquals(53990, r.get("return"));
    assertNull(r.get("flag"));
    // The value "16" passes for 00280010 and "abc" does not, so the check rejects non-numeric text
    // for this tag.
    assertEquals(1, AdapterHost.run("isModelLoaded_java", "DEFAULT", "0").get("loaded"));
    assertEquals(1, AdapterHost.run("isTagValueValid", "00280010", "16").get("valid"));
    assertEquals(0, AdapterHost.run("isTagValueValid", "00280010", "abc").get("valid"));
  }

  @Test public void runErrorHandleMapsErrorCodes() throws Exception {
    // runErrorHandle is static, so it is invoked with a null target; its String[] argument carries
    // the message out.
    Method m = DicomAdapter.class.getDeclaredMethod("runErrorHandle", Throwable.class,
                                                    String[].class);
    m.setAccessible(true);
    Object[][] cases = {
      // image codes (735 and under) come back as they are, the message untouched
      {new ImgException(523), 523, "kept"},
      {new RuntimeImgException("bad scale", 502), 502, "kept"},
      // DICOM codes bring their message; a mapped code names the original one
      {new DicomException("bad value", 53450), 53408, "bad value, error <53450>"},
      {new DicomRuntimeException("no rule", 53252), 53252, "no rule"},
      {new DicomAssertion("assertion", 53599), 53990, "assertion, error <53599>"},
      {new SQLException("refused"), 53910, "refused"},
      {new IllegalStateException("other"), 53990, "other"},
      // a model load error anywhere in the cause chain is the one reported
      {new DicomException("outer", new DicomRuntimeException("not loaded", 53111), 53924),
       53111, "not loaded"},
    };
    for (Object[] c : cases) {
      // Each case starts from "kept", so an expected "kept" proves that the message was left
      // untouched.
      String[] msg = {"kept"};
      // The returned code is boxed and compared with the expected Integer; the throwable's text is
      // the failure label.
      assertEquals(c[0].toString(), c[1], m.invoke(null, c[0], msg));
      assertEquals(c[0].toString(), c[2], msg[0]);
    }
  }
}
