/*
 * Sends every message to logcat and also appends messages at or above the configured severity to
 * rotating text files under the app's FMSLog folder. The e, d, i and v methods all funnel into
 * log, which picks the logcat call, filters by getMinimumLogLevel and passes the text to
 * writeMessageToFile. File 0 always takes new lines. Once it nears getMaxFileLength, rotateFiles
 * moves it into slots 1 to n-1, where n is getNumberOfFiles; getLogs and getLogFiles read slot 1
 * upward and file 0 last. All limits live in the default FMSPreferences store.
 */
package com.zalnolin.fmslib;

import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Objects;

public class FMSLog {
    /**
     * Priority grows as severity falls, from ERROR 1 to VERBOSE 4. A message reaches the file when
     * its priority is at most the minimum log level, so a level of 2 keeps only ERROR and INFO.
     */
    public enum LogType {
        ERROR(1),
        INFO(2),
        DEBUG(3),
        VERBOSE(4);

        private final int priority;

        LogType(int logPriority) {
            priority = logPriority;
        }

        public int getPriority() {
            return priority;
        }
    }

    private static final String MINIMUM_LOG_LEVEL_PREF_KEY = "FMSLog/minLogLevel";
    private static final String FILE_NUMBER_PREF_KEY = "FMSLog/fileNumber";
    private static final String MAX_LENGTH_PREF_KEY = "FMSLog/maxLength";
    /**
     * The lowest file count getNumberOfFiles will return.
     */
    private static final long DEFAULT_MAX_FILE_SIZE = 3;
    private static final long DEFAULT_MAX_FILE_LENGTH = 1048576;  // 1 MB
    /**
     * DEBUG's priority, so by default ERROR, INFO and DEBUG reach the file, while VERBOSE reaches
     * logcat only.
     */
    private static final long DEFAULT_MINIMUM_LOG_LEVEL = 3;
    /**
     * Relative to the app files directory; %d is the slot number, 0 being the file currently
     * written.
     */
    private static final String LOG_PATH = "FMSLog/fmsLog.%d.txt";
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    ////////////////////////////////////////////////////////////////////////////////////
    //
    // Getters and setters
    //
    ////////////////////////////////////////////////////////////////////////////////////

    public static long getMaxFileLength() {
        String prefsName = FMSPreferences.DEFAULT_PREFERENCES_NAME;
        long length = FMSPreferences.preferenceLong(prefsName, MAX_LENGTH_PREF_KEY);
        // A stored 0 counts as unset and gives the 1 MB default.
        return length == 0 ? DEFAULT_MAX_FILE_LENGTH : length;
    }

    public static void setMaxFileLength(long length) {
        String prefsName = FMSPreferences.DEFAULT_PREFERENCES_NAME;
        FMSPreferences.setPreferenceLong(prefsName, MAX_LENGTH_PREF_KEY, length);
    }

    public static long getMinimumLogLevel() {
        String prefsName = FMSPreferences.DEFAULT_PREFERENCES_NAME;
        long logLevel = FMSPreferences.preferenceLong(prefsName, MINIMUM_LOG_LEVEL_PREF_KEY);
        // A stored 0 counts as unset and gives DEBUG's level, 3.
        return logLevel == 0 ? DEFAULT_MINIMUM_LOG_LEVEL : logLevel;
    }

    public static void setMinimumLogLevel(long minimumLogLevel) {
        String prefsName = FMSPreferences.DEFAULT_PREFERENCES_NAME;
        FMSPreferences.setPreferenceLong(prefsName, MINIMUM_LOG_LEVEL_PREF_KEY, minimumLogLevel);
    }

    public static long getNumberOfFiles() {
        String prefsName = FMSPreferences.DEFAULT_PREFERENCES_NAME;
        long length = FMSPreferences.preferenceLong(prefsName, FILE_NUMBER_PREF_KEY);
        // Values below 3, including an unset 0, become 3. The floor matters to rotateFiles: with
        // at least 3 files its shifting loop runs at least once, so file 0 is always moved aside.
        return length < DEFAULT_MAX_FILE_SIZE ? DEFAULT_MAX_FILE_SIZE : length;
    }

    public static void setNumberOfFiles(long numberOfFiles) {
        String prefsName = FMSPreferences.DEFAULT_PREFERENCES_NAME;
        FMSPreferences.setPreferenceLong(prefsName, FILE_NUMBER_PREF_KEY, numberOfFiles);
        // Old files are wiped because slot numbers depend on the count; files in slots beyond a
        // smaller count would never be read or rotated again.
        clearLogsFolder();
    }

    ////////////////////////////////////////////////////////////////////////////////////
    //
    // Logging
    //
    ////////////////////////////////////////////////////////////////////////////////////

    public static void e(String message) {
        log(message, LogType.ERROR, null);
    }

    public static void e(String message, Throwable throwable) {
        log(message, LogType.ERROR, throwable);
    }

    public static void d(String message) {
        log(message, LogType.DEBUG, null);
    }

    public static void i(String message) {
        log(message, LogType.INFO, null);
    }

    public static void i(String message, Throwable throwable) {
        log(message, LogType.INFO, throwable);
    }

    public static void v(String message) {
        log(message, LogType.VERBOSE, null);
    }

    /**
     * Every message reaches logcat, but only ERROR passes the throwable to logcat, so an INFO
     * throwable appears in the file text alone. For the file copy, the throwable's message and at
     * most its first 10 stack frames are appended on separate lines, each as '    at Class.method
     * (File.java:42)'.
     */
    private static void log(String message, LogType logType, Throwable throwable) {
        if (logType == LogType.VERBOSE) {
            Log.v(FMSApplication.APP_LOG_TAG, message);
        } else if (logType == LogType.ERROR) {
            if (throwable == null) {
                Log.e(FMSApplication.APP_LOG_TAG, message);
            } else {
                Log.e(FMSApplication.APP_LOG_TAG, message, throwable);
            }
        } else if (logType == LogType.INFO) {
            Log.i(FMSApplication.APP_LOG_TAG, message);
        } else if (logType == LogType.DEBUG) {
            Log.d(FMSApplication.APP_LOG_TAG, message);
        }

        if (logType.getPriority() <= getMinimumLogLevel()) {
            if (throwable != null) {
                StringBuilder messageBuilder = new StringBuilder(message);
                String errorMessage = throwable.getMessage();
                if (errorMessage != null) {
                    messageBuilder.append("\n");
                    messageBuilder.append(errorMessage);
                }

                StackTraceElement[] stackTraceElements = throwable.getStackTrace();
                int count = Math.min(10, stackTraceElements.length);
                for (int i = 0; i < count; i++) {
                    StackTraceElement element = stackTraceElements[i];
                    messageBuilder.append("\n    at " + element.getClassName() + "." + element.getMethodName() +
                            " (" + element.getFileName() + ":" + element.getLineNumber() + ")");
                }

                message = messageBuilder.toString();
            }

            writeMessageToFile(message, logType);
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////
    //
    // Writing to files
    //
    ////////////////////////////////////////////////////////////////////////////////////

    private static void writeMessageToFile(String message, LogType logType) {
        File file = getCurrentLogFile();
        appendLog(file, message, logType);
    }

    /**
     * Rotates once file 0 is within 100 bytes of the limit, e.g. at 1048476 bytes with the 1 MB
     * default, then returns the fresh empty file 0 that getZeroFile creates. The check comes
     * before the append, so one long message can still carry the file past the limit.
     */
    private static File getCurrentLogFile() {
        File file = getZeroFile();
        if (file.length() >= getMaxFileLength() - 100) {
            rotateFiles(file);
            file = getZeroFile();
        }

        return file;
    }

    /**
     * Opens in append mode and writes one record: timestamp, a space, the level name, '/ ' and the
     * message, then a newline. A multi-line message keeps its inner newlines. Errors are printed
     * and the message is lost.
     */
    private static void appendLog(File file, String message, LogType logType) {
        try {
            BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(file, true));
            bufferedWriter.append(dateFormat.format(new Date()));
            bufferedWriter.append(" ");
            bufferedWriter.append(logType.name());
            bufferedWriter.append("/ ");
            bufferedWriter.append(message);
            bufferedWriter.newLine();
            bufferedWriter.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates the FMSLog folder and an empty file 0 when missing, which is how a new file 0
     * appears after each rotation.
     */
    private static File getZeroFile() {
        File file = new File(FMSApplication.getInstance().getFilesDir(), String.format(LOG_PATH, 0));
        if (!file.exists()) {
            try {
                if (!Objects.requireNonNull(file.getParentFile()).exists()) {
                    file.getParentFile().mkdirs();
                }

                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return file;
    }

    /**
     * First moves file 0 into the lowest slot from 1 to n-1 that is missing or empty. When all
     * slots are full, each slot i from 2 up is renamed to i-1, and file 0 then goes into the last
     * slot. With n = 3, the first rotation moves 0 to 1, the second 0 to 2, and the third 2 to 1
     * and then 0 to 2.
     */
    private static void rotateFiles(File file) {
        boolean renamed = false;
        for (int i = 1; i < getNumberOfFiles() && !renamed; i++) {
            File dest = new File(FMSApplication.getInstance().getFilesDir(), String.format(LOG_PATH, i));
            if (!dest.exists() || dest.length() < 1) {
                file.renameTo(dest);
                renamed = true;
            }
        }

        if (!renamed) {
            for (int i = 2; i < getNumberOfFiles(); i++) {
                File src = new File(FMSApplication.getInstance().getFilesDir(), String.format(LOG_PATH, i));
                File dest = new File(FMSApplication.getInstance().getFilesDir(), String.format(LOG_PATH, i - 1));
                src.renameTo(dest);

                // If this is the last file, rotate the first (zeroth) file
                if (i == getNumberOfFiles() - 1) {
                    src = new File(FMSApplication.getInstance().getFilesDir(), String.format(LOG_PATH, 0));
                    dest = new File(FMSApplication.getInstance().getFilesDir(), String.format(LOG_PATH, i));
                    src.renameTo(dest);
                }
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////
    //
    // Reading the files
    //
    ////////////////////////////////////////////////////////////////////////////////////

    public static String getLogs() {
        // Concatenates slots 1 to n-1 and then file 0, which under rotateFiles' ordering runs from
        // oldest to newest, joining lines with the platform separator. Returns '' when the folder
        // is missing or empty. An unreadable older file is skipped with a printed trace, and a
        // failure on file 0 is ignored.
        File logFolder = getLogDir();
        if (!logFolder.exists()) return "";

        File[] logFiles = logFolder.listFiles();
        if (logFiles == null || logFiles.length == 0) return "";

        StringBuilder stringBuilder = new StringBuilder();
        String lineSeparator = System.getProperty("line.separator");

        for (int i = 1; i < getNumberOfFiles(); i++) {
            try {
                File file = new File(FMSApplication.getInstance().getFilesDir(), String.format(LOG_PATH, i));
                if (file.exists()) {
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
                    String line;
                    while ((line = bufferedReader.readLine()) != null) {
                        stringBuilder.append(line).append(lineSeparator);
                    }

                    bufferedReader.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Append the current logs last
        File file = new File(FMSApplication.getInstance().getFilesDir(), String.format(LOG_PATH, 0));
        try {
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                stringBuilder.append(line).append(lineSeparator);
            }

            bufferedReader.close();
        } catch (Exception e) {
        }

        return stringBuilder.toString();
    }

    /**
     * Uses the same order as getLogs but returns only the files that exist, without reading them;
     * the list is empty when none do.
     */
    public static ArrayList<File> getLogFiles() {
        ArrayList<File> logFiles = new ArrayList<>();

        for (int i = 1; i < getNumberOfFiles(); i++) {
            File file = new File(FMSApplication.getInstance().getFilesDir(), String.format(LOG_PATH, i));
            if (file.exists()) logFiles.add(file);
        }

        // Append the current logs last
        File file = new File(FMSApplication.getInstance().getFilesDir(), String.format(LOG_PATH, 0));
        if (file.exists()) logFiles.add(file);

        return logFiles;
    }

    /**
     * Describes the folder as 'name:size ' pairs, e.g. 'fmsLog.0.txt:512 fmsLog.1.txt:1048480 ',
     * with a trailing space. The order follows File.list and is not sorted.
     */
    private static String getListOfLogFiles() {
        File logFolder = getLogDir();
        if (!logFolder.exists()) return "";

        File[] logFiles = logFolder.listFiles();
        if (logFiles == null || logFiles.length == 0) return "";

        StringBuilder stringBuilder = new StringBuilder();

        String[] currentFiles = logFolder.list();
        if (currentFiles != null) {
            File current;
            for (String file : currentFiles) {
                current = new File(logFolder, file);
                stringBuilder.append(current.getName()).append(":").append(current.length());
                stringBuilder.append(" ");
            }
        }

        return stringBuilder.toString();
    }

    private static void clearLogsFolder() {
        File logsFolder = getLogDir();
        // A plain delete() fails on a non-empty folder, so remove the contents too.
        FMSFile.deleteFiles(logsFolder);
        // Recreated empty so that getZeroFile and later writes find the folder in place.
        logsFolder.mkdirs();
    }

    private static File getLogDir() {
        return new File(FMSApplication.getInstance().getFilesDir(), "FMSLog");
    }
}
