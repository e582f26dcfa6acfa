/*
 * Runs a stack of child fragments under a navigation bar and an optional toolbar, with the last
 * entry of the fragments list as the fragment on top. push and popFragment send the will-appear
 * and will-disappear callbacks at once. They then queue the child fragment transaction with
 * queueRunnable and send the did- callbacks from runOnCommit. updateBars redraws the bar from the
 * top fragment's navigation item after each change, and FMSNavigationItem setters call back into
 * it. The bars come from the layout inflated in onCreateView, and onViewCreated attaches the top
 * fragment and then calls processRunnables.
 */
package com.zalnolin.fmslib.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.zalnolin.fmslib.R;

import java.util.ArrayList;

public class FMSNavigationController extends FMSFragment {
    private FMSNavigationBar navigationBar = null;
    private FMSToolbar toolbar = null;
    /**
     * Ordered stack: index 0 is the root and the last index is the top. push appends only when its
     * queued runnable runs, but popFragment removes at once.
     */
    private ArrayList<FMSFragment> fragments = new ArrayList<>();
    /**
     * These four are static, so each animation is loaded once, from the first activity that needs
     * it, and shared by every controller.
     */
    private static Animation hideNavigationBarAnimation = null;
    private static Animation showNavigationBarAnimation = null;
    private static Animation hideToolbarAnimation = null;
    private static Animation showToolbarAnimation = null;

    public FMSNavigationBar getNavigationBar() {
        // Builds a bar lazily and returns null while no activity is attached. onCreateView later
        // overwrites this field with the bar from the layout.
        if (navigationBar == null) {
            FMSFragmentActivity activity = getFragmentActivity();
            if (activity != null) {
                navigationBar = new FMSNavigationBar(activity);
            }
        }
        return navigationBar;
    }

    public void setNavigationBar(FMSNavigationBar bar) {
        navigationBar = bar;
    }

    public void addFragmentToList(FMSFragment fragment) {
        fragments.add(fragment);
    }

    private void updateBars() {
        // Creates the bar if needed; with no bar yet there is nothing to refresh, and
        // onViewCreated refreshes the bars later.
        if (getNavigationBar() == null) {
            return;
        }
        FMSFragment fragment = getTopFragment();
        // With no top fragment, or a fragment with no item, a fresh item is used, so the bar shows
        // an empty title and no buttons.
        FMSNavigationItem item = fragment != null
                ? fragment.getNavigationItem()
                : null;
        if (item == null) {
            item = new FMSNavigationItem(this);
        }
        // A custom title view takes precedence over the text title.
        View titleView = item.getTitleView();
        if (titleView != null) {
            navigationBar.setCustomTitleView(titleView);
        } else {
            navigationBar.setTitle(item.getTitle());
        }

        ArrayList<FMSBarButtonItem> leftItems = item.getLeftItems();
        // The back arrow appears only when something can be popped. With [root, detail] the size
        // is 2, so the arrow shows; with [root] alone it does not. An item that sets
        // hidesBackButton also suppresses it.
        if (fragments.size() > 1 && !item.hidesBackButton()) {
            final FMSFragmentActivity activity = getFragmentActivity();
            if (activity != null) {
                // Copies the list so the arrow goes into the bar's list only, not into the item's
                // own list, where each refresh would add one more arrow. For example, item left
                // items [edit] give the bar [back, edit].
                leftItems = new ArrayList<>(leftItems);
                FMSBarButtonItem buttonItem = new FMSBarButtonItem(activity,
                        getResources().getDrawable(R.drawable.fms_back_arrow),
                        new FMSDebouncingOnClickListener() {
                            @Override
                            public void doClick(View v) {
                                handleBackButton(true);
                            }
                        });
                leftItems.add(0, buttonItem);
            }
        }
        navigationBar.setLeftItems(leftItems);
        navigationBar.setRightItems(item.getRightItems());
        if (toolbar != null && fragment != null) {
            toolbar.setItems(fragment.getToolbarItems());
        }
    }

    /**
     * The will- callbacks fire before the transaction is even queued, so the old top gets
     * viewWillDisappear while it is still top.
     */
    public void push(FMSFragment fragment, boolean animated) {
        FMSFragment visibleFragment = getTopFragment();
        if (visibleFragment != null) {
            visibleFragment.viewWillDisappear(animated);
        }
        fragment.viewWillAppear(animated);

        // The list change, the activity hookup and the transaction all wait in the queue. Until
        // the runnable runs, getTopFragment still returns the old top and popTo cannot find the
        // new fragment.
        queueRunnable(() -> {
            fragments.add(fragment);
            fragment.setFragmentActivity(getFragmentActivity());
            fragment.wasPushedTo(this);
            // Bars are redrawn through the new child's own queue, so they read its navigation item
            // when that child runs its queued work.
            fragment.queueRunnable(this::updateBars);

            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            if (animated) {
                transaction.setCustomAnimations(R.anim.fms_fragment_slide_left_enter,
                        R.anim.fms_fragment_slide_left_exit);
            }
            // The old top is hidden rather than removed, so it stays in the fragment manager and
            // popFragment can show it again.
            transaction.add(R.id.fragmentHost, fragment);

            if (visibleFragment != null) {
                transaction.hide(visibleFragment);
            }

            // The did- callbacks wait until the transaction has committed, after the enter and
            // exit animations are set.
            transaction.runOnCommit(() -> {
                if (visibleFragment != null) {
                    visibleFragment.viewDidDisappear(animated);
                }
                fragment.viewDidAppear(animated);
            });
            transaction.commit();
        });
    }

    /**
     * The root is never popped. With one fragment top is 0, and with none it is -1; both return
     * null without touching the stack.
     */
    public FMSFragment popFragment(boolean animated) {
        int top = getTopFragmentIndex();
        if (top > 0) {
            // Removed at once, so getTopFragment and any following pop see the new top before the
            // transaction runs; popTo relies on this for its loop to advance.
            FMSFragment visibleFragment = fragments.remove(top);
            FMSFragment fragment = getTopFragment();

            visibleFragment.viewWillDisappear(animated);
            if (fragment != null) {
                fragment.viewWillAppear(animated);

                queueRunnable(() -> {
                    // wasPoppedFrom and updateBars run in the same queued step as the transaction,
                    // so the bar changes together with the fragments.
                    visibleFragment.wasPoppedFrom(this);
                    updateBars();

                    FragmentTransaction transaction =
                            getChildFragmentManager().beginTransaction();
                    if (animated) {
                        transaction.setCustomAnimations(R.anim.fms_fragment_slide_right_enter,
                                R.anim.fms_fragment_slide_right_exit);
                    }
                    // Removes the popped fragment from the manager and shows the one below it,
                    // which push had hidden.
                    transaction.remove(visibleFragment);
                    transaction.show(fragment);

                    transaction.runOnCommit(() -> {
                        visibleFragment.viewDidDisappear(animated);
                        fragment.viewDidAppear(animated);
                    });
                    transaction.commit();
                });
            }
            return visibleFragment;
        }
        return null;
    }

    /**
     * Pops one fragment at a time until the given one is on top. For example, [A, B, C, D] with
     * popTo(B) pops D, then C, and returns [A, B]. A fragment not in the list leaves the stack
     * unchanged. The live list is returned.
     */
    public ArrayList<FMSFragment> popTo(FMSFragment fragment, boolean animated) {
        if (fragments.contains(fragment)) {
            FMSFragment visibleFragment = getTopFragment();
            while (visibleFragment != fragment) {
                popFragment(animated);
                visibleFragment = getTopFragment();
            }
        }
        return fragments;
    }

    public ArrayList<FMSFragment> popToRootFragment(boolean animated) {
        // Needs at least one fragment, because get(0) on an empty list throws
        // IndexOutOfBoundsException.
        return popTo(fragments.get(0), animated);
    }

    private int getTopFragmentIndex() {
        return fragments.size() - 1;
    }

    public FMSFragment getTopFragment() {
        int index = getTopFragmentIndex();
        return index >= 0 ? fragments.get(index) : null;
    }

    public FMSFragment getVisibleFragment() {
        // A fragment presented by this controller is returned as it is. Otherwise the code follows
        // presentedFragment links from the top child to the last one; if top T presents P and P
        // presents nothing, P is returned.
        FMSFragment fragment = presentedFragment;
        if (fragment == null) {
            fragment = getTopFragment();
            if (fragment != null) {
                FMSFragment topFragment = fragment;
                while (topFragment != null) {
                    fragment = topFragment;
                    topFragment = fragment.presentedFragment;
                }
            }
        }
        return fragment;
    }

    public ArrayList<FMSFragment> getFragments() {
        return fragments;
    }

    public void setFragments(ArrayList<FMSFragment> newFragments, boolean animated) {
        // Stores the caller's list itself, so later pushes and pops change that list too. Bars are
        // refreshed only for a non-empty list.
        fragments = newFragments;
        if (newFragments.size() > 0) {
            for (FMSFragment f: newFragments) {
                f.wasPushedTo(this);
            }
            updateBars();
        }
    }

    public void setNavigationBarHidden(boolean hidden, boolean animated) {
        if (navigationBar != null) {
            // Animates only when asked, when the state really changes and an activity is attached.
            // Visibility is set in every case, so the end state holds even without animation.
            if (animated && hidden != isNavigationBarHidden()) {
                FragmentActivity activity = getLifecycleActivity();
                if (activity != null) {
                    if (hidden) {
                        if (hideNavigationBarAnimation == null) {
                            hideNavigationBarAnimation = AnimationUtils.loadAnimation(activity,
                                    R.anim.fms_fragment_slide_up_exit);
                        }
                        navigationBar.startAnimation(hideNavigationBarAnimation);
                    } else {
                        if (showNavigationBarAnimation == null) {
                            showNavigationBarAnimation = AnimationUtils.loadAnimation(activity,
                                    R.anim.fms_fragment_slide_down_enter);
                        }
                        navigationBar.startAnimation(showNavigationBarAnimation);
                    }
                }
            }
            navigationBar.setVisibility(hidden ? View.GONE : View.VISIBLE);
        }
    }

    public boolean isNavigationBarHidden() {
        // A missing bar counts as hidden.
        return navigationBar == null || navigationBar.getVisibility() == View.GONE;
    }

    public void setNavigationBarHidden(boolean hidden) {
        setNavigationBarHidden(hidden, false);
    }

    public void setToolbarHidden(boolean hidden, boolean animated) {
        if (toolbar != null) {
            // Same rules as the navigation bar, but the toolbar slides down to hide and up to
            // show.
            if (animated && hidden != isToolbarHidden()) {
                FragmentActivity activity = getLifecycleActivity();
                if (activity != null) {
                    if (hidden) {
                        if (hideToolbarAnimation == null) {
                            hideToolbarAnimation = AnimationUtils.loadAnimation(activity,
                                    R.anim.fms_fragment_slide_down_exit);
                        }
                        toolbar.startAnimation(hideToolbarAnimation);
                    } else {
                        if (showToolbarAnimation == null) {
                            showToolbarAnimation = AnimationUtils.loadAnimation(activity,
                                    R.anim.fms_fragment_slide_up_enter);
                        }
                        toolbar.startAnimation(showToolbarAnimation);
                    }
                }
            }
            toolbar.setVisibility(hidden ? View.GONE : View.VISIBLE);
        }
    }

    public boolean isToolbarHidden() {
        return toolbar == null || toolbar.getVisibility() == View.GONE;
    }

    public void setToolbarHidden(boolean hidden) {
        setToolbarHidden(hidden, false);
    }

    public FMSToolbar getToolbar() {
        return toolbar;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        View view = inflater.inflate(R.layout.fms_navigation_controller, container, false);

        // Replaces any bar set by getNavigationBar or setNavigationBar with the bar from the
        // layout.
        navigationBar = view.findViewById(R.id.navigationBar);
        toolbar = view.findViewById(R.id.toolbar);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Covers fragments that were set or pushed before this view existed.
        if (!fragments.isEmpty()) {
            updateBars();
            FMSFragment fragment = getTopFragment();
            if (fragment != null) {
                FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
                    // replace clears whatever the host held, so only the top fragment is attached
                    // here; lower fragments are not re-added.
                    transaction.replace(R.id.fragmentHost, fragment);
                transaction.show(fragment);
                transaction.commit();

                transaction.runOnCommit(() -> {
                    //noinspection UnnecessaryLocalVariable
                    FMSFragment f = fragment;

                    f.viewWillAppear(false);
                    f.viewDidAppear(false);
                });
            }
        }
        processRunnables();
    }

    @Override
    public void onResume() {
        // Replays non-animated will- and did-appear on the deepest visible fragment, including
        // presented ones, before super.onResume.
        if (!fragments.isEmpty()) {
            updateBars();
            FMSFragment fragment = getVisibleFragment();
            if (fragment != null) {
                fragment.viewWillAppear(false);
                fragment.viewDidAppear(false);
            }
        }
        super.onResume();
    }

    @SuppressWarnings("UnusedReturnValue")
    @Override
    public boolean handleBackButton(boolean animated) {
        // Order of attempts: the presented fragment, or else the top child, gets the first chance;
        // then a pop; then this controller dismisses itself if something presented it. A lone root
        // with no presenter returns false.
        boolean handled;
        if (presentedFragment != null) {
            handled = presentedFragment.handleBackButton(animated);
        } else {
            FMSFragment fragment = getTopFragment();
            if (fragment != null) {
                handled = fragment.handleBackButton(animated);
            } else {
                handled = false;
            }
        }
        if (!handled) {
            handled = popFragment(animated) != null;
        }
        if (!handled && presentingFragment != null) {
            dismiss(animated, null);
            handled = true;
        }
        return handled;
    }

    /**
     * Package-private hook called by every FMSNavigationItem setter.
     */
    void navigationItemWasUpdated() {
        updateBars();
    }

    @Override
    public void viewWillAppear(boolean animated) {
        super.viewWillAppear(animated);

        final FMSFragment fragment = getTopFragment();
        if (fragment != null) {
            // Forwarded through the child's own queue instead of being called directly. The other
            // three forwarding methods below follow the same pattern.
            fragment.queueRunnable(() -> fragment.viewWillAppear(animated));
        }
    }

    @Override
    public void viewWillDisappear(boolean animated) {
        super.viewWillDisappear(animated);

        final FMSFragment fragment = getTopFragment();
        if (fragment != null) {
            fragment.queueRunnable(() -> fragment.viewWillDisappear(animated));
        }
    }

    @Override
    public void viewDidAppear(boolean animated) {
        super.viewDidAppear(animated);

        final FMSFragment fragment = getTopFragment();
        if (fragment != null) {
            fragment.queueRunnable(() -> fragment.viewDidAppear(animated));
        }
    }

    @Override
    public void viewDidDisappear(boolean animated) {
        super.viewDidDisappear(animated);

        final FMSFragment fragment = getTopFragment();
        if (fragment != null) {
            fragment.queueRunnable(() -> fragment.viewDidDisappear(animated));
        }
    }
}
