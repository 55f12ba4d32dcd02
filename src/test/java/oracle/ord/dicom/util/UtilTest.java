package oracle.ord.dicom.util;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import oracle.ord.dicom.net.datatype.TransferSyntax;
import oracle.ord.dicom.util.constants.ByteOrder;
import oracle.ord.dicom.util.dicom.DicomUtil;
import oracle.ord.dicom.util.gc.CleanupManager;
import oracle.ord.dicom.util.io.SeekableByteBufferOutputStream;
import oracle.ord.dicom.util.logging.LogFormatter;
import oracle.ord.dicom.util.number.BigDecimalValue;
import oracle.ord.dicom.util.number.IntegerValue;
import oracle.ord.dicom.util.number.NumberUtil;
import oracle.ord.dicom.util.number.ZeroValue;
import oracle.ord.dicom.util.parsing.IntegerParser;
import oracle.ord.dicom.util.ref.ObjectRef;
import oracle.ord.dicom.util.serialization.AbstractByteBufferSerializable;
import oracle.ord.dicom.util.serialization.ByteBufferSerializable;
import oracle.ord.dicom.util.serialization.SerializationUtil;

import org.junit.Test;

public class UtilTest {

  /** Two values written into small buffers by the serializers are read back by parsers fed buffer by buffer. */
  @Test public void serializedValuesSplitAcrossBuffersParseBack() throws Exception {
    List<ByteBuffer> bufs = new ArrayList<ByteBuffer>();
    assertTrue(SerializationUtil.serializeFully(new AbstractByteBufferSerializable<Iterator<ByteBufferSerializable>>() {
        @Override protected Iterator<ByteBufferSerializable> getElementsToSerialize() {
          return Arrays.asList(SerializationUtil.getSerializable(0x0A0B0C0D, ByteOrder.LITTLE_ENDIAN),
                               SerializationUtil.getSerializable(0x01020304, ByteOrder.LITTLE_ENDIAN)).iterator();
        }
      }, bufs, 6));
    assertEquals(2, bufs.size());

    IntegerParser first = new IntegerParser();
    IntegerParser second = new IntegerParser();
    ObjectRef<IntegerValue> msg = new ObjectRef<IntegerValue>(null);
    ObjectRef<ByteBuffer> rest = new ObjectRef<ByteBuffer>(null);
    assertTrue(first.add(bufs.get(0), msg, rest));
    assertEquals(0x0A0B0C0D, msg.get().getValue().intValue());
    assertEquals(2, rest.get().remaining());
    assertFalse(second.add(rest.get(), msg, rest));
    assertTrue(second.add(bufs.get(1), msg, rest));
    assertEquals(0x01020304, msg.get().getValue().intValue());
  }

  /** Writing after a seek back overwrites in place, and the length stays. */
  @Test public void seekableByteBufferStreamOverwritesAfterSeekBack() throws Exception {
    SeekableByteBufferOutputStream out = new SeekableByteBufferOutputStream(4);
    out.write(new byte[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10});
    out.seek(3);
    out.write(new byte[] {30, 40, 50, 60});
    assertEquals(7, out.getFilePointer());
    assertEquals(10, out.length());
    out.close();

    ByteArrayOutputStream all = new ByteArrayOutputStream();
    for (ByteBuffer b : out.getBuffer()) {
      ByteBuffer d = b.duplicate();
      d.rewind();
      while (d.hasRemaining())
        all.write(d.get());
    }
    assertArrayEquals(new byte[] {1, 2, 3, 30, 40, 50, 60, 8, 9, 10}, all.toByteArray());
  }

  /** Truncating after a seek back keeps the file pointer where the seek put it. */
  @Test public void seekableByteBufferStreamTruncateKeepsPendingSeek() throws Exception {
    SeekableByteBufferOutputStream out = new SeekableByteBufferOutputStream(4);
    out.write(new byte[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10});
    out.seek(2);
    out.truncate(6);
    assertEquals(2, out.getFilePointer());
    assertEquals(6, out.length());
  }

  /** The dataset is read from the given offset even when the stream skips fewer bytes than asked. */
  @Test public void metadataReadAfterShortSkips() throws Exception {
    byte[] file = {0x08, 0, 0x60, 0, 2, 0, 0, 0, 'C', 'T', // skipped: (0008,0060) "CT"
                   0x10, 0, 0x10, 0, 8, 0, 0, 0, 'D', 'O', 'E', '^', 'J', 'O', 'H', 'N'};
    Map<String, String> meta = DicomUtil.getMetadata(new FilterInputStream(new ByteArrayInputStream(file)) {
        @Override public long skip(long n) throws IOException { return super.skip(Math.min(n, 4)); }
      }, TransferSyntax.IMPLICIT_VR_LITTLE_ENDIAN, 10);
    assertEquals("DOE^JOHN", meta.get("00100010"));
  }

  /** The cleanup jobs run each time the last consumer leaves, e.g. on every stop of a restarted adapter. */
  @Test public void cleanupRunsAgainAfterConsumersReturn() throws Exception {
    final int[] runs = {0};
    CleanupManager m = new CleanupManager();
    m.registerJob(new CleanupManager.CleanupJob() { public void run() { runs[0]++; } });
    for (int i = 0; i < 2; i++) {
      assertTrue(m.registerConsumer(this));
      assertTrue(m.unregisterConsumer(this));
    }
    assertTrue(m.registerConsumer(this));
    assertEquals(2, runs[0]);
  }

  /** A value split across buffers continues where the next buffer's position is, not at offset zero. */
  @Test public void splitValueContinuesAtBufferPosition() {
    ByteBufferSerializable s = SerializationUtil.getSerializable(0x01020304, ByteOrder.BIG_ENDIAN);
    ObjectRef<ByteBuffer> rest = new ObjectRef<ByteBuffer>(null);
    ByteBuffer first = ByteBuffer.allocate(2);
    assertFalse(SerializationUtil.serializeFully(s, first, rest));
    ByteBuffer next = ByteBuffer.allocate(6);
    next.put(new byte[] {9, 9});
    assertTrue(SerializationUtil.serializeFully(s, next, rest));
    assertArrayEquals(new byte[] {1, 2}, first.array());
    assertArrayEquals(new byte[] {9, 9, 3, 4, 0, 0}, next.array());
    assertEquals(4, next.position());
  }

  /** A log message without parameters is written as it is, apostrophes and braces included. */
  @Test public void logMessageWithoutParametersIsLiteral() {
    LogFormatter f = new LogFormatter(new SimpleDateFormat("yyyy"), LogFormatter.Field.Message);
    assertEquals("can't parse {x}", f.format(new LogRecord(Level.INFO, "can't parse {x}")));
  }

  /** Number values: scale kept by the cache, non-terminating decimal division, Zero against MIN_VALUE. */
  @Test public void numberValuesKeepScaleDivideAndCompare() {
    BigDecimalValue one = BigDecimalValue.valueOf(new BigDecimal("1.0"));
    assertEquals(new BigDecimal("1.00"), BigDecimalValue.valueOf(new BigDecimal("1.00")).getValue());
    assertEquals(new BigDecimal("1.0"), one.getValue());
    assertEquals(new BigDecimal("0.3333333333333333333333333333333333"),
                 NumberUtil.divide(one, BigDecimalValue.valueOf(new BigDecimal("3"))).getValue());
    assertTrue(ZeroValue.instance.compareTo(IntegerValue.valueOf(Integer.MIN_VALUE)) > 0);
  }
}
