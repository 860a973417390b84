package com.qihoo.gamecenter.sdk.social.callback.util;

/** How the social part runs: with its pay functions, and as standalone modules (no APK plugin hosts it). */
public class SocialConfig {
    /** The pay functions (0x400) go to the pay dispatcher. */
    public static boolean payEnabled = true;
    /** The SDK runs its own modules (ModuleInitializer), not the APK plugin's integration. */
    public static boolean isStandaloneMode = true;
}
