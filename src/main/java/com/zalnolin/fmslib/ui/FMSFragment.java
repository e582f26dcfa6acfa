package com.zalnolin.fmslib.ui;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.zalnolin.fmslib.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment - Represents an independent screen or logical unit of user interface and its contained
 * components. Generally held by a navigation controller, but also sometimes presented as a modal
 * with the present method.
 */
public class FMSFragment extends Fragment {

    private FMSFragmentActivity fragmentActivity;

    private FMSNavigationController navigationController;
    @SuppressWarnings("WeakerAccess")
    protected FMSFragment presentingFragment;
    @SuppressWarnings("WeakerAccess")
    protected FMSFragment presentedFragment;
    private boolean isBeingPresented;
    private boolean isBeingDismissed;

    private FMSNavigationItem navigationItem = null;

    @SuppressWarnings("WeakerAccess")
    protected boolean wasPoppedFromNavigationController;
    private Runnable presentCompletion;
    private Runnable dismissCompletion;
    private ArrayList<Runnable> runnables = new ArrayList<>();

    /**
     * Returns the activity to which the fragment is attached. This method is the same as
     * getActivity() except that it will return an FMSFragmentActivity instead of a generic
     * FragmentActivity.
     * @return The FMSFragmentActivity containing this FMSFragment. Null if none has been set and
     * the attached Activity is not an FMSFragmentActivity.
     */
    public FMSFragmentActivity getFragmentActivity() {
        // Cached once found; if the activity is not an FMSFragmentActivity it is looked up again
        // on each call.
        if(this.fragmentActivity == null) {
            FragmentActivity activity = this.getLifecycleActivity();
            if(activity instanceof FMSFragmentActivity)
                this.fragmentActivity = (FMSFragmentActivity)activity;
        }
        return this.fragmentActivity;
    }

    /**
     * The activity this fragment is attached to, as getActivity(); null while detached.
     */
    public FragmentActivity getLifecycleActivity() {
        return getActivity();
    }

    void setFragmentActivity(FMSFragmentActivity fragmentActivity) {
        this.fragmentActivity = fragmentActivity;
    }

    public final void wasPushedTo(FMSNavigationController navController) {
        navigationController = navController;
        // Creates the navigation item now, bound to the controller just set.
        getNavigationItem();
    }

    public final boolean isBeingPresented() {
        return isBeingPresented;
    }
    public final boolean isBeingDismissed() {
        return isBeingDismissed;
    }

    public final void wasPoppedFrom(FMSNavigationController navigationController) {
        wasPoppedFromNavigationController = true;
    }

    public FMSFragment() {
        super();
        // Kept across configuration changes, so the presenting and presented links stay valid.
        setRetainInstance(true);
    }

    public FMSNavigationController getNavigationController() {
        if (navigationController != null) {
            return navigationController;
        } else if (this.getParentFragment() instanceof FMSFragment) {
            return ((FMSFragment) this.getParentFragment()).getNavigationController();
        } else {
            return null;
        }
    }

    public FMSNavigationItem getNavigationItem() {
        if (navigationItem == null)
            navigationItem = new FMSNavigationItem(navigationController);
        return navigationItem;
    }

    public void setTitle(String title) {
        if(navigationController != null && navigationController.getNavigationBar() != null) {
            FMSNavigationItem navigationItem = getNavigationItem();
            if (navigationItem != null) {
                navigationItem.setTitle(title);
            }
            navigationController.getNavigationBar().setTitle(title);
        }
    }

    /**
     * Presents the fragment passed in as a parameter on top of this fragment. If this fragment
     * belongs to a navigation controller, the navigation controller presents it instead.
     * @param fragment The FMSFragment (subtype) to be presented on top of the current FMSFragment
     */
    @SuppressWarnings("SameParameterValue")
    protected void present(final FMSFragment fragment, final boolean animated, final Runnable runnable) {

        // The will-callbacks fire at once; the did-callbacks fire only after the transaction
        // commits.
        viewWillDisappear(animated);
        fragment.viewWillAppear(animated);

        if(navigationController != null) {
            navigationController.present(fragment, animated, runnable);
        } else {
            // Waits until this fragment's view exists, since the runnables queue until
            // onViewCreated.
            queueRunnable(() -> {
                presentedFragment = fragment;
                presentedFragment.isBeingPresented = true;
                presentedFragment.setFragmentActivity(fragmentActivity);
                presentedFragment.presentingFragment = FMSFragment.this;
                // Run by the presented fragment in its onResume.
                presentedFragment.presentCompletion = runnable;

                FragmentManager fragmentManager = getFragmentManager();
                if (fragmentManager != null) {
                    FragmentTransaction transaction = fragmentManager.beginTransaction();
                    if(animated) {
                        transaction.setCustomAnimations(R.anim.fms_fragment_slide_up_enter, 0);
                    }
                    transaction.add(R.id.fmsRootFragmentContainer, fragment);
                    // The presenter is hidden, not removed, so dismiss can show it again.
                    transaction.hide(FMSFragment.this);
                    transaction.runOnCommit(() -> {
                        fragment.viewDidAppear(animated);
                        FMSFragment.this.viewDidDisappear(animated);
                    });
                    transaction.commit();
                }
            });
        }
    }

    /**
     * Dismiss the current fragment that has been presented with present
     */
    protected void dismiss(final boolean animated, final Runnable runnable) {
        queueRunnable(() -> {
            // Called on the presented fragment itself, this forwards to its presenter, which does
            // the work.
            if (presentedFragment == null) {
                if (presentingFragment != null) {
                    presentingFragment.dismiss(animated, runnable);
                }
            } else {

                presentedFragment.viewWillDisappear(animated);
                FMSFragment.this.viewWillAppear(animated);

                presentedFragment.isBeingDismissed = true;
                presentedFragment.dismissCompletion = runnable;

                FragmentManager fragmentManager = getFragmentManager();
                if (fragmentManager != null) {
                    FragmentTransaction transaction = fragmentManager.beginTransaction();
                    if(animated) {
                        transaction.setCustomAnimations(0, R.anim.fms_fragment_slide_down_exit);
                    }
                    transaction.remove(presentedFragment);
                    transaction.show(FMSFragment.this);
                    // Copied into a final local because presentedFragment is cleared before the
                    // commit callback runs.
                    final FMSFragment dismissing = presentedFragment;
                    transaction.runOnCommit(() -> {
                        dismissing.viewDidDisappear(animated);
                        FMSFragment.this.viewDidAppear(animated);
                    });
                    transaction.commit();
                }
                // Cleared even when no FragmentManager was available and nothing was removed.
                presentedFragment.presentingFragment = null;
                presentedFragment = null;
            }
        });
    }

    @SuppressWarnings("WeakerAccess")
    public boolean handleBackButton(boolean animated) {
        // Back goes to the topmost presented fragment; a presented fragment with nothing on top
        // dismisses itself.
        if (presentedFragment != null) {
            return presentedFragment.handleBackButton(animated);
        } else if (presentingFragment != null) {
            dismiss(animated, null);
            return true;
        }
        return false;
    }

    /**
     * Returns the toolbar items for this view. By default this method returns null.
     * @return A list of FMSBarButtonItems to set in the toolbar, or null if no new items are to be
     * set by this fragment
     */
    public List<FMSBarButtonItem> getToolbarItems() {
        return null;
    }

    /**
     * This method is called when the fragment view is about to appear. The previous view's
     * viewWillDisappear method is called before this.
     */
    public void viewWillAppear(boolean animated) {
    }

    /**
     * This method is called when the fragment view is about to disappear. The new view's
     * viewWillAppear method is called after this.
     */
    public void viewWillDisappear(boolean animated) {
    }

    /**
     * This method is called when the fragment view did appear.
     */
    public void viewDidAppear(boolean animated) {
    }

    /**
     * This method is called when the fragment view did disappear.
     */
    public void viewDidDisappear(boolean animated) {
    }

    @Override
    public void onPause() {
        super.onPause();
        // The dismiss completion runs when the dismissed fragment pauses.
        if(dismissCompletion != null) {
            dismissCompletion.run();
            dismissCompletion = null;
        }
        isBeingDismissed = false;
    }

    @Override
    public void onResume() {
        super.onResume();

        if(presentCompletion != null) {
            presentCompletion.run();
            presentCompletion = null;
        }
        isBeingPresented = false;
    }

    /**
     * runnables is null once the view was created; after that work runs at once instead of
     * queuing.
     */
    protected synchronized void queueRunnable(Runnable runnable) {
        if(runnables == null) {
            runnable.run();
        } else {
            runnables.add(runnable);
        }
    }

    protected synchronized void processRunnables() {
        if(runnables != null) {
            for(Runnable runnable : runnables) {
                runnable.run();
            }
            // Setting null marks the queue as drained, so later queueRunnable calls run
            // immediately.
            runnables = null;
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        processRunnables();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A presented fragment whose view is destroyed asks its presenter to drop it.
        FragmentActivity activity = getLifecycleActivity();
        if(presentingFragment != null && (activity == null || !activity.isChangingConfigurations()))
            dismiss(false, null);
    }
}
