/*
 * Stand-in for the ImageViewEx library's ImageViewNext, which is not served: an ImageView that
 * shows the image at a url through Universal Image Loader.
 */
package net.frakbot.imageviewex;

import android.content.Context;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

public class ImageViewNext extends ImageView {

    public ImageViewNext(Context context) {
        super(context);
    }

    public void setUrl(String url) {
        ImageLoader.getInstance().displayImage(url, this);
    }
}
