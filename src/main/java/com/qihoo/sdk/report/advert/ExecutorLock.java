package com.qihoo.sdk.report.advert;

/** The lock of the SDK's small-jobs executor, which AdvEventUploader.getExecutor makes. */
public final class ExecutorLock {
}
