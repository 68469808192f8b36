/*
 * Mutable holder for a branch's review summary: a review count, an overall rate, three rates by
 * aspect and the individual comments.
 */
package me.ralrarex.classes;

import java.util.ArrayList;
import java.util.List;

/**
 * The rates and comments of a branch. The comment list is never null.
 */
public class BranchComments {
    /**
     * count is set on its own and is not derived from commentsList, so the two can differ.
     */
    private int count;
    /**
     * All rates are floats that start at 0 and take any value, since the setters do no range
     * check.
     */
    private float totalRate;
    private float qualityRate;
    private float deliveryRate;
    private float packingRate;
    /**
     * Because the list starts as an ArrayList, callers can iterate or add without a null check;
     * getCommentsList returns this same list, so adding through it changes this object.
     */
    private List<Comment> commentsList = new ArrayList<>();

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public float getTotalRate() {
        return totalRate;
    }

    public void setTotalRate(float totalRate) {
        this.totalRate = totalRate;
    }

    public float getQualityRate() {
        return qualityRate;
    }

    public void setQualityRate(float qualityRate) {
        this.qualityRate = qualityRate;
    }

    public float getDeliveryRate() {
        return deliveryRate;
    }

    public void setDeliveryRate(float deliveryRate) {
        this.deliveryRate = deliveryRate;
    }

    public float getPackingRate() {
        return packingRate;
    }

    public void setPackingRate(float packingRate) {
        this.packingRate = packingRate;
    }

    public List<Comment> getCommentsList() {
        return commentsList;
    }

    /**
     * Stores the given list itself, not a copy.
     */
    public void setCommentsList(List<Comment> commentsList) {
        this.commentsList = commentsList;
    }
}
