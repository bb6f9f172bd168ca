package com.cyvatro.incicaps;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import feedserver.FeedServer;

/**
 * Starts the feed stand-in and launches MainActivity against it, as the app runs here.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    FeedServer server;
    MainActivity activity;
    ViewPager pager;

    void launch(FeedServer feedServer) throws Exception {
        server = feedServer;
        server.start(0);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        pager = (ViewPager) activity.findViewById(R.id.viewPager);
    }

    /** Runs the main looper until the condition holds, or fails after 20 seconds. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    int count() {
        return pager.getAdapter().getCount();
    }

    /** The requests to the feed API, as their queries. */
    List<String> apiQueries() {
        List<String> queries = new ArrayList<String>();
        for (String url : server.requests()) {
            if (url.contains("/api/")) {
                queries.add(url.substring(url.indexOf('?') + 1));
            }
        }
        return queries;
    }

    /** Every text shown under the view. */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<String>();
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }
}
