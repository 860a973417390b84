package com.qihoo.gamecenter.sdk.suspend.base.constants;

/** Values the float ball's requests carry. */
public class SdkConstants {
    /** sk: the kind of client asking (1: the SDK inside a game). */
    public static final int SK = 1;
}
