/*
 * Lets the user type or paste an unlock code, sends it to the purchase API on a background task,
 * and on success records each returned city as purchased and returns the city list to the caller.
 * onResume prefills the input from the clipboard when its text looks like a code. submitCode shows
 * a loading dialog and starts ActivateTask, whose onPostExecute closes that dialog and then either
 * finishes with the result or shows an error toast.
 */
package com.teltania.android.app_core.activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.teltania.android.app_core.R;
import com.teltania.android.app_core.dao.CityDao;
import com.teltania.android.app_core.dialog.LoadingDialog;
import com.teltania.android.app_core.api.PurchaseApi;
import com.teltania.android.app_core.api.ApiErrors.InvalidCouponException;
import com.teltania.android.app_core.api.ApiErrors.ApiException;
import com.teltania.android.app_core.task.TaskResult;

import java.util.ArrayList;

@Deprecated
public class CouponCodeActivateActivity extends AppCompatActivity {
    EditText codeInput = null;
    LoadingDialog progressDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_coupon_code_activate);

        // Assumes the theme provides an action bar; a null from getSupportActionBar() would throw
        // here.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Button submitButton = (Button)findViewById(R.id.buttonSubmit);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitCode();
            }
        });

        codeInput = (EditText)findViewById(R.id.editTextCode);
        codeInput.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                // Only the keyboard's send action submits; other editor actions return false and
                // keep their default handling.
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    submitCode();
                    return true;
                }
                return false;
            }
        });

        TextView notesView = (TextView)findViewById(R.id.textViewNotes);
        String notes = String.format(getResources().getString(R.string.activity_coupon_code_notes), getResources().getString(R.string.weixin));
        notesView.setText(notes);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case android.R.id.home: {
                finish();
                return true;
            }
            default:
            break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Prefills from the first clipboard item when its trimmed text is 4 to 10 characters long,
     * e.g. " AB12CD " becomes "AB12CD", while longer text such as a pasted sentence is ignored.
     * Runtime errors from clipboard access are swallowed so the screen still resumes.
     */
    @Override
    protected void onResume() {
        try {
            ClipboardManager clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);

            if (clipboardManager != null) {

                ClipData clip = clipboardManager.getPrimaryClip();
                if (clip != null && clip.getItemCount() > 0) {
                    ClipData.Item item = clip.getItemAt(0);

                    if (item != null) {

                        CharSequence text = item.getText();

                        if (text != null) {

                            String code = text.toString().trim();
                            if (code.length() <= 10 && code.length() >= 4) {
                                codeInput.setText(code);
                            }
                        }
                    }

                }
            }
        } catch (RuntimeException e) {

        }

        super.onResume();
    }

    /**
     * Carries the code into the background task and is kept as result.data.
     */
    class ActivateRequest {
        String code;
    }

    class ActivateResult extends TaskResult<ActivateRequest> {
        ArrayList<String> cityList;
    }

    /**
     * doInBackground runs off the main thread and does the network and database work;
     * onPostExecute runs on the main thread and touches views and the dialog.
     */
    class ActivateTask extends AsyncTask<ActivateRequest, Object, ActivateResult> {

        @Override
        protected ActivateResult doInBackground(ActivateRequest... params) {
            ActivateRequest request = params[0];
            ActivateResult result = new ActivateResult();
            result.data = request;

            try {
                result.cityList = PurchaseApi.activateCouponCode(request.code);
                // A null or empty city list counts as an invalid code, the same as an
                // InvalidCouponException; each returned city is stored as purchased before success
                // is reported.
                if (result.cityList!=null && result.cityList.size()>0) {
                    for (String city : result.cityList) {
                        CityDao.purchaseCity(city);
                    }
                    result.code = 0;
                } else {
                    result.code = 1;
                    result.message = "无效的解锁码， 请换一个重试";
                }
            } catch (ApiException e) {
                result.code = 1;
                result.error = e;

                if (e instanceof InvalidCouponException) {
                    result.message = "无效的解锁码， 请换一个重试";
                } else {
                    result.message = "解锁失败， 请确认网络正常，并且稍后重试";
                }
            }

            return result;
        }

        @Override
        protected void onPostExecute(final ActivateResult result) {
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            if (result.code == 0) {
                Toast.makeText(CouponCodeActivateActivity.this, "解锁成功", Toast.LENGTH_SHORT).show();
                Intent intent = new Intent();
                intent.putStringArrayListExtra("CITY_LIST", result.cityList);
                // Result code 1 with the CITY_LIST extra tells the starting activity which cities
                // were unlocked.
                setResult(1, intent);
                finish();
            } else {
                Toast.makeText(CouponCodeActivateActivity.this, result.message, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * The blank check trims the text, but the code is sent exactly as typed, untrimmed.
     */
    void submitCode() {
        String code = codeInput.getText().toString();
        if (code.trim().equals("")) {
            Toast.makeText(CouponCodeActivateActivity.this, "请输入讲解码", Toast.LENGTH_SHORT).show();
        }else {
            progressDialog = LoadingDialog.create(this, "正在验证，请稍后...", false, null);

            ActivateRequest request = new ActivateRequest();
            request.code = code;
            new ActivateTask().execute(request);
        }
    }
}
