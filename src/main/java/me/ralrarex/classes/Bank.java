package me.ralrarex.classes;

/**
 * A payment gateway: ID 0 is Mellat, 1 is Saman.
 */
public class Bank {
    private int ID;

    public int getID() {
        return ID;
    }

    public void setID(int ID) {
        this.ID = ID;
    }
}
