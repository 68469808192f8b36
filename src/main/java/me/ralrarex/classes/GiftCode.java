package me.ralrarex.classes;

/**
 * A gift code: a percent off (TYPE_PERCENT) or an amount in toman (TYPE_MONEY), held in gift. A
 * code of neither kind keeps type 0 and gives no discount.
 */
public class GiftCode {
    public static final int TYPE_PERCENT = 1;

    public static final int TYPE_MONEY = 2;

    private String name;
    private int allowFrom;
    private int maxDiscount;
    private int type;
    private int gift;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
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

    public int getGift() {
        return gift;
    }

    public void setGift(int gift) {
        this.gift = gift;
    }
}
