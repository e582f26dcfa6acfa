/*
 * Keeps a per-URI count of calls and the user's last answer to a feedback prompt, and saves each
 * tracker as a JSON-like text file in Documents/PromptsData. feedbackPromptTrackerWithURL loads
 * every file in that directory into the static map on first use, then returns the tracker for a
 * URI, creating one if none exists. Each state change (incrementTrackingCount, resetCount,
 * didSelectFeedbackOption) rewrites the file through serialize. Whether to show the prompt depends
 * on three integer resources and the time since lastOpen.
 */
package com.zalnolin.fmslib;

import android.net.Uri;

import com.zalnolin.fmslib.analytics.FMSAnalyticsManager;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class FMSFeedbackPromptTracker {

    public enum MOBLFeedbackOption {
        MOBLFeedbackOptionPositive("Positive"),
        MOBLFeedbackOptionNeutral("Neutral"),
        MOBLFeedbackOptionNegative("Negative"),
        MOBLFeedbackOptionDefer("Later");

        private final String name;

        MOBLFeedbackOption(String name) {
            this.name = name;
        }

        /**
         * Matches the display names such as "Later", not the constant names, and returns null for
         * any other string; a null argument throws from string.equals.
         */
        public static MOBLFeedbackOption getByName(String string) {
            MOBLFeedbackOption option = MOBLFeedbackOptionPositive;
            if (string.equals(option.toString())) {
                return option;
            }
            option = MOBLFeedbackOptionNeutral;
            if (string.equals(option.toString())) {
                return option;
            }
            option = MOBLFeedbackOptionNegative;
            if (string.equals(option.toString())) {
                return option;
            }
            option = MOBLFeedbackOptionDefer;
            if (string.equals(option.toString())) {
                return option;
            }

            return null;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    public static HashMap<Uri, FMSFeedbackPromptTracker> trackerMap = new HashMap<>();

    public static FMSFeedbackPromptTracker feedbackPromptTrackerWithURL(Uri uri) {
        FMSFeedbackPromptTracker tracker;
        // The map is reloaded while it is empty, so with no prompt files on disk each call rescans
        // the directory until one tracker is added.
        if (trackerMap == null || trackerMap.isEmpty()) {
            trackerMap = createMapFromSerializedData();
        }
        tracker = trackerMap.get(uri);
        if (tracker == null) {
            tracker = new FMSFeedbackPromptTracker(uri);
            trackerMap.put(uri, tracker);
        }
        return tracker;
    }

    private static final String DEFAULT_PROMPT_KEY = "Default";
    private static File fileForDocuments() {
        return new File(FMSApplication.getInstance().getFilesDir(), "Documents");
    }

    public static String pathForDocuments() {
        return fileForDocuments().getAbsolutePath();
    }

    public static Uri urlForDocuments() {
        return Uri.fromFile(fileForDocuments());
    }

    public static Uri uriForPrompts() {
        return Uri.withAppendedPath(urlForDocuments(), "PromptsData");
    }

    public static Uri getUri() {
        return Uri.withAppendedPath(uriForPrompts(), DEFAULT_PROMPT_KEY);
    }

    /**
     * Each file becomes a tracker keyed by Uri.fromFile(file), so later lookups only hit these
     * entries when the caller's Uri compares equal to that form.
     */
    private static HashMap<Uri, FMSFeedbackPromptTracker> createMapFromSerializedData() {
        HashMap<Uri, FMSFeedbackPromptTracker> map = new HashMap<>();

        String promptPath = uriForPrompts().getPath();
        Objects.requireNonNull(promptPath);
        File promptFiles = new File(promptPath);
        if (!promptFiles.exists()) {
            promptFiles.mkdirs();
        }
        if (promptFiles.isDirectory()) {
            File[] files = promptFiles.listFiles();
            if (files != null) {
                for (File file : files) {
                    Uri key = Uri.fromFile(file);
                    map.put(key, new FMSFeedbackPromptTracker(Uri.fromFile(file)));
                }
            }
        }
        return map;
    }

    final Uri uri;
    int trackingCount;
    int remindLaterCount;
    MOBLFeedbackOption lastOption;
    Date lastOpen;
    /**
     * The same pattern both writes and parses lastOpen, so changing it makes existing files' dates
     * unreadable; it carries no time zone, so the default zone is used.
     */
    final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

    public FMSFeedbackPromptTracker (Uri url) {
        uri = url;
        trackingCount = 0;
        lastOption = null;

        String path = url.getPath();
        Objects.requireNonNull(path);
        File file = new File(path);
        // Keys that are missing or null keep their defaults (counts 0, no option, no date); a
        // parse error stops reading but keeps fields already read.
        if (file.exists()) {
            try {
                String stringForData = FMSFile.stringFromFile(file);
                JSONObject jsonObject = new JSONObject(stringForData);
                if (jsonObject.has("trackingCount") && !jsonObject.isNull("trackingCount")) {
                    trackingCount = jsonObject.getInt("trackingCount");
                }
                if (jsonObject.has("remindLaterCount") && !jsonObject.isNull("remindLaterCount")) {
                    remindLaterCount = jsonObject.getInt("remindLaterCount");
                }
                if (jsonObject.has("lastOption") && !jsonObject.isNull("lastOption")) {
                    lastOption = MOBLFeedbackOption.getByName(jsonObject.getString("lastOption"));
                }
                if (jsonObject.has("lastOpen") && !jsonObject.isNull("lastOpen")) {
                    lastOpen = dateFormat.parse(jsonObject.getString("lastOpen"));
                }
            }
            catch (Exception exception) {
                // Do nothing
            }
        } else {
            // Writing the defaults right away means the next directory scan finds this tracker.
            serialize();
        }
    }

    /**
     * Returns true when the prompt should be shown. The count is saved before deciding. For
     * example, with no earlier answer and an initial threshold of 5, the fifth call returns true.
     */
    public boolean incrementTrackingCount() {
        Date now = new Date();
        boolean oneMonthSinceLastOpen = false;
        boolean oneYearSinceLastOpen = false;
        if (lastOpen != null) {
            // Both windows stay false while lastOpen is null, so the time-based branches below
            // cannot fire before an answer has been recorded.
            oneMonthSinceLastOpen = (now.getTime() - lastOpen.getTime()) >= TimeUnit.DAYS.toMillis(30);
            oneYearSinceLastOpen = (now.getTime()- lastOpen.getTime()) >= TimeUnit.DAYS.toMillis(365);
        }
        trackingCount += 1;
        serialize();
        int INITIAL_COUNT_THRESHOLD = FMSApplication.getInstance().getResources().getInteger(R.integer.fms_feedback_tracker_initial_threshold);
        int REMIND_LATER_COUNT_THRESHOLD = FMSApplication.getInstance().getResources().getInteger(R.integer.fms_feedback_tracker_remind_later_threshold);
        int REMIND_LATER_LIMIT = FMSApplication.getInstance().getResources().getInteger(R.integer.fms_feedback_tracker_remind_later_reset_threshold);
        if (lastOption == null) {
            return trackingCount >= INITIAL_COUNT_THRESHOLD;
        } else if (lastOption == MOBLFeedbackOption.MOBLFeedbackOptionDefer) {
            // After "Later", the prompt comes back only while deferrals are under the limit,
            // enough calls have been counted, and 30 days have passed since the answer.
            if (remindLaterCount < REMIND_LATER_LIMIT && trackingCount >= REMIND_LATER_COUNT_THRESHOLD && oneMonthSinceLastOpen) {
                return true;
            } else if (remindLaterCount >= REMIND_LATER_LIMIT && oneYearSinceLastOpen) {
                resetCount();
            }
        } else {
            // After a real answer the prompt never returns. After a year the state resets, and the
            // initial threshold applies again.
            if (oneYearSinceLastOpen) {
                resetCount();
            }
        }
        return false;
    }

    public void resetCount() {
        lastOpen = null;
        // Set to 1 rather than 0 so the call that triggered the reset is counted.
        trackingCount = 1;
        remindLaterCount = 0;
        lastOption = null;
        serialize();
    }

    public void didSelectFeedbackOption(MOBLFeedbackOption option) {
        // Any answer restarts the call count and stamps lastOpen, which starts the 30-day and
        // 365-day windows; only repeated "Later" answers build up remindLaterCount.
        trackingCount = 0;
        if (option == MOBLFeedbackOption.MOBLFeedbackOptionDefer) {
            remindLaterCount += 1;
        } else {
            remindLaterCount = 0;
        }
        lastOption = option;
        lastOpen  = new Date();
        serialize();
        FMSAnalyticsManager.addEntry("did-select-feedback-option", "option", option.toString());

    }

    public Uri uri() {
        return uri;
    }

    /**
     * The text is built by hand with unquoted keys and a bare option name. The constructor reads
     * it back with JSONObject, which accepts unquoted keys and single-word values, and a null
     * lastOption is written as null, which the isNull checks skip.
     */
    private void serialize() {
        StringBuilder builder = new StringBuilder();
        builder.append("{");
        builder.append("trackingCount");
        builder.append(":");
        builder.append(trackingCount);
        builder.append(",");
        builder.append("remindLaterCount");
        builder.append(":");
        builder.append(remindLaterCount);
        builder.append(",");
        builder.append("lastOption");
        builder.append(":");
        builder.append(lastOption);
        if (lastOpen != null) {
            builder.append(",");
            builder.append("lastOpen");
            builder.append(":");
            // Quoted, since the time part contains colons
            builder.append(JSONObject.quote(dateFormat.format(lastOpen)));
        }
        builder.append("}");

        String path = uri.getPath();
        Objects.requireNonNull(path);
        File file = new File(path);
        FMSFile.saveStringToFile(file, builder.toString());
    }

    public MOBLFeedbackOption getLastOption() {
        return lastOption;
    }
}
