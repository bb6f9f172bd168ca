/*
 * Startup runs in a fixed order. The image loader is configured before any page exists. The
 * tracker and ad objects are created next. The first request starts only after the pager and both
 * thumbnail views have been handed to InciCapsParser. The getters give access to the tracker and
 * the two ad objects that the activity holds.
 */
package com.cyvatro.incicaps;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * Lays out the pager, the thumbnail strip and the banner, and has InciCapsParser load the first
 * page of the feed.
 */
public class MainActivity extends Activity {
    private Tracker tracker;
    private InterstitialAd interstitial;
    private AdView adView;
    /**
     * Package-private, so tests in this package reach it through the activity, as FeedTest does
     * with getImageUrl and setUrl.
     */
    InciCapsParser inciCapsParser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Cached in memory and on disk, so the neighbours that the pager preloads are reused.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(true).cacheOnDisk(true).build();
        // ImageLoader is one shared instance and displayImage fails until init has run.
        // InciCommentAdapter calls displayImage for photo pages, so init must come before the
        // parser builds any.
        ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(this)
                .defaultDisplayImageOptions(options).build());

        tracker = GoogleAnalytics.getInstance(this).newTracker("TRACKING_ID_PLACEHOLDER");
        interstitial = new InterstitialAd(this);
        adView = (AdView) findViewById(R.id.adView);

        inciCapsParser = new InciCapsParser(this);
        inciCapsParser.setThumbScroll((FrameLayout) findViewById(R.id.thumbScroll));
        inciCapsParser.setThumbView((LinearLayout) findViewById(R.id.thumbView));
        inciCapsParser.setViewPager((ViewPager) findViewById(R.id.viewPager));
        inciCapsParser.downloadNextPage();
    }

    public Tracker getTracker() {
        return tracker;
    }

    public InterstitialAd getInterstitial() {
        return interstitial;
    }

    public AdView getAdView() {
        return adView;
    }
}
