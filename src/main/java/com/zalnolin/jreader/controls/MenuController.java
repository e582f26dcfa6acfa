/*
 * Drives a floating PDF menu of library, previous, next and thumbnail buttons that fades in and
 * out and can hide itself after a delay. Prev and next forward to the listener and restart a
 * five-second timer. When the timer fires on its background thread, the toggle is posted to a
 * Handler created on the UI thread. showHideMenu toggles visibility and disables or enables the
 * buttons with it, while showMenu and hideMenu change only the fade and the isVisible flag.
 */
package com.zalnolin.jreader.controls;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.animation.AlphaAnimation;

import com.zalnolin.fmslib.ui.FMSDebouncingOnClickListener;
import com.zalnolin.jreader.R;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Created to manage menu buttons(prev/next & fragments buttons), their handling and listeners
 */
public class MenuController {
    private final View layoutMenu;
    /**
     * Tracks the state the fade animations last set; the view itself is never hidden or removed.
     */
    private boolean isVisible;
    private Timer menuDisappearanceTimer;
    private Handler viewHandler;
    final iOnNextPrevListener listener;

    public interface iOnNextPrevListener {
        void  onPrevClick();
        void onNextClick();
        void onThumbMenuClick();
    }


    public MenuController(final Context context, View mainFrame, iOnNextPrevListener listener){
        this.listener = listener;
        ((Activity)context).runOnUiThread(() -> viewHandler = new Handler());
        layoutMenu = mainFrame.findViewById(R.id.TableLayout01_PDFVIewSection);
        // Returning true consumes every touch on the menu area so it does not reach the views
        // underneath.
        layoutMenu.setOnTouchListener((view, motionEvent) -> true);
        isVisible = true;
        menuDisappearanceTimerRun();




        View lib = layoutMenu.findViewById(R.id.ImageButton01_Lib);
        if (lib != null) {
            lib.setOnClickListener(new FMSDebouncingOnClickListener() {
                @Override
                public void doClick(final View v) {
                    hideMenu();
                }
            });
        }


        View prev = layoutMenu.findViewById(R.id.ImageButton01_previus);
        if (prev != null) {
            prev.setOnClickListener(new FMSDebouncingOnClickListener() {
                @Override
                public void doClick(final View v) {
                    listener.onPrevClick();
                    // Restarting the countdown keeps the menu up for five seconds after the last
                    // tap.
                    menuDisappearanceTimerRun();
                }
            });
        }
        View next = layoutMenu.findViewById(R.id.ImageButton01_next);
        if (next != null) {
            next.setOnClickListener(new FMSDebouncingOnClickListener() {
                @Override
                public void doClick(final View v) {
                    listener.onNextClick();
                    menuDisappearanceTimerRun();

                }
            });
        }
        View thumb = layoutMenu.findViewById(R.id.ImageButton01_thumbnails);
        if (thumb != null) {
            thumb.setOnClickListener(new FMSDebouncingOnClickListener() {
                @Override
                public void doClick(final View v) {
                    listener.onThumbMenuClick();
                }
            });
        }


    }
    public void menuDisappearanceTimerRun(){
        if (menuDisappearanceTimer != null) {
            menuDisappearanceTimer.cancel();
        }
        // Auto-hide is active only when this resource string equals "1"; otherwise the old timer
        // is still cancelled and no new one is scheduled.
        boolean enableTimer = layoutMenu.getContext().getResources().getString(R.string.pdf_timers_enable).equals("1");
        if (enableTimer) {
            menuDisappearanceTimer = new Timer();
            // Fires once after 5000 ms. Because it toggles, it hides a visible menu and shows a
            // hidden one.
            menuDisappearanceTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // toggle the menu on the UI thread
                    viewHandler.post(() -> showHideMenu());
                }
            }, 5000);
        }
    }
    public void cancelMenuTimer(){
        if (menuDisappearanceTimer != null) {
            menuDisappearanceTimer.cancel();
        }
    }



    public void showHideMenu(){
        if(isVisible) {
            // A fade leaves the buttons clickable, so they are disabled while the menu is hidden
            // and re-enabled before it is shown.
            disableButton();
            hideMenu();
        }else {
            enableButtons();
            showMenu();
        }
    }
    public boolean isVisible(){
        return isVisible;
    }
    public void showMenu(){
        if(!isVisible) {
            AlphaAnimation anim = new AlphaAnimation(0f, 1f);
            anim.setDuration(200);
            // setFillAfter keeps the end alpha after the 200 ms fade, so the menu does not snap
            // back to its old opacity.
            anim.setFillAfter(true);
            if (layoutMenu != null){
                layoutMenu.startAnimation(anim);
            }
            // Showing restarts the countdown so the menu hides again later; hideMenu schedules
            // nothing itself.
            menuDisappearanceTimerRun();
            // Flipped only when the state actually changes, so repeated showMenu calls have no
            // effect.
            isVisible = !isVisible;

        }
    }

    public void hideMenu(){
        if(isVisible) {
            AlphaAnimation anim = new AlphaAnimation(1f, 0f);
            anim.setDuration(200);
            anim.setFillAfter(true);
            if (layoutMenu != null){
                layoutMenu.startAnimation(anim);
            }
            isVisible = !isVisible;
        }
    }

    private void disableButton(){
        setButtonState(false);
    }
    private void enableButtons(){
        setButtonState(true);
    }
    /**
     * Each lookup is null-checked because a layout may lack some of the four buttons, as the
     * constructor also allows.
     */
    private void setButtonState(boolean state){
        if (layoutMenu != null) {
            if (layoutMenu.findViewById(R.id.ImageButton01_Lib) != null)
                layoutMenu.findViewById(R.id.ImageButton01_Lib).setEnabled(state);
            if (layoutMenu.findViewById(R.id.ImageButton01_thumbnails) != null)
                layoutMenu.findViewById(R.id.ImageButton01_thumbnails).setEnabled(state);
            if (layoutMenu.findViewById(R.id.ImageButton01_previus) != null)
                layoutMenu.findViewById(R.id.ImageButton01_previus).setEnabled(state);
            if (layoutMenu.findViewById(R.id.ImageButton01_next) != null)
                layoutMenu.findViewById(R.id.ImageButton01_next).setEnabled(state);

        }
    }



    public View getView() {
        return layoutMenu;
    }
}
