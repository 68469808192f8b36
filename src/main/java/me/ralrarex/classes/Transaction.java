/*
 * Plain holder for one credit-list row. The display strings and the Date sit side by side, and
 * nothing here keeps dateText and date in agreement.
 */
package me.ralrarex.classes;

import java.util.Date;

/**
 * A row of the credit list: a transaction, or a date header when header is true. The date may be
 * null.
 */
public class Transaction {
    private String dateText;
    private String time;
    /**
     * credits is text, and the direction of the change is held separately in the increased flag.
     */
    private String credits;
    private String reason;
    /**
     * The Date is stored and returned as the same object, so mutating it outside this class
     * changes this row too.
     */
    private Date date;
    private boolean increased;
    private boolean header;

    public String getDateText() {
        return dateText;
    }

    public void setDateText(String dateText) {
        this.dateText = dateText;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getCredits() {
        return credits;
    }

    public void setCredits(String credits) {
        this.credits = credits;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public boolean isIncreased() {
        return increased;
    }

    public void setIncreased(boolean increased) {
        this.increased = increased;
    }

    public boolean isHeader() {
        return header;
    }

    public void setHeader(boolean header) {
        this.header = header;
    }
}
