/*
 * Validates DICOM datetime values and stores them normalized: checkValue parses a date, an
 * optional time and an optional signed zone offset into a DicomCalendar, then rebuilds the value
 * with formatDA and formatTM. Each read method sets _xmlSrc before calling checkValue, which
 * decides the mismatch characters the parsers receive and whether a 'T' is required. compareTo
 * parses two single values back into calendars and compares those.
 */
package oracle.ord.dicom.dt;

import java.io.IOException;
import java.util.TimeZone;

import oracle.ord.dicom.engine.DicomAssertion;
import oracle.ord.dicom.engine.DicomException;
import oracle.ord.dicom.engine.DicomRuntimeException;
import oracle.ord.dicom.io.DicomInputStream;
import oracle.ord.dicom.io.DicomPrintWriter;
import oracle.ord.dicom.util.DicomCalendar;

public class DicomDtDT extends DicomDtString
{
    private boolean _xmlSrc;
    
    public DicomDtDT()
    {
        super(7, 26);
        _xmlSrc = false;
    }

    @Override
    String checkValue(String value) throws DicomException
    {
        int vlen = value.length();
        if (vlen == 0)
            throw new DicomException("invalid value", 53478);
        try
        {
            DicomCalendar cal = new DicomCalendar();
            cal.clearCal();          
            char mismatch = _xmlSrc ? '-' : 0xFFFF;
            int offset = parseDA(cal, value, mismatch);
            boolean isNegative = false;
            // The search starts at the offset parseDA returned, so a '-' inside the date is not
            // taken as a zone sign; a '-' is looked for only when no '+' follows.
            int endOffset = value.indexOf('+', offset);
            if (endOffset == -1)
                endOffset = value.indexOf('-', offset);    
            // found timezone
            if (endOffset != -1)
            {
                // validate timezone
                isNegative = true;
                // Shortening vlen makes the time parse stop at the zone. TimeZone.getTimeZone
                // returns the zone with ID "GMT" for IDs it cannot parse, so that ID marks a bad
                // suffix such as "+5x".
                vlen = endOffset;
                String tz = "GMT" + value.substring(endOffset);
                TimeZone timeZone = TimeZone.getTimeZone(tz);
                if ("GMT".equals(timeZone.getID()))
                    throw new DicomRuntimeException("invalid timezone", 53472);
                cal.setTimeZone(timeZone);
            }
            if (_xmlSrc && offset < vlen)
            {
                // validate and skip the 'T' separator
                if (value.charAt(offset) != 'T')
                    throw new DicomRuntimeException("invalid value", 53472);
                offset++;
            }
            // parse the time part up to the timezone
            mismatch = _xmlSrc ? ':' : 0xFFFF;
            // Any character that parseTM leaves before the zone, or before the end of the value,
            // makes the value invalid.
            if (parseTM(cal, value, offset, vlen, mismatch) < vlen)
                throw new DicomRuntimeException("invalid value", 53472);
            StringBuilder sb = new StringBuilder(26);
            if (isNegative)
            {
                // copy the calendar that carries the parsed timezone
                cal = new DicomCalendar(cal);
            }
            formatDA(cal, sb);
            formatTM(cal, sb);
            return sb.toString();
        }
        catch (RuntimeException e)
        {            
            // Runtime failures in parsing, substring or charAt are reported as a checked
            // DicomException with code 53472.
            throw new DicomException("invalid value", 53472);
        }
    }

    @Override
    void read(DicomInputStream stream, int length) throws DicomException
    {
        try
        {
            _xmlSrc = false;
            String data = stream.readStringDefault(length);
            // The -1 limit keeps trailing empty entries, so a value that ends in a backslash
            // leaves an empty last entry, which checkValue rejects.
            String[] strings = data.split("\\\\", -1);
            // With several values, only the last has its length checked one character short. For a
            // single value, last becomes -1, so that value is checked at full length.
            int last = strings.length-1;
            if (0 == last)
                last = -1;
            for (int i=0; i < strings.length; i++)
            {
                if (i != last)
                    checkDefaultLength(strings[i].length());
                else
                    checkDefaultLength(strings[i].length()-1);
                strings[i] = checkValue(strings[i].trim());
            }
            m_data = strings;
            m_count = strings.length;
            m_valid = true;
        }
        catch (IOException e)
        {
            throw new DicomRuntimeException(e, 53480);
        }
    }

    @Override
    public void read(String text) throws DicomException
    {
        invalidate();
        assertNotNull(text);
        _xmlSrc = true;
        String temp = checkValue(text.trim());
        m_data = new String[1];
        ((String[]) m_data)[0] = temp;
        m_count = 1;
        m_valid = true;
    }

    @Override
    void writeToXML(DicomPrintWriter hOut, int index) throws DicomException
    {
        String xml = getAsString(index);
        StringBuilder sb = new StringBuilder(26);
        formatXmlDateTime(xml, sb);
        hOut.printTextValue(sb.toString(), false);        
    }

    @Override
    public int compareTo(Object other)
    {
        assertNotNull(other);
        // An argument of another class fails this cast outside the try block, so it is not wrapped
        // with code 53594.
        DicomDtDT that = (DicomDtDT)other;
        // only compare scalar values
        if (this.getNumEntry() != 1 || that.getNumEntry() != 1)
            throw new DicomAssertion("comparing non-scalar DTs", 53592);
        try
        {
            String thisLocal = this.getAsString(0);
            String thatLocal = that.getAsString(0);
            DicomCalendar thisCal = new DicomCalendar();
            thisCal.clearCal();
            int offset = parseDA(thisCal, thisLocal, '\uffff');
            parseTM(thisCal, thisLocal, offset, thisLocal.length(), '\uffff');           
            DicomCalendar thatCal = new DicomCalendar();
            thatCal.clearCal();
            offset = parseDA(thatCal, thatLocal, '\uffff');
            parseTM(thatCal, thatLocal, offset, thatLocal.length(), '\uffff');
            return thisCal.compareTo(thatCal);
        }
        catch (RuntimeException e)
        {
            throw new DicomRuntimeException("invalid datetimes", e, 53594);
        }
    }
}
