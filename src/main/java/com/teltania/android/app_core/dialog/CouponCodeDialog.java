/*
 * Lets the user enter an unlock code, sends it to PurchaseApi on a background thread and reports
 * what the server granted. The close icon cancels the dialog, while the submit button and the
 * keyboard's send action both call submitCode, which opens a LoadingDialog and starts
 * ActivateTask. doInBackground turns the JSON reply into an ActivateResult, and stores purchased
 * cities through CityDao and point totals in the app preferences as it goes. onPostExecute runs on
 * the main thread, closes the loading dialog held in loadingDialog and passes the outcome to the
 * ActivateListener. show pre-fills the field from the clipboard.
 */
package com.teltania.android.app_core.dialog;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.teltania.android.app_core.AppContext;
import com.teltania.android.app_core.R;
import com.teltania.android.app_core.api.PurchaseApi;
import com.teltania.android.app_core.api.ApiErrors.ApiException2;
import com.teltania.android.app_core.api.ApiErrors.InvalidCouponException;
import com.teltania.android.app_core.dao.CityDao;
import com.teltania.android.app_core.model.RedpackShare;
import com.teltania.android.app_core.task.TaskResult;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 激活码激活对话框
 */

public class CouponCodeDialog extends Dialog {
    /**
     * Set by submitCode, then dismissed and cleared by onPostExecute when the request finishes.
     */
    private LoadingDialog loadingDialog = null;
    private EditText editText = null;
    /**
     * May be null; each notify method checks it before calling.
     */
    private ActivateListener listener = null;

    public CouponCodeDialog(Context context, ActivateListener _listener) {
        super(context, R.style.SendRedpackDialog);
        setContentView(R.layout.layout_coupon_code_activate_dialog);
        this.listener = _listener;
        View v = findViewById(R.id.imageViewClose);
        v.setClickable(true);
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cancel();
            }
        });
        Button buttonSubmit = (Button)findViewById(R.id.buttonSubmit);
        buttonSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitCode();
            }
        });
        this.editText = (EditText)findViewById(R.id.editTextCode);
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                // Only the send action submits; returning false for other actions leaves them to
                // the default editor handling.
                if (i == EditorInfo.IME_ACTION_SEND) {
                    submitCode();

                    return true;
                }
                return false;
            }
        });
        // The notes resource is a format string, and its placeholder receives the R.string.weixin
        // text.
        String notes = String.format(getContext().getResources().getString(R.string.activity_coupon_code_notes), getContext().getString(R.string.weixin));
        TextView notesView = (TextView)findViewById(R.id.textViewNotes);
        notesView.setText(notes);
        // The back key cancels the dialog, but a tap outside it leaves it open.
        setCancelable(true);
        setCanceledOnTouchOutside(false);
    }

    private void notifyCities(ArrayList<String> citys) {
        if (this.listener != null) {
            listener.onCities(citys);
        }
    }

    private void notifyPoints(int points) {
        if (this.listener != null) {
            listener.onPoints(points);
        }
    }

    private void notifyRedpack(RedpackShare share) {
        if (this.listener != null) {
            listener.onRedpack(share);
        }
    }

    /**
     * Only an empty field is rejected; text made of spaces is sent as typed. The loading dialog is
     * created with cancellation off, so the back key cannot hide it while the request runs.
     */
    void submitCode() {
        final String code = editText.getText().toString();
        if (TextUtils.isEmpty(code)) {
            Toast.makeText(CouponCodeDialog.this.getContext(), "请输入讲解码", Toast.LENGTH_SHORT).show();
        } else {
            loadingDialog = LoadingDialog.create(CouponCodeDialog.this.getContext(), "正在验证，请稍后...", false, null);
            ActivateRequest request = new ActivateRequest();
            request.code = code;
            new ActivateTask().execute(request);
        }
    }

    /**
     * Carries the outcome from the background thread to onPostExecute: code 0 means success and 1
     * failure, and message holds the text to show. The special-action branch fills only redpack,
     * while the other branch may fill cities, points or both.
     */
    class ActivateResult extends TaskResult<ActivateRequest> {
        ArrayList<String> cities = null;
        int points = 0;
        RedpackShare redpack = null;
    }

    class ActivateTask extends AsyncTask<ActivateRequest, Object, ActivateResult> {

        @Override
        protected ActivateResult doInBackground(ActivateRequest... args) {
            // result.data keeps the request, so the submitted code travels with the result.
            ActivateRequest request = args[0];
            ActivateResult result = new ActivateResult();
            result.data = request;
            try {
                JSONObject response = PurchaseApi.activateCouponCodeWithToken(request.code);

                // A reply with SPECIAL_ACTION skips all city and point handling.
                if (response.has("SPECIAL_ACTION")) {
                    String action = response.getString("SPECIAL_ACTION");
                    // Only REDPACK produces data for the caller. FORCE_IN_CITY and
                    // DISPLAY_POST_PAGEVIEW only set the pending-sync flag in AppContext and leave
                    // the result empty, so onPostExecute just dismisses.
                    if (action.equals("REDPACK")) {
                        RedpackShare share = new RedpackShare();
                        JSONObject redpackJson = response.getJSONObject("REDPACK");
                        if (redpackJson != null) {
                            share.wxTitle = redpackJson.optString("description");
                            share.wxUrl = redpackJson.optString("wx_url");
                            share.wxDescription = redpackJson.optString("wx_title");
                            share.wxImageUrl = redpackJson.optString("wx_content");
                            share.wxMomentsUrl = redpackJson.optString("wx_moments_url");
                            share.wxMomentsTitle = redpackJson.optString("wx_moments_content");
                            result.redpack = share;
                        }
                    } else if (action.equals("FORCE_IN_CITY")) {
                        AppContext.getInstance().setPendingSync(true);
                    } else if (action.equals("DISPLAY_POST_PAGEVIEW")) {
                        // Sync is left not pending on the first launch and set pending otherwise.
                        if (AppContext.getInstance().isFirstLaunch())
                            AppContext.getInstance().setPendingSync(false);
                        else
                            AppContext.getInstance().setPendingSync(true);
                    }
                } else {

                    int pointNew = 0;
                    // Each city id is marked as purchased through CityDao on this background
                    // thread and also collected for the listener. An empty array gives an empty
                    // list, which onPostExecute treats like no cities.
                    if (response.has("ACTIVATE_CITY")) {
                        JSONArray cityArray = response.getJSONArray("ACTIVATE_CITY");


                        ArrayList<String> city = new ArrayList<String>();
                        for (int i = 0; i < cityArray.length(); i++) {
                            String cityId = cityArray.getString(i);
                            CityDao.purchaseCity(cityId);
                            city.add(cityId);
                        }
                        result.cities = city;
                    }
                    // POINT_ADD becomes the reported gain, and POINT_TOTAL is saved with its
                    // POINT_TOTAL_TS timestamp. All three keys must be present; otherwise getInt
                    // or getLong throws JSONException and the activation is reported as failed,
                    // even though any cities were already stored above.
                    if (response.has("POINT_COUPON")) {
                        JSONObject pointCoupon = response.getJSONObject("POINT_COUPON");
                        int pointTotal = pointCoupon.getInt("POINT_TOTAL");
                        pointNew = pointCoupon.getInt("POINT_ADD");
                        long pointTimestamp = pointCoupon.getLong("POINT_TOTAL_TS");
                        result.points = pointNew;
                        AppContext.getInstance().getPrefs().saveTimedPair(pointTotal, pointTimestamp);
                    }
                }
                // Reached only when no parsing step threw.
                result.code = 0;
            } catch (ApiException2 e) {
                result.code = 1;
                result.error = e;
                // Invalid-coupon errors get their own message; any other API error is reported as
                // a possible network problem.
                if (e instanceof InvalidCouponException) {
                    result.message = "无效的解锁码， 请换一个重试";
                } else {
                    result.message = "解锁失败， 请确认网络正常，并且稍后重试";
                }

            } catch (JSONException je) {
                // A malformed reply leaves result.error unset and fills only the message.
                result.code = 1;
                result.message = "解锁失败，请稍后重试";

            }

            return result;
        }

        @Override
        protected void onPostExecute(ActivateResult result) {
            // Runs on the main thread, so the loading dialog can be closed here.
            if (loadingDialog != null) {
                loadingDialog.dismiss();
                loadingDialog = null;
            }
            // Cities take priority over points, and points over the red pack. For example, with
            // one city and POINT_ADD 50, only onCities is called and the listener never hears of
            // the 50 points, though their total was already saved. The dialog is dismissed before
            // the listener runs.
            if (result.code == 0) {
                if ((result.cities != null) && (result.cities.size() > 0)) {
                    Toast.makeText(CouponCodeDialog.this.getContext(), "解锁成功", Toast.LENGTH_SHORT).show();
                    dismiss();
                    notifyCities(result.cities);

                } else if (result.points > 0) {
                    dismiss();
                    notifyPoints(result.points);
                } else if (result.redpack != null) {
                    dismiss();
                    notifyRedpack(result.redpack);
                }
                else {
                    dismiss();

                }

            } else {
                // On failure the coupon dialog stays open, so the code can be edited and submitted
                // again.
                Toast.makeText(CouponCodeDialog.this.getContext(), result.message, Toast.LENGTH_LONG).show();
            }
        }

    }

    class ActivateRequest {
        String code;
    }

    /**
     * Before showing, copies the clipboard's first item into the field when its trimmed text is 4
     * to 10 characters long. For example, "  AB12CD " becomes "AB12CD" (6 characters), while a
     * 12-character string is ignored and the field keeps its current text.
     */
    public void show() {
        ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null) {
            ClipData clip = clipboard.getPrimaryClip();
            if (clip != null && clip.getItemCount() > 0) {
                ClipData.Item item = clip.getItemAt(0);
                if (item != null && item.getText() != null) {
                    String txt = item.getText().toString().trim();
                    if (txt.length() <= 10 && txt.length() >= 4)
                        editText.setText(txt);
                }
            }
        }
        super.show();
    }

    /**
     * Receives the result of a successful activation: at most one method is called per submission,
     * and none when the reply carried nothing to report.
     */
    public interface ActivateListener {
        void onCities(ArrayList<String> cityId);
        void onPoints(int points);
        void onRedpack(RedpackShare share);
    }
}
