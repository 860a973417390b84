package com.qihoo.mysdk.report.abtest;

/**
 * The host's side of the A/B tests: updateCallback is told when the tests cached by AbTestManager changed.
 */
public class AbTestClient {

    public interface UpdateCallback {
        void onTestsUpdated();
    }

    public volatile UpdateCallback updateCallback;
}
