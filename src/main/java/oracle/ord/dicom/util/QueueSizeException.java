/*
 * Unchecked IllegalArgumentException subtype carrying only a message, package-private.
 */
package oracle.ord.dicom.util;

class QueueSizeException extends IllegalArgumentException
{
    public QueueSizeException(String s)
    {
        super(s);
    }
}
