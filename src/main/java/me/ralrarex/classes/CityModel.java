/*
 * Mutable holder pairing a city's int ID with its display name, both read and written through
 * plain accessors.
 */
package me.ralrarex.classes;

public class CityModel {
    private int ID;
    private String name;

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
}
