package me.ralrarex.classes;

/**
 * One food of a shopping bag: the food's ID and how many were ordered.
 */
public class Bag {
    private int ID;
    private int count;

    public int getID() {
        return ID;
    }

    public void setID(int ID) {
        this.ID = ID;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
