// Stand-in written for this project: replaces ImageModel of the unavailable com.mzelzoghbi zgallery library.
package com.mzelzoghbi.zgallery.entities;

/** One gallery image. */
public class ImageModel {

    private int id;
    private String caption;
    private String url;
    private String date;

    public void setId(int id) {
        this.id = id;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setDate(String date) {
        this.date = date;
    }
}
