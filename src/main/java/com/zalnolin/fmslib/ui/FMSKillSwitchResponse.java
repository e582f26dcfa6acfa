package com.zalnolin.fmslib.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The Kill Switch is designed to tell your app to either do nothing or do
 * some variation on aborting, killing, or alerting the user.
 *
 * To use the kill switch response in your app, first get an instance
 * of the client, and then attach a completion to handle the response:
 * client.query(this, new FMSKillSwitchCompletion() {
 *     public void result(Object tag, FMSKillSwitchResponse payload) { ... }
 *     public void error(Object tag, FMSKillSwitchClient.Errors error) { ... }
 * });
 *
 * Then act on the action field of the response.
 *
 * It's up to you what to do in the case of an error.
 */
public class FMSKillSwitchResponse {
    final Actions action;
    String title;
    String message;
    Button[] buttons;
    private FMSAlertController alert;

    public enum Actions {
        ok, alert, abort, kill;

        @Override
        public String toString() {
            switch (this) {
                case ok:
                    return "ok";

                case alert:
                    return "alert";

                case abort:
                    return "abort";

                case kill:
                    return "kill";
            }

            return "error";
        }

        /**
         * Matching is exact and case-sensitive; a null argument throws from the switch instead of
         * returning null.
         */
        static Actions fromString(String action) {
            switch (action) {
                case "ok":
                    return Actions.ok;

                case "alert":
                    return Actions.alert;

                case "abort":
                    return Actions.abort;

                case "kill":
                    return Actions.kill;

                default:
                    return null;
            }
        }
    };

    public enum ButtonTypes {
        cancel, url, reload;

        @Override
        public String toString() {
            switch (this) {
                case cancel:
                    return "cancel";

                case url:
                    return "url";

                case reload:
                    return "reload";
            }

            return "error";
        }

        /**
         * Only url and reload are recognized; an empty or missing type becomes cancel.
         */
        static ButtonTypes fromString(String buttonType) {
            // Unknown button types fall back to cancel.
            return buttonType.equals("url") ? ButtonTypes.url : (buttonType.equals("reload") ? ButtonTypes.reload : ButtonTypes.cancel);
        }
    }

    public static class Button {
        final String label;
        ButtonTypes buttonType;
        Uri url;

        Button(JSONObject payload) throws Exception {
            this.label = payload.optString("label");
            // optString returns an empty string for a missing key, so a missing and an empty label
            // are both rejected.
            if (this.label.equals("")) {
                throw new Exception("Missing label in kill switch button dictionary");
            }

            this.buttonType = ButtonTypes.fromString(payload.optString("type"));
            if (this.buttonType == ButtonTypes.url) {
                String url = payload.optString("url");
                if (url.isEmpty()) {
                    throw new Exception("Can't create URL button without an url parameter from dictionary");
                }
                this.url = Uri.parse(url);
            }
        }

        public String label() {
            return this.label;
        }

        public ButtonTypes buttonType() {
            return this.buttonType;
        }

        public Uri url() {
            return this.url;
        }

        FMSAlertAction alertAction(Activity activity, FMSKillSwitchAlertCompletion completion) {
            FMSAlertAction action;

            switch (buttonType()) {
                case url: {
                    action = new FMSAlertAction(label(), FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleDefault, unused -> {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(url());
                        activity.startActivity(intent);

                        // Wait briefly after opening the URL before completing.
                        // The completion is posted to the main thread after five seconds, so the
                        // thread running the alert action is not blocked.
                        new Handler(Looper.getMainLooper()).postDelayed(() -> completion.completion(this), 5000);
                    });
                }
                break;

                case reload: {
                    action = new FMSAlertAction(label(), FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleDefault, unused -> {
                        completion.completion(this);
                    });
                }
                break;

                case cancel: {
                    action = new FMSAlertAction(label(), FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleCancel, unused -> {
                        completion.completion(this);
                    });
                }
                break;

                // Only reached if a new ButtonTypes value is added without a case; such buttons
                // are then left out of the alert.
                default: {
                    // All cases are handled above.
                    action = null;
                }
            }

            return action;
        }
    }

    FMSKillSwitchResponse(JSONObject payload) throws Exception {
        // optString gives an empty string when the key is missing, which fromString maps to null
        // and so triggers the exception below.
        this.action = Actions.fromString(payload.optString("action"));
        if (this.action == null) {
            throw new Exception("Kill switch payload has missing or unknown action key");
        }

        this.message = payload.optString("message");
        this.title = payload.optString("title");

        JSONArray buttons = payload.optJSONArray("buttons");
        // Any invalid button rejects the whole payload, since the Button constructor throws.
        if (buttons != null) {
            this.buttons = new Button[buttons.length()];
            for (int i = 0; i < buttons.length(); ++i) {
                JSONObject button = buttons.getJSONObject(i);
                this.buttons[i] = new Button(button);
            }
        } else {
            // Only an ok action may omit buttons; every other action needs an alert with at least
            // one button array present, though it may be empty.
            this.buttons = new Button[0];
            if (this.action != Actions.ok) {
                throw new Exception("No buttons returned in kill switch data with action of " + action.toString());
            }
        }
    }

    public Actions action() {
        return this.action;
    }

    public String title() {
        return this.title;
    }

    public String message() {
        return this.message;
    }

    public Button[] buttons() {
        return this.buttons;
    }

    /**
     * Builds an alert for this response with one action per button. When the
     * action is kill, choosing any button moves the task to the back and
     * exits the process.
     *
     * @param activity The activity the alert belongs to.
     * @param completion Called when a button is chosen; may be null.
     * @return FMSAlertController
     */
    public FMSAlertController alert(Activity activity, FMSKillSwitchAlertCompletion completion) {
        // Each call replaces the stored alert that alert() with no arguments returns.
        this.alert = new FMSAlertController(activity, title(), message(), FMSAlertController.FMSAlertControllerStyle.FMSAlertControllerStyleAlert);

        for (Button button : buttons()) {
            FMSAlertAction action = button.alertAction(activity, chosen -> {
                if (completion != null) {
                    completion.completion(chosen);
                }

                // The caller's completion runs before the process exits, so it has a chance to
                // finish its work.
                if (this.action() == Actions.kill) {
                    activity.moveTaskToBack(true);
                    System.exit(0);
                }
            });

            // Buttons whose type maps to no action are skipped, so the alert can have fewer
            // actions than buttons.
            if (action != null) {
                this.alert.addAction(action);
            }
        }

        return this.alert;
    }

    /**
     * Returns null until alert(Activity, completion) has been called.
     */
    public Dialog alert() {
        return this.alert;
    }

}
