package com.qihoo.gamecenter.sdk.pay;

/**
 * A pay channel the cashier offers (zfb, MOBILE_WEIXIN, 360bi, BANK_QUICKPAY, ...): its id, name, the
 * amounts it takes (fen) and its texts. The other settings the constructor takes aren't used by the cashier.
 */
public class PayType {
    private final String typeId;
    private final String name;
    private final int minAmount;
    private final int maxAmount;
    private final String confirmTip;
    private final String buttonText;

    public PayType(String typeId, String name, int order, int minAmount, int maxAmount, String confirmTip,
                   String buttonText, float rate, String mixType, String[] quickAmounts, Object icon,
                   int flag1, int flag2, int flag3, int flag4) {
        this.typeId = typeId;
        this.name = name;
        this.minAmount = minAmount;
        this.maxAmount = maxAmount;
        this.confirmTip = confirmTip;
        this.buttonText = buttonText;
    }

    public String getTypeId() {
        return typeId;
    }

    public String getName() {
        return name;
    }

    public int getMinAmount() {
        return minAmount;
    }

    public int getMaxAmount() {
        return maxAmount;
    }

    public String getConfirmTip() {
        return confirmTip;
    }

    public String getButtonText() {
        return buttonText;
    }
}
