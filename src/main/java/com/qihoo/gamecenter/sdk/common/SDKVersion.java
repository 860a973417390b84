package com.qihoo.gamecenter.sdk.common;

/** The SDK's version code (the packed images are named after it: res_772_*.dat). */
public class SDKVersion {
    public static final int SDK_NEW_VERSION_CODE = 772;
}
