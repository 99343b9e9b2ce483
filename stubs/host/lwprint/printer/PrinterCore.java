// Stand-in for a label printer (a device): its status, its print-stream interpreter and its print
// head. Pages come out as PNG files, feeds and cuts as "printer: ..." lines on standard output.
// Shared by the network end (PrinterStandIn) and the Bluetooth end. Plain Java, no Android classes.
package lwprint.printer;

import com.epson.lwprint.sdk.LWPrintProductInformation;
import com.epson.lwprint.sdk.LWPrintUtil;
import com.epson.lwprint.sdk.core.command.PrintCoreDeviceStatus;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * One printer: model, loaded tape, status and the print stream.
 * <p>
 * Feed it the print-stream bytes as they arrive ({@link #write}), in chunks of any size. It
 * understands {@code ESC '{' n cmd params... sum '}'} frames (job environment C/H/S/D/W, page
 * environment P, print end '@', feed '+', reset '!', status request 'Q'), raster rows
 * {@code ESC '.' 00 00 00 01 wL wH} + packed row, and form feed 0C which ends a page.
 * <p>
 * Status: ST is 2 (printing) from the first page environment of a job until about 800 ms after
 * print end, 1 (feeding) for about 800 ms after a feed, otherwise 0; ST is 0 while an error
 * stands. ER is the device error code (a {@link PrintCoreDeviceStatus} value). PP counts the
 * pages printed since the last job environment.
 * <p>
 * Errors: {@link #setError} sets one that stands until {@link #clearError}; {@link
 * #setErrorAfterPages} arms one that strikes once, when a job starts the page after that many
 * printed pages, and lasts until the next {@link #softReset}. An error aborts the running job:
 * its remaining data is dropped. A soft reset also aborts the running job.
 * <p>
 * Pages: each printed page is written to the output folder as page-NNN.png (numbered over the
 * printer's life, so a resumed job adds to them), one pixel a dot, the label as read: width = the
 * raster rows received, height = the dots of a row. {@link #getPages} and {@link #waitForPages}
 * tell what has been printed, {@link #getLog} what has been logged.
 * <p>
 * A transport end (network, Bluetooth) passes every byte of the print stream to {@link #write};
 * the status request and reset frames reach it through {@link #setStatusRequestListener} and
 * {@link #setResetListener} (called on the writing thread, outside the printer's lock, after the
 * frames before them have been carried out). It answers status with {@link #statusValues},
 * {@link #statusText} or {@link #statusBytes}. The network end calls {@link #softReset} itself.
 * <p>
 * All public methods are thread safe.
 */
public class PrinterCore {

    /** Told when the stream carries a status request {@code ESC '{' 05 'Q' mode 00 sum '}'}. */
    public interface StatusRequestListener {
        /** @param mode 0 = send one status now (and stop repeating), 5 = keep sending status while printing */
        void onStatusRequest(int mode);
    }

    /** How long the printer keeps printing after print end, and feeding after a feed. */
    public static final long BUSY_MILLIS = 800;
    /** How long a soft reset takes. */
    public static final long RESET_MILLIS = 50;

    private final String mModel;
    private final int mStatusLength;
    private final int mTapeCode;
    private final File mOut;

    private final ByteArrayOutputStream mPending = new ByteArrayOutputStream();
    private final List<File> mPages = new ArrayList<>();
    private final List<String> mLog = new ArrayList<>();

    private StatusRequestListener mStatusRequestListener;
    private Runnable mResetListener;

    // errors
    private int mStandingError;
    private int mJobError;
    private int mErrorAfterPages = -1;
    private int mErrorAfterPagesCode;

    // job
    private boolean mDiscarding;
    private int mTapeCut;
    private int mHalfCut;
    private int mPrintedPages;
    private boolean mPrinting;
    private long mPrintEndAt;
    private long mFeedingUntil;
    private long mResetDoneAt;

    // page being received
    private int mPageRows;
    private int mPageDots;
    private List<byte[]> mRows;

    /**
     * @param model  a model name LWPrintProductInformation knows, e.g. LW-600P or LW-1000P
     * @param tapeMm width of the loaded tape in mm (4, 6, 9, 12, 18, 24, 36, 50, 100; 0 = no tape)
     * @param out    folder the printed pages go to (created when missing)
     */
    public PrinterCore(String model, int tapeMm, File out) {
        mStatusLength = new LWPrintProductInformation().getStatusLengthForModel(model);
        if (mStatusLength == 0) {
            throw new IllegalArgumentException("unknown model " + model);
        }
        mModel = model;
        mTapeCode = tapeCode(tapeMm);
        mOut = out;
        out.mkdirs();
    }

    /** The printer's TW status code for a tape width in mm. */
    public static int tapeCode(int tapeMm) {
        switch (tapeMm) {
            case 0: return 0x00;
            case 4: return 0x01;
            case 6: return 0x02;
            case 9: return 0x03;
            case 12: return 0x04;
            case 18: return 0x05;
            case 24: return 0x06;
            case 36: return 0x07;
            case 50: return 0x21;
            case 100: return 0x23;
            default: throw new IllegalArgumentException("no tape of " + tapeMm + " mm");
        }
    }

    /**
     * An error code by name: a PrintCoreDeviceStatus name or a unique start of it without the
     * prefix, any case (e.g. "cover", "TapeEnd", "notape"), or a hex code ("21", "0x21").
     */
    public static int errorCode(String name) {
        String lower = name.toLowerCase(Locale.ROOT);
        int found = -1;
        for (PrintCoreDeviceStatus status : PrintCoreDeviceStatus.values()) {
            String candidate = status.name().substring("PrintCoreDeviceStatus".length()).toLowerCase(Locale.ROOT);
            if (status.getIntValue() != 0 && candidate.startsWith(lower)) {
                if (found >= 0) {
                    throw new IllegalArgumentException("ambiguous error " + name);
                }
                found = status.getIntValue();
            }
        }
        if (found >= 0) {
            return found;
        }
        return Integer.parseInt(lower.startsWith("0x") ? lower.substring(2) : lower, 16);
    }

    public String getModel() {
        return mModel;
    }

    public File getOutputFolder() {
        return mOut;
    }

    public synchronized void setStatusRequestListener(StatusRequestListener listener) {
        mStatusRequestListener = listener;
    }

    /** Run after every soft reset (from the stream's reset frame or {@link #softReset}). */
    public synchronized void setResetListener(Runnable listener) {
        mResetListener = listener;
    }

    /** Sets an error that stands (and aborts any job) until {@link #clearError}. */
    public synchronized void setError(int code) {
        mStandingError = code;
        if (code != 0) {
            abortJob("error " + hex(code));
        }
    }

    /** Clears the error set by {@link #setError}. */
    public synchronized void clearError() {
        mStandingError = 0;
        log("error cleared");
    }

    /**
     * Arms a one-time error: when a job starts page {@code pages + 1} the error strikes, that page
     * and the rest of the job are dropped, and the error stays until the next soft reset.
     */
    public synchronized void setErrorAfterPages(int pages, int code) {
        mErrorAfterPages = pages;
        mErrorAfterPagesCode = code;
    }

    /** ER: the current device error, 0 when none. */
    public synchronized int getError() {
        return mStandingError != 0 ? mStandingError : mJobError;
    }

    /** ST: 0 idle, 1 feeding, 2 printing. */
    public synchronized int getStatus() {
        if (getError() != 0) {
            return 0;
        }
        long now = System.currentTimeMillis();
        if (mPrinting) {
            if (mPrintEndAt == 0 || now < mPrintEndAt + BUSY_MILLIS) {
                return 2;
            }
            mPrinting = false;
        }
        return now < mFeedingUntil ? 1 : 0;
    }

    /** TW: the loaded tape's code. */
    public int getTapeCode() {
        return mTapeCode;
    }

    /**
     * The status values by their two-letter keys, in the order ST, ER, TW, TR, EI, TO, IR, RR, EJ,
     * PP, ER2, EI2, EJ2 (what a 64-byte Bluetooth status block or the network status carries).
     */
    public synchronized Map<String, Integer> statusValues() {
        Map<String, Integer> values = new LinkedHashMap<>();
        int error = getError();
        values.put("ST", getStatus());
        values.put("ER", error);
        values.put("TW", mTapeCode);
        values.put("TR", 0);
        values.put("EI", 0);
        values.put("TO", 0);
        values.put("IR", 0);
        values.put("RR", 0);
        values.put("EJ", 0);
        values.put("PP", mPrintedPages);
        values.put("ER2", error);
        values.put("EI2", 0);
        values.put("EJ2", 0);
        return values;
    }

    /** "ST:02 ER:00 TW:04 TR:00 EI:00 TO:00 IR:00 RR:00 EJ:00": the text of a Bluetooth status block. */
    public synchronized String statusText() {
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, Integer> entry : statusValues().entrySet()) {
            if (entry.getKey().length() == 2 && !entry.getKey().equals("PP")) {
                text.append(text.length() > 0 ? " " : "").append(entry.getKey()).append(':')
                        .append(String.format("%02X", entry.getValue() & 0xff));
            }
        }
        return text.toString();
    }

    /** The network status reply body: the model's status length (8 or 20) in bytes, as AccessManager.parseStatusFromLwStatus reads them. */
    public synchronized byte[] statusBytes() {
        Map<String, Integer> values = statusValues();
        byte[] data = new byte[mStatusLength];
        data[1] = (byte) (int) values.get("ST");
        data[2] = (byte) (int) values.get("ER");
        data[3] = (byte) (int) values.get("TW");
        data[4] = (byte) (int) values.get("TR");
        data[5] = (byte) (int) values.get("EI");
        if (mStatusLength >= 12) {
            data[8] = (byte) (int) values.get("TO");
            data[9] = (byte) (int) values.get("IR");
            data[10] = (byte) (int) values.get("RR");
            data[11] = (byte) (int) values.get("EJ");
        }
        if (mStatusLength >= 20) {
            int pp = values.get("PP");
            data[12] = (byte) (pp >> 8);
            data[13] = (byte) pp;
            data[14] = (byte) (int) values.get("ER2");
            data[15] = (byte) (int) values.get("EI2");
            data[16] = (byte) (int) values.get("EJ2");
        }
        return data;
    }

    /**
     * Soft reset: aborts the running job (the rest of its data is dropped until the next job or
     * feed), clears an error that struck mid-job, and completes after {@link #RESET_MILLIS}.
     */
    public void softReset() {
        Runnable listener;
        synchronized (this) {
            abortJob("soft reset");
            mJobError = 0;
            mFeedingUntil = 0;
            mResetDoneAt = System.currentTimeMillis() + RESET_MILLIS;
            listener = mResetListener;
        }
        if (listener != null) {
            listener.run();
        }
    }

    /** Whether the last soft reset has completed. */
    public synchronized boolean isResetComplete() {
        return System.currentTimeMillis() >= mResetDoneAt;
    }

    /** The page files printed so far, in order. */
    public synchronized List<File> getPages() {
        return new ArrayList<>(mPages);
    }

    /** Waits until at least {@code count} pages have been printed; false on timeout. */
    public synchronized boolean waitForPages(int count, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (mPages.size() < count) {
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                return false;
            }
            wait(left);
        }
        return true;
    }

    /** Takes print-stream bytes; whole commands are carried out, a partial one waits for the rest. */
    public void write(byte[] data, int offset, int length) {
        List<Integer> requests = new ArrayList<>();
        boolean reset = false;
        synchronized (this) {
            mPending.write(data, offset, length);
            byte[] buffer = mPending.toByteArray();
            int position = 0;
            while (position < buffer.length) {
                int used = parse(buffer, position, requests);
                if (used == 0) {
                    break;
                }
                if (used < 0) { // reset frame
                    used = -used;
                    reset = true;
                }
                position += used;
                if (reset) {
                    break;
                }
            }
            mPending.reset();
            mPending.write(buffer, position, buffer.length - position);
        }
        // Hooks run outside the lock: they may answer with the status.
        StatusRequestListener listener;
        synchronized (this) {
            listener = mStatusRequestListener;
        }
        for (int mode : requests) {
            if (listener != null) {
                listener.onStatusRequest(mode);
            }
        }
        if (reset) {
            softReset();
            write(new byte[0], 0, 0); // the data after the reset frame
        }
    }

    /** Parses one item at position: bytes used, 0 when incomplete, minus the bytes used for a reset frame. */
    private int parse(byte[] b, int p, List<Integer> requests) {
        int left = b.length - p;
        int first = b[p] & 0xff;
        if (first == 0x0C) {
            formFeed();
            return 1;
        }
        if (first != 0x1B) {
            log("unexpected byte " + hex(first));
            return 1;
        }
        if (left < 2) {
            return 0;
        }
        if (b[p + 1] == '.') {
            if (left < 8) {
                return 0;
            }
            int dots = (b[p + 6] & 0xff) | (b[p + 7] & 0xff) << 8;
            int size = 8 + (dots + 7) / 8;
            if (left < size) {
                return 0;
            }
            rasterRow(dots, Arrays.copyOfRange(b, p + 8, p + size));
            return size;
        }
        if (b[p + 1] != '{') {
            log("unexpected escape " + hex(b[p + 1] & 0xff));
            return 2;
        }
        if (left < 3) {
            return 0;
        }
        int n = b[p + 2] & 0xff;
        if (left < 3 + n) {
            return 0;
        }
        int size = 3 + n;
        if (n < 3 || b[p + size - 1] != '}') {
            log("bad frame " + hex(b, p, size));
            return size;
        }
        int cmd = b[p + 3] & 0xff;
        int sum = cmd;
        int[] params = new int[n - 3];
        for (int i = 0; i < params.length; i++) {
            params[i] = b[p + 4 + i] & 0xff;
            sum += params[i];
        }
        if ((sum & 0xff) != (b[p + size - 2] & 0xff)) {
            log("bad checksum " + hex(b, p, size));
            return size;
        }
        switch (cmd) {
            case 'C': case 'H': case 'S': case 'D': case 'W':
                jobEnvironment(cmd, params);
                break;
            case 'P':
                pageEnvironment(params);
                break;
            case '@':
                printEnd();
                break;
            case '+':
                feed(params.length > 0 ? params[0] : 0);
                break;
            case '!':
                return -size;
            case 'Q':
                requests.add(params.length > 0 ? params[0] : 0);
                break;
            default:
                log("unknown command " + hex(b, p, size));
        }
        return size;
    }

    private void jobEnvironment(int cmd, int[] params) {
        if (params.length != 1) {
            log("bad job environment " + (char) cmd);
            return;
        }
        if (cmd == 'C') { // the first of the job environment commands: a new job
            mDiscarding = false;
            mPrintedPages = 0;
            mPrinting = false;
            mPrintEndAt = 0;
            mTapeCut = params[0];
            mHalfCut = 0;
        } else if (cmd == 'H') {
            mHalfCut = params[0];
        }
    }

    private void pageEnvironment(int[] params) {
        if (mDiscarding || getError() != 0) {
            return;
        }
        if (params.length != 7) {
            log("bad page environment");
            return;
        }
        if (mErrorAfterPages >= 0 && mPrintedPages >= mErrorAfterPages) {
            mErrorAfterPages = -1;
            mJobError = mErrorAfterPagesCode;
            abortJob("error " + hex(mJobError) + " after " + mPrintedPages + " pages");
            return;
        }
        mPageRows = params[0] | params[1] << 8;
        mPageDots = params[2] | params[3] << 8;
        mRows = new ArrayList<>();
        mPrinting = true;
        mPrintEndAt = 0;
    }

    private void rasterRow(int dots, byte[] row) {
        if (mRows == null || mDiscarding || getError() != 0) {
            return;
        }
        if (dots != mPageDots) {
            log("raster row of " + dots + " dots on a page of " + mPageDots);
        }
        mRows.add(row);
    }

    private void formFeed() {
        if (mRows == null || mDiscarding || getError() != 0) {
            return;
        }
        List<byte[]> rows = mRows;
        mRows = null;
        if (rows.size() != mPageRows) {
            log("page announced " + mPageRows + " rows, got " + rows.size());
        }
        // The label as read: one column a raster row; the first dot of a row is the bottom.
        int width = Math.max(rows.size(), 1);
        BufferedImage image = new BufferedImage(width, Math.max(mPageDots, 1), BufferedImage.TYPE_BYTE_BINARY);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        g.dispose();
        int black = 0xff000000;
        for (int x = 0; x < rows.size(); x++) {
            byte[] row = rows.get(x);
            for (int dot = 0; dot < mPageDots && dot / 8 < row.length; dot++) {
                if ((row[dot / 8] & (0x80 >> (dot % 8))) != 0) {
                    image.setRGB(x, mPageDots - 1 - dot, black);
                }
            }
        }
        File file = new File(mOut, String.format("page-%03d.png", mPages.size() + 1));
        try {
            ImageIO.write(image, "png", file);
        } catch (IOException e) {
            log("cannot write " + file + ": " + e);
        }
        mPrintedPages++;
        mPages.add(file);
        log("page " + mPrintedPages + " of the job, " + rows.size() + " x " + mPageDots + " dots -> " + file);
        if (mTapeCut == 0) {
            log("cut");
        } else if (mHalfCut != 0) {
            log("half cut");
        }
        notifyAll();
    }

    private void printEnd() {
        if (mDiscarding || getError() != 0) {
            return;
        }
        mRows = null;
        mPrintEndAt = System.currentTimeMillis();
        log("print end, " + mPrintedPages + " pages");
        if (mTapeCut == 1) {
            log("cut");
        }
    }

    private void feed(int cut) {
        if (getError() != 0) {
            log("feed refused, error " + hex(getError()));
            return;
        }
        mDiscarding = false;
        mFeedingUntil = System.currentTimeMillis() + BUSY_MILLIS;
        log(cut == 0 ? "feed" : "feed and cut");
    }

    private void abortJob(String why) {
        if ((mPrinting && mPrintEndAt == 0) || mRows != null) {
            log("job aborted (" + why + ") after " + mPrintedPages + " pages");
        } else if (why.startsWith("error")) {
            log(why);
        }
        mDiscarding = true;
        mRows = null;
        mPrinting = false;
    }

    private static String hex(int value) {
        return String.format("0x%02X", value);
    }

    private static String hex(byte[] b, int offset, int length) {
        return LWPrintUtil.toHexString(Arrays.copyOfRange(b, offset, offset + length));
    }

    /** Prints "printer: message" and keeps it for {@link #getLog}. */
    synchronized void log(String message) {
        mLog.add(message);
        System.out.println("printer: " + message);
    }

    /** What the printer has logged so far (the lines without "printer: "). */
    public synchronized List<String> getLog() {
        return new ArrayList<>(mLog);
    }
}
