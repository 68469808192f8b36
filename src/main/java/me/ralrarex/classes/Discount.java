package me.ralrarex.classes;

/**
 * A discount of a branch (type 0) or of the app (type 1). allowFrom and maxDiscount of 0 or less
 * mean no minimum and no cap.
 */
public class Discount {
    private int branchDiscountPercent;
    private int appDiscountPercent;
    private int allowFrom;
    private int maxDiscount;
    private int type;

    public int getBranchDiscountPercent() {
        return branchDiscountPercent;
    }

    public void setBranchDiscountPercent(int branchDiscountPercent) {
        this.branchDiscountPercent = branchDiscountPercent;
    }

    public int getAppDiscountPercent() {
        return appDiscountPercent;
    }

    public void setAppDiscountPercent(int appDiscountPercent) {
        this.appDiscountPercent = appDiscountPercent;
    }

    public int getAllowFrom() {
        return allowFrom;
    }

    public void setAllowFrom(int allowFrom) {
        this.allowFrom = allowFrom;
    }

    public int getMaxDiscount() {
        return maxDiscount;
    }

    public void setMaxDiscount(int maxDiscount) {
        this.maxDiscount = maxDiscount;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
