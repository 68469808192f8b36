package me.ralrarex.classes;

import java.util.Date;

/**
 * A date header of the transaction list. Headers sort newest first; one without a date goes last.
 */
public class TransactionDateModel implements Comparable<TransactionDateModel> {
    private String dateText;

    private Date date;

    public String getDateText() {
        return dateText;
    }

    public void setDateText(String dateText) {
        this.dateText = dateText;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    @Override
    public int compareTo(TransactionDateModel other) {
        if (date == null || other.date == null)
            return date == null ? (other.date == null ? 0 : 1) : -1;
        return other.date.compareTo(date);
    }
}
