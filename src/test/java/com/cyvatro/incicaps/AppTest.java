package com.cyvatro.incicaps;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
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
        open();
    }

    void open() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        pager = (ViewPager) activity.findViewById(R.id.viewPager);
    }

    /** A feed "kapak" of the given items, and urls that the hosts no longer hold. */
    static FeedServer feed(String gone, String... items) throws Exception {
        return new FeedServer("{\"feeds\":{\"kapak\":[" + String.join(",", items) + "]},\"gone\":[" + gone + "]}");
    }

    /** An item as the API gives it, with its image at http://h/r/id.jpg and its thumbnail at http://h/s/id.jpg. */
    static String item(Object id, String code, String unsafe) {
        return "{\"resim_id\":\"" + id + "\",\"resim_url\":\"http://h/r/" + id + ".jpg\",\"resim_url_s\":\"http://h/s/" + id
                + ".jpg\",\"code\":\"" + code + "\",\"guvenlidegil\":\"" + unsafe + "\",\"baslik\":{\"yorum\":\"t\"},\"yorumlar\":[]}";
    }

    /**
     * Runs the main looper a task at a time, so that no state is passed over, until the condition
     * holds, or fails after 20 seconds.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            if (shadowOf(Looper.getMainLooper()).isIdle()) {
                Thread.sleep(2);
            }
            shadowOf(Looper.getMainLooper()).runOneTask();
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

    /** The tracker's hits so far, a letter each: L a loadPage event, t a thumbnail's timing, p a page's. */
    static String hits() {
        StringBuilder hits = new StringBuilder();
        for (ShadowLog.LogItem hit : ShadowLog.getLogsForTag("Tracker")) {
            hits.append(hit.msg.contains("action=loadPage") ? 'L' : hit.msg.contains("DownloadThumbnail") ? 't' : 'p');
        }
        return hits.toString();
    }

    /** The loadPage events sent to the tracker so far. */
    static int loadPageEvents() {
        return (int) hits().chars().filter(hit -> hit == 'L').count();
    }

    /** The views of that type in the tree under view. */
    static <T extends View> List<T> views(View view, Class<T> type) {
        List<T> found = new ArrayList<T>();
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            found.addAll(views(((ViewGroup) view).getChildAt(i), type));
        }
        return found;
    }

    /** Every text shown under the view. */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<String>();
        for (TextView textView : views(view, TextView.class)) {
            texts.add(textView.getText().toString());
        }
        return texts;
    }

    /**
     * Lets the tasks still in flight end in this test, while the stand-in still answers, so that
     * none of their results reaches the next test.
     */
    @After
    public void stopServer() throws InterruptedException {
        while (true) {
            CountDownLatch drained = new CountDownLatch(1);
            AsyncTask.SERIAL_EXECUTOR.execute(drained::countDown);
            assertTrue("timed out", drained.await(20, TimeUnit.SECONDS));
            if (shadowOf(Looper.getMainLooper()).isIdle()) {
                break;
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        if (server != null) {
            server.stop();
        }
    }
}
