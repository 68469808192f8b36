/*
 * Mutable holder for one delivery zone: its name, coordinates and city, and the prices charged for
 * delivering there.
 */
package me.ralrarex.classes;

/**
 * A delivery zone. The price is numeric text, negative where the zone is not served; gift is the
 * price from allowFrom on, or -1 when there is none.
 */
public class DeliveryPrice {
    private int ID;
    private String location;
    /**
     * Coordinates are doubles here, unlike Branch, which keeps its position as text.
     */
    private double latitude;
    private double longitude;
    private int cityID;
    /**
     * Because price is a String, a caller must parse it before comparing it with zero, and a value
     * that is not numeric makes that parse throw.
     */
    private String price;
    private int allowFrom;
    /**
     * allowFrom and gift are read as a pair: with allowFrom 100000 and gift 0, an order of 100000
     * or more pays 0 for delivery, while a gift of -1 turns this off whatever allowFrom holds.
     */
    private int gift;
    private String description;

    public int getID() {
        return ID;
    }

    public void setID(int ID) {
        this.ID = ID;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public int getCityID() {
        return cityID;
    }

    public void setCityID(int cityID) {
        this.cityID = cityID;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public int getAllowFrom() {
        return allowFrom;
    }

    public void setAllowFrom(int allowFrom) {
        this.allowFrom = allowFrom;
    }

    public int getGift() {
        return gift;
    }

    public void setGift(int gift) {
        this.gift = gift;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
