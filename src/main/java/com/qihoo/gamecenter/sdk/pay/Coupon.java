package com.qihoo.gamecenter.sdk.pay;

/**
 * A coupon of the user (CouponQueryTask): its code, balance (the amount it takes off, in fen) and limit (the
 * least order amount it applies to, in fen), its validity and status.
 */
public class Coupon {
    private String source;
    private String code;
    private String balance;
    private String limit;
    private String validBegin;
    private String validEnd;
    private String status;
    private String[] validApps;
    private String maxValue;
    private String minAmount;

    public void setSource(String source) {
        this.source = source;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setBalance(String balance) {
        this.balance = balance;
    }

    public void setLimit(String limit) {
        this.limit = limit;
    }

    public void setValidBegin(String validBegin) {
        this.validBegin = validBegin;
    }

    public void setValidEnd(String validEnd) {
        this.validEnd = validEnd;
    }

    public String getValidEnd() {
        return validEnd;
    }

    /** soon, using, used, invalid, future or discard. */
    public void setStatus(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }

    public void setValidApps(String[] validApps) {
        this.validApps = validApps;
    }

    /** The coupon's code, sent as the order's coupon_code. */
    public String getCouponId() {
        return code;
    }

    /** The amount the coupon takes off. */
    public String getAmount() {
        return balance;
    }

    /** The least order amount the coupon applies to. */
    public String getLimit() {
        return limit;
    }

    /** Works out the coupon's value and the least amount it needs from its balance and limit. */
    public void initialize() {
        maxValue = balance;
        minAmount = limit;
    }

    public String getMaxValue() {
        return maxValue;
    }

    public String getMinAmount() {
        return minAmount;
    }
}
