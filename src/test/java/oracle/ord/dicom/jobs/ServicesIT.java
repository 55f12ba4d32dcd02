/*
 * Runs the Java API's tag, locator and data-set services over sample DICOM files in explicit and
 * implicit VR little endian, and checks the values they return. The tag service is built once from
 * tag strings and then queried per file, and it gathers errors in a map that must stay empty. The
 * locator service reads from a stream and throws on error. The data-set parser gets only the bytes
 * after the file meta group, along with the transfer syntax named by the caller.
 */
package oracle.ord.dicom.jobs;

import oracle.ord.dicom.client.*;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * The Java API's tag, locator and data-set jobs, run from the packaged jar (the services check
 * the jar's manifest versions), on explicit and implicit VR little endian files.
 */
public class ServicesIT {
  static final File EXPLICIT = new File("src/test/resources/dicom/explicit.dcm");
  static final File IMPLICIT = new File("src/test/resources/dicom/implicit.dcm");

  @Test public void tagServiceReadsStandardAndPrivateAttributes() throws Exception {
    DicomTagService svc = new DicomTagService(new String[] {
        "00100010", "00280010", "00090010", "0020000D"});
    for (File f : new File[] {EXPLICIT, IMPLICIT}) {
      Map<String, Throwable> errs = new HashMap<String, Throwable>();
      // Results come in the order of the constructor's tag strings, so v[3] holds 0020000D; each
      // entry is a list, of which only the first value is checked.
      List<String>[] v = svc.getAttrs(f, errs);
      assertTrue(errs.toString(), errs.isEmpty());
      assertEquals(f.getName(), "Doe^John", v[0].get(0));
      assertEquals(f.getName(), "8", v[1].get(0));
      assertEquals(f.getName(), "ACME 1.0", v[2].get(0));
      assertEquals(f.getName(), "1.2.826.0.1.3680043.2.1143.1", v[3].get(0));
    }
    // private attributes of two definers, as the private dictionary defines them
    Map<String, Throwable> errs = new HashMap<String, Throwable>();
    // A private tag is named with its private creator in parentheses.
    List<String>[] v = new DicomTagService(new String[] {"00191002(GEMS_ACQU_01)", "00291008(SIEMENS CSA HEADER)"})
        .getAttrs(new File("src/test/resources/dicom/private.dcm"), errs);
    assertTrue(errs.toString(), errs.isEmpty());
    assertEquals("123", v[0].get(0));
    assertEquals("IMAGE NUM 4", v[1].get(0));
  }

  @Test public void locatorServiceReadsIntoSequences() throws Exception {
    DicomLocatorService svc = new DicomLocatorService(new String[] {
        "00081115.00081155", "00100020"});
    for (File f : new File[] {EXPLICIT, IMPLICIT}) {
      try (InputStream in = new FileInputStream(f)) {
        // A dotted locator reads 00081155 inside the 00081115 sequence.
        String[] v = svc.getFirstAttrs(in, DicomService.THROW_EXCEPTION);
        assertEquals(f.getName(), "1.2.826.0.1.3680043.2.1143.9.9", v[0]);
        assertEquals(f.getName(), "PID001", v[1]);
      }
    }
  }

  @Test public void datasetParserReadsADataSetInTheGivenTransferSyntax() throws Exception {
    // the data set alone: preamble, "DICM" and the file meta information group cut off
    byte[] file = Files.readAllBytes(IMPLICIT.toPath());
    // In a DICOM file, bytes 128-131 are "DICM" and 132-139 head the explicit VR group length
    // (0002,0000), whose UL value sits at 140-143. A value of 200 puts the data set at byte 344.
    int metaLen = ByteBuffer.wrap(file, 140, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
    int start = 144 + metaLen;
    DICOMDatasetParser p = new DICOMDatasetParser();
    Map<String, String> md = p.parseDataset(
        new ByteArrayInputStream(file, start, file.length - start), "1.2.840.10008.1.2");
    assertEquals("PID001", md.get("00100020"));
    assertEquals("Doe^John", md.get("00100010"));
    assertNotNull(p.getDataset());
  }

  @Test public void badTagIsTheServicesOwnError() {
    try {
      // The constructor rejects a tag with a non-hex digit, and the error locator names that
      // string.
      new DicomTagService(new String[] {"0010001G"});
      fail();
    } catch (DicomServiceException e) {
      assertEquals("0010001G", e.getErrorLocator());
    }
  }
}
