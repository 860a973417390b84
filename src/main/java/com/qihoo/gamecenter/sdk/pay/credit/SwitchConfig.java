package com.qihoo.gamecenter.sdk.pay.credit;

/**
 * The user's pay-password switches: the mobile pay password (on: a bank-card pay with several cards reloads
 * them, CreditConfig) and the 360-coin password, as the server (PwdSwitchTask) or a password set gives them.
 */
public class SwitchConfig {
    private static int pwdSwitch;
    private static int qcoinSwitch;

    public static void setSwitch(int value) {
        pwdSwitch = value;
    }

    public static boolean isSwitchOn() {
        return pwdSwitch == 1;
    }

    public static void setQcoinSwitch(int value) {
        qcoinSwitch = value;
    }
}
