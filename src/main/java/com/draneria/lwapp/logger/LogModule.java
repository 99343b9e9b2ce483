/*
 * Connects JavaScript and native code to the shared Logger and reads the log files back.
 * JavaScript messages go straight to Logger.log, while the static helpers first build text with
 * toLogMsg; both pass an empty tag. getAllLog reads the files in the external Logs directory from
 * the highest name to the lowest and turns each line into a time, level and message entry. Lines
 * are expected to hold a 13-digit millisecond timestamp, a separator, one level digit, a separator
 * and the message.
 */
package com.draneria.lwapp.logger;

import android.text.TextUtils;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.draneria.lwapp.logger.core.Logger;
import com.draneria.lwapp.logger.core.LogUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class LogModule extends ReactContextBaseJavaModule {

    public LogModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "LogModule";
    }

    /**
     * The level from JavaScript is not range-checked; the default backend replaces an empty or
     * null message with a placeholder.
     */
    @ReactMethod
    public void log(int level, String message) {
        Logger.log(level, "", message, null);
    }

    // 日志级别: 1 debug, 2 error, 3 warning, 4 info
    public static void LogDebug(String msg) {
        Logger.log(1, "", toLogMsg(msg, null), null);
    }

    public static void LogDebug(String msg, Throwable ex) {
        Logger.log(1, "", toLogMsg(msg, ex), null);
    }

    public static void LogError(String msg) {
        Logger.log(2, "", toLogMsg(msg, null), null);
    }

    public static void LogError(String msg, Throwable ex) {
        Logger.log(2, "", toLogMsg(msg, ex), null);
    }

    public static void LogInfo(String msg) {
        Logger.log(4, "", toLogMsg(msg, null), null);
    }

    public static void LogInfo(String msg, Throwable ex) {
        Logger.log(4, "", toLogMsg(msg, ex), null);
    }

    public static void LogWaring(String msg) {
        Logger.log(3, "", toLogMsg(msg, null), null);
    }

    public static void LogWaring(String msg, Throwable ex) {
        Logger.log(3, "", toLogMsg(msg, ex), null);
    }

    /**
     * With a message and an exception, the stack trace follows after ' : '; with only an
     * exception, the trace stands alone; null or empty text becomes a placeholder. Because
     * stackTraceToString returns an empty string for an UnknownHostException chain, message 'x'
     * then yields 'x : '.
     */
    private static String toLogMsg(String str, Throwable e) {

        if (e != null && str != null) {
            str = str + " : " + LogUtils.stackTraceToString(e);
        }

        if (e != null && str == null) {
            str = LogUtils.stackTraceToString(e);
        }

        if (TextUtils.isEmpty(str)) {
            str = "Empty/NULL log message";
        }

        return str;
    }


    /**
     * Resolves with an array of {time, level, message} maps, or with false on the first
     * IOException, which discards the entries already gathered. time is epoch milliseconds written
     * as a decimal string.
     */
    @ReactMethod
    public void getAllLog(String time, Promise promise) {
        File directory = getReactApplicationContext().getExternalFilesDir("Logs");
        String[] filenames = directory.list();
        List<String> list = Arrays.asList(filenames);
        // Sorting ascending and then reversing reads the highest file name first, which assumes
        // that names sort in time order.
        Collections.sort(list);
        Collections.reverse(list);
        long fromTime = Long.parseLong(time);
        WritableArray array = Arguments.createArray();
        // Set once an older line is seen. It stops later files from being opened, but the rest of
        // the current file is still read and newer lines in it are still added.
        boolean recordTimeOutFound = false;
        for (String fileName : list) {
            if (!recordTimeOutFound) {
                try {
                    File file = new File(directory, fileName);
                    FileInputStream inputStream = new FileInputStream(file);
                    InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                    BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                    String line = null;
                    long milliseconds = fromTime;
                    while ((line = bufferedReader.readLine()) != null) {
                        try {
                            // Example: 13 digits, a space, '3', a space and 'disk full' give level
                            // 3 and message 'disk full'. A short line or a non-digit field throws
                            // into the catch below.
                            milliseconds = Long.parseLong(line.substring(0, 13)); // 获取前13位用于日志记录的时间戳
                            int level = Integer.parseInt(line.substring(14, 15)); //获取日志级别
                            String msg = line.substring(16); //获取日志内容

                            if (milliseconds >= fromTime) {

                                WritableMap entry = Arguments.createMap();
                                entry.putString("time", Long.toString(milliseconds));
                                entry.putInt("level", level);
                                entry.putString("message", msg);
                                array.pushMap(entry);
                            } else {
                                recordTimeOutFound = true;
                            }
                        } catch (Exception e){
                            //解析失败的日志使用上一个时间加 1
                            milliseconds = milliseconds + 1;

                            // The raw line is still returned as an error-level entry, whatever
                            // fromTime is. Its time is one millisecond after the last time seen,
                            // or fromTime + 1 if no line has parsed yet, so successive bad lines
                            // get increasing times.
                            WritableMap entry = Arguments.createMap();
                            entry.putString("time", Long.toString(milliseconds));
                            entry.putInt("level", 2); //error
                            entry.putString("message", "本条日志解析失败，日志原始内容 - "+line);
                            array.pushMap(entry);

                        }

                    }
                    bufferedReader.close();
                    inputStreamReader.close();
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    promise.resolve(false);
                    return;
                }

            }
        }
        promise.resolve(array);
    }
}
