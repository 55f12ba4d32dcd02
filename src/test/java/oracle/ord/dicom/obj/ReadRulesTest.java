package oracle.ord.dicom.obj;

import static org.junit.Assert.*;

import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;

import javax.xml.parsers.DocumentBuilderFactory;

import oracle.ord.dicom.attr.DicomAttrTagFactory;
import oracle.ord.dicom.dt.DicomDtSQ;
import oracle.ord.dicom.dt.DicomDtTM;
import oracle.ord.dicom.dt.DicomDtUI;
import oracle.ord.dicom.engine.DicomException;
import oracle.ord.dicom.extb.DicomExtb;
import oracle.ord.dicom.io.DicomInputStream;
import oracle.ord.dicom.io.SeekableByteArrayInputStream;
import oracle.ord.dicom.repos.DicomPref;
import oracle.ord.dicom.repos.DicomRepos;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.xml.sax.InputSource;

public class ReadRulesTest {
  static byte[] implicit;

  @BeforeClass public static void loadModel() throws Exception {
    DicomRepos.setDataModel();
    implicit = Files.readAllBytes(new File("src/test/resources/dicom/implicit.dcm").toPath());
  }

  @After public void defaultConformance() throws Exception {
    DicomPref.getRuntimePref().setPrefParam("CONFORMANCE_LEVEL", "ignoreException");
  }

  static void parse(byte[] file) throws DicomException {
    new DicomObj(new DicomInputStream(new SeekableByteArrayInputStream(file))).parseInputStream();
  }

  /** The header length (0002,0000) is checked against the meta group; the preference decides whether a mismatch is thrown. */
  @Test public void headerLengthIsCheckedAsThePreferenceSays() throws Exception {
    DicomPref.getRuntimePref().setPrefParam("CONFORMANCE_LEVEL", "mostConform");
    parse(implicit);

    byte[] bad = implicit.clone();
    bad[140] += 2;
    try {
      parse(bad);
      fail("a wrong header length must be refused");
    } catch (DicomException e) {
      assertEquals(53452, e.getErrorCode());
    }

    DicomPref.getRuntimePref().setPrefParam("CONFORMANCE_LEVEL", "ignoreException");
    parse(bad);
  }

  /** An odd value length is read up to its even padding, and the next attribute is read where it starts. */
  @Test public void oddLengthSkipsOnlyThePadByte() throws Exception {
    byte[] odd = implicit.clone();
    odd[696] = 11; // (0028,0004) "MONOCHROME2 ", 12 bytes, declared as 11
    DicomObj o = new DicomObj(new DicomInputStream(new SeekableByteArrayInputStream(odd)));
    o.parseInputStream();
    assertEquals(8, o.getAttrIntValue(DicomAttrTagFactory.createStdAttrTag("00280010")));
    assertEquals(8, o.getAttrIntValue(DicomAttrTagFactory.createStdAttrTag("00280100")));
  }

  /** Six fraction digits of a time are kept as given. */
  @Test public void timeFractionIsKeptExactly() throws Exception {
    for (String t : new String[] {"120000.000247", "120000.524268"}) {
      DicomDtTM tm = new DicomDtTM();
      tm.read(t);
      assertEquals(t, tm.getAsString(0));
    }
  }

  /** A sequence without items is a valid value. */
  @Test public void emptySequenceIsRead() throws Exception {
    DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
    f.setNamespaceAware(true);
    DicomDtSQ sq = new DicomDtSQ();
    assertTrue(sq.read(f.newDocumentBuilder().parse(new InputSource(new StringReader("<SQ tag=\"00081110\"/>"))).getDocumentElement()));
    assertTrue(sq.isValid());
  }

  /** A frame table set again replaces the earlier one in the written extension blob. */
  @Test public void frameTableSetTwiceKeepsTheLast() throws Exception {
    DicomDtUI uid = new DicomDtUI();
    uid.read("1.2.3");
    DicomExtb extb = new DicomExtb(uid, 1);
    extb.setFrameTable(new long[] {100, 200, 300});
    extb.setFrameTable(new long[] {110, 210});
    File f = File.createTempFile("extb", ".bin");
    f.deleteOnExit();
    extb.writeToFile(f);
    assertArrayEquals(new long[] {110, 210}, new DicomExtb(f).getImgFrameTable());
  }

  /**
   * A wildcard path built from tags has a first path, and a one-tag wildcard path a prefix; a
   * one-tag path is its own leading path.
   */
  @Test public void pathsGiveTheirFirstLeadingPathAndPrefix() throws Exception {
    DicomLocatorPath lp = DicomLocatorPath.createLocatorPath("00400275[*].00321060", false);
    assertEquals("00400275(DICOM).00321060(DICOM)",
                 new DicomLocatorPath(lp.convertToAttrTags()).toFirstPath().toString());
    assertEquals("00400275(DICOM)[*]",
                 DicomLocatorPath.createLocatorPath("00400275[*]", false).getWildcardPrefix().toString());
    assertEquals("00100010(DICOM)", DicomLocatorPath.createLocatorPath("00100010", false).getLeadingPath().toString());
  }
}
