/*
 * Models DICOM value representations (VRs): each VR has a small integer code, and the tables here
 * map that code to its two-letter VR string, its long name and the concrete subclass that holds
 * values of that kind. create() picks the subclass by indexing a class table with the code and
 * instantiates it reflectively, and createInstance() adds sample data. Every instance keeps three
 * pieces of state: a validity flag, an untyped data object and a value count. The read methods
 * clear that state through invalidate() before parsing, and the getters and writers check it
 * through assertValid() or getNumEntry(). Subclasses parse strings and streams, write binary
 * values, convert, merge and compare. On top of those, this base class builds XML import,
 * multi-value containment and field checks.
 */
package oracle.ord.dicom.dt;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.ord.dicom.attr.UserAttrTag;
import oracle.ord.dicom.engine.DicomAssertion;
import oracle.ord.dicom.engine.DicomException;
import oracle.ord.dicom.engine.DicomRuntimeException;
import oracle.ord.dicom.io.DicomInputStream;
import oracle.ord.dicom.io.DicomOutputStream;
import oracle.ord.dicom.io.DicomPrintWriter;
import oracle.ord.dicom.util.DicomUtil;
import oracle.ord.dicom.util.Lazy;
import oracle.ord.dicom.util.LazyLogger;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Abstract base class for representing a data type used in DICOM data sets.
 * Not ThreadSafe.
 */

abstract public class DicomDt implements Comparable, Cloneable
{
    /**
     * Upper bound applied by checkMaxLength; the test is strictly greater-than, so a length of
     * exactly 65536 passes and 65537 fails.
     */
    static final int DT_MAX_LENGTH = 65536;
    /**
     * The Java literal holds two backslash characters, which as a regular expression matches one
     * literal backslash, the separator between values of a multi-value DICOM string.
     */
    static final String BACKSLASH = "\\\\";
    static final String SPACE = " ";
    /**
     * Regular expression matching a run of one or more whitespace characters.
     */
    static final String WHITESPACE = "\\s+";
    /**
     * Charset name in the form accepted by java.nio.charset.Charset and String byte conversions.
     */
    static final String CS_DEFAULT = "US-ASCII";

    // logging support
    static LazyLogger s_log = new LazyLogger(Logger.getLogger("oracle.ord.dicom.dt"));

    // member variables
    int m_dtType;           // DT types are VR specific versions of DT_TYPE values (e.g. CS, AE are both DT_STRING)
    /**
     * Holds one of the DT_ storage-type constants below. This class never assigns it, and getType
     * returns it unchanged.
     */
    int m_type;

    /**
     * Cleared by invalidate(). While false, getNumEntry reports 0, notEmpty(field) and
     * notEmpty(idx, field) return false, and assertValid throws.
     */
    boolean m_valid;          // valid flag (enabled after import)
    /**
     * Set to null by invalidate(). assertValid treats a null value as invalid even when m_valid is
     * true.
     */
    Object m_data;             // data (value)
    /**
     * contains(idx, field) reads this directly without checking m_valid. getNumEntry exposes it
     * only while the DT is valid.
     */
    int m_count;              // number of values
    /**
     * Returned as-is by getDefaultLength; this class never sets it.
     */
    int m_defLength;          // default length

    /**
     * These codes are used directly as indices into S_DT_VR_MAP and s_dtClasses, so their order
     * must match both arrays. EX, code 0, has no class entry, and create() rejects it.
     */
    public final static int EX = 0;    // extern
    public final static int AE = 1;
    public final static int AS = 2;
    public final static int AT = 3;
    public final static int CS = 4;
    public final static int DA = 5;
    public final static int DS = 6;
    public final static int DT = 7;
    public final static int FL = 8;
    public final static int FD = 9;
    public final static int IS = 10;
    public final static int LO = 11;
    public final static int LT = 12;
    public final static int OB = 13;
    public final static int OF = 14;
    public final static int OW = 15;
    public final static int PN = 16;
    public final static int SH = 17;
    public final static int SL = 18;
    public final static int SQ = 19;
    public final static int SS = 20;
    public final static int ST = 21;
    public final static int TM = 22;
    public final static int UI = 23;
    public final static int UL = 24;
    public final static int UN = 25;
    public final static int US = 26;
    public final static int UT = 27;

    /**
     * Starts as EX, a code for which create() and lookupDtName throw, so it cannot be handed to
     * them unchanged.
     */
    public static int DEFAULT = EX;

    // DT Types

    /**
     * Unknown type
     */
    public final static int DT_UNKNOWN = 0;

    /**
     * Byte type.
     */
    public final static int DT_BYTE = 1;

    /**
     * Unsigned short int (16 bit) type.
     */
    public final static int DT_UINT16 = 2;

    /**
     * Signed short int (16 bit) type.
     */
    public final static int DT_SINT16 = 3;

    /**
     * Unsigned long int (32 bit) type.
     */
    public final static int DT_UINT32 = 4;

    /**
     * Signed long int (32 bit) type.
     */
    public final static int DT_SINT32 = 5;

    /**
     * Float (32 bit) type.
     */
    public final static int DT_FLOAT = 6;

    /**
     * Double (64 bit) type.
     */
    public final static int DT_DOUBLE = 7;

    /**
     * String type.
     */
    public final static int DT_STRING = 8;

    /**
     * Object type.
     */
    public final static int DT_OBJECT = 9;

    // VR translation table
    static public String[] S_DT_VR_MAP = { "EX",    "AE",    "AS",    "AT",    "CS",    "DA",    "DS",    "DT",    "FL",    "FD",    "IS",    "LO",    "LT",
                                           "OB",    "OF",    "OW",    "PN",    "SH",    "SL",    "SQ",    "SS",    "ST",    "TM",    "UI",    "UL",    "UN",    "US", "UT"
    };

    /**
     * Reverse of S_DT_VR_MAP. It has no "EX" key, so lookupDt("EX") takes the invalid-VR path even
     * though lookupVR(EX) returns "EX".
     */
    final static private HashMap<String, Integer> S_VR_DT_MAP = new HashMap<String, Integer>();

    /**
     * The JVM runs this static initializer before any static method of the class can run, so
     * lookupDt always sees a filled map.
     */
    static
    {
        S_VR_DT_MAP.put("AE", new Integer(AE));
        S_VR_DT_MAP.put("AS", new Integer(AS));
        S_VR_DT_MAP.put("AT", new Integer(AT));
        S_VR_DT_MAP.put("CS", new Integer(CS));
        S_VR_DT_MAP.put("DA", new Integer(DA));
        S_VR_DT_MAP.put("DS", new Integer(DS));
        S_VR_DT_MAP.put("DT", new Integer(DT));
        S_VR_DT_MAP.put("FL", new Integer(FL));
        S_VR_DT_MAP.put("FD", new Integer(FD));
        S_VR_DT_MAP.put("IS", new Integer(IS));
        S_VR_DT_MAP.put("LO", new Integer(LO));
        S_VR_DT_MAP.put("LT", new Integer(LT));
        S_VR_DT_MAP.put("OB", new Integer(OB));
        S_VR_DT_MAP.put("OF", new Integer(OF));
        S_VR_DT_MAP.put("OW", new Integer(OW));
        S_VR_DT_MAP.put("PN", new Integer(PN));
        S_VR_DT_MAP.put("SH", new Integer(SH));
        S_VR_DT_MAP.put("SL", new Integer(SL));
        S_VR_DT_MAP.put("SQ", new Integer(SQ));
        S_VR_DT_MAP.put("SS", new Integer(SS));
        S_VR_DT_MAP.put("ST", new Integer(ST));
        S_VR_DT_MAP.put("TM", new Integer(TM));
        S_VR_DT_MAP.put("UI", new Integer(UI));
        S_VR_DT_MAP.put("UL", new Integer(UL));
        S_VR_DT_MAP.put("UN", new Integer(UN));
        S_VR_DT_MAP.put("US", new Integer(US));
        S_VR_DT_MAP.put("UT", new Integer(UT));

    }

    /**
     * Lookup function to translate VR (Value Representation) to dataType. Input must be one
     * of the supported VR strings, otherwise the error is handled and UN is returned if it is ignored.
     *
     * @param vr_str a String containing a valid VR in the range of AE to UT
     * @return the DicomDt VR specific type
     * @throws DicomException thrown if the VR string is not in the supported range.
     */
    static public int lookupDt (final String vr_str) throws DicomException
    {
        // Resolves a two-letter VR string to its code; for example, "PN" yields 16.
        int vr;
        // HashMap accepts a null key, so a null vr_str simply misses here and is handled as an
        // invalid VR rather than raising NullPointerException.
        if (S_VR_DT_MAP.containsKey(vr_str))
        {
            vr = S_VR_DT_MAP.get(vr_str).intValue();
        } else
        {
            // The warning text is built inside force(), so the string concatenation happens only
            // when that method is invoked.
            s_log.warning(new Lazy<String>(){
                @Override
                public String force()
                {
                    return "invalid vr: " + vr_str;
                }
            });

            // handle the exception but default to UN if the exception is ignored
            DicomException.handleException("invalid or unsupported VR string", 53412, s_log);

            // Reached only when handleException returns instead of throwing; in that case
            // lookupDt("XX") returns UN, code 25.
            vr = UN;
        }

        return vr;
    }

    /**
     * Perform translation of dataType to character VR code.
     *
     * @param dtType integer value
     * @return the corresponding two letter VR code
     */
    static public String lookupVR (int dtType)
    {
        // Accepts EX through UT, that is 0 to 27, matching the 28 entries of S_DT_VR_MAP; for
        // example, lookupVR(4) returns "CS" and lookupVR(28) throws.
        if (dtType < EX || dtType > UT) throw new DicomAssertion("Invalid code path, dt type value out of range", 53599);
        return S_DT_VR_MAP[dtType];
    }

    /**
     * Translates the DT type to a human readable string name.
     *
     * @param dtType
     *
     * @return the human-readable DT string name
     *
     * @throws DicomException invalid dtType
     */
    static public String lookupDtName (int dtType) throws DicomException
    {
        String s;
        // Gives the same names as getDtName but takes the code as an argument. EX has no case
        // here, so lookupDtName(EX) throws even though lookupVR(EX) succeeds.
        switch (dtType)
        {
            case AE:
                s = "APPLICATION_ENTITY";
                break;
            case AS:
                s = "AGE_STRING";
                break;
            case AT:
                s = "ATTRIBUTE_TAG";
                break;
            case CS:
                s = "CODE_STRING";
                break;
            case DA:
                s = "DATE";
                break;
            case DS:
                s = "DECIMAL_STRING";
                break;
            case DT:
                s = "DATE_TIME";
                break;
            case FL:
                s = "FLOAT_SINGLE";
                break;
            case FD:
                s = "FLOAT_DOUBLE";
                break;
            case IS:
                s = "INTEGER_STRING";
                break;
            case LO:
                s = "LONG_STRING";
                break;
            case LT:
                s = "LONG_TEXT";
                break;
            case OB:
                s = "OTHER_BYTE";
                break;
            case OF:
                s = "OTHER_FLOAT";
                break;
            case OW:
                s = "OTHER_WORD";
                break;
            case PN:
                s = "PERSON_NAME";
                break;
            case SH:
                s = "SHORT_STRING";
                break;
            case SL:
                s = "SIGNED_LONG";
                break;
            case SQ:
                s = "SEQUENCE";
                break;
            case SS:
                s = "SIGNED_SHORT";
                break;
            case ST:
                s = "SHORT_TEXT";
                break;
            case TM:
                s = "TIME";
                break;
            case UI:
                s = "UNIQUE_ID";
                break;
            case UL:
                s = "UNSIGNED_LONG";
                break;
            case UN:
                s = "UNKNOWN";
                break;
            case US:
                s = "UNSIGNED_SHORT";
                break;
            case UT:
                s = "UNLIMITED_TEXT";
                break;
            default:
                // The bad code is logged at FINE before the unchecked DicomAssertion is thrown.
                s_log.logp(Level.FINE, "DicomDt", "lookupDtName", "invalid dtType", new Object[]{new Integer(dtType)});
                throw new DicomAssertion(53599);
        }
        return s;
    }

    /** Returns a DicomDt instance of the specified dt type, primed with sample data.
     *
     * @param dtType the DT to instantiate
     * @param cs unused
     *
     * @return DicomDt instance
     *
     * @throws DicomException invalid dt type, read of example test string failed
     */
    static public DicomDt createInstance (int dtType, int cs) throws DicomException
    {
        // create() rejects codes outside AE..UT with a DicomException before any sample string is
        // read.
        DicomDt dtRet = create(dtType);
        // Each case parses a fixed sample through the subclass's read(String), so a parse error in
        // that subclass surfaces here as a DicomException. The cs argument is never consulted.
        switch (dtType)
        {
            case AE:
                dtRet.read("entity");
                break;
            case AS:
                dtRet.read("123D");
                break;
            case AT:
                dtRet.read("001800FF");
                break;
            case CS:
                dtRet.read("ISO_IR 100");
                break;
            case DA:
                dtRet.read("1993-08-22");
                break;
            case DS:
                dtRet.read("123.456");
                break;
            case DT:
                dtRet.read("1993-08-22T01:02:03");
                break;
            case FL:
                dtRet.read("123.456");
                break;
            case FD:
                dtRet.read("123.456");
                break;
            case IS:
                dtRet.read("123");
                break;
            case LO:
                dtRet.read("long string");
                break;
            case LT:
                dtRet.read("hello");
                break;
            case OB:
                dtRet.read("Tw=");
                break;
            case OF:
                dtRet.read("123.456");
                break;
            case OW:
                // OW receives no sample; the instance is returned exactly as its constructor left
                // it.
                break;
            case PN:
                dtRet.read("joe^smith");
                break;
            case SH:
                dtRet.read("hello");
                break;
            case SL:
                dtRet.read("123");
                break;
            case SQ:
                // SQ also receives no sample and is returned unread.
                break;
            case SS:
                dtRet.read("123");
                break;
            case ST:
                dtRet.read("hello");
                break;
            case TM:
                dtRet.read("01:23:45");
                break;
            case UI:
                dtRet.read("1.2.3");
                break;
            case UL:
                dtRet.read("123");
                break;
            case UN:
                dtRet.read("Tw="); // test data
                break;
            case US:
                dtRet.read("123");
                break;
            case UT:
                dtRet.read("hello");
                break;
            default:
                s_log.logp(Level.FINE, "DicomDtFactory", "createInstance", "invalid dtType");
                throw new DicomAssertion(53599);
        }

        // The returned instance is valid only if the subclass's read(String) marks it so.
        return dtRet;
    }

    /**
     * Tests whether the DT contains a particular field.
     *
     * @param field the field to test
     *
     * @return true if the DT contains the field
     */
    public boolean contains (UserAttrTag.TAG_FIELD field)
    {
        // Checks index 0 without looking at m_valid, unlike notEmpty(field), which checks validity
        // first.
        return contains (0, field);
    }

    /**
     * Test whether this entry is not empty for the specified field at index 0.
     * This method always returns false for invalid DTs.
     *
     * @param field the field to test
     *
     * @return true if the DT is valid and contains the specified field
     */
    public boolean notEmpty (UserAttrTag.TAG_FIELD field)
    {
        // Gives the same result as notEmpty(0, field).
        return (m_valid && notEmpty (0, field));
    }

    /**
     * Test whether this entry is not empty at the specified index. Single value DTs are tested as though
     * they were multi-value DTs, with a single value.
     *
     * @param idx The index into a DT.
     * @param field the field to test
     *
     * @return false if the DT is invalid or does not have the specified field at the index.
     */
    public boolean notEmpty (int idx, UserAttrTag.TAG_FIELD field)
    {
        // Short-circuit evaluation means contains(idx, field) is never consulted when the DT is
        // invalid.
        return (m_valid && contains (idx, field));
    }

    /**
     * Test whether this entry contains the specified field at the specified index. Single value DTs are
     * tested as though they were multi-value DTs, with a single value.
     *
     * @param idx The index into a DT.
     * @param field the field to test
     *
     * @return false if the DT does not have the specified field, or the index &gt;= number of values.
     */
    public boolean contains (int idx, UserAttrTag.TAG_FIELD field)
    {
        // Only the upper bound is checked. With m_count 3, idx 3 returns false, while idx 2 and
        // any negative idx fall through to the field tests.
        if (idx >= m_count) return false;
        // NONE refers to the value itself, so any index within the count qualifies.
        if (field == UserAttrTag.TAG_FIELD.NONE) return true;
        // Whole-attribute fields hold at index 0 only. With m_count 2, asking for ByteLength at
        // idx 1 throws a DicomAssertion rather than returning false.
        if (field == UserAttrTag.TAG_FIELD.ByteLength ||
                field == UserAttrTag.TAG_FIELD.ByteOffset ||
                field == UserAttrTag.TAG_FIELD.NumEntry ||
                field == UserAttrTag.TAG_FIELD.VR)
        {
            // these fields are only available for the entire attribute
            if (idx == 0)
                return true;
            else
                throw new DicomAssertion("Unsupported locator path, can only get byte length and" +
                        "byte offset of the entire attribute.", 53599);
        }
        // Every other field depends on the VR: UserAttrTag.TAG_FIELD.isCompatible decides using
        // this DT's m_dtType.
        return ( UserAttrTag.TAG_FIELD.isCompatible(field, m_dtType) );
    }

    /**
     * Test whether this Dicom DT contains the specified target. This will work for a
     * target DT that is a subset of this DT. For a multi-value target, each value in
     * the multi-value list must be matched, to be a containment match.
     *
     * @param dt the DicomDt to be tested
     *
     * @return false if the DT does not contain the specified target.
     */
    public boolean contains (DicomDt dt)
    {
        // if target DT is null, then by definition, not contained
        if (dt == null) return false;

        // getNumEntry reports 0 for an invalid DT, so an invalid DT on either side makes the
        // containment test fail at the next check.
        int myEntryCount = this.getNumEntry();
        int dtEntryCount = dt.getNumEntry();

        // both DTs must have entries or there is nothing to be done
        if (myEntryCount < 1 || dtEntryCount < 1) return false;

        // if the dt param is bigger than this multi-dicomDt, there is no containment
        if (myEntryCount < dtEntryCount) return false;
        // use a primed multi-dicomDt comparison
        else if (dtEntryCount > 1)
        {
            // tmp copy holds one value of the dt param at a time
            DicomDt tmp_dt;
            // Multi-value target: each target value is read into a one-value temporary of the
            // target's VR, and contains is called recursively. This case needs every value found.
            // For example, if this holds A\B\C and dt holds C\A, then "C" matches index 2, "A"
            // matches index 0, and the result is true; repeated target values may match the same
            // stored value.
            try
            {
                // One temporary DT is created here and re-read with each target value in turn.
                tmp_dt = DicomDt.create(dt.getDtType());
                for (int i=0; i < dt.getNumEntry(); i++)
                {
                    tmp_dt.read(dt.getAsString(i));
                    if (! this.contains(tmp_dt)) return false;
                }
            }
            catch (Exception e)
            {
                // Any failure, such as create rejecting the type or a value that does not
                // re-parse, is reported as "not contained" rather than thrown to the caller.
                return false;
            }
            // if we got this far, there must be containment
            return true;
        }
        // use 'this.compareTo' for single value DT comparisons
        else if (myEntryCount == 1) return this.compareTo(dt) == 0;
        // if dtEntryCount is 1 and myEntryCount is >1
        else
        {
            Object tmpDt = null;
            try
            {
                // compare each value of this DT against the single-value dt param
                DicomDt tmp = DicomDt.create(this.m_dtType);
                // Single target value against a multi-value DT: each stored value is re-read into
                // a one-value DT of this VR and compared with dt, and the first equal value wins.
                // If this holds A\B\C and dt holds B, the loop returns true at i = 1.
                for (int i=0; i < myEntryCount; i++)
                {
                    tmp.read(this.getAsString(i));
                    if (tmp.compareTo(dt) == 0) return true;
                }
            } catch (Exception e)
            {
                // As in the multi-value branch, any failure reads as "not contained".
                return false;
            }
        }
        // default, if we get to this point, there is no containment
        return false;
    }

    /**
     * Indexed by VR code, with 28 slots covering EX through UT. Slot 0 is never filled, and
     * create() refuses index 0 before reading the array.
     */
    static final private Class[] s_dtClasses = new Class[28]; // null is OK for entry 0

    static {
        // A single try covers every lookup. If one class is missing, the slots after it stay null,
        // and create() then throws a DicomAssertion for those codes.
        try {
            s_dtClasses[AE] = Class.forName("oracle.ord.dicom.dt.DicomDtAE");
            s_dtClasses[AS] = Class.forName("oracle.ord.dicom.dt.DicomDtAS");
            s_dtClasses[AT] = Class.forName("oracle.ord.dicom.dt.DicomDtAT");
            s_dtClasses[CS] = Class.forName("oracle.ord.dicom.dt.DicomDtCS");
            s_dtClasses[DA] = Class.forName("oracle.ord.dicom.dt.DicomDtDA");
            s_dtClasses[DS] = Class.forName("oracle.ord.dicom.dt.DicomDtDS");
            s_dtClasses[DT] = Class.forName("oracle.ord.dicom.dt.DicomDtDT");
            s_dtClasses[FL] = Class.forName("oracle.ord.dicom.dt.DicomDtFL");
            s_dtClasses[FD] = Class.forName("oracle.ord.dicom.dt.DicomDtFD");
            s_dtClasses[IS] = Class.forName("oracle.ord.dicom.dt.DicomDtIS");
            s_dtClasses[LO] = Class.forName("oracle.ord.dicom.dt.DicomDtLO");
            s_dtClasses[LT] = Class.forName("oracle.ord.dicom.dt.DicomDtLT");
            s_dtClasses[OB] = Class.forName("oracle.ord.dicom.dt.DicomDtOB");
            s_dtClasses[OF] = Class.forName("oracle.ord.dicom.dt.DicomDtOF");
            s_dtClasses[OW] = Class.forName("oracle.ord.dicom.dt.DicomDtOW");
            s_dtClasses[PN] = Class.forName("oracle.ord.dicom.dt.DicomDtPN");
            s_dtClasses[SH] = Class.forName("oracle.ord.dicom.dt.DicomDtSH");
            s_dtClasses[SL] = Class.forName("oracle.ord.dicom.dt.DicomDtSL");
            s_dtClasses[SQ] = Class.forName("oracle.ord.dicom.dt.DicomDtSQ");
            s_dtClasses[SS] = Class.forName("oracle.ord.dicom.dt.DicomDtSS");
            s_dtClasses[ST] = Class.forName("oracle.ord.dicom.dt.DicomDtST");
            s_dtClasses[TM] = Class.forName("oracle.ord.dicom.dt.DicomDtTM");
            s_dtClasses[UI] = Class.forName("oracle.ord.dicom.dt.DicomDtUI");
            s_dtClasses[UL] = Class.forName("oracle.ord.dicom.dt.DicomDtUL");
            s_dtClasses[UN] = Class.forName("oracle.ord.dicom.dt.DicomDtUN");
            s_dtClasses[US] = Class.forName("oracle.ord.dicom.dt.DicomDtUS");
            s_dtClasses[UT] = Class.forName("oracle.ord.dicom.dt.DicomDtUT");
        } catch (ClassNotFoundException e)
        {
            // The missing class is logged only at FINE level and class initialization continues.
            s_log.logp(Level.FINE, "DicomDtFactory", "static", "ClassNotFound", e);
        }
    }

    /**
     * Returns a new, unread instance for a VR code. Codes outside AE..UT (1 to 27), including EX
     * and negative values, fail with a DicomException. A slot left null by class loading fails
     * with a DicomAssertion. Any reflective failure is wrapped in a DicomException.
     */
    static public DicomDt create (int dataType) throws DicomException
    {
        if (dataType < DicomDt.AE || dataType > DicomDt.UT)
        {
            s_log.logp(Level.FINE, "DicomDtFactory", "create", "invalid dtType", new Object[] {new Integer(dataType)});
            throw new DicomException("invalid dtType", 53990);
        }
        if (null == s_dtClasses[dataType])
        {
            s_log.logp(Level.FINE, "DicomDtFactory", "create", "null class", new Object[] {new Integer(dataType)});
            throw new DicomAssertion(53599);
        }
        try
        {
            // Class.newInstance calls the subclass's no-argument constructor, so every registered
            // subclass needs one that is accessible from here.
            return (DicomDt) s_dtClasses[dataType].newInstance();
        }
        catch (Exception e) {
            s_log.logp(Level.FINE, "DicomDtFactory", "create", "could not create", e);
            throw new DicomException(e, 53990);
        }
    }

    /**
     * Returns the DT_TYPE of this instance. A few DicomDts of different
     * classes may return similar data.
     *
     * @return the numeric value of the DT
     *
     * @see #DT_BYTE
     * @see #DT_UINT16
     * @see #DT_SINT16
     * @see #DT_UINT32
     * @see #DT_SINT32
     * @see #DT_FLOAT
     * @see #DT_DOUBLE
     * @see #DT_STRING
     * @see #DT_OBJECT
     */
    public int getType ()
    {
        // Storage category, such as DT_STRING, as opposed to the VR-specific code from getDtType;
        // several VRs can share one category.
        return m_type;
    }

    /**
     *   Returns the DicomDt instance type.
     *
     *   @return one of the supportedDT types.
     */
    public int getDtType ()
    {
        return m_dtType;
    }

    /**
     * Returns a copy of the byte values.
     *
     * @return the bytes
     */
    abstract public byte[] getAsBytes ();

    /**
     * Returns a copy of the short values.
     *
     * @return the shorts
     */
    abstract public short[] getAsShorts ();

    /**
     * Returns a copy of the int values.
     *
     * @return the ints
     */
    abstract public int[] getAsInts ();

    /**
     * Returns a copy of the long values.
     *
     * @return the longs
     */
    abstract public long[] getAsLongs ();

    /**
     * Returns a copy of the float values.
     *
     * @return the floats
     */
    abstract public float[] getAsFloats ();

    /**
     * Returns a copy of the double values.
     *
     * @return the doubles
     */
    abstract public double[] getAsDoubles ();

    /**
     * Returns an int value.
     *
     * @param i the index value
     *
     * @return the value or the default value if not defined
     */
    abstract public int getAsInt (int i);

    /**
     * Returns a long value.
     *
     * @param i the index value
     *
     * @return the value or the default value if not defined
     */
    abstract public long getAsLong (int i);

    /**
     * Returns a float value.
     *
     * @param i the index value
     *
     * @return the value or the default value if not defined
     */
    abstract public float getAsFloat (int i);

    /**
     * Returns a double value.
     *
     * @param i the index value
     *
     * @return the value or the default value if not defined
     */

    abstract public double getAsDouble (int i);

    /**
     * Returns a array of Strings.
     *
     * @return a array of Strings.
     */
    abstract public String[] getAsStrings ();

    /**
     * Returns a copy of a String value.
     *
     * @param i the index value
     *
     * @return a copy of the String
     */
    abstract public String getAsString (int i);

    /**
     * Returns a copy of a String value for a particular field of a supported DT.
     *
     * @param i the index value
     * @param field a valid TAG_FIELD for this DT at the specified index
     *
     * @return a copy of the String
     */
    public String getAsString (int i, UserAttrTag.TAG_FIELD field)
    {
        // The base class supports only NONE, which means the plain value at index i. Any other
        // field throws a DicomAssertion, so a VR that offers field-level access has to override
        // this method.
        String s;
        if (field == UserAttrTag.TAG_FIELD.NONE)
        {
            s = this.getAsString (i);
        }
        else
        {
            // getAsString (int i, TAG_FIELD field) has not been implemented for this DT class
            throw new DicomAssertion("Invalid code path, only PN and AS types allow field-level access.", 53599);
        }
        return s;
    }

    /**
     * Read data from stream.
     *
     * @param in the stream to read data from
     * @param length the number of bytes to read
     */
    abstract public void read (DicomInputStream in, long length) throws DicomException;
    
    /**
     * Package-private int-length variant; the public long-length read is declared separately.
     */
    abstract void read (DicomInputStream in, int length) throws DicomException;

    /**
     * Read XML data from an Element.
     * @param element the element holding the value of this DT
     *
     * @return true
     *
     * @throws DicomException if there are structural problems with the DicomData element and/or values
     */
    public boolean read (final Element element) throws DicomException
    {
        // Clearing the state first means a parse that throws leaves this DT invalid with null data
        // rather than holding stale values. The clear happens even when element turns out to be
        // null.
        invalidate();

        // A null element triggers a DicomAssertion wrapping a NullPointerException.
        assertNotNull(element);
        // The element's local name must equal getDtName(), for example PERSON_NAME for a PN DT.
        // DOM nodes built without namespace support return null from getLocalName, and those fail
        // this check.
        assertTagName( element.getLocalName(), "read(Element)");

        // The element's text is parsed by the subclass's read(String), which also decides
        // validity.
        String str_val = DicomUtil.getTextNodeValue(element);
        this.read (str_val);

        return true;
    }

    /**
     * Read aggregate XML data from NodeList, starting with the last node.
     * @param list the nodeList containing elements of this DT
     *
     * @return true if every element was read and merged, false if a merge failed
     *
     * @throws DicomException if there are structural problems with the DicomData element and/or values
     */
    public boolean read (final NodeList list) throws DicomException
    {
        // Snapshot of the values accumulated before the current element is read; it is merged back
        // in after each read.
        DicomDt saved = null;
        try
        {
            // Existing contents are discarded up front, so an invalid starting state means the
            // first iteration makes no snapshot.
            invalidate();
            assertNotNull(list);
            boolean cloneOK = true;
            int len = list.getLength();
            // An empty list is rejected with an unchecked DicomRuntimeException, not a
            // DicomException.
            if ( 0 == len )
            {
                s_log.logp(Level.FINE, this.getDtClass(), "read(NodeList)", "empty list");
                throw new DicomRuntimeException("empty list", 53472);
            }

            Node el = null;
            // stop once a merge has failed
            for(int i = 0; i < len && cloneOK; ++i)
            {
                // only clone if valid
                if (m_valid)
                {
                    // A snapshot is taken only once some element has produced a valid DT. After
                    // that, saved is never reset to null, so later iterations always merge.
                    saved = (DicomDt)this.clone();
                }

                // Nodes are visited from last to first. Each read(Element) call invalidates and
                // replaces the current values with that element's, and merge(saved) then adds back
                // everything read so far. For a three-element list, the order is E2, then E1
                // merged with {E2}, then E0 merged with {E1, E2}.
                el = list.item(len - i - 1);
                // Non-element nodes, such as whitespace text between elements, are rejected with a
                // DicomAssertion.
                assertNodeType(el, Node.ELEMENT_NODE, "read(NodeList)");
                read ((Element) el);

                // merge the previously read values into this DT
                if (null != saved)
                {
                    if (cloneOK)
                    {
                        // As soon as one merge returns false, the loop condition stops further
                        // reads. The DT then holds whatever that last read and failed merge
                        // produced, and the method returns false.
                        cloneOK = cloneOK && merge(saved);
                    }
                }
            }
            // Returns false when a merge failed; other failures surface as exceptions.
            return cloneOK;
        } catch (CloneNotSupportedException cnse)
        {
            s_log.logp(Level.FINE, this.getDtClass(), "read(NodeList)", "clone not supported");
            // Thrown when a subclass does not support clone(), because merging needs a snapshot of
            // the earlier values.
            throw new DicomAssertion(cnse, 53592);
        }
    }

    /**
     * Read data from formatted string.
     *
     * @param in the string to read data from
     *
     * @throws DicomException thrown if the string value cannot be read represented by this DicomDt
     */
    abstract public void read (String in) throws DicomException;


    /**
     * Write the binary DT value to the output stream in DICOM wire format.
     * The length is narrowed to an int.
     *
     * @param out the output stream to write data into
     * @param length
     *
     * @return the number of bytes written
     */
    public int write (DicomOutputStream out, long length) throws DicomException
    {
        // The cast keeps only the low 32 bits, so 4294967306L becomes 10 and 2147483648L becomes
        // -2147483648.
        return write(out, (int)length);
    }

    /**
     * Write the binary DT value to the output stream in DICOM wire format.
     *
     * @param out the output stream to write data into
     * @param length
     *
     * @return the number of bytes written
     */
    abstract public int write (DicomOutputStream out, int length) throws DicomException;

    /**
     * Write the DT value at the specified index to the writer in XML format.
     *
     * @param out the output stream to write data into
     * @param idx defines the index of the DicomDt value within a multi-value DicomDt to be written.
     *      A 0-based value is used.
     * @throws DicomException if the index is out of range
     */
    public void writeXML(DicomPrintWriter out, int idx) throws DicomException
    {
        // Requires both the valid flag and non-null data; otherwise an unchecked
        // DicomRuntimeException is thrown.
        assertValid("writeXML");
        assertNotNull(out);

        // Valid indices run from 0 to getNumEntry()-1. With two values, 0 and 1 are written and 2
        // raises a checked DicomException.
        if (idx < 0 || idx >= this.getNumEntry())
        {
            throw new DicomException("DT index invalid", 53013);
        }

        // Only the range-checked index reaches writeToXML, the package-private hook that VR
        // subclasses can replace.
        this.writeToXML (out, idx);
    }

    void writeToXML (DicomPrintWriter out, int idx) throws DicomException
    {
        // The default writes the string form of the value at idx.
        String s = this.getAsString(idx);
        out.printTextValue (s, true);
    }

    /**
     * Test for a supported merge operation. A merge simply adds values to a DT's list of values.
     * Unsupported merges are UN, OB, OF, OW, ST, Text and LT.
     *
     * @param dt to be merged
     *
     * @return true if the DT was successfully merged
     */
    abstract public boolean merge(DicomDt dt);

    /**
     * Compare 2 types.
     *
     * @return the comparison result
     */
    @Override
    abstract public int compareTo(Object o);

    /**
     * Accessor for the comparison support.
     *
     * @param dtType
     * @return 0 for unsupported, 1 for single, 2 for multiple
     */
    public static int compareSupported(int dtType)
    {
        // Values are 0 for no comparison support, 1 for single-entry compare only and 2 for
        // multi-value compare.
        int supported = 0;

        switch( dtType )
        {
            case AE:
            case AS:
            case AT:
            case CS:
            case DA:
            case DS:
            case DT:
            case FL:
            case FD:
            case IS:
            case LO:
            case LT:
            case SH:
            case SL:
            case SS:
            case ST:
            case TM:
            case UL:
            case US:
            case UT:
                // These VRs support comparison of multi-value DTs.
                supported = 2;  // supports multi-value get and compare [0]
                break;
            case UI: 
            case PN:
                // UI and PN support comparison of a single entry only.
                supported = 1;  // supports single entry get and compare [1]
                break;
            case OB:
            case OF:
            case OW:
            case SQ:
            case UN:
                // no support
                break;
            // EX and out-of-range codes end up here and throw a DicomAssertion rather than
            // returning 0.
            default:
                s_log.logp(Level.FINE, "DicomDt", "compareSupported", "invalid dtType", new Object[]{new Integer(dtType)});
                throw new DicomAssertion(53599);
        }

        return supported;
    }

    /**
     * Return true if valid, false otherwise.
     *
     * @return true if this DT is valid
     */
    public boolean isValid()
    {
        return m_valid;
    }

    /**
     * Checks for data.
     *
     *   @return true if there is data
     */
    abstract public boolean notEmpty ();

    /**
     * Return number of values.
     *
     * @return the number of data values
     */
    public int getNumEntry()
    {
        // An invalid DT reports 0 even if m_count still holds an earlier value, and
        // contains(DicomDt) relies on this.
        int count = 0;
        if (m_valid)
        {
            count = m_count;
        }
        return count;
    }

    abstract public int getByteLength(DicomOutputStream out) throws DicomException;

    /**
     * Get default DT length.
     *
     * @return the default length
     */
    public int getDefaultLength ()
    {
        return m_defLength;
    }

    /**
     * Returns a String holding the short-hand expanded name of the DicomDt.
     *
     * @return the short-hand expanded name of the DicomDt.
     */
    public String getDtName ()
    {
        // The names here are what assertTagName compares XML element names against, so changing
        // one changes which elements read(Element) accepts.
        String s;
        switch (m_dtType)
        {
            case AE:
                s = "APPLICATION_ENTITY";
                break;
            case AS:
                s = "AGE_STRING";
                break;
            case AT:
                s = "ATTRIBUTE_TAG";
                break;
            case CS:
                s = "CODE_STRING";
                break;
            case DA:
                s = "DATE";
                break;
            case DS:
                s = "DECIMAL_STRING";
                break;
            case DT:
                s = "DATE_TIME";
                break;
            case FL:
                s = "FLOAT_SINGLE";
                break;
            case FD:
                s = "FLOAT_DOUBLE";
                break;
            case IS:
                s = "INTEGER_STRING";
                break;
            case LO:
                s = "LONG_STRING";
                break;
            case LT:
                s = "LONG_TEXT";
                break;
            case OB:
                s = "OTHER_BYTE";
                break;
            case OF:
                s = "OTHER_FLOAT";
                break;
            case OW:
                s = "OTHER_WORD";
                break;
            case PN:
                s = "PERSON_NAME";
                break;
            case SH:
                s = "SHORT_STRING";
                break;
            case SL:
                s = "SIGNED_LONG";
                break;
            case SQ:
                s = "SEQUENCE";
                break;
            case SS:
                s = "SIGNED_SHORT";
                break;
            case ST:
                s = "SHORT_TEXT";
                break;
            case TM:
                s = "TIME";
                break;
            case UI:
                s = "UNIQUE_ID";
                break;
            case UL:
                s = "UNSIGNED_LONG";
                break;
            case UN:
                s = "UNKNOWN";
                break;
            case US:
                s = "UNSIGNED_SHORT";
                break;
            case UT:
                s = "UNLIMITED_TEXT";
                break;
            default:
                // EX and any unlisted code throw, which also makes assertTagName throw for such a
                // DT.
                s_log.logp(Level.FINE, "DicomDt", "getDtName", "invalid dtType", new Object[] {new Integer(m_dtType)});
                throw new DicomAssertion(53599);
        }
        return s;
    }

    /**
     * Returns a String holding the two character DICOM dictionary VR for the Dt.
     *
     * @return the two character DICOM dictionary VR of the Dt.
     */
    public String getVR ()
    {
        // Produces the same strings as S_DT_VR_MAP except for EX, which throws here. getDtClass
        // uses the result to form logging class names.
        String s;
        switch (m_dtType)
        {
            case AE:
                s = "AE";
                break;
            case AS:
                s = "AS";
                break;
            case AT:
                s = "AT";
                break;
            case CS:
                s = "CS";
                break;
            case DA:
                s = "DA";
                break;
            case DS:
                s = "DS";
                break;
            case DT:
                s = "DT";
                break;
            case FL:
                s = "FL";
                break;
            case FD:
                s = "FD";
                break;
            case IS:
                s = "IS";
                break;
            case LO:
                s = "LO";
                break;
            case LT:
                s = "LT";
                break;
            case OB:
                s = "OB";
                break;
            case OF:
                s = "OF";
                break;
            case OW:
                s = "OW";
                break;
            case PN:
                s = "PN";
                break;
            case SH:
                s = "SH";
                break;
            case SL:
                s = "SL";
                break;
            case SQ:
                s = "SQ";
                break;
            case SS:
                s = "SS";
                break;
            case ST:
                s = "ST";
                break;
            case TM:
                s = "TM";
                break;
            case UI:
                s = "UI";
                break;
            case UL:
                s = "UL";
                break;
            case UN:
                s = "UN";
                break;
            case US:
                s = "US";
                break;
            case UT:
                s = "UT";
                break;
            default:
                s_log.logp(Level.FINE, "DicomDt", "getVR", "invalid dtType", new Object[] {new Integer(m_dtType)});
                throw new DicomAssertion(53599);
        }
        return s;
    }

    /**
     * Returns the Base64 encoded byte value. Not implemented by this class.
     *
     * @return the Base64 encoded value
     */
    public String getBase64ByteValue()
    {
        // Always throws in this class; a VR that offers Base64 output must override this method.
        throw new DicomRuntimeException("unimplemented", 53599);
    }

    /**
     * Test to confirm this DT is of a type that can be merged
     *
     */
    public boolean canMerge()
    {
        // Only DTs that cannot be merged are:
        // EX --- extern
        // LT --- long text
        // UT --- unlimited text
        // UN --- unknown VR
        // OB --- Other Byte String
        // OF --- Other Float String
        // OW --- Other Word String
        // ST --- ShortText
        if( m_dtType == DicomDt.UN ||
            m_dtType == DicomDt.OB ||
            m_dtType == DicomDt.OF ||
            m_dtType == DicomDt.OW ||
            m_dtType == DicomDt.UT ||
            m_dtType == DicomDt.ST ||
            m_dtType == DicomDt.LT ||
            m_dtType == DicomDt.EX)
        {
            // The same set as the merge documentation, plus EX. read(NodeList) does not consult
            // this method; it relies on the boolean returned by merge.
            return false;
        }
        // Every other VR, including SQ and PN, reports that it can merge.
        return true;
    }

    /**
     * Test a DT for support of writing 0 length strings
     *
     */
    public static boolean allowEmptyXMLStr( int dtType )
    {
        // Numeric, date, time, tag, UID and binary VRs reject empty strings. The text-like VRs
        // fall through to true, and so does anything not listed, such as PN, SQ, EX or an
        // out-of-range code.
        switch( dtType )
        {
            case AE:
            case AS:
            case AT:
            case DA:
            case DS:
            case DT:
            case FL:
            case FD:
            case IS:
            case OB:
            case OF:
            case OW:
            case SL:
            case SS:
            case TM:
            case UI:
            case UL:
            case UN:
            case US:
                return false;
            case ST:
            case CS:
            case LO:
            case LT:
            case SH:
            case UT:
            default:
                return true;
        }
    }

    /**
     * Set the internal valid flag to false,  invalidating this DT's data including its implicitly declared
     * number of entries.
     */
    void invalidate ()
    {
        // Only the value state is reset; m_dtType, m_type and m_defLength keep their values, so
        // the DT can be read again as the same VR.
        m_valid = false;
        m_data = null;
        m_count = 0;
    }

    /**
     * Infrastructure assert check.
     *
     * @param obj the object to check
     *
     * @throws DicomAssertion if the object if null
     */
    void assertNotNull (Object obj)
    {
        if (obj == null)
        {
            // A null argument surfaces as an unchecked DicomAssertion whose cause is a
            // NullPointerException.
            throw new DicomAssertion(new NullPointerException(), 53990);
        }
    }

    /**
     * Infrastructure assert check.
     *
     * @throws DicomRuntimeException if the DT is invalid
     */
    void assertValid (String s)
    {
        // Both conditions must hold: a set flag with null data still counts as invalid.
        if ( ! m_valid || m_data == null)
        {
            s_log.logp(Level.FINE, this.getDtClass(), s, "invalid DT");
            throw new DicomRuntimeException("invalid DT", 53594);
        }
    }

    /**
     * Infrastructure assert check.
     *
     * @throws DicomAssertion if index is invalid
     */
    void assertIndex (int startIdx, int plusEndIdx, int testIdx, String s)
    {
        // Both bounds are inclusive, so assertIndex(0, 3, 3, s) passes and assertIndex(0, 3, 4, s)
        // throws.
        if (testIdx < startIdx || testIdx > plusEndIdx)
        {
            s_log.logp(Level.FINE, this.getDtClass(), s, "invalid index", new Integer(testIdx));
            throw new DicomAssertion("invalid index", 53592);
        }

    }

    /**
     * Infrastructure assert check.
     *
     * @throws DicomRuntimeException if the tag is invalid
     */
    void assertTagName (String name, String s)
    {
        // getDtName itself throws for EX, so in that case a DicomAssertion appears before this
        // name comparison happens.
        if ( ! this.getDtName().equals(name) )
        {
            s_log.logp(Level.FINE, this.getDtClass(), s, "invalid tag name");
            throw new DicomRuntimeException("invalid tag name", 53924);
        }

    }

    /**
     * Infrastructure assert check.
     *
     * @throws DicomAssertion if the node type is invalid
     */
    void assertNodeType (final Node node, final short nodeType, String s)
    {
        if ( nodeType != node.getNodeType() )
        {
            // The expected and found node-type numbers are formatted only when the Lazy message is
            // forced.
            s_log.logp(Level.FINE, this.getDtClass(), s, new Lazy<String>() {public String force(){return "invalid node type expected(" + nodeType + ") found (" + node.getNodeType() + ")";}});
            throw new DicomAssertion("invalid node type", 53924);
        }
    }

    /**
     * Check if length exceeds the maximum DT length supported by
     * this library. Does not check against actual Dicom spec max length for a Tag.
     *
     */
    void checkMaxLength (long len)
    {
        // Taking a long means lengths above the int range are still compared correctly rather than
        // wrapping first.
        if (len > DT_MAX_LENGTH)
        {
            throw new DicomRuntimeException("invalid length", 53470);
        }
    }

    /**
     * getVR is called only when force() runs. A PN instance gives "DicomDtPN", which matches the
     * simple class names registered in s_dtClasses.
     */
    Lazy<String> getDtClass()
    {
        return new Lazy<String>()
            {
                @Override
                public String force()
                {
                    return "DicomDt" + getVR();
                }
            };
    }
}
