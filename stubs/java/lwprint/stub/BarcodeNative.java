// Stand-in for the SDK's native library (outside code): check digits and bar patterns behind
// BarcodeGenerator's native methods, called from stubs/native/LWPrint.c.
package lwprint.stub;

public class BarcodeNative {

    /** Four bytes of bit count (big-endian), then the bit plane, MSB first. */
    public static byte[] barcodeData(byte[] code, int type, int ratio, boolean checkDigit) {
        throw new UnsupportedOperationException("TODO");
    }

    public static byte checkDigit(byte[] code, int type) {
        throw new UnsupportedOperationException("TODO");
    }

    public static byte checkDigitCode128(byte[] code) {
        throw new UnsupportedOperationException("TODO");
    }

    public static byte[] barcodeDataCode128(byte[] code, int ratio, int dot) {
        throw new UnsupportedOperationException("TODO");
    }
}
