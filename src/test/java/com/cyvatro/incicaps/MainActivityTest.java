/*
 * Checks the first screen against the sample feed: the paging parameters of the first API query, a
 * comment's user and multi-line text on the page, and that the first photo gets a drawable. It
 * then prints what is shown.
 */
package com.cyvatro.incicaps;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import feedserver.FeedServer;
import uk.co.senab.photoview.PhotoView;

public class MainActivityTest extends AppTest {

    @Test
    public void startShowsFirstPageOfFeed() throws Exception {
        launch(FeedServer.sample());
        // setup() runs the main looper too, so with thumbnails cached the next page may be in already.
        waitFor(() -> count() > 0);
        // The query must end with the kapak feed, offset 0, 25 items and comments requested.
        assertTrue(apiQueries().get(0), apiQueries().get(0).matches(".*&n=kapak&ls=0&le=25&yorumlar=e"));
        waitFor(() -> texts(pager).contains("ali"));
        assertTrue(texts(pager).contains("çok iyi\nolmuş"));
        waitFor(() -> views(pager, PhotoView.class).get(0).getDrawable() != null);
        System.out.println("MainActivity shows " + count() + " pages; on screen: " + texts(pager)
                + " and a photo of " + views(pager, PhotoView.class).get(0).getDrawable().getIntrinsicWidth() + " px");
    }
}
