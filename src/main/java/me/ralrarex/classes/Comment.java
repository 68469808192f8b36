/*
 * Mutable holder for one user review: who wrote it, its text, its date and its float rate.
 */
package me.ralrarex.classes;

public class Comment {
    private String username;
    private String comment;
    /**
     * The date is kept as a String just as it is set; nothing here parses or formats it.
     */
    private String date;
    private float rate;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public float getRate() {
        return rate;
    }

    public void setRate(float rate) {
        this.rate = rate;
    }
}
