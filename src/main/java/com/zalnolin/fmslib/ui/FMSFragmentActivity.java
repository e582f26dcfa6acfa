/*
 * An activity with its action bar hidden that shows one root FMSFragment in the
 * fmsRootFragmentContainer layout. setRootFragment fires the fragment appear and disappear
 * callbacks every time, but it only commits a transaction once the content view is set and before
 * state is saved. A root assigned earlier is committed again from onCreate or onStart. present
 * forwards to the root fragment.
 */
package com.zalnolin.fmslib.ui;

import android.os.Bundle;
import android.widget.LinearLayout;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.FragmentTransaction;

import com.zalnolin.fmslib.R;

/**
 * FragmentActivity - Represents a top level screen or window under which FMSFragments (views,
 * windows, screens) can be displayed. Typically a FMSFragmentActivity has only one FMSFragment set
 * as the root user interface object.
 *
 */
public class FMSFragmentActivity extends FMSActivity {

    /**
     * May be assigned before onCreate; onCreate then commits it.
     */
    private FMSFragment rootFragment = null;
    /**
     * Set in onSaveInstanceState and reset in onCreate and onStart; while true, setRootFragment
     * skips its transaction.
     */
    private boolean onSaveInstanceStateWasCalled = false;
    /**
     * False until the layout with the container exists, which setRootFragment needs for its
     * transaction.
     */
    private boolean contentViewSet = false;

    public FMSFragmentActivity() {
    }

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        // Provides fmsRootFragmentContainer; contentViewSet is raised only after this so the
        // container exists before any commit.
        setContentView(R.layout.fms_fragment_activity);
        contentViewSet = true;
        onSaveInstanceStateWasCalled = false;

        // Here the stored fragment is both the last and the new root, so it gets viewWillDisappear
        // and viewDidDisappear on itself as well as the appear callbacks.
        if(this.rootFragment != null) {
            setRootFragment(rootFragment);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();

        //Re-applies the root fragment in case setRootFragment skipped its transaction
        //after onSaveInstanceState was called
        if(onSaveInstanceStateWasCalled) {
            onSaveInstanceStateWasCalled = false;
            if(this.rootFragment != null) {
                setRootFragment(rootFragment);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    public FMSFragment getRootFragment() {
        return this.rootFragment;
    }

    public void setRootFragment(FMSFragment rootFragment) {
        FMSFragment lastRootFragment = this.rootFragment;

        if(lastRootFragment != null){
            lastRootFragment.viewWillDisappear(false);
        }

        this.rootFragment = rootFragment;
        rootFragment.setFragmentActivity(this);
        rootFragment.viewWillAppear(false);

        // Committing after onSaveInstanceState would throw an IllegalStateException, so the
        // transaction is deferred to onStart instead.
        if (!onSaveInstanceStateWasCalled && contentViewSet) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            LinearLayout parent = findViewById(R.id.fmsRootFragmentContainer);
            // add when the container is empty, otherwise replace whatever fragment it holds.
            if (parent.getChildCount() == 0) {
                transaction.add(R.id.fmsRootFragmentContainer, rootFragment);
            } else {
                transaction.replace(R.id.fmsRootFragmentContainer, rootFragment);
            }
            transaction.commit();
        }

        if(lastRootFragment != null) {
            lastRootFragment.viewDidDisappear(false);
        }

        // commit() is asynchronous, so viewDidAppear can run before the fragment's view exists.
        rootFragment.viewDidAppear(false);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Flags that state was saved, so setRootFragment defers its transaction until onStart.
        onSaveInstanceStateWasCalled = true;
    }

    protected void present(FMSFragment fragment, final boolean animated, Runnable runnable) {
        // Does nothing when no root fragment has been set.
        if (rootFragment != null)
            rootFragment.present(fragment, animated, runnable);
    }
}
