/*
 * Holds one help topic read from the server's reply: its title and its url, both filled by the
 * Help screen.
 */
package me.ralrarex.classes;

public class Help {
    private String title;
    private String URL;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getURL() {
        return URL;
    }

    public void setURL(String URL) {
        this.URL = URL;
    }
}
