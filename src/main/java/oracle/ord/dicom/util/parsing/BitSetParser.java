/*
 * Decodes a fixed number of bytes into a BitSet, eight bits per byte, with the byte order deciding
 * where each byte's bits land. processBuffer walks the collected buffers in turn and hands each
 * byte to the Processor chosen in the constructor, which places it through addByte.
 */
package oracle.ord.dicom.util.parsing;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Iterator;

import oracle.ord.dicom.util.constants.ByteOrder;

public class BitSetParser
  extends SimpleParser<BitSet>
{
  public static class BitSetParseException
    extends SimpleParseException
  { }

  private final int size;
  private final ByteOrder byteOrder;
  private final Processor p;

  private static interface Processor
  {
    void processByte(BitSet set, byte b, int size, int n) throws SimpleParseException;
  }

  private static final Processor bigEndian= new Processor()
  {
    @Override
    public void processByte(BitSet set, byte b, int size, int n) throws SimpleParseException
    {
      // Big-endian puts the last byte at bits 0 to 7: with size 2, byte 0 goes to bits 8 to 15.
      BitSetParser.addByte(set, b, size - n - 1);
    }
  };

  private static final Processor littleEndian= new Processor()
  {
    @Override
    public void processByte(BitSet set, byte b, int size, int n) throws SimpleParseException
    {
      // Little-endian puts byte n at bits 8n to 8n+7.
      BitSetParser.addByte(set, b, n);
    }
  };

  private static final byte obm= (byte)0x01;

  public BitSetParser(int size, ByteOrder byteOrder)
  {
    super(size, size);
    this.size= size;
    this.byteOrder= byteOrder;
    switch((byteOrder))
    {
      case LITTLE_ENDIAN:
        p= littleEndian;
        break;
      case BIG_ENDIAN:
        p= bigEndian;
        break;
      default:
        // Any order other than these two is rejected at construction.
        throw new IllegalStateException();
    }
  }

  @Override
  protected BitSet processBuffer(ArrayList<ByteBuffer> buffer) throws SimpleParseException
  {
    BitSet ret= new BitSet(size * 8);
    Iterator<ByteBuffer> iter= buffer.iterator();
    if(!iter.hasNext())
      throw(new BitSetParseException());
    ByteBuffer b= iter.next();
    b.rewind();
    for(int i= 0; i < size; ++i)
    {
      try
      {
        byte in= b.get();
        p.processByte(ret, in, size, i);
      }
      catch(BufferUnderflowException e)
      {
        // An exhausted buffer moves reading to the next one and repeats the same byte index;
        // running out of buffers before size bytes raises BitSetParseException.
        if(!iter.hasNext())
          throw(new BitSetParseException());
        b= iter.next();
        b.rewind();
        --i;
      }
    }
    return ret;
  }

  private static void addByte(BitSet set, byte b, int off)
  {
    off*= 8;
    // Bits go least significant first, so 0x80 at offset 0 sets only bit 7; the sign-extending
    // shift of a negative byte does not matter, since only the low bit is tested, eight times.
    set.set(off, (b & obm) == obm);
    b>>= 1;
    off++;
    set.set(off, (b & obm) == obm);
    b>>= 1;
    off++;
    set.set(off, (b & obm) == obm);
    b>>= 1;
    off++;
    set.set(off, (b & obm) == obm);
    b>>= 1;
    off++;
    set.set(off, (b & obm) == obm);
    b>>= 1;
    off++;
    set.set(off, (b & obm) == obm);
    b>>= 1;
    off++;
    set.set(off, (b & obm) == obm);
    b>>= 1;
    off++;
    set.set(off, (b & obm) == obm);
  }
}
