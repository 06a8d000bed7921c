/*
 * Gives every screen the same start. onCreate lays out the content through the subclass's
 * setContentView, colours the status bar, shows or hides the action bar and logs a view event.
 * Once the window has been laid out, it calls onDelayedAdLoad. onPostCreate then hands the toolbar
 * colours to onToolbarSwatchReady. Subclasses steer all of this through the overridable hooks,
 * whose defaults show the toolbar, colour the window and treat the screen as a top-level one.
 * ParentChecker lets a subclass base isParentReachable on the parent class names it returns.
 */
package com.lorrolia.djlaylaylay;

import android.app.Activity;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

// Base of the app's screens: lays out the content, sets up the action bar and calls the screen's hooks
public abstract class AndromoActivity extends AppCompatActivity {

    public static class ParentChecker {
        // True when a parent class that the screen names is another activity of this app
        public boolean isReachable(Activity activity, String style) {
            if (activity instanceof AndromoActivity) {
                String[] names = ((AndromoActivity) activity).getParentClassNamesArray();
                if (names != null) {
                    for (String name : names) {
                        // A name equal to the screen's own class is skipped, so a screen never
                        // counts as its own parent. The first name that the package manager finds
                        // as an activity of this app ends the search with true.
                        if (name != null && !name.equals(activity.getClass().getName())) {
                            try {
                                activity.getPackageManager().getActivityInfo(new ComponentName(activity, name), 0);
                                return true;
                            } catch (PackageManager.NameNotFoundException e) {
                                // not an activity of this app
                            }
                        }
                    }
                }
            }
            // Also false for a screen that is not an AndromoActivity, or whose names are null,
            // empty or all unknown.
            return false;
        }
    }

    protected abstract boolean isParentReachable();

    protected abstract void setContentView();

    /**
     * Empty by default, so ParentChecker finds no parent unless a subclass overrides this.
     */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected boolean getHandleCustomWindowColor() {
        return true;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    protected void onToolbarSwatchReady(int backgroundPrimary, int textColorPrimary) {
    }

    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before the window colour and action bar steps, so the subclass's layout is in place
        // when they act on the window.
        setContentView();
        // setStatusBarColor exists only from Lollipop on; older devices keep the theme's status
        // bar.
        if (getHandleCustomWindowColor() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(AttrUtils.getColor(this, R.attr.colorPrimaryDark));
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                // Up navigation shows for a detail screen, or for one whose parent is reachable.
                // isParentReachable is only asked when isDetailActivity is false.
                actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
            } else {
                actionBar.hide();
            }
        }
        // Logged on every onCreate, so a screen that is recreated, for example by a rotation, logs
        // its view again.
        Analytics.logEvent(getActivityTypeForAnalytics(), "View", getActivityTitleForAnalytics());
        // Ads wait until the window has been laid out once
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                // The posted task can run after the screen has started finishing; no ad is loaded
                // then.
                if (!isFinishing()) {
                    onDelayedAdLoad();
                }
            }
        });
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The toolbar's colours: the theme's primary colour and the toolbar theme's text colour
        if (isToolbarEnabled()) {
            int toolbarTheme = AttrUtils.getResourceId(this, R.attr.toolbar_theme);
            // A toolbar theme of 0 means the theme sets none, so the activity's own text colour is
            // used instead.
            int textColor = toolbarTheme != 0 ? AttrUtils.getTextColor(AttrUtils.getThemedContext(this, toolbarTheme))
                    : AttrUtils.getTextColor(this);
            onToolbarSwatchReady(AttrUtils.getColor(this, R.attr.colorPrimary), textColor);
        }
    }

    protected void setToolbarTitle(int resId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // The title is set on both the action bar and the activity, so it still changes on a
            // screen without an action bar.
            actionBar.setTitle(resId);
        }
        setTitle(resId);
    }

    // Called by a screen once it has inflated its own items; showMenu false hides the whole menu
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showMenu) {
        // False when either the base class or showMenu says no; returning false keeps the menu
        // from showing.
        return super.onCreateOptionsMenu(menu) && showMenu;
    }
}
