/*
 * Runs the app against FeedServer data and checks how InciCapsParser pages through a feed: which
 * items it keeps, when it asks for the next page, and how it recovers from bad or failed pages. It
 * also checks how the thumbnail strip follows the pager and how ads and tracker hits follow each
 * page. Each test builds a feed with AppTest.feed and item or uses the sample file, launches, then
 * steps the main looper until a count, a request or a tracker hit appears.
 */
package com.cyvatro.incicaps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.cyvatro.incicaps.data.InciCapsImage;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import feedserver.FeedServer;

public class FeedTest extends AppTest {

    @Test
    public void unsafeAndRepeatedItemsAreLeftOut() throws Exception {
        // Item 2 is marked unsafe and the second item 1 repeats the first, so of four entries only
        // 1 and 3 remain.
        launch(feed("", item(1, "c", "0"), item(2, "c", "1"), item(1, "c", "0"), item(3, "c", "0")));
        waitFor(() -> count() > 0);
        assertEquals(2, count());
        // Comparing with null or another type must give false rather than throw.
        assertFalse(new InciCapsImage("http://h/r/1.jpg").equals(null));
        assertFalse(new InciCapsImage("http://h/r/1.jpg").equals(new Object()));
    }

    @Test
    public void pageOfOnlyRepeatsLetsTheNextPageLoad() throws Exception {
        // Items 300 to 324, then the same 25 again, then item 350.
        String[] items = new String[51];
        for (int i = 0; i < items.length; i++) {
            // For i = 30 this gives 300 + 5 + 0 = 305, a repeat; only at i = 50 does i / 50 * 50
            // add 50, giving 350.
            items[i] = item(300 + i % 25 + i / 50 * 50, "c", "0");
        }
        launch(feed("", items));
        // The second L and p carry no t's because that page, all repeats, added no thumbnails.
        waitFor(() -> hits().equals("Lp" + "t".repeat(25) + "Lp"));
        pager.setCurrentItem(10, false);
        // Item 350 from the third page raises 25 to 26, so the page that added nothing did not end
        // the feed.
        waitFor(() -> count() == 26);
    }

    @Test
    public void pageMissingAFieldIsDiscardedAndAskedAgain() throws Exception {
        launch(feed("", item(1, "c", "0"), "{\"resim_id\":\"2\"}"));
        waitFor(() -> apiQueries().size() >= 2);
        // The second item has only resim_id, so the whole page is dropped, item 1 included, and
        // the identical query goes out again.
        assertEquals(0, count());
        assertEquals(apiQueries().get(0), apiQueries().get(1));
    }

    @Test
    public void videoItemTakesItsMediaFromItsPage() throws Exception {
        // Item 12's page is gone, so only it is left out.
        launch(feed("\"http://incicaps.com/v/12/\"", item(11, "", "0"), item(12, "", "0"), item(13, "c", "0")));
        waitFor(() -> count() > 0);
        assertEquals(2, count());
        // og:image is http://h/s/11.jpg: the thumbnail, with the video beside it.
        assertEquals("http://h/s/11.mp4", activity.inciCapsParser.getImageUrl());
        // The og:image url itself is still fetched.
        waitFor(() -> server.requests().contains("http://h/s/11.jpg"));
    }

    @Test
    public void nextPageIsAskedForOnceAfterTheThumbnails() throws Exception {
        launch(FeedServer.sample());
        waitFor(() -> count() == 26);
        // Asked for while the first page downloads, and replayed after its 24 thumbnails.
        assertTrue(hits(), hits().startsWith("Lp" + "t".repeat(24) + "L"));
        List<String> queries = apiQueries();
        // ls is the offset and le the count, so this second query asks for items 25 to 49.
        assertTrue(queries.get(1).endsWith("&ls=25&le=25&yorumlar=e"));
        // indexOf equal to lastIndexOf means the query appears only once in the log.
        assertEquals(queries.indexOf(queries.get(1)), queries.lastIndexOf(queries.get(1)));
        pager.setCurrentItem(25, false);
        assertEquals("http://i.incicaps.com/r/127.jpg", activity.inciCapsParser.getImageUrl());
    }

    @Test
    public void thumbnailsFollowTheListAndATapMovesThePager() throws Exception {
        launch(feed("\"http://h/s/22.jpg\"", item(21, "c", "0"), item(22, "c", "0"), item(23, "c", "0")));
        LinearLayout strip = (LinearLayout) activity.findViewById(R.id.thumbView);
        // Item 22's thumbnail is gone, so the strip holds only 21 and 23 while the pager keeps all
        // three. Strip cell 1 therefore leads to pager position 2.
        waitFor(() -> strip.getChildCount() == 2);
        strip.getChildAt(1).performClick();
        assertEquals(2, pager.getCurrentItem());
        assertEquals("http://h/r/23.jpg", activity.inciCapsParser.getImageUrl());
    }

    @Test
    public void selectedThumbnailIsCentredInEitherStrip() throws Exception {
        launch(FeedServer.sample());
        LinearLayout strip = (LinearLayout) activity.findViewById(R.id.thumbView);
        HorizontalScrollView row = (HorizontalScrollView) activity.findViewById(R.id.thumbScroll);
        waitFor(() -> strip.getChildCount() >= 24);
        pager.setCurrentItem(10, false);
        View thumb = strip.getChildAt(10);
        // computeScroll steps the scroll animation, as drawing a frame does.
        waitFor(() -> {
            row.computeScroll();
            // The target centres the cell: left plus half its width minus half the row's width.
            // For example, left 400, width 80 and row 300 give 290.
            return row.getScrollX() == thumb.getLeft() + thumb.getWidth() / 2 - row.getWidth() / 2;
        });

        ScrollView column = new ScrollView(activity);
        LinearLayout vertical = new LinearLayout(activity);
        vertical.setOrientation(LinearLayout.VERTICAL);
        column.addView(vertical);
        ((ViewGroup) pager.getParent()).addView(column, new LinearLayout.LayoutParams(-1, 100));
        // Swapping in a vertical ScrollView and calling resetThumbnails rebuilds the strip there,
        // one cell per pager item.
        activity.inciCapsParser.setThumbScroll(column);
        activity.inciCapsParser.setThumbView(vertical);
        activity.inciCapsParser.resetThumbnails();
        assertEquals(count(), vertical.getChildCount());
        // Waits until the content is taller than the 100 px column, so there is room to scroll.
        waitFor(() -> vertical.getHeight() > 100);
        pager.setCurrentItem(5, false);
        View cell = vertical.getChildAt(5);
        waitFor(() -> {
            column.computeScroll();
            return column.getScrollY() == cell.getTop() + cell.getHeight() / 2 - column.getHeight() / 2;
        });
    }

    @Test
    public void failedPageShowsAToastAndIsAskedAgain() throws Exception {
        server = FeedServer.sample();
        // A free port is taken and closed again, so the first request finds nothing listening.
        int port = server.start(0);
        server.stop();
        open();
        waitFor(() -> "Error downloading page".equals(ShadowToast.getTextOfLatestToast()));
        // The page is asked for again only after a pause.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        // One toast means no second failing attempt was made within that half second.
        assertEquals(1, ShadowToast.shownToastCount());
        // Reopening on the same port keeps the proxy setting pointing at the server, and the retry
        // then succeeds from offset 0.
        server.start(port);
        waitFor(() -> count() > 0);
        assertTrue(apiQueries().get(0).contains("&ls=0&"));
    }

    @Test
    public void switchingFeedsReusesTheCachedList() throws Exception {
        launch(FeedServer.sample());
        waitFor(() -> count() == 26);
        String kapak = activity.inciCapsParser.getUrl();
        String son = kapak.replace("n=kapak", "n=son");
        activity.inciCapsParser.setUrl(son);
        waitFor(() -> count() == 3);
        assertTrue(apiQueries().get(apiQueries().size() - 1).contains("&n=son&ls=0&"));
        // Tracker events are counted before switching back, to show that the cached kapak list
        // triggers no request.
        int asked = loadPageEvents();
        activity.inciCapsParser.setUrl(kapak);
        assertEquals(26, count());
        LinearLayout strip = (LinearLayout) activity.findViewById(R.id.thumbView);
        waitFor(() -> strip.getChildCount() == 26);
        assertEquals(asked, loadPageEvents());
        // A page asked for while the cached thumbnails are rebuilt waits for them, and adds none twice.
        int before = hits().length();
        activity.inciCapsParser.setUrl(son);
        waitFor(() -> hits().endsWith("p") && hits().length() > before);
        // By the legend in hits, this is three thumbnail timings, one loadPage event and one page
        // timing, and the strip ends with son's three cells.
        assertEquals("tttLp", hits().substring(before));
        assertEquals(3, strip.getChildCount());
    }

    @Test
    public void eachPageBringsABannerAndFromTheThirdAnInterstitial() throws Exception {
        String[] items = new String[76];
        for (int i = 0; i < items.length; i++) {
            // Ids 1000 to 1075 make 76 items, which fall into pages of 25, 25, 25 and 1.
            items[i] = item(1000 + i, "c", "0");
        }
        launch(feed("", items));
        waitFor(() -> count() == 50);
        // Two pages loaded gives two banner requests and no interstitial yet.
        assertEquals(2, ShadowLog.getLogsForTag("AdView").size());
        assertEquals(0, ShadowLog.getLogsForTag("InterstitialAd").size());
        assertEquals(apiQueries().size(), loadPageEvents());
        pager.setCurrentItem(49, false);
        waitFor(() -> count() == 75);
        assertEquals(3, ShadowLog.getLogsForTag("AdView").size());
        // The third page brings the first interstitial.
        assertEquals(1, ShadowLog.getLogsForTag("InterstitialAd").size());
        // The fourth page is followed by an empty fifth, which ends the feed.
        pager.setCurrentItem(74, false);
        waitFor(() -> ShadowLog.getLogsForTag("AdView").size() == 5);
        assertEquals(76, count());
        // The fourth and the empty fifth page add banners but no interstitial.
        assertEquals(1, ShadowLog.getLogsForTag("InterstitialAd").size());
    }
}
