package oracle.ord.dicom.obj;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import oracle.ord.dicom.engine.DicomException;
import oracle.ord.dicom.io.DicomInputStream;
import oracle.ord.dicom.io.SeekableByteArrayInputStream;
import oracle.ord.dicom.repos.DicomPref;
import oracle.ord.dicom.repos.DicomRepos;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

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
}
