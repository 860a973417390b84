package com.qihoo.mysdk.report.abtest;

/**
 * One A/B test update request: the app key it is made for; suppressUpdate keeps the cached tests as they are.
 */
public class AbTestConfig {
    public String appKey;
    public boolean suppressUpdate;
}
