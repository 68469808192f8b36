/*
 * Plain holder for one stored popup: two ints named id and key, a title, a message, a link and an
 * expiry string.
 */
package me.ralrarex.classes;

/**
 * A stored popup. expire is a date as digits, YYYYMMDDhhmmss.
 */
public class Popup {
    /**
     * id and key are separate ints, and nothing in this class ties one to the other.
     */
    private int id;
    private int key;
    private String title;
    private String msg;
    private String url;
    /**
     * Because the expiry is fixed-width digits from year down to second, two expiry strings sort
     * the same way as text as they do as times.
     */
    private String expire;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getKey() {
        return key;
    }

    public void setKey(int key) {
        this.key = key;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getExpire() {
        return expire;
    }

    public void setExpire(String expire) {
        this.expire = expire;
    }
}
