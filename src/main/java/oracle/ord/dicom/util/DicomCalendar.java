/*
 * Extends GregorianCalendar with an extra microsecond field for DICOM date and time values. The
 * overridden set keeps the microsecond in step whenever the millisecond field changes, and
 * setMicrosec sets the millisecond first and then restores the full microsecond value. setLenient
 * is overridden to ignore its argument, so the calendar always validates fields strictly.
 * Equality, hashing, cloning and ordering all take the microsecond into account alongside the
 * inherited time.
 */
package oracle.ord.dicom.util;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Groups Java's <code>Calendar</code> with a microsecond value for
 * representing Dicom's DA/DT/TM times. Actually just uses <code>GregorianCalendar</code>
 * but disables lenient runtime checking like enabled by default.
 */
public class DicomCalendar extends GregorianCalendar
{
    /**
     * Constructs a <code>DicomCalendar</code> based on the current time
     * with microsecond set to millisecond of current time.
     */
    public DicomCalendar()
    {
        super();
        // Derived from the current millisecond, e.g. 123 ms gives 123000, so there are no
        // sub-millisecond digits.
        usec = get(GregorianCalendar.MILLISECOND) * 1000;
        setLenient(false);
    }

    /**
     * Constructs a <code>DicomCalendar</code> from a given <code>Calendar</code>.
     * If the given <code>Calendar</code> is a <code>DicomCalendar</code>, the
     * microsecond info will be copied, too. Otherwise microsecond
     * is set to millisecond * 1000.
     */
    public DicomCalendar(Calendar cal)
    {
        super();
        setLenient(false);
        // Leniency is forced off before the time is copied, so the copied instant is kept under
        // strict field checking.
        setTime(cal.getTime());
        if (cal instanceof DicomCalendar)
        {
            // Going through setMicrosec keeps the millisecond field consistent with the copied
            // microsecond value.
            setMicrosec(((DicomCalendar) cal).getMicrosec());
        }
        else
        {
            usec = get(GregorianCalendar.MILLISECOND) * 1000;
        }
    }

    /**
     * Clears all fields of this calendar and the microsecond.
     */
    public void clearCal()
    {
        super.clear();
        usec = 0;
    }

    /**
     * Sets microsecond.
     *
     */
    public void setMicrosec(int microsec)
    {
        set(GregorianCalendar.MILLISECOND, microsec < 0 ? microsec : (microsec / 1000));
        // The set call above already truncated usec to whole milliseconds, e.g. 123456 became
        // 123000, so the exact value is restored here.
        usec = microsec;
    }

    /**
     * Gets microsecond.
     *
     * @return the microsecond
     */
    public int getMicrosec()
    {
        // Forces field computation so that, in strict mode, a field set out of range throws
        // IllegalArgumentException here rather than going unnoticed.
        getTime();
        return usec;
    }

    /**
     * Clones this calendar.
     */
    public Object clone()
    {
        DicomCalendar clone = (DicomCalendar) super.clone();
        clone.usec = usec;
        return (clone);
    }

    /**
     * Compares this calendar with the given object for equality.
     */
    public boolean equals(Object obj)
    {
        // A plain Calendar never equals a DicomCalendar, even at the same instant.
        return (obj instanceof DicomCalendar && super.equals(obj) &&
            usec == ((DicomCalendar) obj).usec);
    }

    /**
     * Gets the hash code of this calendar.
     */
    public int hashCode()
    {
        // Mixing in usec keeps hashCode consistent with equals, which also compares usec.
        return super.hashCode() ^ usec;
    }

    /**
     * Sets time field with given value.
     */
    public void set(int field, int value)
    {
        super.set(field, value);
        // Setting the millisecond resets usec to whole milliseconds, e.g. 250 gives 250000,
        // dropping any sub-millisecond digits.
        if (field == GregorianCalendar.MILLISECOND) usec = 1000*value;
    }

    /**
     * Compares instants represented by calendars.
     */
    public int compareTo(Calendar cal)
    {
        int a;
        if (cal instanceof DicomCalendar)
        {
            a = this.getTime().compareTo(cal.getTime());
            // The instants match to the millisecond here, so only the sub-millisecond part of usec
            // can break the tie.
            if (0 == a) a = Integer.signum(this.usec - ((DicomCalendar) cal).usec);
        }
        else
        {
            GregorianCalendar gcal = new GregorianCalendar();
            gcal.setTime(this.getTime());
            // Against a plain Calendar only millisecond instants are compared; the extra
            // microsecond digits are ignored.
            a = gcal.compareTo(cal);
        }
        return a;
    }

  /**
     * Sets lenient mode. Setting this property has no effect on <code>
     * DicomCalendar</code> since it is always in non-lenient mode.
     */
    public void setLenient(boolean lenient)
    {
        super.setLenient(false);
    }

    /**
     * Microseconds within the current second: the millisecond field times 1000 plus any
     * sub-millisecond digits.
     */
    private int usec = 0;
}
