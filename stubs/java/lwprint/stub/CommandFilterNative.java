// Stand-in for the SDK's native library (outside code): the work behind CommandFilter's native
// methods, called from stubs/native/LWPrint.c.
package lwprint.stub;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Keeps print parameters and printer status per handle: init numbers handles from 1, term drops
 * them, and the setters store copies, but for an unknown or dropped handle they fill a throwaway
 * State, so later reads see defaults. makeJobEnvironmentCommand and operationFromStatus read these
 * maps; the latter checks the TW status, as a tape width, against the configured width. Commands
 * are ESC '{' length cmd params checksum '}' frames, the checksum being the low byte of cmd plus
 * parameters; one parameter makes 7 bytes, so a job's five frames need 35. makePacket writes a
 * 32-byte header; bitmapToRaster packs dark pixels into bits.
 */
public class CommandFilterNative {

    /** What the library keeps behind one CommandFilter's handle. */
    private static class State {
        volatile Map<String, Integer> parameters = new HashMap<>();
        volatile Map<String, Integer> status = new HashMap<>();
    }

    private static final Map<Long, State> sStates = new ConcurrentHashMap<>();
    private static final AtomicLong sNextHandle = new AtomicLong(1);

    private static final int ESC = 0x1B;

    // OperationMode values used by operationFromStatus.
    private static final int CONTINUE = 0;
    private static final int OTHER_USING = 250;
    private static final int FIRMWARE_UPDATING = 251;
    private static final int DEVICE_USING = 252;
    private static final int TAPE_WIDTH_DIFFERS = 253;
    private static final int REPRINT = 254;
    private static final int UNKNOWN_ERROR = 255;
    /** Every OperationMode value an error code may name (the device errors and 246..255). */
    private static final int[] OPERATION_MODES = {0x01, 0x06, 0x15, 0x20, 0x21, 0x22, 0x23, 0x24, 0x30,
            0x40, 0x41, 0x42, 0x43, 0x44, 0x45, 246, 247, 248, 249, 250, 251, 252, 253, 254, 255};
    /** Errors after which a command level 3 printer can reprint the pages it lost. */
    private static final int[] REPRINT_ERRORS = {0x06, 0x15, 0x21, 0x22, 0x40, 0x41, 0x42};
    private static final int[] BUSY_STATUSES = {0x01, 0x02, 0x03, 0x10, 0x11, 0x12, 0x48, 0x49, 0x4a, 0x4b};

    public static long init() {
        long handle = sNextHandle.getAndIncrement();
        sStates.put(handle, new State());
        return handle;
    }

    public static void term(long handle) {
        sStates.remove(handle);
    }

    private static State state(long handle) {
        State state = sStates.get(handle);
        return state != null ? state : new State();
    }

    public static void setPrintParameter(long handle, Map<String, Integer> parameters) {
        state(handle).parameters = parameters == null ? new HashMap<>() : new HashMap<>(parameters);
    }

    public static void setLWStatus(long handle, Map<String, Integer> status) {
        state(handle).status = status == null ? new HashMap<>() : new HashMap<>(status);
    }

    private static int get(Map<String, Integer> map, String key, int defaultValue) {
        Integer value = map.get(key);
        return value == null ? defaultValue : value;
    }

    /** Writes ESC '{' n cmd params... sum '}' at offset; returns the new offset, -1 when it does not fit. */
    private static int frame(byte[] out, int offset, int cmd, int... params) {
        int length = 3 + 1 + params.length + 2;
        if (out == null || offset < 0 || offset + length > out.length) {
            return -1;
        }
        int sum = cmd;
        out[offset++] = ESC;
        out[offset++] = '{';
        out[offset++] = (byte) (params.length + 3);
        out[offset++] = (byte) cmd;
        for (int param : params) {
            out[offset++] = (byte) param;
            sum += param & 0xff;
        }
        out[offset++] = (byte) sum;
        out[offset++] = '}';
        return offset;
    }

    public static int makeJobEnvironmentCommand(long handle, byte[] command) {
        Map<String, Integer> parameters = state(handle).parameters;
        int[][] commands = {
                {'C', get(parameters, "ParameterKeyTapeCut", 0)},
                {'H', get(parameters, "ParameterKeyHalfCut", 0) != 0 ? 1 : 0},
                {'S', get(parameters, "ParameterKeyPrintSpeed", 0) != 0 ? 1 : 0},
                {'D', get(parameters, "ParameterKeyDensity", 0)},
                {'W', get(parameters, "ParameterKeyTapeWidth", 0)},
        };
        int offset = 0;
        for (int[] c : commands) {
            offset = frame(command, offset, c[0], c[1]);
            if (offset < 0) {
                return -1;
            }
        }
        return offset;
    }

    public static int makePageEnvironmentCommand(long handle, byte[] command, int rasterHeight, int rasterWidth, int topMargin, int commandLevel) {
        return frame(command, 0, 'P', rasterHeight & 0xff, (rasterHeight >> 8) & 0xff,
                rasterWidth & 0xff, (rasterWidth >> 8) & 0xff,
                topMargin & 0xff, (topMargin >> 8) & 0xff, commandLevel);
    }

    public static int makePacket(int cmd, byte[] packet, byte[] temp, byte[] infoId, boolean accessing, byte[] localIp) {
        if (packet == null || packet.length < 32) {
            return -1;
        }
        byte[] p = new byte[32];
        p[0] = 1; // HEADER_VERSION
        p[2] = (byte) (cmd >> 8);
        p[3] = (byte) cmd;
        p[4] = (byte) (accessing ? 1 : 0);
        if (infoId != null) {
            System.arraycopy(infoId, 0, p, 8, Math.min(8, infoId.length));
        }
        if (localIp != null) {
            System.arraycopy(localIp, 0, p, 16, Math.min(4, localIp.length));
        }
        System.arraycopy(p, 0, packet, 0, 32);
        if (temp != null) {
            System.arraycopy(p, 0, temp, 0, Math.min(32, temp.length));
        }
        return 32;
    }

    private static boolean contains(int[] values, int value) {
        for (int v : values) {
            if (v == value) {
                return true;
            }
        }
        return false;
    }

    /**
     * demand: DemandOperation (0 print, 1 feed, 2 tape width); phase: DevicePhase (0 idle,
     * 1 printing, 2 feeding, 3 occupation, 10 print processing); model: PrintCoreModelNumber.
     */
    public static int operationFromStatus(long handle, int demand, int phase, int status, int error, int model) {
        if (error != 0) {
            boolean printing = phase == 1 || phase == 10;
            boolean level3 = model == 1000 || model == 1100 || model == 1200;
            if (printing && demand == 0 && level3 && contains(REPRINT_ERRORS, error)) {
                return REPRINT;
            }
            return contains(OPERATION_MODES, error) ? error : UNKNOWN_ERROR;
        }
        if (phase == 3) {
            return OTHER_USING;
        }
        if (phase == 0) {
            if (status == 0x13) {
                return FIRMWARE_UPDATING;
            }
            if (contains(BUSY_STATUSES, status)) {
                return DEVICE_USING;
            }
            State state = state(handle);
            if (demand == 0 && get(state.parameters, "ParameterKeyTapeWidthConfirmationRequired", 0) == 1) {
                int loaded = tapeWidthFromTWCode(get(state.status, "TW", 0));
                if (loaded != get(state.parameters, "ParameterKeyTapeWidth", 0)) {
                    return TAPE_WIDTH_DIFFERS;
                }
            }
        }
        return CONTINUE;
    }

    /** The printer's TW status code as a PrintCoreTapeWidth value, -1 when unknown. */
    public static int tapeWidthFromTWCode(int code) {
        switch (code) {
            case 0x00: return 0;
            case 0x01: return 1;
            case 0x02: return 2;
            case 0x03: return 3;
            case 0x04: return 4;
            case 0x05: return 5;
            case 0x06: return 6;
            case 0x07: return 7;
            case 0x0B: return 8;
            case 0x0C: return 9;
            case 0x21: return 10;
            case 0x23: return 11;
            default: return -1;
        }
    }

    /** One bit a pixel, dark (luminance below 128) = 1, MSB first, (width + 7) / 8 bytes a row. */
    public static int bitmapToRaster(int width, int height, byte[] luminance, byte[] output) {
        int rowBytes = (width + 7) / 8;
        if (width < 0 || height < 0 || luminance == null || output == null
                || luminance.length < width * height || output.length < rowBytes * height) {
            return -1;
        }
        for (int y = 0; y < height; y++) {
            for (int b = 0; b < rowBytes; b++) {
                int bits = 0;
                for (int i = 0; i < 8; i++) {
                    int x = b * 8 + i;
                    if (x < width && (luminance[y * width + x] & 0xff) < 128) {
                        bits |= 0x80 >> i;
                    }
                }
                output[y * rowBytes + b] = (byte) bits;
            }
        }
        return 0;
    }
}
