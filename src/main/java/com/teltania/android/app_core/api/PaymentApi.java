package com.teltania.android.app_core.api;

import com.teltania.android.app_core.payment.PaymentMeta;

import org.json.JSONObject;

import java.util.Hashtable;

/**
 * Payment meta query. The answer's data object is stored as the current PaymentMeta together with
 * the query string it was asked with.
 */
public class PaymentApi extends RestApiBase {

    /**
     * Returns true once the answered payment meta is stored; a failed call throws.
     */
    public static boolean queryPaymentMeta(String queryString) throws ApiErrors.ApiException2 {
        Hashtable params = new Hashtable();
        params.put("query_string", queryString);

        addCommonParams(params);

        params = signParams(params);
        String url = "https://order.restapi.example/api_purchase/order2/query_payment_meta";
        JSONObject response = httpPostForm(url, params);

        checkResult(response);

        JSONObject dataObject = getDataObject(response);
        PaymentMeta meta = new PaymentMeta();
        meta.queryString = queryString;
        meta.data = dataObject.toString();
        PaymentMeta.set(meta);
        return true;
    }
}
