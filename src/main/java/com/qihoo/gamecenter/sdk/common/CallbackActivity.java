package com.qihoo.gamecenter.sdk.common;

/** The container activity as a page sees it: the page puts in its control and hands back its result. */
public interface CallbackActivity {
    void setActivityControl(ActivityControl control);

    /** Delivers the page's result to the callback registered under the intent's callback_id. */
    void execCallback(String result);
}
