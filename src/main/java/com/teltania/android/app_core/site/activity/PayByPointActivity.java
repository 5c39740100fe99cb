/*
 * Lets a user unlock every attraction of one city by paying entirely with points (袋币). onCreate
 * reads CITY and PRICE from the "bundle" extra and wires the buttons. It then calls refreshView,
 * which shows either a login panel or the points panel; the points panel queries the balance
 * through UserPointQueryTask. The pay button runs LoadPointTask, which calls PurchaseApi off the
 * main thread. On success, onPostExecute marks the city purchased, caches the new balance and sets
 * result code 1, adding a REDPACK extra when one came back. The login button opens LoginActivity
 * for request code 1, and onActivityResult refreshes the view when that returns 1.
 */
package com.teltania.android.app_core.site.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.teltania.android.app_core.AppContext;
import com.teltania.android.app_core.BaseAppCompatActivity;
import com.teltania.android.app_core.R;
import com.teltania.android.app_core.activity.LoginActivity;
import com.teltania.android.app_core.api.PurchaseApi;
import com.teltania.android.app_core.api.RestApiBase;
import com.teltania.android.app_core.api.ApiErrors.ApiException2;
import com.teltania.android.app_core.dao.CityDao;
import com.teltania.android.app_core.model.RedpackShare;
import com.teltania.android.app_core.model.User;
import com.teltania.android.app_core.task.UserPointQueryTask;
import com.teltania.android.app_core.util.Logger;
import com.teltania.android.app_core.util.WebNavigator;

/**
 * 此Activity是完全以point 方式付款的
 */
@Deprecated
public class PayByPointActivity extends BaseAppCompatActivity {
	/**
	 * Stays null until onCreate runs; both query callbacks check it before touching any view.
	 */
	TextView myPointText= null;
	TextView statusText= null;
	/**
	 * Set from the balance query and again from the balance returned by a successful payment.
	 */
	int myPoints = 0;
	/**
	 * Compared with the queried balance to choose between the pay button and the help button.
	 */
	int requiredPoints = 0;
	ProgressDialog progressDialog;
	Button payButton;
	Button helpButton;
	Button queryButton;
	Button doneButton;
	View pointLayout;
	View loginLayout;
	/**
	 * Holds the share returned by the last successful payment, which may have no URLs.
	 */
	RedpackShare redpack = null;
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 1 matches the login button's startActivityForResult call, and only result
		// code 1 is treated as a completed login.
		if (requestCode==1 && resultCode==1) {
			refreshView();
			//成功登录，查询当前用户的积分
			queryPoints();
		}
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay_by_point);
        
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        
        // The launching intent must carry a Bundle under "bundle"; without one, the next line
        // throws.
        Bundle bundle = this.getIntent().getBundleExtra("bundle");
        // PRICE is read as an int, so ceil and round return it unchanged; PRICE 30 gives price 30,
        // and a missing PRICE gives 12.
        long price = Math.round(Math.ceil(bundle.getInt("PRICE", 12)));
        final String city = bundle.getString("CITY", "");
        requiredPoints = (int)price;
        
        ((TextView)findViewById(R.id.textViewTitle)).setText("解锁" + city+"所有景点介绍");
        ((TextView)findViewById(R.id.textViewRequiredPoint)).setText("需要袋币: " + price + "枚");
        
        myPointText = (TextView)findViewById(R.id.textViewMyPoint);
        myPointText.setText("我的袋币： 查询中...");
        statusText = (TextView)findViewById(R.id.textViewStatus);
        // Stays hidden until a query or payment outcome has something to report.
        statusText.setVisibility(View.INVISIBLE);
        
        
        // A single dialog serves both the balance query and the payment, and its title is reset
        // before each show. Because it cannot be cancelled, the user waits until a callback
        // dismisses it.
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle("服务器查询中");
        progressDialog.setMessage("请稍等...");
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        
        Button button = (Button)findViewById(R.id.buttonPayment);
        button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Builds the request from the city and price captured in onCreate.
				PayParams params = new PayParams();
		    	RestApiBase.getDeviceId();
		    	params.city = city;
		    	params.points =  (int)price;
		    	
		    	progressDialog.setTitle("袋币支付中");
		    	progressDialog.show();
		    	
		    	LoadPointTask loadPointTask = new LoadPointTask();
		    	// doInBackground runs off the main thread, and onPostExecute then updates the
		    	// views on the main thread.
		    	loadPointTask.execute(new PayParams[]{params});
			}
        	
        });
        
        payButton = button;
        
        button = (Button)findViewById(R.id.buttonHelp);
        button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				WebNavigator.openWebPage(PayByPointActivity.this, "如何获得袋币", "http://static.guide-app.example/app/point/get_point.html");
			}
        	
        });
        
        helpButton = button;
        
        button = (Button)findViewById(R.id.buttonDone);
        button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
        	
        });
        
        doneButton = button;
        
        button = (Button)findViewById(R.id.buttonQueryPoint);
        button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				//重新查询袋币
				queryPoints();
			}
        	
        });
        
        queryButton = button;
        
        button = (Button)findViewById(R.id.buttonLogin);
        button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(PayByPointActivity.this, LoginActivity.class);
				PayByPointActivity.this.startActivityForResult(intent, 1);
			}
        });
        
        // Defaults to cancelled, so leaving before a successful payment reports RESULT_CANCELED;
        // onPostExecute replaces this with code 1 on success.
        this.setResult(RESULT_CANCELED);
        
        // These must be assigned before refreshView, which toggles them.
        pointLayout = findViewById(R.id.layoutPointPay);
        loginLayout = findViewById(R.id.layoutLogin);
        
        refreshView();
	}

	/**
	 * Does nothing when no user is logged in; otherwise it shows the dialog until one of the two
	 * listener callbacks dismisses it.
	 */
	void queryPoints() {
		User user = AppContext.getInstance().getUser();
		if (user!=null) {
	    	progressDialog.setTitle("查询中");
	    	progressDialog.show();
	    	
			UserPointQueryTask.start(new UserPointQueryTask.UserPointQueryListener() {

				@Override
				public void onPointsLoaded(User user, int points, float rmb) {
					if (myPointText!=null) {
						myPointText.setText("我的袋币: " + points + "枚");
						myPoints = points;
						// A balance of 10 against 12 required shows the shortage message and the
						// help button; a balance of 12 or more shows only the pay button.
						if (points<requiredPoints) {
					       	statusText.setText("对不起，您的袋币不足哦");
					       	statusText.setVisibility(View.VISIBLE);
					       	queryButton.setVisibility(View.GONE);
					       	doneButton.setVisibility(View.GONE);
					       	helpButton.setVisibility(View.VISIBLE);
					       	payButton.setVisibility(View.GONE);
						} else {
					       	statusText.setVisibility(View.INVISIBLE);
					       	queryButton.setVisibility(View.GONE);
					       	doneButton.setVisibility(View.GONE);
					       	helpButton.setVisibility(View.GONE);
					       	payButton.setVisibility(View.VISIBLE);
						}
					}
			    	// Dismissed on both paths, whether or not the views were updated.
			    	progressDialog.dismiss();
				}

				@Override
				public void onPointsFailed(User user) {
					// After a failed query, only the query button stays visible so the user can
					// retry.
					if (myPointText!=null) {
						myPointText.setText("袋币数量: 查询失败");
				       	statusText.setVisibility(View.INVISIBLE);
				       	queryButton.setVisibility(View.VISIBLE);
				       	doneButton.setVisibility(View.GONE);
				       	helpButton.setVisibility(View.GONE);
				       	payButton.setVisibility(View.GONE);
					}
			    	progressDialog.dismiss();
				}
				
  			});
		}
	}
	
	

	/**
	 * Performs the point purchase on a worker thread and reports a PayResult whose resultCode is 0
	 * for success and 1 for any failure.
	 */
	class LoadPointTask extends AsyncTask<PayParams, Object, PayResult> {
    	@Override
    	protected PayResult doInBackground(PayParams... params) {
    		PayParams pay_params = params[0];
        	PayResult result = new PayResult();
        	result.params = pay_params;
        	User user = AppContext.getInstance().getUser();
        	
        	// With no user or an empty login token, it fails with code 1 without any network call.
        	if ((user==null) || (TextUtils.isEmpty(user.getLoginToken()))) {
				Logger.debug("PayByPointActivity", "pay by point failed: no login");
        		result.resultCode = 1;//登录有问题
        		return result;
        	}
        	
        	try {
        		RedpackShare share = new RedpackShare();
				// The returned int becomes the user's new balance, and the call fills share with
				// any red-packet data.
				result.points = PurchaseApi.purchaseCityByPoint(user.getLoginToken(), pay_params.city, pay_params.points, share);
				result.share = share;
			} catch (ApiException2 e) {
				Logger.error("PayByPointActivity", "fail", e);
				result.resultCode = 1;
				return result;
			}
        	result.resultCode = 0;
    		return result;
    	}

    	@Override
    	protected void onPostExecute(PayResult result) {
    		if (result.resultCode==0) {
				// Records the unlock locally before the UI is updated.
				CityDao.purchaseCity(result.params.city);
				
    			redpack = result.share;
    			myPoints = result.points;
             	statusText.setText("袋币支付成功");
             	myPointText.setText("我的袋币: " + myPoints + "枚");
		       	statusText.setVisibility(View.VISIBLE);
		       	queryButton.setVisibility(View.GONE);
		       	doneButton.setVisibility(View.VISIBLE);
		       	helpButton.setVisibility(View.GONE);
		       	payButton.setVisibility(View.GONE);
		       	
				// Caches the returned balance with the current time; PointPurchaseActivity reads
				// the first element of this pair as the balance.
				AppContext.getInstance().getPrefs().saveTimedPair(result.points, System.currentTimeMillis());

	        	Intent intent = new Intent();
	        	// The red packet is attached only when at least one of its URLs is non-empty.
	        	if ((redpack!=null) && (!redpack.isBothUrlsEmpty())) {
	        		intent.putExtra("REDPACK", redpack);
	        	}
	        	// Reports success to the caller with code 1 rather than RESULT_OK.
	        	PayByPointActivity.this.setResult(1, intent);
    		} else {
             	// Failure leaves only the query button, so the user can re-check the balance.
             	statusText.setText("袋币支付失败， 请确认您的网络正常，并且有足够的袋币");
		       	statusText.setVisibility(View.VISIBLE);
		       	queryButton.setVisibility(View.VISIBLE);
		       	doneButton.setVisibility(View.GONE);
		       	helpButton.setVisibility(View.GONE);
		       	payButton.setVisibility(View.GONE);
    		}
           	progressDialog.dismiss();
    	}
	}
	
	/**
	 * Chooses the panel from login state and starts a balance query when a user exists.
	 */
	void refreshView() {
		if (AppContext.getInstance().getUser()==null) {
			//没有登录，需要用户登录找回袋币
			pointLayout.setVisibility(View.GONE);
			loginLayout.setVisibility(View.VISIBLE);
		} else {
			pointLayout.setVisibility(View.VISIBLE);
			loginLayout.setVisibility(View.GONE);
			queryPoints();
		}
	}
   
    class PayParams {
    	String city;
    	int points;
    }
    
	class PayResult {
    	/**
    	 * 0 means the purchase succeeded; 1 means no login or an API error.
    	 */
    	int resultCode;
    	int points = 0;
    	RedpackShare share;
    	PayParams params;
    }
    

}
