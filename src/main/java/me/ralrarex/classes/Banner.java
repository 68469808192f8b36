/*
 * Mutable holder for one banner entry; nothing here checks key, so keeping it within 1-5 is up to
 * whoever fills the object.
 */
package me.ralrarex.classes;

import java.util.ArrayList;
import java.util.List;

/**
 * A banner of the branch list. The key (1-5) tells what a tap opens.
 */
public class Banner {
    private int key;
    private String title;
    private String bannerImageUrl;
    private String webUrl;
    private int branchID;
    /**
     * Starts null and stays null until setCampBranchsID is called, so readers must check it first.
     */
    private ArrayList<Integer> campBranchsID;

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

    public String getBannerImageUrl() {
        return bannerImageUrl;
    }

    public void setBannerImageUrl(String bannerImageUrl) {
        this.bannerImageUrl = bannerImageUrl;
    }

    public String getWebUrl() {
        return webUrl;
    }

    public void setWebUrl(String webUrl) {
        this.webUrl = webUrl;
    }

    public int getBranchID() {
        return branchID;
    }

    public void setBranchID(int branchID) {
        this.branchID = branchID;
    }

    public ArrayList<Integer> getCampBranchsID() {
        return campBranchsID;
    }

    /**
     * Stores the caller's list itself, not a copy, so later changes the caller makes to that list
     * show through getCampBranchsID.
     */
    public void setCampBranchsID(ArrayList<Integer> campBranchsID) {
        this.campBranchsID = campBranchsID;
    }
}
