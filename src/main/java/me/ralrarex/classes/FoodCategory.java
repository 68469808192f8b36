/*
 * Pairs a food category ID with its name; the name can be given only through the two-argument
 * constructor, since only ID has a setter.
 */
package me.ralrarex.classes;

public class FoodCategory {
    private int ID;
    private String name;

    public FoodCategory() {
    }

    public FoodCategory(int ID, String name) {
        this.ID = ID;
        this.name = name;
    }

    public int getID() {
        return ID;
    }

    public void setID(int ID) {
        this.ID = ID;
    }

    public String getName() {
        return name;
    }
}
