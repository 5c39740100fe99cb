// Stand-in for the Alipay SDK's PayTask (not served by any registry): no payment can be made
// here, so payV2 answers "not paid" (resultStatus 6001, the user left the payment) unless a test
// has set the next answer with setNextResult.
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {
    private static String nextStatus = null;
    private static String nextMemo = null;

    private final Activity activity;

    public PayTask(Activity activity) {
        this.activity = activity;
    }

    /**
     * Blocking call made off the main thread. The answer holds resultStatus ("9000" paid, "6001"
     * cancelled, other codes failed), memo and result.
     */
    public Map<String, String> payV2(String orderInfo, boolean showPayLoading) {
        String status;
        String memo;
        synchronized (PayTask.class) {
            status = nextStatus != null ? nextStatus : "6001";
            memo = nextMemo != null ? nextMemo : "用户中途取消";
            nextStatus = null;
            nextMemo = null;
        }
        Map<String, String> result = new HashMap<String, String>();
        result.put("resultStatus", status);
        result.put("memo", memo);
        result.put("result", "");
        return result;
    }

    /** For tests: the answer of the next payV2 call only. */
    public static synchronized void setNextResult(String resultStatus, String memo) {
        nextStatus = resultStatus;
        nextMemo = memo;
    }
}
