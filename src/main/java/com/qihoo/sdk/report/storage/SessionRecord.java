/*
 * Tracks one usage session: its create, pause and end times, a map of activity keys to long
 * values, and network bytes sent and received during the session. A record is either started fresh
 * from a timestamp, which takes the device traffic counters as a baseline, or restored from JSON
 * that toJson wrote. updateTraffic adds the growth since the last baseline and moves the baseline
 * forward. terminate fixes the end time and folds in the final traffic. toJson with debug set also
 * writes the baselines and pauseTime needed to restore a record exactly, and toString uses that
 * form.
 */
package com.qihoo.sdk.report.storage;

import android.content.Context;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

public final class SessionRecord {
    private long createTime;
    /**
     * Package-visible. When positive, terminate uses it as the session end time.
     */
    long pauseTime;
    private long beginUpTraffic;
    private long beginDownTraffic;
    HashMap activity;
    String session;
    private long terminateTime;
    private long upTraffic;
    private long downTraffic;

    public SessionRecord(Context context, long timestamp) {
        activity = new HashMap();
        reset(context, timestamp);
    }

    /**
     * Restores a record. reset runs first to clear state and take a live traffic baseline, then
     * stored fields overwrite it. Optional keys keep reset's values when absent: pauseTime falls
     * back to createTime, totals to 0, baselines to the current counters. A parse error is logged
     * and leaves the record partly filled instead of throwing.
     */
    public SessionRecord(Context context, String sessionData) {
        activity = new HashMap();
        try {
            JSONObject jsonObject = new JSONObject(sessionData);
            createTime = jsonObject.getLong("createTime");
            reset(context, createTime);
            session = jsonObject.getString("session");
            terminateTime = jsonObject.getLong("terminateTime");
            if (jsonObject.has("pauseTime")) {
                pauseTime = jsonObject.getLong("pauseTime");
            } else {
                pauseTime = createTime;
            }
            if (jsonObject.has("dntr")) {
                downTraffic = jsonObject.getLong("dntr");
            }
            if (jsonObject.has("uptr")) {
                upTraffic = jsonObject.getLong("uptr");
            }
            if (jsonObject.has("beginDntr")) {
                beginDownTraffic = jsonObject.getLong("beginDntr");
            }
            if (jsonObject.has("beginUptr")) {
                beginUpTraffic = jsonObject.getLong("beginUptr");
            }
            JSONObject activityJson = jsonObject.getJSONObject("activity");
            Iterator keys = activityJson.keys();
            while (keys.hasNext()) {
                String key = (String) keys.next();
                activity.put(key, activityJson.getLong(key));
            }
        } catch (Throwable th) {
            CommonUtil.logError("Term", "", th);
        }
    }
    /**
     * Expects getTrafficBytes to hold Long values under "dn" and "up". A missing key would fail
     * when unboxed.
     */
    private void reset(Context context, long timestamp) {
        if (activity == null) {
            activity = new HashMap();
        } else {
            activity.clear();
        }
        upTraffic = 0;
        downTraffic = 0;
        createTime = timestamp;
        pauseTime = timestamp;
        HashMap traffic = CommonUtil.getTrafficBytes(context);
        beginDownTraffic = ((Long) traffic.get("dn")).longValue();
        beginUpTraffic = ((Long) traffic.get("up")).longValue();
    }

    public final void resetBeginTraffic(Context context) {
        HashMap traffic = CommonUtil.getTrafficBytes(context);
        beginDownTraffic = ((Long) traffic.get("dn")).longValue();
        beginUpTraffic = ((Long) traffic.get("up")).longValue();
    }
    /**
     * Example: a down baseline of 1000 and a counter now at 1500 add 500 to downTraffic and move
     * the baseline to 1500. The & is 1 only when neither counter fell below its baseline. If
     * either fell, neither total changes.
     */
    final void updateTraffic(Context context) {
        HashMap traffic = CommonUtil.getTrafficBytes(context);
        long down = ((Long) traffic.get("dn")).longValue();
        long up = ((Long) traffic.get("up")).longValue();
        // counters going backwards (e.g. after a reboot) restart the baseline instead of adding
        long grew = (down - beginDownTraffic < 0 ? 0 : 1) & (up - beginUpTraffic < 0 ? 0 : 1);
        if (grew != 0) {
            downTraffic += down - beginDownTraffic;
            upTraffic += up - beginUpTraffic;
        }else{
            resetBeginTraffic(context);
        }
        beginDownTraffic = down;
        beginUpTraffic = up;
    }
    /**
     * A positive pauseTime wins over the time passed in, so a session ends at its last pause. The
     * argument is used only when pauseTime is 0 or negative.
     */
    public final void terminate(Context context, long time) {
        if (pauseTime > 0) {
            terminateTime = pauseTime;
        } else {
            terminateTime = time;
        }
        updateTraffic(context);
    }
    /**
     * Without debug, only the session, totals, times and activity are written, so a record
     * restored from that output gets fresh baselines and a pauseTime equal to createTime. Errors
     * while writing are logged, and the partly built object is returned.
     */
    public final JSONObject toJson(boolean debug) {
        JSONObject activityJson = new JSONObject();
        JSONObject json = new JSONObject();
        Iterator it = activity.keySet().iterator();
        try {
            while (it.hasNext()) {
                String key = (String) it.next();
                activityJson.put(key, activity.get(key));
            }
            json.put("session", session);
            json.put("dntr", downTraffic);
            json.put("uptr", upTraffic);
            if (debug) {
                json.put("beginDntr", beginDownTraffic);
                json.put("beginUptr", beginUpTraffic);
                json.put("pauseTime", pauseTime);
            }
            json.put("createTime", createTime);
            json.put("terminateTime", terminateTime);
            json.put("activity", activityJson);
            return json;
        } catch (Throwable th) {
            CommonUtil.logError("Term", "", th);
            return json;
        }
    }

    @Override
    public final String toString() {
        return toJson(true).toString();
    }
}
