/*
 * Downloads a JSON feed in pages of 25 items and keeps them in a list that backs a ViewPager and a
 * strip of thumbnail buttons. downloadNextPage starts a PageDownloader on a background thread. Its
 * onPostExecute, on the UI thread, merges the new items, refreshes the pager and starts an
 * ImageDownloader chain that adds one thumbnail per index from thumbPosition to the list end, then
 * clears downloading and replays a queued request. The pager adapter asks for the next page as the
 * user nears the list end, and the page-change listener pauses and starts videos and centers the
 * strip on the current thumbnail. setUrl switches lists through reset, and items whose image fails
 * to load are removed on the UI thread.
 */
package com.cyvatro.incicaps;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.cyvatro.incicaps.data.InciCapsComment;
import com.cyvatro.incicaps.data.InciCapsImage;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.analytics.HitBuilders;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import net.frakbot.imageviewex.ImageViewNext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

import uk.co.senab.photoview.PhotoView;

/**
 * Pages the items at url into a list cached per url, and feeds them to a ViewPager and a thumbnail
 * strip. The downloading flag stays set from a page request, or a reset that rebuilds the
 * thumbnails, until its thumbnail chain ends. A request made meanwhile is replayed once.
 */
class InciCapsParser {
    /**
     * Page size: downloadPage asks for this many items from offset pageNo * 25, and
     * instantiateItem asks for a new page once a position falls within the last 25 items.
     */
    private static final int ImagePerPage = 25;
    private ImageDownloader imageDownloader;
    private MainActivity mainActivity;
    /**
     * Set by a page request's onPreExecute, or by reset when cached thumbnails must be rebuilt.
     * Cleared when the thumbnail chain ends, a page fails, or a page brings nothing new to
     * thumbnail.
     */
    private boolean downloading = false;
    /**
     * Set when downloadNextPage is called during a download; the last ImageDownloader of the chain
     * replays that request once.
     */
    private boolean queued = false;
    /**
     * URL of the item last selected in the pager or by a thumbnail tap, read through getImageUrl;
     * empty after reset.
     */
    private String imageUrl = "";
    /**
     * Index of the first item without a thumbnail; each chain starts here and, when done, moves it
     * to the list size.
     */
    private int thumbPosition = 0;
    /**
     * Zero-based page last requested; -1 before any request, so the first downloadNextPage asks
     * for page 0.
     */
    private int pageNumber;
    private ViewPager.OnPageChangeListener onPageChangeListener;
    /**
     * Time of the last ad check on a page above 1; an interstitial loads only when more than two
     * minutes have passed since that check.
     */
    private long lastAdTime = 0;
    /**
     * One item list per feed URL, so going back to a URL shows its items without downloading them
     * again; the constructor and reset point inciCapsImages at the entry for url.
     */
    private final HashMap<String,ArrayList<InciCapsImage>> capsCache;
    private String url = "";
    private ArrayList<InciCapsImage> inciCapsImages;
    private PageDownloader pageDownloader;
    private FrameLayout thumbScroll;
    private ViewPager viewPager;
    private LinearLayout thumbView;
    private final Context mContext;
    private int windowHeight;
    private ImageLoadingListener imageLoadingListener;
    /**
     * Posted with a 5 second delay after a failed page; reset removes it so a retry for the old
     * URL cannot run.
     */
    private final Runnable retry = new Runnable() {
        public void run() {
            downloadNextPage();
        }
    };

    public InciCapsParser(MainActivity mainActivity) {
        this.setMainActivity(mainActivity);
        mContext = mainActivity;
        url = "http://incicaps.capsspot.com/api/?a=API_KEY_PLACEHOLDER&n=kapak";
        capsCache = new HashMap<String, ArrayList<InciCapsImage>>();
        if(!capsCache.containsKey(url)){
            capsCache.put(url, new ArrayList<InciCapsImage>());
        }
        inciCapsImages = capsCache.get(url);
        // -1 so that the first downloadNextPage increments it to page 0.
        pageNumber = -1;
        init();
    }

    /**
     * Keeps one page download at a time: a call during a download only sets queued. Otherwise
     * pageNumber goes up by one (for example -1 to 0, which asks for offset 0), an analytics event
     * is sent and the background task starts.
     */
    public void downloadNextPage() {
        if (downloading) {
            queued = true;
        } else {
            queued = false;
            pageNumber++;
            mainActivity.getTracker().send(new HitBuilders.EventBuilder()
                    .setCategory("ui_action").setLabel("Page")
                    .setAction("loadPage").setValue(pageNumber)
                    .build());
            updateImages(pageNumber);
        }
    }

    private void setCommentView(ListView commentView, InciCommentAdapter commentAdapter) {
        if (commentView != null) {
            commentView.setAdapter(commentAdapter);
        }
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setThumbScroll(FrameLayout thumbScroll) {
        this.thumbScroll = thumbScroll;
    }

    public void setThumbView(LinearLayout thumbView) {
        this.thumbView = thumbView;
    }

    String getUrl() {
        return url;
    }

    /**
     * A call with the current URL does nothing. A new URL swaps in its cached list through reset
     * and downloads at once only when that list is empty. pageNumber is back at -1, so later
     * requests start over at page 0 and rely on the contains checks to skip items already held.
     */
    public void setUrl(String url) {
        if(!this.url.equals(url)){
            this.url = url;
            reset();
            if(inciCapsImages.size()==0){
                downloadNextPage();
            }
        }
    }

    /**
     * Page results, reset and the selection listener all use viewPager and its adapter, so this
     * must run before the first page arrives.
     */
    public void setViewPager(ViewPager viewPager) {
        this.viewPager = viewPager;
        this.viewPager.setAdapter(new InciPagerAdapter());
        onPageChangeListener = new ViewPager.OnPageChangeListener() {
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            public void onPageScrollStateChanged(int state) {

            }

            // The item's view is cast to VideoView for URLs ending in mp4; a missing or stopped
            // view is left alone.
            private void stopVideoAtIndex(int position) {
                //Stop if its video
                if (inciCapsImages.get(position).getImageUrl().endsWith("mp4")) {
                    VideoView videoView = (VideoView) inciCapsImages.get(position).getView();
                    if (videoView != null && videoView.isPlaying()) {
                        videoView.pause();
                    }
                }
            }

            // Pauses videos on both neighboring pages, records the selected URL, starts its video
            // if it has one, then scrolls the strip.
            public void onPageSelected(int position) {
                if (position > 0) {
                    stopVideoAtIndex(position - 1);
                }
                if (position + 1 < inciCapsImages.size()) {
                    stopVideoAtIndex(position + 1);
                }

                imageUrl = inciCapsImages.get(position).getImageUrl();
                if (imageUrl.endsWith("mp4")) {
                    VideoView videoView = (VideoView) inciCapsImages.get(position).getView();
                    if (videoView != null) {
                        videoView.requestFocus();
                        videoView.start();
                    }
                }
                // Runs only when the strip holds a child at this index. pos sums the sizes of the
                // children before it plus half of its own, and the scroll target subtracts half
                // the scroller's size. Example, horizontal: three 100px thumbnails before, current
                // one 100px, scroller 300px wide: pos = 300 + 50 = 350, scroll to 200.
                if (thumbView.getChildCount() > position) {
                    int pos = 0;
                    for (int i = 0; i < position; i++) {
                        if (thumbView.getOrientation() == LinearLayout.HORIZONTAL) {
                            pos += thumbView.getChildAt(i).getWidth();
                        } else {
                            pos += thumbView.getChildAt(i).getHeight();
                        }
                    }

                    if (thumbView.getOrientation() == LinearLayout.HORIZONTAL) {
                        pos += thumbView.getChildAt(position).getWidth() / 2;
                    } else {
                        pos += thumbView.getChildAt(position).getHeight() / 2;
                    }
                    // thumbScroll must be a HorizontalScrollView for a horizontal strip and a
                    // ScrollView otherwise, or these casts throw.
                    if (thumbView.getOrientation() == LinearLayout.HORIZONTAL) {
                        ((HorizontalScrollView) thumbScroll).smoothScrollTo(pos - (thumbScroll.getWidth() / 2), 0);
                    } else {
                        ((ScrollView) thumbScroll).smoothScrollTo(0, (pos - (thumbScroll.getHeight() / 2)));
                    }
                }
            }
        };
        this.viewPager.setOnPageChangeListener(onPageChangeListener);

    }

    /**
     * The banner reloads after every page. The interstitial is tried only from page 2 on; the
     * first such check sees lastAdTime 0, so the elapsed time is huge and it loads.
     */
    private void loadAds() {
        if (pageNumber > 1) {
            long timeSinceLast = System.currentTimeMillis() - lastAdTime;
            lastAdTime = System.currentTimeMillis();
            if (timeSinceLast > 120 * 1000) {
                getMainActivity().getInterstitial().loadAd(new AdRequest.Builder().build());
            }
        }
        getMainActivity().getAdView().loadAd(new AdRequest.Builder().build());

    }

    /**
     * Reads the window height used for the zoom limits and builds the one listener shared by the
     * comment adapters and the neighbor prefetches.
     */
    @SuppressLint("NewApi")
    void init() {
        Display display = mainActivity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        // getSize needs API 13; older devices use the deprecated getHeight, which the SuppressLint
        // covers.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            display.getSize(size);
            windowHeight = size.y;
        } else {
            windowHeight = display.getHeight();
        }
        imageLoadingListener = new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                // Posted to the pager's thread so the list and adapter change on the UI thread;
                // the lock is the one ImageDownloader holds while it reads an item.
                viewPager.post(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (inciCapsImages) {
                            for (int i = 0; i < inciCapsImages.size(); i++) {
                                // Removes only the first item whose image or thumbnail URL
                                // matches, then rebuilds the pages.
                                if (inciCapsImages.get(i).getImageUrl().equals(imageUri) || inciCapsImages.get(i).getThumbnailUrl().equals(imageUri)) {
                                    inciCapsImages.remove(i);
                                    viewPager.getAdapter().notifyDataSetChanged();
                                    break;
                                }
                            }
                        }
                    }
                });
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                // Scales zoom to the image: example, a 2400px tall image on a 1200px window gives
                // maximum 8 and medium 4; small images keep 4 and 2.
                PhotoView photoView = (PhotoView) view;
                if (loadedImage != null && photoView != null) {
                    photoView.setMaximumScale(Math.max((loadedImage.getHeight() * 4.0f / windowHeight), 4.0f));
                    photoView.setMediumScale(Math.max((loadedImage.getHeight() * 2.0f / windowHeight), 2.0f));
                }
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
            }
        };
    }

    /**
     * Only the first page selects item 0, calling onPageSelected itself so the URL, video and
     * strip are set whether or not the pager reports the selection.
     */
    private void notifyListeners() {
        try {
            if (pageNumber == 0 && inciCapsImages.size() > 0) {
                imageUrl = inciCapsImages.get(0).getImageUrl();
                viewPager.setCurrentItem(0, true);
                onPageChangeListener.onPageSelected(0);
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads every thumbnail synchronously on the calling thread, so it blocks until all are
     * fetched; button i stands for list index i.
     */
    public void resetThumbnails(){
        thumbView.removeAllViews();
        for (int i = 0; i < inciCapsImages.size(); i++) {
            final Bitmap bitmap =ImageLoader.getInstance().loadImageSync(inciCapsImages.get(i).getThumbnailUrl());
            addThumbnailToScroller(bitmap, i);
        }
    }

    /**
     * Each button keeps its list index; a tap checks it is still in range, since failed images
     * remove items, before moving the pager and recording the URL.
     */
    private void addThumbnailToScroller(final Bitmap bitmap, final int position) {
        ImageButton button = new ImageButton(mContext);
        button.setMaxHeight(100);
        button.setScaleType(ImageView.ScaleType.FIT_CENTER);
        button.setAdjustViewBounds(true);
        button.setImageBitmap(bitmap);
        button.setBackgroundColor(Color.TRANSPARENT);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (position < inciCapsImages.size()) {
                    viewPager.setCurrentItem(position, true);
                    imageUrl = inciCapsImages.get(position).getImageUrl();
                }
            }
        });
        thumbView.addView(button);
    }

    /**
     * Clears the state of the old URL before swapping lists: cancelled tasks skip onPostExecute,
     * so no old page is merged and no old thumbnail is added to the new strip.
     */
    void reset() {
        pageNumber = -1;
        thumbPosition = 0;
        downloading = false;
        // A request queued for the old url is dropped with it.
        queued = false;
        viewPager.removeCallbacks(retry);
        // Stops the image loader's engine so pending loads for the old list end.
        ImageLoader.getInstance().stop();
        if(pageDownloader!=null){
            pageDownloader.cancel(true);
        }
        if(imageDownloader!=null){
            imageDownloader.cancel(true);
        }
        imageUrl = "";
        if(!capsCache.containsKey(url)){
            capsCache.put(url, new ArrayList<InciCapsImage>());
        }
        inciCapsImages = capsCache.get(url);
        thumbView.removeAllViews();
        // Cached items for the new url get their thumbnails rebuilt from index 0, as a download
        // that a page request waits for.
        if (inciCapsImages.size() > thumbPosition) {
            downloading = true;
            imageDownloader = new ImageDownloader();
            imageDownloader.execute(thumbPosition);
        }
        // Rebuilds the pages so the count follows the swapped list, then shows the first item.
        viewPager.getAdapter().notifyDataSetChanged();
        viewPager.setCurrentItem(0, true);
    }

    /**
     * An AsyncTask runs only once, so each page needs a new task; the field lets reset cancel it.
     */
    void updateImages(int pageNo) {
        pageDownloader = new PageDownloader();
        pageDownloader.execute(pageNo);
    }

    MainActivity getMainActivity() {
        return mainActivity;
    }

    /**
     * Reruns init so the window height follows the new activity.
     */
    public void setMainActivity(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
        init();
    }

    /**
     * Fetches one page on a background thread and returns null on any network or JSON failure;
     * pageNo is read from the execute argument.
     */
    private class PageDownloader extends AsyncTask<Integer, Integer, ArrayList<InciCapsImage>> {
        private int pageNo;
        private long time;

        protected ArrayList<InciCapsImage> doInBackground(Integer... params) {
            pageNo = params[0];
            return downloadPage();
        }

        private ArrayList<InciCapsImage> downloadPage() {
            // Example: pageNo 2 gives ls=50&le=25, the third block of 25 items.
            String downloadUrl = getUrl() + "&ls=" + (pageNo * ImagePerPage) + "&le=" + ImagePerPage + "&yorumlar=e";

            JSONObject obj;
            ArrayList<InciCapsImage> ret;

            // A new client per page, with a five-minute connect timeout.
            OkHttpClient httpClient = new OkHttpClient();
            httpClient.setConnectTimeout(5, TimeUnit.MINUTES);
            try {
                Response response = httpClient.newCall(new Request.Builder()
                                .addHeader("Cache-Control", "max-age=0")
                                .addHeader("User-Agent", "Mozilla/5.0 (Windows NT 6.3; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/35.0.1916.153 Safari/537.36")
                                .url(downloadUrl).build()

                ).execute();
                String jsonString = response.body().string();
                obj = new JSONObject(jsonString);
            } catch (Exception e1) {
                e1.printStackTrace();
                // Null makes onPostExecute step the page number back and request the page again
                // after a pause.
                return null;
            }
            try {
                // Each entry of the "resimler" array becomes an item with "resim_url" as image and
                // "resim_url_s" as thumbnail.
                JSONArray array = obj.getJSONArray("resimler");
                ret = new ArrayList<InciCapsImage>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject object = array.getJSONObject(i);
                    InciCapsImage inciCapsImage = new InciCapsImage();
                    inciCapsImage.setImageUrl(object.getString("resim_url"));
                    inciCapsImage.setThumbnailUrl(object.getString("resim_url_s"));
                    // For an empty "code", the item's page is fetched with Jsoup (timeout 0 means
                    // no limit) and its og:image meta gives the thumbnail. The video URL is that
                    // thumbnail's folder plus resim_id and ".mp4", e.g. .../f/a.jpg with id 7
                    // gives .../f/7.mp4. Any failure skips the item.
                    if (object.getString("code").length() == 0) {
                        try {
                            String resim_id = object.getString("resim_id");
                            String site = "http://incicaps.com/v/" + resim_id + "/";
                            Document doc = Jsoup.connect(site).timeout(0).get();
                            Element content = doc.select("meta[property=\"og:image\"]").first();
                            String thumbUrl = content.attr("content");
                            String videoUrl = thumbUrl.substring(0, thumbUrl.lastIndexOf("/")) + "/" + resim_id + ".mp4";
                            inciCapsImage.setImageUrl(videoUrl);
                            inciCapsImage.setThumbnailUrl(thumbUrl);
                        } catch (Exception e) {
                            e.printStackTrace();
                            continue;
                        }
                    }
                    // Items with "guvenlidegil" equal to "1" and items already in the list are
                    // dropped; "{{[new]}}" in titles and comments becomes a line break.
                    if (!object.getString("guvenlidegil").equals("1") && !inciCapsImages.contains(inciCapsImage)) {
                        String title = "";
                        if (object.has("baslik")&&object.getJSONObject("baslik").has("yorum")) {
                            title = object.getJSONObject("baslik").getString("yorum").replace("{{[new]}}", "\n");
                        }
                        inciCapsImage.setTitle(title);

                        if (object.has("yorumlar")) {
                            JSONArray commentArray = object.getJSONArray("yorumlar");
                            for (int j = 0; j < commentArray.length(); j++) {
                                JSONObject commentObject = commentArray.getJSONObject(j);
                                inciCapsImage.addComment(new InciCapsComment(commentObject.getString("kuladi").replace("{{[new]}}", "\n"), commentObject.getString("yorum").replace("{{[new]}}", "\n")));
                            }
                        }
                        ret.add(inciCapsImage);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                // A JSON error drops the whole page, items read so far included, and leads to a
                // retry like a network error.
                ret = null;
            }
            return ret;
        }

        /**
         * Runs on the UI thread. Items are checked against the list again before adding, since it
         * may have changed while the page downloaded.
         */
        protected void onPostExecute(ArrayList<InciCapsImage> imagesToAdd) {
            if (imagesToAdd != null) {
                for (InciCapsImage inciCapsImage : imagesToAdd) {
                    if (!inciCapsImages.contains(inciCapsImage)) {
                        inciCapsImages.add(inciCapsImage);
                    }
                }
                viewPager.getAdapter().notifyDataSetChanged();
                // time held the start from onPreExecute and now becomes the elapsed milliseconds.
                time = System.currentTimeMillis() - time;
                mainActivity.getTracker().send(new HitBuilders.TimingBuilder("network", "DownloadPage", time)
                        .setValue(pageNumber)
                        .build());

                notifyListeners();
                loadAds();
                // Thumbnails start from the first index without one, so only new items get a
                // button; downloading stays set until that chain ends.
                if (inciCapsImages.size() > thumbPosition) {
                    imageDownloader = new ImageDownloader();
                    imageDownloader.execute(thumbPosition);
                } else {
                    // No new item, so no chain ends this download; a request made meanwhile is
                    // not replayed, or the end of the feed would be asked for without end.
                    downloading = false;
                }
            } else {
                // After the error toast, the same page is requested again once the toast is gone.
                pageNumber--;
                Toast.makeText(mContext, "Error downloading page", Toast.LENGTH_LONG).show();
                // Cleared before the retry runs, so its downloadNextPage starts a request instead
                // of only queuing it.
                downloading = false;
                viewPager.postDelayed(retry, 5000);
            }
            super.onPostExecute(imagesToAdd);
        }

        /**
         * Runs on the UI thread before the background work, so a downloadNextPage from the pager
         * during the download is queued.
         */
        protected void onPreExecute() {
            super.onPreExecute();
            time = System.currentTimeMillis();
            downloading = true;
        }
    }

    /**
     * Builds each page's view from the shared list and prefetches its neighbors' images.
     */
    class InciPagerAdapter extends PagerAdapter {
        private InciPagerAdapter() {
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            try {
                container.removeView((View) object);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public int getCount() {
            return inciCapsImages.size();
        }

        /**
         * POSITION_NONE makes every notifyDataSetChanged rebuild all pages, which the removals and
         * list swaps need.
         */
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        /**
         * Example: with 50 items, position 26 is past 50 - 25 and asks for the next page. A
         * position beyond the list gets an empty View; otherwise a ListView with a title header
         * and a comment adapter for the item.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            //load the next page when less than a page of images is left
            if (position > (inciCapsImages.size() - ImagePerPage)) {
                downloadNextPage();
            }
            // Placeholder kept when the position has no item.
            View returnView = new View(mContext);
            if (inciCapsImages.size() > position) {
                ListView listView = new ListView(mContext);
                // The title starts collapsed to one line; a tap toggles it.
                TextView titleView = new TextView(mContext);
                titleView.setText(inciCapsImages.get(position).getTitle());
                titleView.setMaxLines(1);
                titleView.setTag(true);
                titleView.setOnClickListener(new ToggleLinesClickListener(this));
                listView.addHeaderView(titleView);
                InciCommentAdapter commentAdapter = new InciCommentAdapter(mContext);
                commentAdapter.setImageLoadingListener(imageLoadingListener);
                commentAdapter.setImage(inciCapsImages.get(position));
                setCommentView(listView, commentAdapter);
                returnView = listView;
            }
            loadImageAtPosition(position + 1);
            loadImageAtPosition(position - 1);

            container.addView(returnView, ViewPager.LayoutParams.MATCH_PARENT, ViewPager.LayoutParams.MATCH_PARENT);
            return returnView;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        /**
         * Indexes outside the list are ignored. A gif URL is given to an ImageViewNext that is not
         * kept; mp4 URLs are not prefetched; other images load through the shared listener, so a
         * failure removes the item.
         */
        private void loadImageAtPosition(int position) {
            if (inciCapsImages.size() > position && position >= 0) {
                if (inciCapsImages.get(position).getImageUrl().endsWith("gif")) {
                    ImageViewNext view = new ImageViewNext(mContext);
                    view.setUrl(inciCapsImages.get(position).getImageUrl());
                } else if (!inciCapsImages.get(position).getImageUrl().endsWith("mp4")) {
                    ImageLoader.getInstance().loadImage(inciCapsImages.get(position).getImageUrl(), imageLoadingListener);
                }
            }
        }
    }

    /**
     * Adds one thumbnail per task and starts the next task from onPostExecute, forming a chain
     * over the list.
     */
    private class ImageDownloader extends AsyncTask<Integer, Integer, Bitmap> {
        private int position;
        private long time;

        protected Bitmap doInBackground(Integer... params) {
            Bitmap result = null;
            position = params[0];
            String thumbnailUrl = null;
            // Held as the main thread holds it to remove an item, so the size checked stays true.
            synchronized (inciCapsImages) {
                // After removals the index can be past the end; then no URL is read and the result
                // is null.
                if (inciCapsImages.size() > position) {
                    thumbnailUrl = inciCapsImages.get(position).getThumbnailUrl();
                }
            }
            if (thumbnailUrl != null) {
                // Blocks the background thread until the thumbnail is loaded or fails.
                result = ImageLoader.getInstance().loadImageSync(thumbnailUrl);
            }
            return result;
        }

        protected void onPostExecute(Bitmap result) {
            super.onPostExecute(result);
            time = System.currentTimeMillis() - time;
            mainActivity.getTracker().send(new HitBuilders.TimingBuilder("network", "DownloadThumbnail", time)
                    .setValue(pageNumber)
                    .build());

            // A null result adds no button, but the chain still goes on.
            if (result != null) {
                addThumbnailToScroller(result, position);
            }
            // Checks the current size, so items added meanwhile are covered. Example: after page 1
            // adds 25 items to 25, the chain runs 25 to 49 and sets thumbPosition to 50.
            if (position + 1 < inciCapsImages.size()) {
                imageDownloader = new ImageDownloader();
                imageDownloader.execute(position + 1);
            } else {
                thumbPosition = position + 1;
                downloading = false;
                // Replays the request made while this chain ran.
                if (queued) {
                    downloadNextPage();
                }
            }
        }

        /**
         * Start time for the thumbnail timing event.
         */
        protected void onPreExecute() {
            time = System.currentTimeMillis();
        }
    }

}
