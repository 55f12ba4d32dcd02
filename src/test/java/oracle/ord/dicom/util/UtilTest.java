package oracle.ord.dicom.util;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import oracle.ord.dicom.util.constants.ByteOrder;
import oracle.ord.dicom.util.io.SeekableByteBufferOutputStream;
import oracle.ord.dicom.util.number.IntegerValue;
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
}
