/*
 * Keeps process-wide static state about the user's bound cards and runs the network queries that
 * refresh it. loadBindCards runs one UserQueryTask and stores the returned cards when it succeeds.
 * queryBindCardsWithRetry runs QueryBindCardsTask, retries on error code 11, and maps the outcome
 * to result code 0, 1 or 2. Before notifying the caller it may start a background UserQueryTask
 * that reloads the card list. The card list is guarded by locking on the list object itself, and
 * the loading flag is set to whether the last user query succeeded.
 */
package com.qihoo.gamecenter.sdk.pay.credit;

import android.content.Context;

import com.qihoo.gamecenter.sdk.common.http.HttpAsyncTask.HttpCallback;
import com.qihoo.gamecenter.sdk.pay.checkout.PayLog;
import com.qihoo.gamecenter.sdk.pay.task.QueryBindCardsTask;
import com.qihoo.gamecenter.sdk.pay.task.QueryBindCardsTask.BindCardsResult;
import com.qihoo.gamecenter.sdk.pay.task.UserQueryTask;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class CreditConfig {

    private static boolean hasCards;
    private static boolean loading;
    /**
     * setBindCards and getBindCards both lock on this instance, so it is cleared in place and
     * never reassigned.
     */
    private static LinkedList bindCards = new LinkedList();

    public static boolean getHasCards(){
        return hasCards;
    }

    public static void setHasCards(boolean value){
        hasCards = value;
    }
    /**
     * Clears the loading flag and the cards but leaves hasCards as it is.
     */
    public static void reset() {
        loading = false;
        bindCards.clear();
    }

    public static boolean isLoading() {
        return loading;
    }

    public static void setLoading(boolean value) {
        loading = value;
    }

    /**
     * Replaces the whole contents; a null list leaves the stored list empty.
     */
    public static void setBindCards(List cards) {
        synchronized (bindCards) {
            bindCards.clear();
            if (cards != null)
                bindCards.addAll(cards);
        }
    }

    /**
     * Returns a copy made under the lock, so callers can change or iterate it without affecting
     * the stored list.
     */
    public static ArrayList getBindCards() {
        ArrayList cards = new ArrayList();
        synchronized (bindCards) {
            for (Object card : bindCards)
                cards.add(card);
        }
        return cards;
    }

    /**
     * True only with two or more stored cards; the case 0 branch of queryBindCardsWithRetry uses
     * it to decide on a reload.
     */
    public static boolean hasMultipleBindCards() {
        return bindCards.size() > 1;
    }

    /**
     * The callback receives the task's own status and message, and the result may be null when the
     * query failed.
     */
    public static void loadBindCards(Context context, String qid,
                                     String accessToken, String mode, HttpCallback callback) {
        PayLog.info("CreditConfig", "@CreditConfig: Get bind cards!");
        new UserQueryTask(context,
                new HttpCallback() {
                    public void onResult(int statusCode, String msg, Object data) {
                        boolean success = false;
                        UserQueryTask.UserQueryResult result = (UserQueryTask.UserQueryResult) data;
                        if ((statusCode == 0) && (result != null) && (result.getStatus() == 0)) {
                            success = true;
                            CreditConfig.setBindCards(result.getCards());
                        }
                        // The flag is true only after a successful query, so a failed query also
                        // clears it.
                        CreditConfig.setLoading(success);
                        if (callback != null)
                            callback.onResult(statusCode, msg, result);
                    }
                }).execute(new String[]{qid, accessToken, mode});
    }

    public static void queryBindCardsWithRetry(Context context,
                                               String qid, String accessToken, String reloadToken,
                                               final ResultCallback callback) {

        // One callback object serves the first query and every retry, so retryCount and mode carry
        // over between attempts. The first attempt always uses mode "0".
        new QueryBindCardsTask(context, new HttpCallback() {
            private int retryCount = 0;
            private String mode = "0";

            @Override
            public void onResult(int code, String errMsg, Object obj) {
                BindCardsResult result = (BindCardsResult) obj;
                // Counts responses handled so far, including the first, so it is 1 on the first
                // response.
                this.retryCount = (1 + this.retryCount);
                PayLog.info("CreditConfig", "onResult_retryCount" + this.retryCount);
                if ((code == 0) && (result != null)) {
                    boolean needSynchronize = result.needVerify();
                    int errCode = result.getErrorCode();
                    errMsg = result.getMessage();
                    // Only status 0 reaches the switch; any other status falls through to
                    // finish(false, 2) with no reload.
                    if (result.getStatus() == 0) {
                        switch (errCode) {
                            // Any unlisted error code gives result code 1, with a reload only if
                            // the server asked for verification.
                            default:
                                finish(needSynchronize, 1, errMsg, result);
                                return;
                            case 0:
                                // Example: needVerify false, switch on and three stored cards
                                // means a reload runs and the caller still gets code 0.
                                if ((needSynchronize) || ((SwitchConfig.isSwitchOn()) && (CreditConfig.hasMultipleBindCards()))) {
                                    finish(true, 0, errMsg, result);
                                } else {
                                    finish(false, 0, errMsg, result);
                                }
                                return;
                            // Trace: after the fourth response retryCount is 4, so mode becomes
                            // "1" and a fifth query is sent. The fifth response makes it 5, which
                            // is not below 5.
                            case 11:
                                // query again, at most five attempts; the last one uses mode "1"
                                if (this.retryCount < 5) {
                                    if (this.retryCount == 4) {
                                        this.mode = "1";
                                    }
                                    new QueryBindCardsTask(context, this).execute(new String[]{qid, accessToken, this.mode});
                                    return;
                                }
                                // Leaving the switch after the retries ends in finish(false, 2),
                                // so no reload runs.
                                break;
                            case 22:
                                // Code 22 is reported as 2, but unlike exhausted retries it can
                                // still trigger a reload.
                                finish(needSynchronize, 2, errMsg, result);
                                return;
                        }
                    }
                    finish(false, 2, errMsg, result);
                } else {
                    // Transport failure or a null result keeps the task's own error message and
                    // reports 2.
                    finish(false, 2, errMsg, result);
                }
            }

            // The reload uses reloadToken and mode "pay_reload" and runs in the background; the
            // caller is notified at once without waiting for it.
            private void finish(boolean shouldSynchronize, int resultCode, String errMsg, BindCardsResult result) {
                if (shouldSynchronize) {
                    new UserQueryTask(context,
                            new HttpCallback() {
                                public void onResult(int status, String msg, Object data) {
                                    UserQueryTask.UserQueryResult result = (UserQueryTask.UserQueryResult) data;
                                    boolean success = false;
                                    if ((status == 0) && (result != null) && (result.getStatus() == 0)) {
                                        success = true;
                                        CreditConfig.setBindCards(result.getCards());
                                    }
                                    CreditConfig.setLoading(success);
                                }
                            }).execute(new String[]{qid, reloadToken, "pay_reload"});
                }
                notifyCallback(resultCode, errMsg, result);
            }

            private void notifyCallback(int resultCode, String errMsg, BindCardsResult result) {
                if (callback != null)
                    callback.onResult(resultCode, errMsg, result);
            }
        }).execute(new String[]{qid, accessToken, "0"});
    }

    /**
     * Code 0 means the server error code was 0, 1 means some other server error code, and 2 means
     * failure, error 22 or exhausted retries.
     */
    public interface ResultCallback {
         void onResult(int code, String msg, BindCardsResult result);
     }
}
