/*
 * Mutable holder of an order: userID and restaurant_ID can only be set, not read back, and
 * foodToOrderList holds the ordered foods with their counts, starting null and stored as given.
 */
package me.ralrarex.classes;

import java.util.List;

public class Factor {
    private int userID;
    private int restaurant_ID;
    private List<FoodToOrder> foodToOrderList;

    public void setUserID(int userID) {
        this.userID = userID;
    }

    public void setRestaurant_ID(int restaurant_ID) {
        this.restaurant_ID = restaurant_ID;
    }

    public List<FoodToOrder> getFoodToOrderList() {
        return foodToOrderList;
    }

    public void setFoodToOrderList(List<FoodToOrder> foodToOrderList) {
        this.foodToOrderList = foodToOrderList;
    }
}
