/*
 * Mutable holder for one line of the bag; nothing here computes a total, so callers derive it from
 * price, discount and count.
 */
package me.ralrarex.classes;

/**
 * A food in the bag: unit price, discount percent and count.
 */
public class FoodToOrder {
    private int ID;
    private String name;
    private String description;
    /**
     * A line total can be derived from these three fields: price 45000, discount 10 and count 2
     * give (45000 - 4500) * 2 = 81000 when each unit goes through Functions.getPriceAfterDiscount.
     */
    private int price;
    private int discount;
    private int count;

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

    public void setDescription(String description) {
        this.description = description;
    }

    public int getPrice() {
        return price;
    }

    public void setPrice(int price) {
        this.price = price;
    }

    public int getDiscount() {
        return discount;
    }

    public void setDiscount(int discount) {
        this.discount = discount;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
