/*
 * Logs messages to logcat and appends them to a per-device text file on external storage, all
 * through static state. initLog must run first: it sets the directory, the month and time stamps
 * and the file, and until then writeLog returns at once, so messages reach logcat only. LOG_DEBUG
 * gates every method, w writes only to the file, and each write opens the file in append mode and
 * closes it again.
 */
package com.solrovio.solrovio.util;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 日志工具
 */
public class LOGUtils {

    /**
     * Public and mutable; setting it to false silences both logcat and file output.
     */
    public static boolean LOG_DEBUG = true;
    private static final String logFileName = "test.log";
    private static String logPath = "";
    private static File file;
    private static String tag = "# FireplaceLog #";

    private static String month;
    private static String time;

    public static File initLog(String macAddress) {
        logPath = Environment.getExternalStorageDirectory().getPath() + File
                .separator + "fireplace" + File.separator;
        // month is read only by delOldLog, whose year is compared against log file names.
        SimpleDateFormat monthFormat = new SimpleDateFormat("yyyy-MM");
        month = monthFormat.format(new Date());
        // time is taken once here; writeLog prefixes every line with this same stamp, not the time
        // of each call.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        time = dateFormat.format(new Date());
        String mState = Environment.getExternalStorageState();
        // When storage is not mounted, file keeps its previous value, which is null on a first
        // call, and that value is returned.
        if (mState.equals(Environment.MEDIA_MOUNTED)) {
            // Example name: "2024-05-01 10-20-30_<macAddress>__test.log"; the colons of the time
            // and the address become "-", as external storage refuses ":" in a file name.
            file = new File(logPath + (time + "_" + macAddress).replace(':', '-') + "__" + logFileName);
            // Creates the fireplace directory on first use so FileWriter can create the file.
            if (!file.getParentFile().exists()) {
                file.getParentFile().mkdirs();
            }
        }
        return file;
    }

    public static void v(String tag, String msg) {
        if (LOG_DEBUG) {
            Log.v(tag, msg, null);
            writeLog(msg);
        }
    }

    public static void d(String tag, String msg) {
        if (LOG_DEBUG) {
            Log.d(tag, msg, null);
            writeLog(msg);
        }
    }

    public static void i(String tag, String msg) {
        if (LOG_DEBUG) {
            Log.i(tag, msg, null);
            writeLog(msg);
        }
    }

    public static void w(String msg) {
        if (LOG_DEBUG) {
            writeLog(msg);
        }
    }

    public static void e(String tag, String msg) {
        if (LOG_DEBUG) {
            Log.e(tag, msg, null);
            writeLog(msg);
        }
    }

    public static void wtf(String tag, String msg) {
        if (LOG_DEBUG) {
            Log.wtf(tag, msg, null);
            writeLog(msg);
        }
    }

    private static void writeLog(String msg) {
        if (file == null) return;
        FileWriter fileWriter = null;
        try {
            // Storage is checked again on each write, since it can be unmounted after initLog.
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                // Append mode keeps earlier lines; each line ends with CRLF.
                fileWriter = new FileWriter(file, true);
                fileWriter.append(time).append("   ").append(msg).append("");
                fileWriter.append("\r\n");
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closed in finally so the handle is released even when append throws.
            if (fileWriter != null) {
                try {
                    fileWriter.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 清空上个月的log
     */
    private void delOldLog() {
        try {
            File file = new File(logPath);
            // Only names ending with logFileName are examined.
            String[] filenames = file.list(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    return name.endsWith(logFileName);
                }
            });
            // list returns null when the directory is absent or unreadable, hence the null check.
            if (filenames != null && filenames.length > 0) {
                for (String filename : filenames) {
                    // Only the year of the name's leading date is compared; a name without it
                    // throws, and the catch stops the remaining files too.
                    String[] split = month.split("-");
                    String dirm = split[0];
                    String[] split1 = filename.split("_");
                    String[] split2 = split1[0].split("-");
                    String filem = split2[0];
                    if (Integer.valueOf(dirm) > Integer.valueOf(filem)) {
                        new File(logPath, filename).delete();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


}
