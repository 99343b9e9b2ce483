// Stand-in for the SDK's native library (outside code): check digits and bar patterns behind
// BarcodeGenerator's native methods, called from stubs/native/LWPrint.c.
package lwprint.stub;

import com.google.zxing.EncodeHintType;
import com.google.zxing.oned.CodaBarWriter;
import com.google.zxing.oned.Code128Writer;
import com.google.zxing.oned.Code39Writer;
import com.google.zxing.oned.EAN13Writer;
import com.google.zxing.oned.EAN8Writer;
import com.google.zxing.oned.ITFWriter;
import com.google.zxing.oned.OneDimensionalCodeWriter;
import com.google.zxing.oned.UPCEReader;
import com.google.zxing.oned.UPCEWriter;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

/**
 * Type indexes follow LWPrintBarcode.Type: JAN13, JAN8, NW7, ITF, UPCA, UPCE, CODE39, CODE128.
 * ZXing encodes the symbols; its module runs are rescaled so that a narrow module is 4 bits
 * (CODE128: {@code dot} bits) and a wide element of CODE39, NW7 and ITF is the ratio times that.
 */
public class BarcodeNative {

    private static final int JAN13 = 0, JAN8 = 1, NW7 = 2, ITF = 3, UPCA = 4, UPCE = 5, CODE39 = 6;
    private static final String NW7_CHARS = "0123456789-$:/.+ABCD";
    private static final String CODE39_CHARS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ-. $/+%";
    /** Wide element in narrow modules, by ratio index: 0 Medium, 1 Small, 2 Large. */
    private static final float[] WIDE = {2.5f, 2f, 3f};

    /** Four bytes of bit count (big-endian), then the bit plane, MSB first. */
    public static byte[] barcodeData(byte[] code, int type, int ratio, boolean checkDigit) {
        String s = new String(code, StandardCharsets.US_ASCII);
        try {
            switch (type) {
                case JAN13: return plane(new EAN13Writer().encode(s), 4, 4);
                case JAN8: return plane(new EAN8Writer().encode(s), 4, 4);
                case UPCA: return plane(new EAN13Writer().encode("0" + s), 4, 4); // UPC-A is EAN-13 with a leading 0
                case UPCE: return plane(new UPCEWriter().encode("0" + s + (char) checkDigit(code, UPCE)), 4, 4);
                case NW7: return plane(new CodaBarWriter().encode(s), 4, wide(ratio));
                case ITF: return plane(new ITFWriter().encode(s), 4, wide(ratio));
                case CODE39: return plane(new Code39Writer().encode(s.substring(1, s.length() - 1)), 4, wide(ratio));
                default: return null;
            }
        } catch (RuntimeException e) { // contents ZXing refuses (e.g. longer than it encodes)
            return null;
        }
    }

    /** The check character as the ASCII byte placed in the code (0x20 marks its slot). */
    public static byte checkDigit(byte[] code, int type) {
        switch (type) {
            case JAN13: case JAN8: case UPCA: case ITF:
                return (byte) ('0' + mod10(code, code.length - 1));
            case UPCE: // the 6 digits of number system 0: the check digit of the UPC-A they expand to
                String upca = UPCEReader.convertUPCEtoUPCA("0" + new String(code, StandardCharsets.US_ASCII) + "0");
                return (byte) ('0' + mod10(upca.getBytes(StandardCharsets.US_ASCII), 11));
            case NW7: // modulus 16 over every character, start and stop included
                int sum = 0;
                for (byte b : code) if (b != 0x20) sum += NW7_CHARS.indexOf(b);
                return (byte) NW7_CHARS.charAt((16 - sum % 16) % 16);
            case CODE39: // modulus 43 over the data between the '*' delimiters
                int total = 0;
                for (int i = 1; i < code.length - 1; i++) if (code[i] != 0x20) total += CODE39_CHARS.indexOf(code[i]);
                return (byte) CODE39_CHARS.charAt(total % 43);
            default:
                return 0;
        }
    }

    /** Modulus 103 over code set B (start B = 104), returned as the set B character. */
    public static byte checkDigitCode128(byte[] code) {
        int sum = 104;
        for (int i = 0; i < code.length; i++) sum += (i + 1) * ((code[i] & 0xff) - 32);
        return (byte) (sum % 103 + 32);
    }

    /** The code ends with the check byte, which ZXing computes again, so it is dropped here. */
    public static byte[] barcodeDataCode128(byte[] code, int ratio, int dot) {
        try {
            String data = new String(code, 0, code.length - 1, StandardCharsets.US_ASCII);
            return plane(new Code128Writer().encode(data, Collections.singletonMap(EncodeHintType.FORCE_CODE_SET, "B")), dot, dot);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Mod 10 with weight 3 on the digit next to the check position, alternating leftwards. */
    private static int mod10(byte[] digits, int count) {
        int sum = 0;
        for (int i = count - 1, w = 3; i >= 0; i--, w = 4 - w) sum += (digits[i] - '0') * w;
        return (10 - sum % 10) % 10;
    }

    private static int wide(int ratio) {
        return Math.round(WIDE[ratio >= 0 && ratio < WIDE.length ? ratio : 0] * 4);
    }

    /**
     * ZXing gives one boolean a module (wide elements as runs of 2 or 3). A run of one module
     * becomes {@code narrow} bits; a longer run is a wide element of {@code wide} bits (for the
     * EAN/UPC family, where wide == narrow, every module simply becomes {@code narrow} bits).
     */
    private static byte[] plane(boolean[] modules, int narrow, int wide) {
        ByteArrayOutputStream bits = new ByteArrayOutputStream();
        for (int i = 0; i < modules.length; ) {
            int run = 1;
            while (i + run < modules.length && modules[i + run] == modules[i]) run++;
            int n = wide == narrow ? run * narrow : (run == 1 ? narrow : wide);
            for (int k = 0; k < n; k++) bits.write(modules[i] ? 1 : 0);
            i += run;
        }
        byte[] b = bits.toByteArray();
        byte[] out = new byte[4 + (b.length + 7) / 8];
        for (int k = 0; k < 4; k++) out[k] = (byte) (b.length >>> (24 - 8 * k));
        for (int k = 0; k < b.length; k++) if (b[k] != 0) out[4 + k / 8] |= (byte) (0x80 >> (k % 8));
        return out;
    }
}
