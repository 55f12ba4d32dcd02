/*
 * Stand-in for the content server client's (RIDC) value encoding helper (outside code, not
 * available here). Dates travel as "yyyy-MM-dd HH:mm:ss+hhmm" (local time with its offset);
 * decoding also takes that form without the offset, or a bare "yyyy-MM-dd", as local time.
 */
package oracle.stellent.ridc.model.impl;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Date;

public final class DataObjectEncodingUtils {

    private static final DateTimeFormatter WITH_OFFSET =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ssxx");

    private static final DateTimeFormatter LOCAL =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private DataObjectEncodingUtils() {
    }

    public static String encodeDate(Date date) {
        return WITH_OFFSET.format(date.toInstant().atZone(ZoneId.systemDefault()));
    }

    /** Throws IllegalArgumentException when the text is not an encoded date. */
    public static Date decodeDate(String s) {
        String t = s.trim();
        try {
            return Date.from(OffsetDateTime.parse(t, WITH_OFFSET).toInstant());
        } catch (DateTimeParseException e) {
        }
        try {
            return Date.from(LocalDateTime.parse(t, LOCAL)
                    .atZone(ZoneId.systemDefault()).toInstant());
        } catch (DateTimeParseException e) {
        }
        try {
            return Date.from(LocalDate.parse(t).atStartOfDay(ZoneId.systemDefault())
                    .toInstant());
        } catch (DateTimeParseException e) {
            throw new IllegalArgumentException("Not a date: " + s);
        }
    }
}
