/*
 * Gives the app's screens a shared creation sequence. onCreate calls the subclass's
 * setContentView, then, when the subclass enables a toolbar and the layout has R.id.toolbar,
 * installs it as the support action bar, with the up arrow shown only when isParentReachable says
 * so. onPostCreate runs after onCreate, reads the toolbar's colour and passes it to
 * onToolbarSwatchReady. ParentChecker lets a subclass answer isParentReachable by comparing its
 * class with the first name of getParentClassNamesArray.
 */
package com.solrelia.anachid.al3afasi;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: sets the content view, the toolbar as action bar and hands the
 * toolbar's colour to the subclass once it is created.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    /**
     * Null when the toolbar is disabled or the layout has none; onPostCreate and setToolbarTitle
     * then skip it.
     */
    private Toolbar toolbar;

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /** colorBg and toolbarItemTextColor are ARGB colours, -1 when there is none. */
    protected abstract void onToolbarSwatchReady(int colorBg, int toolbarItemTextColor);

    protected abstract void setContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before findViewById, which searches the view hierarchy this call sets up.
        setContentView();
        if (isToolbarEnabled()) {
            toolbar = findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null) {
                    actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
                }
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        int color = -1;
        if (toolbar != null) {
            Drawable background = toolbar.getBackground();
            // A plain colour background gives its colour directly; any other drawable falls back
            // to the theme's colorPrimary. With no toolbar, color stays -1.
            color = background instanceof ColorDrawable ? ((ColorDrawable) background).getColor()
                    : ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
        }
        // The text colour is never worked out here, so the subclass always gets -1 for it.
        onToolbarSwatchReady(color, -1);
    }

    protected void setToolbarTitle(int resId) {
        if (toolbar != null) {
            toolbar.setTitle(resId);
        }
    }

    /** Ads are not part of this build: nothing to load. */
    public void onDelayedAdLoad() {
    }

    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showIcons) {
        return super.onCreateOptionsMenu(menu);
    }

    /** Tells whether an activity has a parent screen to go up to. */
    static class ParentChecker {
        private Boolean reachable;

        /** True unless the activity is the first (home) entry of its class names. */
        boolean isParentReachable(AndromoActivity activity, String theme) {
            // Worked out on the first call and cached; later calls return the stored answer.
            if (reachable == null) {
                String[] names = activity.getParentClassNamesArray();
                // With no names, home is null, equals returns false and the activity counts as
                // reachable.
                String home = (names != null && names.length > 0) ? activity.getPackageName() + "." + names[0] : null;
                reachable = !activity.getClass().getName().equals(home);
            }
            return reachable;
        }
    }
}
