/*
 * Mutable holder for one menu food: short and full texts, a thumbnail and a full image, the price
 * before and after discount, its categories, and the active and specialOffer flags.
 */
package me.ralrarex.classes;

import java.util.List;

/**
 * A food of a menu. Strings start as "" since callers read them unchecked; meal stays 0 unless set.
 */
public class Food {
    private int ID;
    private String name = "";
    private String description = "";
    /**
     * price, discount and priceAfterDiscount are stored separately, and no setter derives one from
     * another, so whoever fills a Food must set priceAfterDiscount in step with the other two.
     * Through Functions.getPriceAfterDiscount, for example, 60000 at 15 percent gives 60000 - 9000
     * = 51000.
     */
    private int price;
    private int meal;
    private String thumbnailURL = "";
    /**
     * Unlike the strings, categories starts null, so readers must check it; setCategories stores
     * the caller's list itself.
     */
    private List<FoodCategory> categories;
    private String fullImageUrl = "";
    private String fullDescription = "";
    private int discount;
    private int priceAfterDiscount;
    /**
     * Both flags are false until set.
     */
    private boolean active;
    private boolean specialOffer;

    public int getID() {
        return ID;
    }

    public void setID(int ID) {
        this.ID = ID;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getPrice() {
        return price;
    }

    public void setPrice(int price) {
        this.price = price;
    }

    public int getMeal() {
        return meal;
    }

    public void setMeal(int meal) {
        this.meal = meal;
    }

    public String getThumbnailURL() {
        return thumbnailURL;
    }

    public void setThumbnailURL(String thumbnailURL) {
        this.thumbnailURL = thumbnailURL;
    }

    public List<FoodCategory> getCategories() {
        return categories;
    }

    public void setCategories(List<FoodCategory> categories) {
        this.categories = categories;
    }

    public String getFullImageUrl() {
        return fullImageUrl;
    }

    public void setFullImageUrl(String fullImageUrl) {
        this.fullImageUrl = fullImageUrl;
    }

    public String getFullDescription() {
        return fullDescription;
    }

    public void setFullDescription(String fullDescription) {
        this.fullDescription = fullDescription;
    }

    public int getDiscount() {
        return discount;
    }

    public void setDiscount(int discount) {
        this.discount = discount;
    }

    public int getPriceAfterDiscount() {
        return priceAfterDiscount;
    }

    public void setPriceAfterDiscount(int priceAfterDiscount) {
        this.priceAfterDiscount = priceAfterDiscount;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isSpecialOffer() {
        return specialOffer;
    }

    public void setSpecialOffer(boolean specialOffer) {
        this.specialOffer = specialOffer;
    }
}
