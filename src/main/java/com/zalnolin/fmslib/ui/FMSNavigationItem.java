/*
 * Holds the title, an optional custom title view, the left and right bar buttons and the
 * back-button flag, all read by FMSNavigationController in updateBars. Each setter stores its
 * value and calls navigationItemWasUpdated, so the bar redraws at once. Setters copy incoming
 * lists, but getters return the live lists, and changing those triggers no redraw.
 */
package com.zalnolin.fmslib.ui;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class FMSNavigationItem {
    private ArrayList<FMSBarButtonItem> leftItems = new ArrayList<>();
    private ArrayList<FMSBarButtonItem> rightItems = new ArrayList<>();
    private String title = "";
    private View titleView = null;
    private boolean hidesBackButton;
    final FMSNavigationController navigationController;

    FMSNavigationItem(FMSNavigationController controller) {
        navigationController = controller;
        hidesBackButton = false;
    }

    public ArrayList<FMSBarButtonItem> getLeftItems() { return leftItems; }

    public void setLeftItems(List<FMSBarButtonItem> items) {
        leftItems = new ArrayList<>(items);
        navigationController.navigationItemWasUpdated();
    }

    public ArrayList<FMSBarButtonItem> getRightItems() { return rightItems; }

    public void setRightItems(List<FMSBarButtonItem> items) {
        rightItems = new ArrayList<>(items);
        navigationController.navigationItemWasUpdated();
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
        // updateBars prefers the title view, so clearing it lets the new text title show.
        titleView = null;
        navigationController.navigationItemWasUpdated();
    }

    public View getTitleView() {
        return titleView;
    }

    public void setTitleView(View view) {
        titleView = view;
        navigationController.navigationItemWasUpdated();
    }

    public boolean hidesBackButton() {
        return hidesBackButton;
    }

    public void setHidesBackButton(boolean flag) {
        hidesBackButton = flag;
        navigationController.navigationItemWasUpdated();
    }
}
