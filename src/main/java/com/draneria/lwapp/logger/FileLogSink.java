package com.draneria.lwapp.logger;

import android.content.Context;

import com.draneria.lwapp.logger.core.LogSink;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

/**
 * Appends each entry to a file under the external "Logs" directory as
 * "<13-digit milliseconds> <level digit> <message>", the layout LogModule.getAllLog reads. Each
 * sink writes to a file named for the time it was made, so file names sort by time.
 */
public class FileLogSink implements LogSink {

    private final File mFile;

    public FileLogSink(Context context) {
        // One file per sink, named for its creation time in milliseconds. Two sinks made in the
        // same millisecond share a file.
        mFile = new File(context.getExternalFilesDir("Logs"), System.currentTimeMillis() + ".log");
    }

    @Override
    public void write(int logLevel, String tag, String msg) {
        // The file is opened for append and closed for every entry, so each entry is written out
        // when write returns and no handle is held between entries. %013d pads the time to 13
        // digits, e.g. 5 becomes 0000000000005.
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(mFile, true), StandardCharsets.UTF_8)) {
            // A message that already ends its last line (a stack trace) gets no empty line after it.
            writer.write(String.format("%013d %d %s%s", System.currentTimeMillis(), logLevel, msg,
                    msg.endsWith("\n") ? "" : "\n"));
        } catch (IOException e) {
            // A failed write drops that entry without raising it to the caller.
            e.printStackTrace();
        }
    }

    /**
     * The level is written as one digit.
     */
    @Override
    public boolean isLoggable(int logLevel, String tag) {
        return logLevel >= 0 && logLevel <= 9;
    }
}
