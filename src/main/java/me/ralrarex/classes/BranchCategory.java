/*
 * Mutable holder for one branch category with a display name and an image URL; selected is a plain
 * flag, false until set, and nothing here limits it to one category at a time.
 */
package me.ralrarex.classes;

/**
 * A category of branches; ID -1 stands for all of them.
 */
public class BranchCategory {
    /**
     * setID accepts any int, including -1.
     */
    private int ID;
    private String category;
    private String imageUrl;
    private boolean selected;

    public int getID() {
        return ID;
    }

    public void setID(int ID) {
        this.ID = ID;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
