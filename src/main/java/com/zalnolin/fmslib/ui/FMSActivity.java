/*
 * Base activity that forwards each lifecycle callback to the FMSApplication instance and keeps a
 * static record of one resumed activity, read through foregroundActivity().
 */
package com.zalnolin.fmslib.ui;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.zalnolin.fmslib.FMSApplication;

public class FMSActivity extends AppCompatActivity {

    /**
     * Set in onResume only when empty and cleared in onPause only by the activity holding it, so a
     * second activity resuming while the slot is held does not take it over.
     */
    static private FMSActivity foregroundActivity = null;
    static public FMSActivity foregroundActivity() {
        return foregroundActivity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate (savedInstanceState);

        FMSApplication.getInstance().onActivityCreated(this, savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        FMSApplication.getInstance().onActivityDestroyed(this);
    }

    @Override
    protected void onStart() {
        FMSApplication.getInstance().onActivityStarted(this);

        super.onStart();
    }

    @Override
    protected void onStop() {
        FMSApplication.getInstance().onActivityStopped(this);

        super.onStop();
    }

    @Override
    protected void onPause() {
        FMSApplication.getInstance().onActivityPaused(this);

        super.onPause();

        // The check stops a paused activity that never held the slot from clearing another
        // activity's record.
        if (foregroundActivity == this) {
            foregroundActivity = null;
        }
    }

    @Override
    protected void onResume() {
        if (foregroundActivity == null) {
            foregroundActivity = this;
        }

        super.onResume();

        FMSApplication.getInstance().onActivityResumed(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        FMSApplication.getInstance().onActivitySaveInstanceState(this, outState);

        super.onSaveInstanceState(outState);
    }
}
