package com.syrezo.mohamed.asiddiq.quran.karim.ramadan.islamic.alagate;

import android.app.Activity;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Stand-in for the ad service (not rebuilt here): it fills the banner slot with a plain
 * "Advertisement" label and serves no ads.
 */
final class AdManager {
    private AdManager() {
    }

    static void loadBanner(Activity activity, LinearLayout adLayout) {
        if (activity == null || adLayout == null)
            return;
        adLayout.removeAllViews();

        TextView banner = new TextView(activity);
        banner.setText(R.string.advertisement);
        banner.setGravity(Gravity.CENTER);
        banner.setPadding(0, 16, 0, 16);
        adLayout.addView(banner);
    }

    /** Forgets the banners shown, as the ad service does when the screen comes back. */
    static void reset() {
    }
}
