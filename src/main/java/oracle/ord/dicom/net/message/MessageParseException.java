/*
 * Parse error for network messages that may carry the stream position where parsing failed.
 * Constructors taking a pos store it in an Option, and the others store none. OfParseException
 * adapts any ParseException into this type.
 */
package oracle.ord.dicom.net.message;

import oracle.ord.dicom.util.cast.CastUtility;
import oracle.ord.dicom.util.option.Option;
import oracle.ord.dicom.util.parsing.ParseException;

public class MessageParseException
  extends ParseException
{
  private final Option<Long> streamPos;

  public MessageParseException(String msg, long pos)
  {
    super(msg);
    streamPos = new Option<Long>(pos);
  }

  public MessageParseException(String msg)
  {
    super(msg);
    streamPos = Option.getNone();
  }

  public MessageParseException()
  {
    streamPos = Option.getNone();
  }

  public MessageParseException(String msg, Throwable cause, long pos)
  {
    super(msg, cause);
    streamPos = new Option<Long>(pos);
  }

  public MessageParseException(String msg, Throwable cause)
  {
    super(msg, cause);
    streamPos = Option.getNone();
  }

  public MessageParseException(Throwable cause)
  {
    super(cause);
    streamPos = Option.getNone();
  }

  public Option<Long> getStreamPos()
  {
    return streamPos;
  }

  public static class OfParseException<T extends ParseException>
    implements CastUtility<MessageParseException, T>
  {
    /**
     * One shared instance serves every T: the class holds no state and generics are erased, so the
     * unchecked cast in getInstance only changes the static type.
     */
    private static final OfParseException<?> instance = new OfParseException<ParseException>();

    private OfParseException()
    {
    }

    @SuppressWarnings("unchecked")
    public static <T extends ParseException> OfParseException<T> getInstance()
    {
      return (OfParseException<T>) instance;
    }

    @Override
    public MessageParseException cast(T ex)
    {
      // An exception that already is a MessageParseException is returned as is, keeping its stream
      // position; others are wrapped as the cause, with no position.
      if (ex instanceof MessageParseException)
      {
        return (MessageParseException) ex;
      } else
      {
        return new MessageParseException(ex);
      }
    }
  }
}
