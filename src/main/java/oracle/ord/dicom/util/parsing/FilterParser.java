/*
 * Adapts a parser's result and exceptions to other types: add delegates to the wrapped parser,
 * converts a finished message with cast_util and any ParseException with ex_cast_util, and leaves
 * rest to the wrapped parser.
 */
package oracle.ord.dicom.util.parsing;

import java.nio.ByteBuffer;

import oracle.ord.dicom.util.cast.CastUtility;
import oracle.ord.dicom.util.ref.ObjectRef;

public class FilterParser<T, X extends ParseException, S, E extends ParseException>
  implements Parser<T, X>
{
  private final Parser<S, E> parser;
  private final CastUtility<T, S> cast_util;
  private final CastUtility<X, ParseException> ex_cast_util;
  private final ObjectRef<S> s_message;

  public FilterParser(Parser<S, E> parser, CastUtility<T, S> cast_util, CastUtility<X, ParseException> ex_cast_util)
  {
    this.parser= parser;
    this.cast_util= cast_util;
    this.ex_cast_util= ex_cast_util;
    s_message= new ObjectRef<S>(null);
  }

  public boolean add(ByteBuffer buf, ObjectRef<? super T> t_message, ObjectRef<ByteBuffer> rest) throws X, ParseException
  {
    try
    {
      boolean ret= parser.add(buf, s_message, rest);
      if(ret)
      {
        T v= cast_util.cast(s_message.get());
        t_message.set(v);
      }
      // Clearing the scratch slot on both the normal and the failing path keeps the wrapper from
      // holding the last message.
      s_message.set(null);
      return ret;
    }
    catch(ParseException ex)
    {
      s_message.set(null);
      throw(ex_cast_util.cast(ex));
    }
  }
}
