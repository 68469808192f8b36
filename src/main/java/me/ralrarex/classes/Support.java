/*
 * Plain holder for one support entry: its title, the URL of its icon and the URL it links to, each
 * set through a setter.
 */
package me.ralrarex.classes;

public class Support {
    private String title;
    private String iconUrl;
    private String url;

    public void setTitle(String title) {
        this.title = title;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
