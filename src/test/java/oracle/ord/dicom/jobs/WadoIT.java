package oracle.ord.dicom.jobs;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.spi.SelectorProvider;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLContext;

import oracle.ord.dicom.net.ChannelNotificationHub;
import oracle.ord.dicom.net.Constants;
import oracle.ord.dicom.net.client.DicomImageTransferClient;
import oracle.ord.dicom.net.datatype.ApplicationEntityTitle;
import oracle.ord.dicom.net.dimse.DimseLayer;
import oracle.ord.dicom.net.dimse.message.C_MOVE_RSP;
import oracle.ord.dicom.net.repos.config.DICOMReposAdapterConfig;
import oracle.ord.dicom.net.repos11.DICOMReposAdapter;
import oracle.ord.dicom.util.option.Option;

import org.eclipse.jetty.server.Server;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.xml.sax.InputSource;

import wshost.WadoServer;

/**
 * The WADO proxy (net/ws) on its host stand-in: the repository adapter (AE REPOS, in-process, see
 * wado/adapter.xml) holds objects stored by C-STORE, and GET resource/REPOS/wado returns each one,
 * which the proxy (AE WADO, see wado/wado.xml) fetches by C-MOVE to its own listener.
 */
public class WadoIT {
  static final String DIR = "src/test/resources/dicom/";
  static final String[][] OBJECTS = { // file, study, series, object UID
      {"rgb.dcm", "1.2.826.0.1.3680043.2.1143.18626.2", "1.2.826.0.1.3680043.2.1143.18626.3",
       "1.2.826.0.1.3680043.2.1143.18626.1"},
      {"gray16.dcm", "1.2.826.0.1.3680043.2.1143.64816.2", "1.2.826.0.1.3680043.2.1143.64816.3",
       "1.2.826.0.1.3680043.2.1143.64816.1"}};

  static DICOMReposAdapter.AdapterHandle repos;
  static Server wado;

  @BeforeClass
  public static void start() throws Exception {
    Logger.getLogger("oracle.ord.dicom").setLevel(Level.WARNING);
    repos = DICOMReposAdapter.newAdapter(DICOMReposAdapterConfig.newInstance(
        new InputSource(WadoIT.class.getClassLoader().getResourceAsStream("wado/adapter.xml"))));
    Thread t = new Thread(repos);
    t.setDaemon(true);
    t.start();
    for (String[] o : OBJECTS) assertEquals(o[0], C_MOVE_RSP.Status.Success, store(DIR + o[0]));
    wado = WadoServer.start("127.0.0.1", 0, "wado/wado.xml");
  }

  /**
   * Only the HTTP connector stops: stopping the container would end the application, whose
   * release runs the library's JVM-wide cleanup (Constants.Cleanup) under the other tests.
   */
  @AfterClass
  public static void stop() throws Exception {
    if (wado != null) wado.getConnectors()[0].stop();
    if (repos != null) repos.stop();
    Logger.getLogger("oracle.ord.dicom").setLevel(null);
  }

  /** C-STORE of a file to REPOS with the project's client; the final status. */
  static C_MOVE_RSP.Status store(String file) throws Exception {
    BlockingQueue<C_MOVE_RSP.Status> done = new LinkedBlockingQueue<>();
    DimseLayer dl = new DimseLayer(new ApplicationEntityTitle("STORESCU", Constants.US_ASCII, 16),
        new ChannelNotificationHub(SelectorProvider.provider()));
    DicomImageTransferClient.sendImage(dl, new ApplicationEntityTitle("REPOS", Constants.US_ASCII, 16),
        new InetSocketAddress("127.0.0.1", 41105), Option.<SSLContext>getNone(), null,
        () -> { try { return new FileInputStream(file); } catch (Exception e) { throw new RuntimeException(e); } },
        (status, remaining, completed, failed, warning) -> {
          if (status != C_MOVE_RSP.Status.Pending)
            done.add(failed.getValue().intValue() == 0 ? status : C_MOVE_RSP.Status.SubOperationError);
        });
    long deadline = System.currentTimeMillis() + 20000;
    while (done.isEmpty() && System.currentTimeMillis() < deadline) dl.selectAndNotify(20);
    return done.poll();
  }

  /** GET on the WADO URL: the status, and the body of a 200. */
  static Object[] get(String ae, String study, String series, String object) throws Exception {
    HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + WadoServer.port(wado) + "/resource/"
        + ae + "/wado?studyUID=" + study + "&seriesUID=" + series + "&objectUID=" + object).openConnection();
    c.setConnectTimeout(5000);
    c.setReadTimeout(30000);
    int code = c.getResponseCode();
    if (code != 200) return new Object[] {code, null};
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try (InputStream in = c.getInputStream()) {
      in.transferTo(out);
    }
    return new Object[] {code, out.toByteArray()};
  }

  /** The data set of a DICOM file: what follows the preamble and the file meta group. */
  static byte[] dataSet(byte[] file) {
    assertEquals("DICM", new String(file, 128, 4));
    int groupLength = ByteBuffer.wrap(file, 140, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
    return Arrays.copyOfRange(file, 144 + groupLength, file.length);
  }

  @Test
  public void getReturnsTheStoredObject() throws Exception {
    for (String[] o : OBJECTS) {
      Object[] r = get("REPOS", o[1], o[2], o[3]);
      assertEquals(o[0], 200, r[0]);
      byte[] got = (byte[]) r[1];
      assertArrayEquals(o[0], dataSet(Files.readAllBytes(Paths.get(DIR + o[0]))), dataSet(got));
      assertTrue(o[0], new String(got, 132, 200, "ISO-8859-1").contains(o[3]));   // its meta group names it
    }
    assertEquals(404, get("NOSUCHAE", OBJECTS[0][1], OBJECTS[0][2], OBJECTS[0][3])[0]);
  }

  @Test
  public void unknownObjectIsNotFound() throws Exception {
    assertEquals(404, get("REPOS", "1.2.3", "1.2.3.4", "1.2.3.4.5")[0]);
  }
}
