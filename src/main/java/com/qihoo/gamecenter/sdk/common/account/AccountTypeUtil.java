package com.qihoo.gamecenter.sdk.common.account;

/** The kind of an account name: 1 a mail address, 2 a phone number, 0 a user name. */
public class AccountTypeUtil {
    public static int getAccountType(String account) {
        if (account == null) {
            return 0;
        }
        if (account.contains("@")) {
            return 1;
        }
        return account.matches("1\\d{10}") ? 2 : 0;
    }
}
