/*
 * Plain mutable holder for one address record: an ID, the address text in value, a deliveryID and
 * a location name, each read and written through its getter and setter with no checks.
 */
package me.ralrarex.classes;

public class Address {
    private int ID;
    private String value;
    private int deliveryID;
    private String locationName;

    public int getID() {
        return ID;
    }

    public void setID(int ID) {
        this.ID = ID;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public int getDeliveryID() {
        return deliveryID;
    }

    public void setDeliveryID(int deliveryID) {
        this.deliveryID = deliveryID;
    }

    public String getLocationName() {
        return locationName;
    }

    public void setLocationName(String locationName) {
        this.locationName = locationName;
    }
}
