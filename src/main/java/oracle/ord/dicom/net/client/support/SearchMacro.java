/*
 * Expands $$ escapes and ${...} macros inside a query filter string into literal text. parse
 * splits the text into constant runs and macro matches, and evaluate puts what evalMacro produces
 * for each macro back right after the constant before it. evalMacroApp splits a macro body into a
 * name and arguments with parseMacro, then dispatches on the Macro enum. The arguments of subdate
 * and subtime go through evaluate again, so escaped nested macros expand before the subtraction.
 * The date formats are shared static state, and the GMT ones are set up once in a static
 * initializer.
 */
package oracle.ord.dicom.net.client.support;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * SearchMacro evaluates search macros present in query filters.
 */
public class SearchMacro {
    private static final Logger s_logger = Logger.getLogger(SearchMacro.class.getCanonicalName());
    
    //TODO These simple dates probably won't be sufficient - capacity to execute arbitrary java code may be necessary
    //but how to make it safe (without sandboxing)?  Re-evaluate if needed
    
    private static final java.text.DateFormat dateFormat=new java.text.SimpleDateFormat("yyyyMMdd");
    /**
     * Same pattern as dateFormat, but the static block below pins it to GMT; it parses only the
     * second argument of subdate, so that value acts as a zone-free span while the first argument
     * and the result use the default zone.
     */
    private static final java.text.DateFormat dateFormatAbs=new java.text.SimpleDateFormat("yyyyMMdd");
    private static final java.text.DateFormat timeFormat=new java.text.SimpleDateFormat("HHmmss.SSS");
    private static final java.text.DateFormat timeFormatAbs=new java.text.SimpleDateFormat("HHmmss.SSS");
    //Offset added to a date difference so that the result is formatted relative to year 0
    private static final long dateAdj=(-62170156800000L);
    /**
     * With no date fields, SimpleDateFormat parses a time onto the epoch day, so a GMT-parsed time
     * already counts milliseconds from midnight and needs no shift.
     */
    private static final long timeAdj=(0L);
    
    static {
        final java.util.TimeZone tz=java.util.TimeZone.getTimeZone("GMT+0");
        timeFormatAbs.setLenient(true);
        timeFormatAbs.setTimeZone(tz);
        dateFormatAbs.setTimeZone(tz);
    }
    
    private static final Pattern macro;
    private static final Pattern escapedDollar;
    private static final Pattern escapedBracket;
    private static final Pattern escapedSpace;
    private static final Pattern escapedComma;
    private static final Pattern unescape;
    private static final Pattern macroSep;
    
    static {
        // Each escape is a dollar followed by the literal it stands for, captured as group 1 so
        // unescape can put back just that character; inside a macro body a bare $ or } is excluded
        // by altChar, and bare spaces and commas separate arguments.
        final String escDollar="\\$(\\$)";
        final String escSpace="\\$( )";
        final String escComma="\\$(,)";
        final String altChar="[^$}]";
        final String escBracket="\\$(\\})";
        final String macroContents="(" + altChar + ")|(" + escBracket + ")|(" + escDollar + ")|(" + escSpace + ")|(" + escComma + ")";
        final String macroApp="\\$\\{(" + macroContents + ")*\\}";
        // A match is either a lone $$ escape or a whole ${...} application; the shortest
        // application, ${}, is three characters long.
        macro=Pattern.compile("(" + escDollar + ")|(" + macroApp + ")");
        escapedDollar=Pattern.compile(escDollar);
        escapedBracket=Pattern.compile(escBracket);
        escapedSpace=Pattern.compile(escSpace);
        escapedComma=Pattern.compile(escComma);
        // Each alternative has one group, so in the replacement only the group that matched is
        // non-null and the other references add nothing.
        unescape=Pattern.compile(escDollar + "|" + escBracket + "|" + escSpace + "|" + escComma);
        // A separator is spaces with an optional comma, or a comma with optional spaces, and it
        // must follow a character other than $, so an escaped space or comma does not split; the
        // match includes that preceding character.
        macroSep=Pattern.compile("[^$][ ]+,?[ ]*|[^$][ ]*,[ ]*");
    }
    
    /**
     * Names are looked up with valueOf, so a macro name must match one of these constants exactly,
     * case included.
     */
    private static enum Macro {
        today,
        now,
        subdate,
        subtime,
    }
    
    public static void evaluate(final CharSequence source, final List<CharSequence> consts)
    {
        final List<CharSequence> macros=new LinkedList<CharSequence>();
        parse(source, consts, macros);
        // Only an empty source leaves no constants, since parse adds one before every macro.
        if (consts.size() == 0) {
            consts.add("");
        }
        final int macro_count=macros.size();
        //Each macro's results go right after the constant preceding it
        int pos=1;
        final Iterator<CharSequence> m_iter=macros.iterator();
        for (int i=1;i<=macro_count;i++) {
            // An empty view at pos: adding to it inserts into consts there, and its size
            // afterwards tells how far to skip. For "a${today}b", ["a","b"] becomes ["a", date,
            // "b"] and pos moves to 3.
            final List<CharSequence> subList=consts.subList(pos, pos);
            evalMacro(m_iter.next(), subList);
            pos+=subList.size() + 1;
        }
    }
    
    public static CharSequence evaluate(final CharSequence source)
    {
        final List<CharSequence> consts=new LinkedList<CharSequence>();
        evaluate(source, consts);
        final StringBuilder b=new StringBuilder();
        for (final CharSequence c : consts) {
            b.append(c);
        }
        return b;
    }
    
    private static void evalMacro(final CharSequence macro, final List<CharSequence> consts)
    {
        // Length 2 can only be the $$ escape, which yields a single dollar.
        if (macro.length() == 2) {
            consts.add("$");
            return;
        }
        evalMacroApp(peel(macro), consts);
    }
    
    public static CharSequence peel(final CharSequence source)
    {
        // Drops the leading "${" and trailing "}", so the input must be at least three characters
        // long; "${now}" gives "now".
        return source.subSequence(2, source.length() - 1);
    }
    
    private static CharSequence unescape(final CharSequence source)
    {
        // For example "a$ b$}" becomes "a b}".
        return unescape.matcher(source).replaceAll("$1$2$3$4");
    }
    
    private static void evalMacroApp(final CharSequence macro, final List<CharSequence> consts)
    {
        final List<CharSequence> macro_l=parseMacro(macro);
        final Iterator<CharSequence> iter=macro_l.iterator();
        // An empty body such as ${} yields no tokens and so adds nothing.
        if (!iter.hasNext()) {
            return;
        }
        final CharSequence macroName=iter.next();
        // An unknown name makes valueOf throw IllegalArgumentException, which is not caught here
        // and reaches the caller of evaluate.
        final Macro m=Macro.valueOf(macroName.toString());
        switch(m) {
            case today:
                evalMacroToday(consts);
                break;
            case now:
                evalMacroNow(consts);
                break;
            case subdate:
                evalMacroSubtractDate(iter, consts);
                break;
            case subtime:
                evalMacroSubtractTime(iter, consts);
                break;
            default:
                break;
        }
    }
    
    private static synchronized void evalMacroToday(final List<CharSequence> consts)
    {
        consts.add(dateFormat.format(new java.util.Date()));
    }
    
    private static synchronized void evalMacroNow(final List<CharSequence> consts)
    {
        consts.add(timeFormat.format(new java.util.Date()));
    }
    
    private static synchronized void evalMacroSubtractDate(final Iterator<CharSequence> iter, final List<CharSequence> consts)
    {
        try {
            // A nested macro written with escapes, such as $${today$}, was turned into ${today} by
            // unescape and is expanded here; a missing argument makes next() throw, which the
            // catch logs, and no value is added.
            final CharSequence first=evaluate(iter.next());
            final CharSequence next=evaluate(iter.next());
            final java.util.Date end=dateFormat.parse(first.toString());
            final java.util.Date start=dateFormatAbs.parse(next.toString());
            // end is parsed in the default zone and start in GMT, and the result is formatted in
            // the default zone again, so start is taken as a plain span subtracted from end before
            // dateAdj is applied.
            final java.util.Date delta=new java.util.Date(end.getTime() - start.getTime() + dateAdj);
            consts.add(dateFormat.format(delta));
        } catch (final Exception e) {
            s_logger.log(Level.WARNING, "Error processing macro", e);
        }
    }
    
    private static synchronized void evalMacroSubtractTime(final Iterator<CharSequence> iter, final List<CharSequence> consts)
    {
        try {
            final CharSequence first=evaluate(iter.next());
            final CharSequence next=evaluate(iter.next());
            final java.util.Date end=timeFormat.parse(first.toString());
            final java.util.Date start=timeFormatAbs.parse(next.toString());
            final java.util.Date delta=new java.util.Date(end.getTime() - start.getTime() + timeAdj);
            consts.add(timeFormat.format(delta));
        } catch (final Exception e) {
            s_logger.log(Level.WARNING, "Error processing macro", e);
        }
    }
    
    public static List<CharSequence> parseMacro(final CharSequence source)
    {
        final List<CharSequence> ret=new LinkedList<CharSequence>();
        final Matcher m=macroSep.matcher(source);
        int start=-1;
        int end=0;
        while (m.find()) {
            // The match begins with the token's last character, so the token ends one past the
            // match start; unescaping only after the split keeps escaped spaces and commas inside
            // tokens. "subdate a, b" gives ["subdate", "a", "b"].
            start=m.start() + 1;
            ret.add(unescape(source.subSequence(end, start)));
            end=m.end();
        }
        final int sourceLen=source.length();
        if (end != sourceLen) {
            ret.add(unescape(source.subSequence(end, sourceLen)));
        }
        return ret;
    }
    
    //Splits source into the constant runs and the macros between them
    public static void parse(final CharSequence source, final List<CharSequence> consts, final List<CharSequence> macros)
    {
        final Matcher m=macro.matcher(source);
        int start=-1;
        int end=0;
        while (m.find()) {
            start=m.start();
            // A constant is added before every match even when empty, such as at the start or
            // between adjacent macros, keeping both lists paired by index; only an empty trailing
            // constant is left out.
            consts.add(source.subSequence(end, start));
            end=m.end();
            macros.add(source.subSequence(start, end));
        }
        final int sourceLen=source.length();
        if (end != sourceLen) {
            consts.add(source.subSequence(end, sourceLen));
        }
    }
}
