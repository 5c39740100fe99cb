/*
 * Opens the points statement page in the shared web browser activity, appending the user's login
 * token to the URL path when someone is logged in.
 */
package com.teltania.android.app_core.user;

import android.os.Bundle;

import com.teltania.android.app_core.AppContext;
import com.teltania.android.app_core.activity.WebBrowserActivity;
import com.teltania.android.app_core.model.User;

// 我的积分明细
public class PointStatementActivity extends WebBrowserActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        String url = "https://m.tourapp.example/app/pointStatement/";
        User user = AppContext.getInstance().getUser();
        if (user != null) {
            url += user.getLoginToken();
        }

        Bundle bundle = new Bundle();
        bundle.putString("URL", url);
        bundle.putString("TITLE", "我的袋币明细");
        // The bundle is put on the intent before super.onCreate, so it is present when the base
        // class's onCreate runs. With no user, the URL ends at the trailing slash with no token.
        getIntent().putExtra("bundle", bundle);
        super.onCreate(savedInstanceState);
    }
}
