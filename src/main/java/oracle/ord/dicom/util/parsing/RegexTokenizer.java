package oracle.ord.dicom.util.parsing;

import java.nio.CharBuffer;
import java.util.NoSuchElementException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Essentially a Pattern-based alternative to StreamTokenizer.  It is backed
 * by a CharSequence, for which you may pass the appropriate Splitter object.
 * The only real value added is that this tokenizer recognizes a Pattern
 * of a separating character sequence, rather than just a single character,
 * as the string token splitter.
 * 
 * For example, a basic sequence of words separated by one or more exclamation
 * marks (i.e., hey!!!hey!hey!!hey) yields the following tokens using the
 * regular expression {@code !+}:
 * <ul>
 * <li>&quot;hey&quot;</li>
 * <li>&quot;hey&quot;</li>
 * <li>&quot;hey&quot;</li>
 * <li>&quot;hey&quot;</li>
 * </ul>
 *
 * @param T a subtype of {@link CharSequence CharSequence} to tokenize.
 */
public class RegexTokenizer<T extends CharSequence> {
    /**
     * The backing sequence.
     */
    private final T buf;
    
    /**
     * The Matcher for the regular expression used to split the 
     * sequence into individual tokens.
     */
    private final Matcher matcher;
    private final Pattern sep;
    
    /**
     * The handler that actually splits the tokens.
     */
    private final Splitter<T> splitter;
    
    /**
     * The start index of the next token.
     */
    private int start = 0;
    private int end = -1;
    
    /** The length of the sequence. */
    private final int length;
    
    /** 
     * Are we done iterating through the sequence?
     * Set after the matcher finds no further separator.
     */
    private boolean done = false;
    
    /**
     * Is this a new iteration, in between calls to nextToken()?
     */
    private boolean needsFind = true;
    private static class CharBufferSplitter implements Splitter<CharBuffer> {
        private static final CharBufferSplitter instance = new CharBufferSplitter();
        @Override
        public CharBuffer split(CharBuffer seq, int start, int end) {
            final CharBuffer res = seq.asReadOnlyBuffer();
            final int base = seq.position();
            res.limit(res.capacity());
            res.position(base + start);
            res.limit(base + end);
            return res.slice();
        }
    }
    public static RegexTokenizer<CharBuffer> newInstance(CharBuffer buffer,
            Pattern pattern) {
        return new RegexTokenizer<CharBuffer>(buffer,pattern,CharBufferSplitter.instance);
    }
    
    public RegexTokenizer(T buf, Pattern sep, Splitter<T> splitter) {
        this.buf = buf;
        this.sep = sep;
        this.matcher = sep.matcher(buf);
        this.length = buf.length();
        this.splitter = splitter;
    }
    /**
     * 
     * @return the next token
     * @throws NoSuchElementException If there are no more tokens available.
     */
    public T nextToken() {
        if(!hasMoreTokens()) {
            throw new NoSuchElementException();
        }
        needsFind = true;
        return splitter.split(buf, start, end);
    }
    /**
     * Returns true <em>only</em> if a call to {@link RegexTokenizer#nextToken() nextToken()}
     * will return successfully.
     * @return whether another token is available
     */
    public boolean hasMoreTokens() {
        return ((!done && tryFind()) || !needsFind);
    }
    
    
    /**
     * Locates the bounds of the next token, unless they are already known.
     * @return true if a separator was found or the current token bounds are
     *         still pending; false if no further separator was found, in
     *         which case the done flag is set to true.
     * @throws IllegalStateException if the matcher has already been exhausted.
     */
    private boolean tryFind() {
        if(done) 
            throw new IllegalStateException();
        if(!needsFind)
            return true;
        
        needsFind = false;
        
        start = (end == -1) ? 0 : matcher.end(); // 0 if first token
        boolean yup = matcher.find();

        done = !yup;
        // end = matcher.start() if separator was found; buf.len otherwise
        end = (yup) ? matcher.start() : length;
        
        return yup;
    }
    public interface Splitter<T extends CharSequence> {
        /**
         * Produces a new OR existing subsequence of cs, inclusive of {@code start},
         * exclusive of {@code end}.
         * @param cs the sequence to split
         * @param start the start index, inclusive
         * @param end the end index, exclusive
         * @return a CharSequence that represents the token that is delimited
         *         by start-head, inclusive, and end-head, exclusive.
         * @see java.lang.CharSequence#subSequence(int,int)
         * @see java.lang.String#substring(int,int) 
         */
        T split(T cs , int start, int end);
    }

    
    
}
