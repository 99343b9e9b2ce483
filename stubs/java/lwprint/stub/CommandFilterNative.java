// Stand-in for the SDK's native library (outside code): the work behind CommandFilter's native
// methods, called from stubs/native/LWPrint.c.
package lwprint.stub;

import java.util.Map;

public class CommandFilterNative {

    public static long init() {
        throw new UnsupportedOperationException("TODO");
    }

    public static void term(long handle) {
        throw new UnsupportedOperationException("TODO");
    }

    public static void setPrintParameter(long handle, Map<String, Integer> parameters) {
        throw new UnsupportedOperationException("TODO");
    }

    public static void setLWStatus(long handle, Map<String, Integer> status) {
        throw new UnsupportedOperationException("TODO");
    }

    public static int makeJobEnvironmentCommand(long handle, byte[] command) {
        throw new UnsupportedOperationException("TODO");
    }

    public static int makePageEnvironmentCommand(long handle, byte[] command, int rasterHeight, int rasterWidth, int topMargin, int commandLevel) {
        throw new UnsupportedOperationException("TODO");
    }

    public static int makePacket(int cmd, byte[] packet, byte[] temp, byte[] infoId, boolean accessing, byte[] localIp) {
        throw new UnsupportedOperationException("TODO");
    }

    public static int operationFromStatus(long handle, int demand, int phase, int status, int error, int model) {
        throw new UnsupportedOperationException("TODO");
    }

    public static int tapeWidthFromTWCode(int code) {
        throw new UnsupportedOperationException("TODO");
    }

    public static int bitmapToRaster(int width, int height, byte[] luminance, byte[] output) {
        throw new UnsupportedOperationException("TODO");
    }
}
