// Stand-in written for this project: replaces ZGallery of the unavailable com.mzelzoghbi zgallery library.
package com.mzelzoghbi.zgallery;

import android.app.Activity;
import android.content.Intent;

import com.mzelzoghbi.zgallery.entities.ImageModel;
import com.mzelzoghbi.zgallery.entities.ZColor;

import java.util.ArrayList;

/** Builds and opens the full-screen image gallery (ZGalleryActivity). */
public class ZGallery {

    static final String EXTRA_URLS = "urls";
    static final String EXTRA_TITLE = "title";
    static final String EXTRA_TITLE_COLOR = "titleColor";
    static final String EXTRA_BACKGROUND_COLOR = "backgroundColor";
    static final String EXTRA_TOOLBAR_COLOR_RES = "toolbarColorRes";
    static final String EXTRA_POSITION = "position";

    private final Activity activity;
    private final Intent intent;

    private ZGallery(Activity activity, ArrayList<ImageModel> images) {
        this.activity = activity;
        ArrayList<String> urls = new ArrayList<>();
        for (ImageModel image : images)
            urls.add(image.getUrl());
        intent = new Intent(activity, ZGalleryActivity.class).putStringArrayListExtra(EXTRA_URLS, urls);
    }

    public static ZGallery with(Activity activity, ArrayList<ImageModel> images) {
        return new ZGallery(activity, images);
    }

    public ZGallery setToolbarTitleColor(ZColor color) {
        intent.putExtra(EXTRA_TITLE_COLOR, color.color);
        return this;
    }

    public ZGallery setGalleryBackgroundColor(ZColor color) {
        intent.putExtra(EXTRA_BACKGROUND_COLOR, color.color);
        return this;
    }

    public ZGallery setToolbarColorResId(int colorRes) {
        intent.putExtra(EXTRA_TOOLBAR_COLOR_RES, colorRes);
        return this;
    }

    public ZGallery setSelectedImgPosition(int position) {
        intent.putExtra(EXTRA_POSITION, position);
        return this;
    }

    public ZGallery setTitle(String title) {
        intent.putExtra(EXTRA_TITLE, title);
        return this;
    }

    public void show() {
        activity.startActivity(intent);
    }
}
