/*
 * Serves the rows of one item's page from one InciCapsImage. setImage builds the media view once,
 * picks its type by the url's ending, stores it on the item and refreshes the list. getView then
 * returns that same view for row 0. Comment rows reuse the platform's two-line list layout and are
 * refilled from the item's comment list each time.
 */
package com.cyvatro.incicaps;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.VideoView;

import com.cyvatro.incicaps.data.InciCapsImage;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import net.frakbot.imageviewex.ImageViewNext;

import uk.co.senab.photoview.PhotoView;

/**
 * Rows of one pager page: first the item's media, then one row per comment with its user name and
 * its text.
 */
class InciCommentAdapter extends BaseAdapter {
    private final Context mContext;
    private InciCapsImage image;
    private View mediaView;
    /**
     * Only photo urls pass this to ImageLoader; video and gif views are built without it.
     */
    private ImageLoadingListener imageLoadingListener;

    InciCommentAdapter(Context context) {
        mContext = context;
    }

    /** Set before setImage: it sets the zoom of the page's photo, or drops an item whose image fails. */
    public void setImageLoadingListener(ImageLoadingListener imageLoadingListener) {
        this.imageLoadingListener = imageLoadingListener;
    }

    public void setImage(InciCapsImage image) {
        this.image = image;
        // Each page makes its own media view; the item keeps the newest, where onPageSelected
        // finds it.
        mediaView = createMediaView(image.getImageUrl());
        image.setView(mediaView);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // With no item the list is empty; otherwise there is one media row plus one per comment,
        // so an item with 3 comments gives 4 rows.
        return image == null ? 0 : image.getCommentList().size() + 1;
    }

    @Override
    public Object getItem(int position) {
        return position == 0 ? image : image.getComment(position - 1);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Giving the media row its own type keeps it out of the pool that comment rows are
        // recycled from.
        return position == 0 ? 0 : 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (position == 0) {
            // The stored instance is returned whatever convertView is, so the media is not rebuilt
            // on each layout.
            return mediaView;
        }
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(android.R.layout.simple_list_item_2, parent, false);
        }
        ((TextView) convertView.findViewById(android.R.id.text1)).setText(image.getComment(position - 1).getUserName());
        ((TextView) convertView.findViewById(android.R.id.text2)).setText(image.getComment(position - 1).getComment());
        return convertView;
    }

    private View createMediaView(String url) {
        // endsWith is case-sensitive, so a url ending in MP4 or GIF gets a PhotoView.
        if (url.endsWith("mp4")) {
            VideoView videoView = new VideoView(mContext);
            videoView.setVideoURI(Uri.parse(url));
            return videoView;
        } else if (url.endsWith("gif")) {
            ImageViewNext imageViewNext = new ImageViewNext(mContext);
            imageViewNext.setUrl(url);
            return imageViewNext;
        }
        PhotoView photoView = new PhotoView(mContext);
        // The view is returned before the image arrives; the listener is told how the load ends.
        ImageLoader.getInstance().displayImage(url, photoView, imageLoadingListener);
        return photoView;
    }
}
