package com.syrezo.mohamed.asiddiq.quran.karim.ramadan.islamic.alagate;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: lays out the screen's content, puts its toolbar up as the action
 * bar with an up arrow when a parent screen can be reached, and tells the screen the toolbar's
 * colours once its views exist.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Sets the screen's own layout; called from onCreate before the toolbar is looked up. */
    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be in place before findViewById below, or the toolbar is never found.
        setContentView();

        if (isToolbarEnabled()) {
            Toolbar toolbar = findViewById(R.id.toolbar);

            // A layout with no R.id.toolbar view gets no support action bar from here and no up
            // arrow.
            if (toolbar != null) {
                setSupportActionBar(toolbar);

                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null)
                    actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The toolbar has the theme's primary colour; -1 leaves the text colour to the toolbar theme.
        onToolbarSwatchReady(isToolbarEnabled() ? ThemeUtils.resolveColorAttr(this, R.attr.colorPrimary) : -1, -1);
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    /**
     * The toolbar's background and text colours; -1 where there is none.
     */
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
    }

    /** Called when the screen's ad slot is to be filled again. */
    public void onDelayedAdLoad() {
    }

    /** Ends the screen's own menu set-up; the menu is shown. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showCommonItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow is shown only when a parent is reachable, so home is taken only then.
        // finish() closes this screen rather than opening the parent anew, and any other item goes
        // to the default handling.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public static class NavigationHelper {
        /**
         * A parent screen is reachable when the screen names one other than itself among its
         * parent classes.
         */
        public boolean isReachable(Activity activity, String navigationStyle) {
            if (!(activity instanceof AndromoActivity))
                return false;
            // Entries are compared with the simple class name, so they must be names without a
            // package.
            String self = activity.getClass().getSimpleName();

            for (String parent : ((AndromoActivity) activity).getParentClassNamesArray()) {
                // Null or empty entries and the screen's own name are skipped, so a screen that
                // lists only itself has no parent.
                if (parent != null && parent.length() > 0 && !parent.equals(self))
                    return true;
            }
            return false;
        }
    }
}
