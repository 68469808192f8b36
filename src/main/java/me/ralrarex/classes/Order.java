/*
 * Plain holder for one listed order: its numeric ID, branch name, description, date text, price
 * text, a numeric step with its display text, and two flags saying whether the order is active and
 * whether it may be rated.
 */
package me.ralrarex.classes;

public class Order {
    private int ID;
    private String branchName;
    private String orderDescription;
    private String orderDate;
    /**
     * The price is kept as a String, so any arithmetic on it needs parsing first.
     */
    private String orderPrice;
    /**
     * step and stepText are separate fields, and nothing here keeps them in agreement, so set both
     * together when the order moves on.
     */
    private int step;
    private String stepText;
    /**
     * Both flags default to false until they are set.
     */
    private boolean active;
    private boolean allowRate;

    public int getID() {
        return ID;
    }

    public void setID(int ID) {
        this.ID = ID;
    }

    public String getBranchName() {
        return branchName;
    }

    public void setBranchName(String branchName) {
        this.branchName = branchName;
    }

    public String getOrderDescription() {
        return orderDescription;
    }

    public void setOrderDescription(String orderDescription) {
        this.orderDescription = orderDescription;
    }

    public String getOrderDate() {
        return orderDate;
    }

    public void setOrderDate(String orderDate) {
        this.orderDate = orderDate;
    }

    public String getOrderPrice() {
        return orderPrice;
    }

    public void setOrderPrice(String orderPrice) {
        this.orderPrice = orderPrice;
    }

    public int getStep() {
        return step;
    }

    public void setStep(int step) {
        this.step = step;
    }

    public String getStepText() {
        return stepText;
    }

    public void setStepText(String stepText) {
        this.stepText = stepText;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isAllowRate() {
        return allowRate;
    }

    public void setAllowRate(boolean allowRate) {
        this.allowRate = allowRate;
    }
}
