package com.qh.sdk.report.crash;

/**
 * Stand-in for the native crash collector of Qihoo's stat SDK (the jar with libqhsdk-crash.so), which
 * can't be had here. The real one installs signal handlers that write a crashing process's dump to
 * files/_ccrash.dmp; this one installs nothing, so a dump only exists when someone writes it.
 */
public final class NativeLoader {

    public static void initNativeCrashCollect(String filesDir) {
    }
}
