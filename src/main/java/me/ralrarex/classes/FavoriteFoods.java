package me.ralrarex.classes;

/**
 * A favorite food by ID; synced is 0 until it has been uploaded.
 */
public class FavoriteFoods {
    private int id;
    private int synced;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getSynced() {
        return synced;
    }

    public void setSynced(int synced) {
        this.synced = synced;
    }
}
