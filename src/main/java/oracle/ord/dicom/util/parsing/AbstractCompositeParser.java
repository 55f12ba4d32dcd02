/*
 * Runs a sequence of child parsers over a byte stream and builds one composite message from their
 * results. Each ParserUnit pairs a child parser with a listener; add feeds the current unit, and
 * when that unit finishes its listener gets the subclass's context, the child's message and any
 * leftover bytes, and the next add pulls the following unit. When no unit remains,
 * getCompositeMessage supplies the result; WithList and WithLazyList draw their units from a list.
 */
package oracle.ord.dicom.util.parsing;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.ListIterator;

import oracle.ord.dicom.util.lazy.Lazy;
import oracle.ord.dicom.util.ref.ObjectRef;

public abstract class AbstractCompositeParser<T, E extends ParseException, C>
  implements Parser<T, E>
{
  public final static class ParserUnit<T, E extends ParseException, P extends Parser<? extends T, E>, L extends ParseListener<T, E, C>, C>
  {
    private final P parser;
    private final L listener;
    /**
     * Reused slot the child parser writes its message into; it is cleared after each hand-off so
     * the unit keeps no reference to a message it has already delivered.
     */
    private final ObjectRef<T> returnRef= new ObjectRef<T>(null);

    public ParserUnit(P parser, L listener)
    {
      if(parser == null)
        throw(new IllegalArgumentException("The parser must be non-null!"));
      if(listener == null)
        throw(new IllegalArgumentException("The listener must be non-null!"));
      this.parser= parser;
      this.listener= listener;
    }

    private boolean add(C context, ByteBuffer buf, ObjectRef<ByteBuffer> rest) throws ParseException
    {
      boolean done= parser.add(buf, returnRef, rest);
      if(done)
      {
        T msg= returnRef.get();
        returnRef.set(null);
        ByteBuffer b= rest.get();
        listener.parseEvent(context, msg, b);
      }
      return done;
    }
  }

  private ParserUnit<?, ?, ?, ?, C> currentParser= null;

  public boolean add(ByteBuffer buf, ObjectRef<? super T> message, ObjectRef<ByteBuffer> rest) throws E, ParseException
  {
    ParserUnit<?, ?, ?, ?, C> p= getParser();
    // Leftover bytes are not fed on to the next unit here; they go to the listener and back to the
    // caller through rest, so the caller must pass them in again, as ParserUtil.parseFully does.
    boolean done= p.add(getContext(), buf, rest);
    if(done)
    {
      // The listener has already run inside p.add, so any unit it inserted with addParser is seen
      // by the isParsingDone check below.
      invalidateParser();
      if(isParsingDone())
      {
        // if there is no more parsing to be done at this level drop out!
        T ret= getCompositeMessage();
        message.set(ret);
        return true;
      }
    }
    return false;
  }

  protected abstract C getContext();

  protected abstract T getCompositeMessage() throws E, ParseException;

  private boolean isParsingDone()
  {
    return !hasNextParser();
  }

  private ParserUnit<?, ?, ?, ?, C> getParser()
  {
    // The next unit is fetched on the first add after the previous one finished; if none is left,
    // as on an add after the composite has completed, this throws IllegalStateException.
    if(currentParser == null)
    {
      if(!hasNextParser())
        throw(new IllegalStateException("No next parser for: " + getClass().getName()));
      currentParser= getNextParser();
    }
    return currentParser;
  }

  private void invalidateParser()
  {
    currentParser= null;
  }

  protected abstract boolean hasNextParser();

  protected abstract ParserUnit<?, ?, ?, ?, C> getNextParser();

  public abstract static class WithList<T, E extends ParseException, C>
    extends AbstractCompositeParser<T, E, C>
  {
    private final List<ParserUnit<?, ?, ?, ?, C>> parsers;
    private ListIterator<ParserUnit<?, ?, ?, ?, C>> nextParser= null;

    public WithList(List<ParserUnit<?, ?, ?, ?, C>> parsers)
    {
      if(parsers == null)
        throw(new IllegalArgumentException());
      this.parsers= parsers;
    }

    @Override
    protected boolean hasNextParser()
    {
      initParsers();
      return nextParser.hasNext();
    }

    @Override
    protected ParserUnit<?, ?, ?, ?, C> getNextParser()
    {
      initParsers();
      return nextParser.next();
    }

    private void initParsers()
    {
      if(nextParser == null)
        nextParser= parsers.listIterator();
    }

    /**
     * @param parser to add directly after the current one
     */
    protected void addParser(ParserUnit<?, ?, ?, ?, C> parser)
    {
      initParsers();
      // ListIterator.add inserts at the cursor and previous steps back over it, so the inserted
      // unit runs next: with [A, B] after A was returned, this gives [A, X, B]. The list given to
      // the constructor is modified in place.
      nextParser.add(parser);
      nextParser.previous();
    }
  }

  public abstract static class WithLazyList<T, E extends ParseException, C>
    extends AbstractCompositeParser<T, E, C>
  {
    private final List<Lazy<ParserUnit<?, ?, ?, ?, C>>> parsers;
    private ListIterator<Lazy<ParserUnit<?, ?, ?, ?, C>>> nextParser= null;

    public WithLazyList(List<Lazy<ParserUnit<?, ?, ?, ?, C>>> parsers)
    {
      if(parsers == null)
        throw(new IllegalArgumentException());
      this.parsers= parsers;
    }

    @Override
    protected boolean hasNextParser()
    {
      initParsers();
      return nextParser.hasNext();
    }

    @Override
    protected ParserUnit<?, ?, ?, ?, C> getNextParser()
    {
      initParsers();
      // A lazy unit is forced only when its turn comes, after every unit before it has finished.
      return nextParser.next().force();
    }

    private void initParsers()
    {
      if(nextParser == null)
        nextParser= parsers.listIterator();
    }

    /**
     * @param parser to add directly after the current one
     */
    protected void addParser(Lazy<ParserUnit<?, ?, ?, ?, C>> parser)
    {
      initParsers();
      nextParser.add(parser);
      nextParser.previous();
    }
  }

}
