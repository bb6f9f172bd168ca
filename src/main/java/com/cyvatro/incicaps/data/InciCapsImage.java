package com.cyvatro.incicaps.data;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Clase de datos que contiene informacion necesaria para mostrar las imagenes en la interfaz grafica.
 *
 */
public class InciCapsImage {

    private String title = "";
    private final List<InciCapsComment> commentList = new ArrayList<InciCapsComment>();

    private String imageUrl;
    private String thumbnailUrl;
    private View view;

    public InciCapsImage() {
    }

    public InciCapsImage(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    /**
     * Equality considers only imageUrl, which may be null; title, comments, thumbnail and view are
     * ignored, so two images with the same URL count as the same entry.
     */
    @Override
    public boolean equals(Object o) {
        if( !(o instanceof InciCapsImage) ) {
            return false;
        }
        InciCapsImage other = (InciCapsImage)o;
        return other.getImageUrl() == null ? this.imageUrl == null : other.getImageUrl().equals(this.imageUrl);
    }

    /**
     * Hashes imageUrl to match equals; changing imageUrl while the object is in a hash-based
     * collection leaves it unreachable there.
     */
    @Override
    public int hashCode(){
        return this.imageUrl == null ? 0 : this.imageUrl.hashCode();
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Returns the live list, so callers' changes alter this image's comments.
     */
    public List<InciCapsComment> getCommentList() {
        return commentList;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    public void addComment(InciCapsComment comment) {
        this.commentList.add(comment);
    }

    public InciCapsComment getComment(int location) {
        return commentList.get(location);
    }

    public View getView() {
        return view;
    }

    public void setView(View view) {
        this.view = view;
    }

}
