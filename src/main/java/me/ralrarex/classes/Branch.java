/*
 * Mutable holder for one restaurant branch: its identity, display texts, map position, pricing
 * inputs (tax, minimum purchase, discounts, delivery zones), rates and comments, and its distance
 * from the user.
 */
package me.ralrarex.classes;

import java.util.ArrayList;
import java.util.List;

/**
 * A restaurant branch. Strings start as "" and the comments and delivery prices as empty
 * containers, because callers use them unchecked; the discount list stays null for guests.
 * Latitude and longitude are "." when the branch has none. Tax is a percent, distance metres.
 */
public class Branch {
    private int ID;
    private int cityID;
    private String name = "";
    private String categoryText = "";
    private boolean online;
    /**
     * Kept as text, so a caller must parse these to numbers and must first rule out the "."
     * placeholder, on which Double.parseDouble throws; before any setter runs they hold "" rather
     * than ".".
     */
    private String latitude = "";
    private String longitude = "";
    private String mealTitle = "";
    private String mealIcon = "";
    private String currentMeal = "";
    private String deliveryHeader = "";
    private String deliveryDescription = "";
    private String imgURL = "";
    /**
     * A whole-number percent, in the form Functions.getTax takes: tax 9 on an amount of 50000
     * gives 50000 * 9 / 100 = 4500.
     */
    private int tax;
    /**
     * An int that stays 0 until setMinPurchase is called.
     */
    private int minPurchase;
    private String address = "";
    private String infoComment = "";
    private String infoServiceTime = "";
    private String deliveryTime = "";
    /**
     * distanceText is the display form and distance the int metre value; the setters do not keep
     * the two in step, so a caller that changes one must set the other too.
     */
    private String distanceText = "";
    private int distance;
    /**
     * Unlike the comments and delivery prices, this list starts null, so readers must check it
     * before iterating.
     */
    private List<BranchCategory> branchCategories;
    /**
     * Starts as an empty BranchComments so that rates and the comment list can be read at once;
     * setBranchComments replaces the whole object with the one it is given.
     */
    private BranchComments branchComments = new BranchComments();
    /**
     * Stays null until setDiscountList is called.
     */
    private List<Discount> discountList;
    /**
     * An int that stays 0 until set; nothing here derives it from discountList.
     */
    private int currentMaxDiscount;
    /**
     * An ArrayList, so callers can add zones straight to the default list; getDeliveryPriceList
     * returns this same list, not a copy, so adding through the getter changes this branch.
     */
    private List<DeliveryPrice> deliveryPriceList = new ArrayList<>();
    /**
     * Holds "" until setMarkerID is called.
     */
    private String markerID = "";

    public int getID() {
        return ID;
    }

    public void setID(int ID) {
        this.ID = ID;
    }

    public void setCityID(int cityID) {
        this.cityID = cityID;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCategoryText() {
        return categoryText;
    }

    public void setCategoryText(String categoryText) {
        this.categoryText = categoryText;
    }

    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public String getMealTitle() {
        return mealTitle;
    }

    public void setMealTitle(String mealTitle) {
        this.mealTitle = mealTitle;
    }

    public String getMealIcon() {
        return mealIcon;
    }

    public void setMealIcon(String mealIcon) {
        this.mealIcon = mealIcon;
    }

    public void setCurrentMeal(String currentMeal) {
        this.currentMeal = currentMeal;
    }

    public void setDeliveryHeader(String deliveryHeader) {
        this.deliveryHeader = deliveryHeader;
    }

    public void setDeliveryDescription(String deliveryDescription) {
        this.deliveryDescription = deliveryDescription;
    }

    public String getImgURL() {
        return imgURL;
    }

    public void setImgURL(String imgURL) {
        this.imgURL = imgURL;
    }

    public int getTax() {
        return tax;
    }

    public void setTax(int tax) {
        this.tax = tax;
    }

    public int getMinPurchase() {
        return minPurchase;
    }

    public void setMinPurchase(int minPurchase) {
        this.minPurchase = minPurchase;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getInfoComment() {
        return infoComment;
    }

    public void setInfoComment(String infoComment) {
        this.infoComment = infoComment;
    }

    public String getInfoServiceTime() {
        return infoServiceTime;
    }

    public void setInfoServiceTime(String infoServiceTime) {
        this.infoServiceTime = infoServiceTime;
    }

    public String getDeliveryTime() {
        return deliveryTime;
    }

    public void setDeliveryTime(String deliveryTime) {
        this.deliveryTime = deliveryTime;
    }

    public String getDistanceText() {
        return distanceText;
    }

    public void setDistanceText(String distanceText) {
        this.distanceText = distanceText;
    }

    public int getDistance() {
        return distance;
    }

    public void setDistance(int distance) {
        this.distance = distance;
    }

    public List<BranchCategory> getBranchCategories() {
        return branchCategories;
    }

    public void setBranchCategories(List<BranchCategory> branchCategories) {
        this.branchCategories = branchCategories;
    }

    public BranchComments getBranchComments() {
        return branchComments;
    }

    public void setBranchComments(BranchComments branchComments) {
        this.branchComments = branchComments;
    }

    public List<Discount> getDiscountList() {
        return discountList;
    }

    public void setDiscountList(List<Discount> discountList) {
        this.discountList = discountList;
    }

    public int getCurrentMaxDiscount() {
        return currentMaxDiscount;
    }

    public void setCurrentMaxDiscount(int currentMaxDiscount) {
        this.currentMaxDiscount = currentMaxDiscount;
    }

    public List<DeliveryPrice> getDeliveryPriceList() {
        return deliveryPriceList;
    }

    /**
     * Stores the given list itself, not a copy.
     */
    public void setDeliveryPriceList(List<DeliveryPrice> deliveryPriceList) {
        this.deliveryPriceList = deliveryPriceList;
    }

    public String getMarkerID() {
        return markerID;
    }

    public void setMarkerID(String markerID) {
        this.markerID = markerID;
    }
}
