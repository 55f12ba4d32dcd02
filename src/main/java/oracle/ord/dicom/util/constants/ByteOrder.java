/*
 * Pairs each byte order constant with the matching java.nio.ByteOrder, exposed through the nio
 * field.
 */
package oracle.ord.dicom.util.constants;

public enum ByteOrder {
    LITTLE_ENDIAN(java.nio.ByteOrder.LITTLE_ENDIAN),
    BIG_ENDIAN(java.nio.ByteOrder.BIG_ENDIAN);

    public final java.nio.ByteOrder nio;

    private ByteOrder(java.nio.ByteOrder nio) {
        this.nio = nio;
    }
}
