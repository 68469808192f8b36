/*
 * Plain holder for one line of an order's contents: an item title and its price, kept as text.
 */
package me.ralrarex.classes;

public class OrderContent {
    private String title;
    private String price;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }
}
