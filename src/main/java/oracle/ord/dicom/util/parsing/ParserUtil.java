package oracle.ord.dicom.util.parsing;

import java.nio.ByteBuffer;

import oracle.ord.dicom.util.ref.ObjectRef;

public class ParserUtil
{
  private ParserUtil()
  {
    super();
  }

  // Feeds the buffer and its leftovers to the parser until a message is complete or no data remains
  public static <T> boolean parseFully(Parser<T, ?> parser, ByteBuffer cur, ObjectRef<? super T> message,
                                         ObjectRef<ByteBuffer> rest) throws ParseException
  {
    boolean ret= false;
    rest.set(cur);
    while(true)
    {
      ByteBuffer b= rest.get();
      if(b == null || !b.hasRemaining())
        break;
      rest.set(null);
      boolean res= parser.add(b, message, rest);
      if(res)
      {
        ret= true;
        break;
      }
    }
    ByteBuffer r= rest.get();
    int rem= r == null ? 0 : r.remaining();
    // Leave the unconsumed tail of the buffer for the caller
    cur.position(cur.limit() - rem);
    return ret;
  }
}
