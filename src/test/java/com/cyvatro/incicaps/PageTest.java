/*
 * Checks one page's behaviour against the sample feed: the title expanding on tap, zoom limits set
 * once a photo loads, removal of an item whose image is gone, and video playback following the
 * selected page. start launches the app before each test and waits for the first items.
 */
package com.cyvatro.incicaps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import org.junit.Before;
import org.junit.Test;

import com.cyvatro.incicaps.data.InciCapsImage;

import feedserver.FeedServer;
import uk.co.senab.photoview.PhotoView;

public class PageTest extends AppTest {

    @Before
    public void start() throws Exception {
        launch(FeedServer.sample());
        waitFor(() -> count() > 0);
    }

    @Test
    public void titleTogglesBetweenOneLineAndHundred() throws Exception {
        waitFor(() -> texts(pager).contains("Sabah kahvesi\nve simit"));
        TextView title = null;
        for (TextView textView : views(pager, TextView.class)) {
            // If several views show this text, the last one found is used.
            if (textView.getText().toString().equals("Sabah kahvesi\nve simit")) {
                title = textView;
            }
        }
        assertEquals(1, title.getMaxLines());
        title.performClick();
        assertEquals(100, title.getMaxLines());
        title.performClick();
        assertEquals(1, title.getMaxLines());
    }

    @Test
    public void loadedPhotoGetsZoomLimits() throws Exception {
        waitFor(() -> !views(pager, PhotoView.class).isEmpty()
                && views(pager, PhotoView.class).get(0).getMaximumScale() != 3f);
        PhotoView photoView = views(pager, PhotoView.class).get(0);
        assertEquals(4f, photoView.getMaximumScale(), 0f);
        assertEquals(2f, photoView.getMediumScale(), 0f);
    }

    @Test
    public void itemWhoseImageIsGoneIsRemoved() throws Exception {
        // The second page adds 126, whose image is gone, and 127.
        waitFor(() -> count() == 26);
        pager.setCurrentItem(24, false);
        waitFor(() -> count() == 25);
        pager.setCurrentItem(0, false);
        // Going away and coming back selects position 24 afresh, now filled by item 127.
        pager.setCurrentItem(24, false);
        assertEquals("http://i.incicaps.com/r/127.jpg", activity.inciCapsParser.getImageUrl());
    }

    @Test
    public void selectedVideoStartsAndPausesWhenLeft() throws Exception {
        pager.setCurrentItem(4, false);
        // Read before the next layout, which may rebuild the pages.
        VideoView videoView = null;
        // The pager keeps neighbouring pages alive, so every page's list is searched and the one
        // whose media is a VideoView is kept.
        for (ListView page : views(pager, ListView.class)) {
            // Row 0 is the title, row 1 the item with its media view.
            View media = ((InciCapsImage) page.getItemAtPosition(1)).getView();
            if (media instanceof VideoView) {
                videoView = (VideoView) media;
            }
        }
        assertEquals("http://i.incicaps.com/video/105/105.mp4", activity.inciCapsParser.getImageUrl());
        assertTrue(videoView.isPlaying());
        pager.setCurrentItem(5, false);
        assertFalse(videoView.isPlaying());
    }
}
