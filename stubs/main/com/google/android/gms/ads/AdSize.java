// Stand-in for com.google.android.gms.ads.AdSize (play-services-ads): banner sizes in dp and their pixel height.
package com.google.android.gms.ads;

import android.content.Context;

public final class AdSize {
    public static final AdSize LEADERBOARD = new AdSize(728, 90);

    private final int width;
    private final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    // Anchored adaptive banner: width/320*50 dp high, at least 50 dp, at most 90 dp and 15% of the screen height.
    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
        android.util.DisplayMetrics dm = context.getResources().getDisplayMetrics();
        int screenHeightDp = Math.round(dm.heightPixels / dm.density);
        int max = Math.max(50, Math.min(90, screenHeightDp * 15 / 100));
        return new AdSize(width, Math.max(50, Math.min(max, Math.round(width * 50f / 320f))));
    }

    public int getHeightInPixels(Context context) {
        return Math.round(height * context.getResources().getDisplayMetrics().density);
    }
}
