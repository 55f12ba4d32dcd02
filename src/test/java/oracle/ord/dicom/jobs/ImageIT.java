/*
 * Runs DicomObjectService jobs on the sample files under src/test/resources/dicom and checks what
 * they write. Rendered images are decoded with ImageIO, converted and created DICOM is compared by
 * its trailing pixel bytes, and video is checked through its AVI header. The helpers give each job
 * a fresh service and collect its output in a byte array; only convertAgainUsesTheNewSyntax and
 * sourceFilesAreClosed reuse one service across calls. The open-file check reads /proc/self/fd, so
 * that test needs a Linux-style procfs.
 */
package oracle.ord.dicom.jobs;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import javax.imageio.ImageIO;

import oracle.ord.dicom.client.DicomObjectService;
import oracle.ord.dicom.client.DicomServiceException;
import oracle.ord.dicom.client.DicomTagService;
import oracle.ord.media.img.ImgException;
import oracle.ord.media.jai.io.ByteArraySeekableOutputStream;

import org.junit.Test;

/** The Java API's DicomObjectService jobs, run from the packaged jar. */
public class ImageIT {
  /**
   * Resolved against the working directory, so the tests expect to run from the project root.
   */
  static File dcm(String name) {
    return new File("src/test/resources/dicom/" + name);
  }

  static byte[] processCopy(String file, String command) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // Any command containing "avi" gets a seekable wrapper over the same buffer, which is why out
    // still holds the result; every other format is written to out directly.
    new DicomObjectService(dcm(file)).processCopy(command,
        command.contains("avi") ? new ByteArraySeekableOutputStream(out) : out);
    return out.toByteArray();
  }

  static BufferedImage image(byte[] b) throws Exception {
    return ImageIO.read(new ByteArrayInputStream(b));
  }

  /**
   * Reads the DICOM from memory and returns the whole converted file; convert is always handed a
   * seekable wrapper here.
   */
  static byte[] convert(byte[] dicom, String ts) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    new DicomObjectService(new ByteArrayInputStream(dicom))
        .convert(ts, new ByteArraySeekableOutputStream(out), false);
    return out.toByteArray();
  }

  @Test public void extractMetadataWritesTheXml() throws Exception {
    StringWriter xml = new StringWriter();
    new DicomObjectService(dcm("rgb.dcm")).extractMetadata(xml);
    assertTrue(xml.toString().startsWith("<?xml"));
    assertTrue(xml.toString().contains("name=\"PatientName\""));
    assertTrue(xml.toString().contains("Roe^Jane"));
  }

  @Test public void processCopyWritesImagesOfTheRightSize() throws Exception {
    // Rows are source file, command, expected width and height; e.g. cutting rgb to 16x8 and then
    // rotating 90 gives 8x16, and the gray8 cut of 2 2 8 6 gives 8x6.
    Object[][] jobs = {
      {"gray16.dcm", "fileFormat=png", 16, 16},
      {"rgb.dcm", "fileFormat=jpeg, scale=2", 32, 32},
      {"gray8.dcm", "fileFormat=bmp, cut=2 2 8 6", 8, 6},
      {"rgb.dcm", "fileFormat=gif, cut=0 0 16 8, rotate=90", 8, 16},
      {"multiframe.dcm", "fileFormat=tiff, frame=2", 16, 16},
      {"jpeg.dcm", "fileFormat=png", 16, 16},
      {"gray16.dcm", "fileFormat=jp2", 16, 16},
    };
    for (Object[] j : jobs) {
      BufferedImage im = image(processCopy((String) j[0], (String) j[1]));
      // The command is the assertion message, so a failing row names itself; ImageIO.read returns
      // null when no reader recognises the bytes.
      assertNotNull(j[1].toString(), im);
      assertEquals(j[1].toString(), j[2], im.getWidth());
      assertEquals(j[1].toString(), j[3], im.getHeight());
    }
    byte[] avi = processCopy("multiframe.dcm", "fileFormat=avi");
    // A RIFF file has its form tag at byte 0 and its form type at byte 8, after the 4-byte size.
    assertEquals("RIFF", new String(avi, 0, 4, "US-ASCII"));
    assertEquals("AVI ", new String(avi, 8, 4, "US-ASCII"));
    // the stream header's rate / scale is the frame rate
    avi = processCopy("multiframe.dcm", "fileFormat=avi, frameRate=0.5");
    // ISO-8859-1 maps each byte to one char, so indexOf gives the byte offset of the strh ID.
    // After the ID and its 4-byte size come fccType, fccHandler, flags, priority, language and
    // initial frames, which puts scale at i+28 and rate at i+32. rate/scale is frames per second,
    // e.g. 1/2 = 0.5.
    ByteBuffer strh = ByteBuffer.wrap(avi).order(ByteOrder.LITTLE_ENDIAN);
    int i = new String(avi, "ISO-8859-1").indexOf("strh");
    assertEquals(0.5, (double) strh.getInt(i + 32) / strh.getInt(i + 28), 1e-6);
  }

  /** Each transfer syntax and back to explicit little endian: lossless ones keep every pixel. */
  @Test public void convertKeepsThePixels() throws Exception {
    String[] lossless = {"1.2.840.10008.1.2", "1.2.840.10008.1.2.2", "1.2.840.10008.1.2.1.99",
                         "1.2.840.10008.1.2.5", "1.2.840.10008.1.2.4.90"};
    for (String file : new String[] {"gray8.dcm", "gray16.dcm", "rgb.dcm"}) {
      byte[] orig = Files.readAllBytes(dcm(file).toPath());
      // The byte length of the pixel data at the end of each file: 16x16 samples at one byte for
      // gray8, two for gray16 (16*16*2 = 512) and three for rgb (768).
      int n = file.equals("gray16.dcm") ? 512 : file.equals("rgb.dcm") ? 768 : 256;
      for (String ts : lossless) {
        // Only the trailing pixel bytes are compared, because the header records the transfer
        // syntax and so differs after the round trip.
        byte[] back = convert(convert(orig, ts), "1.2.840.10008.1.2.1");
        assertArrayEquals(file + " " + ts, tail(orig, n), tail(back, n));
      }
      // JPEG baseline is lossy: the image comes back the same size
      BufferedImage jpeg = image(processCopyOf(convert(orig, "1.2.840.10008.1.2.4.50")));
      assertEquals(16, jpeg.getWidth());
    }
  }

  /** A second convert on the same service writes the second transfer syntax, not the first one again. */
  @Test public void convertAgainUsesTheNewSyntax() throws Exception {
    byte[] orig = Files.readAllBytes(dcm("gray8.dcm").toPath());
    DicomObjectService svc = new DicomObjectService(new ByteArrayInputStream(orig));
    // The first result is thrown away; only the second call's output is checked, against what a
    // fresh service writes for the same syntax.
    svc.convert("1.2.840.10008.1.2", new ByteArraySeekableOutputStream(new ByteArrayOutputStream()), false);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    svc.convert("1.2.840.10008.1.2.2", new ByteArraySeekableOutputStream(out), false);
    assertArrayEquals(convert(orig, "1.2.840.10008.1.2.2"), out.toByteArray());
  }

  /** The file that a service opened is closed when another source replaces it, and by close(). */
  @Test public void sourceFilesAreClosed() throws Exception {
    // Two separate temporary copies, so each path can be told apart in the open-file list.
    File a = File.createTempFile("first", ".dcm"), b = File.createTempFile("second", ".dcm");
    a.deleteOnExit();
    b.deleteOnExit();
    Files.copy(dcm("gray8.dcm").toPath(), a.toPath(), StandardCopyOption.REPLACE_EXISTING);
    Files.copy(dcm("gray8.dcm").toPath(), b.toPath(), StandardCopyOption.REPLACE_EXISTING);
    DicomObjectService svc = new DicomObjectService(a);
    // A job runs before each check, so the source has been read by then.
    svc.extractMetadata(new StringWriter());
    // Canonical paths are used because the /proc links hold resolved paths.
    assertTrue(openFiles().contains(a.getCanonicalPath()));
    svc.setSource(b);
    svc.extractMetadata(new StringWriter());
    assertFalse(openFiles().contains(a.getCanonicalPath()));
    svc.close();
    assertFalse(openFiles().contains(b.getCanonicalPath()));
  }

  /** The files this process holds open. */
  static List<String> openFiles() throws Exception {
    List<String> open = new ArrayList<>();
    try (DirectoryStream<Path> fds = Files.newDirectoryStream(Paths.get("/proc/self/fd"))) {
      for (Path fd : fds) {
        // A descriptor can close between the listing and the link read, so such errors are
        // skipped.
        try { open.add(Files.readSymbolicLink(fd).toString()); } catch (IOException e) { /* closed meanwhile */ }
      }
    }
    return open;
  }

  /**
   * The last n bytes, where the pixel data ends a file; an n larger than b.length gives a negative
   * start and throws.
   */
  static byte[] tail(byte[] b, int n) {
    return Arrays.copyOfRange(b, b.length - n, b.length);
  }

  static byte[] processCopyOf(byte[] dicom) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    new DicomObjectService(new ByteArrayInputStream(dicom)).processCopy("fileFormat=png", out);
    return out.toByteArray();
  }

  @Test public void createDicomFromEditedMetadataAndAnImage() throws Exception {
    StringWriter xml = new StringWriter();
    new DicomObjectService(dcm("rgb.dcm")).extractMetadata(xml);
    byte[] png = processCopy("rgb.dcm", "fileFormat=png");

    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // The service's source is the PNG; createDicom joins it with the XML, where the patient name
    // has been swapped, and writes through a seekable wrapper.
    new DicomObjectService(new ByteArrayInputStream(png)).createDicom(
        new StringReader(xml.toString().replace("Roe^Jane", "Poe^Edgar")),
        new ByteArraySeekableOutputStream(out));

    // DicomTagService reads from a File, so the bytes go to a temporary file first.
    File made = File.createTempFile("created", ".dcm");
    made.deleteOnExit();
    Files.write(made.toPath(), out.toByteArray());
    // Reads the standard tags (0010,0010) Patient's Name and (0028,0010) Rows; the results line up
    // with the tag array, and the map collects per-file errors, which are not checked here.
    List<String>[] v = new DicomTagService(new String[] {"00100010", "00280010"})
        .getAttrs(made, new HashMap<String, Throwable>());
    assertEquals("Poe^Edgar", v[0].get(0));
    assertEquals("16", v[1].get(0));
    // Equal trailing 768 bytes show that the PNG round trip kept every RGB sample of the original.
    assertArrayEquals(tail(Files.readAllBytes(dcm("rgb.dcm").toPath()), 768), tail(out.toByteArray(), 768));
  }

  @Test public void badCommandsAreRefusedWithTheirCodes() throws Exception {
    String[][] bad = {{"fileFormat=png, sharpen=2", "523"}, {"fileFormat=png, scale=abc", "502"},
                      {"fileFormat=mpeg, contentFormat=8bitgray", "599"}};
    for (String[] b : bad) {
      try {
        processCopy("rgb.dcm", b[0]);
        // Reached only when the command was accepted; the cause must be an ImgException, or the
        // cast fails the test.
        fail(b[0]);
      } catch (DicomServiceException e) {
        assertEquals(b[0], Integer.parseInt(b[1]), ((ImgException) e.getCause()).getErrorCode());
      }
    }
  }

  @Test public void monochrome1IsInvertedForDisplay() throws Exception {
    BufferedImage im = image(processCopy("mono1.dcm", "fileFormat=png"));
    // Row 3, band 0: x=0 expects 255 and x=7 expects 31, falling by 32 per column.
    for (int x = 0; x < 8; x++)
      assertEquals(255 - x * 32, im.getRaster().getSample(x, 3, 0));
  }

  @Test public void paletteColourIsLookedUp() throws Exception {
    int[] expected = {0xFF0000, 0x00FF00, 0x0000FF, 0x808080};
    for (String format : new String[] {"png", "bmp"}) {
      BufferedImage im = image(processCopy("palette.dcm", "fileFormat=" + format));
      // Each colour covers two columns, so x=0,1 are red, 2,3 green, 4,5 blue and 6,7 gray; the
      // mask drops alpha before comparing.
      for (int x = 0; x < 8; x++)
        assertEquals(format + " x=" + x, expected[(x / 2) % 4], im.getRGB(x, 5) & 0xFFFFFF);
    }
  }
}
