package cn.com.chinatelecom.account.api;

/** Stand-in for China Telecom's account SDK (see CtAuth): a JSON answer. */
public interface ResultListener {
    void onResult(String result);
}
