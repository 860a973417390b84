package com.qihoo.sdk.report;

import com.qihoo.sdk.report.storage.CommonUtil;
import com.qihoo.sdk.report.storage.GlobalConfig;

/**
 * A job run on the SDK's executors: subclasses override run, runTask or doWork. What the job throws is
 * logged, and reported through QHStatAgent.onError when reportError is set and the server asks for it.
 */
public abstract class BaseTask implements Runnable {
    private final boolean reportError;

    public BaseTask(boolean reportError) {
        this.reportError = reportError;
    }

    @Override
    public void run() {
        try {
            runTask();
        } catch (Throwable t) {
            if (reportError && CommonUtil.isFlagSet(GlobalConfig.getFeedback(), 2)) {
                QHStatAgent.onError(GlobalConfig.getApplicationContext(), CommonUtil.getStackTraceText(t), "dcsdk");
            }
            CommonUtil.logError("BaseTask", "", t);
        }
    }

    public void runTask() {
        doWork();
    }

    public void doWork() {
    }
}
