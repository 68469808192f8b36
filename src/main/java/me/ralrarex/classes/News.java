/*
 * Plain holder for one news item: a title, date text, image URL, target URL and a seen flag, each
 * set through a setter and read back unchanged.
 */
package me.ralrarex.classes;

public class News {
    private String title;
    private String date;
    private String imageUrl;
    private String url;
    /**
     * A boolean field defaults to false, so an item counts as unseen until setSeen(true) is
     * called.
     */
    private boolean seen;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public boolean getSeen() {
        return seen;
    }

    public void setSeen(boolean seen) {
        this.seen = seen;
    }
}
