package cn.com.chinatelecom.account.api;

/** Stand-in for China Telecom's account SDK (see CtAuth): request time limits in ms. */
public class CtSetting {
    int connTimeout;
    int readTimeout;
    int totalTimeout;

    public void setConnTimeout(int ms) {
        connTimeout = ms;
    }

    public void setReadTimeout(int ms) {
        readTimeout = ms;
    }

    public void setTotalTimeout(int ms) {
        totalTimeout = ms;
    }
}
