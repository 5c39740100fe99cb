/*
 * Unlocks a city's audio guides with points, buying more points by Alipay or WeChat when the
 * balance is short. PRICE arrives in hundredths, so the points required are PRICE/100. onCreate
 * adds the cached balance to the pending statement points. If the total covers the cost, a
 * pay-by-point button appears that records a negative PointStatement; otherwise
 * loadPurchaseOptions lists top-up options. Tapping an option stores it in selectedOption and
 * opens PaymentTypePopup, whose choice calls pay. The base class then reports back through
 * onPaymentSuccess, onPaymentFailure or onPaymentCancel. The success dialog returns RESULT_OK with
 * CITY and an optional REDPACK and finishes.
 */
package com.teltania.android.app_core.site.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.gridlayout.widget.GridLayout;

import com.teltania.android.app_core.AppContext;
import com.teltania.android.app_core.R;
import com.teltania.android.app_core.dao.CityDao;
import com.teltania.android.app_core.dao.IapDao;
import com.teltania.android.app_core.model.PointStatement;
import com.teltania.android.app_core.model.PointStatementStore;
import com.teltania.android.app_core.model.RedpackShare;
import com.teltania.android.app_core.model.User;
import com.teltania.android.app_core.payment.BasePurchaseActivity;
import com.teltania.android.app_core.payment.PaymentItem;
import com.teltania.android.app_core.payment.PaymentOption;
import com.teltania.android.app_core.payment.PaymentTypePopup;
import com.teltania.android.app_core.util.DensityUtils;
import com.teltania.android.app_core.util.Logger;
import com.teltania.android.app_core.view.KDRecommendView;

import java.util.ArrayList;

public class PointPurchaseActivity extends BasePurchaseActivity 
implements PaymentTypePopup.PaymentTypeListener {
	/**
	 * Grid that holds one inflated view per purchase option; clearSelection walks its children.
	 */
	GridLayout pointsLayout;
    protected String city;
    /**
     * Price in hundredths of a point, divided by 100 wherever points are needed; 1200 means 12
     * points.
     */
    protected int price;
    
    PaymentTypePopup popupWindow;
    
    /**
     * The option most recently tapped; clearSelection only un-highlights the views and leaves this
     * set.
     */
    protected PaymentOption selectedOption = null;
    View mainLayout;
	
	@Override
	public void onAlipaySelected() {
		if (selectedOption!=null) {
			// Payment type 1 starts Alipay; both listener callbacks ignore the choice when no
			// option is selected.
			pay(1);
		}
	}

	@Override
	public void onWepaySelected() {
		if (selectedOption!=null) {
			pay(0);
		}
	}

	@Override
	public void onDismissedWithoutChoice() {
		clearSelection();
	}
	


	
	/**
	 * Spends the existing balance without a network purchase. It marks the city purchased, records
	 * the cost as a statement and queues that statement for upload, but it leaves the cached
	 * timed-pair balance untouched.
	 */
	void consumePoints() {
		Intent intent = new Intent();
		if (TextUtils.isEmpty(city)==false) {
			CityDao.purchaseCity(city);
			intent.putExtra("CITY", city);
		}
		
		User user = AppContext.getInstance().getUser();
		// The statement amount is negative; PRICE 1200 records -12 points.
		PointStatement statement = new PointStatement(user, - price/100, "购买城市解锁:" + city, city, 1, "POINT", System.currentTimeMillis());
		PointStatementStore.getInstance().saveStatement(statement);
    	Logger.debug("PointPurchaseActivity", "consume point:" + price);
		PointStatementStore.getInstance().enqueueUploadWork();
		showSuccessDialog(null);
	}
	
	/**
	 * payType 1 starts Alipay and 0 starts WeChat; any other value creates the item but starts no
	 * payment.
	 */
	void pay(int payType) {
		String appName = getResources().getString(R.string.app_name);
		PaymentItem item = createPayInfo(4, selectedOption.getId(), selectedOption.getPriceCentsRaw(),
				"购买 " + selectedOption.getPriceCents() + " 袋币", appName + "袋币购买");
		
		item.intentCityName = TextUtils.isEmpty(city)?"":city;
		// Passes the city and its point cost along with the payment; a null city is sent as an
		// empty string.
		item.intentCityPoints = price / 100;
		
		if (payType==1)
			startAlipayPayment(item);
		else if (payType==0)
			startWechatPayment(item);
	}
	
    /**
     * Shows only options that cover the shortfall. Every qualifying option marked selected is
     * kept, but of the unmarked ones only the cheapest is kept, and it is placed first. For
     * example, with PRICE 1200 and a balance of 5, the shortfall is 7. Given unmarked options of
     * 6, 10 and 20 and a marked option of 30, the grid shows 10, then 30.
     */
    protected void loadPurchaseOptions(int numPoints) {
    	ArrayList<PaymentOption> options = IapDao.listIaps();
    	int need_cents = price/100-numPoints;

    	ArrayList<PaymentOption> candidateOptions = new ArrayList<PaymentOption>();
    	PaymentOption minOption = null;
    	for (PaymentOption opt:options) {
    		if (opt.getPriceCents()>=need_cents) {
    			if (opt.isSelected()) {
    				candidateOptions.add(opt);
    			} else if ((minOption==null) || (minOption.getPriceCents()>opt.getPriceCents())) {
    				minOption = opt;
    			}
    		}
    	}
    	
		if (minOption!=null) {
			candidateOptions.add(0, minOption);
		}
    	
    	for (PaymentOption opt:candidateOptions) {
    		addOptionView(opt);
    	}
		
	}
    
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        
        setContentView(R.layout.activity_point_purchase);
        
        mainLayout  = findViewById(R.id.layoutMain);
        
        pointsLayout = (GridLayout)findViewById(R.id.layoutPoints);
        
        Bundle bundle = this.getIntent().getBundleExtra("bundle");
        // city may be null; the intent must carry the "bundle" extra, and PRICE defaults to 1200
        // (12 points).
        city = bundle.getString("CITY");
    	price = bundle.getInt("PRICE", 1200);
    	bundle.getInt("SITE_ID", 0);
        ((TextView)findViewById(R.id.textViewProduct)).setText(String.format("解锁%1$s所有语音讲解", city));
        ((TextView)findViewById(R.id.textViewPointRequire)).setText(String.format("共需要%1$d袋币", price/100));
        
        User user = AppContext.getInstance().getUser();
        // The first element of the cached pair must be an Integer; a negative cached balance
        // counts as 0.
        int numPoints = (Integer) AppContext.getInstance().getPrefs().getTimedPair().first;
        if (numPoints<0) {
        	numPoints = 0;
        }
        int pendingPoints = PointStatementStore.getInstance().getPendingPoints(user);
        ((TextView)findViewById(R.id.textViewPointCurrent)).setText(String.format("你目前有%1$d袋币", numPoints+pendingPoints));
        View layoutPaidPoint = (View)findViewById(R.id.layoutPointPurchase);
        Button buttonPayByPoint = (Button)findViewById(R.id.buttonPayByPoint);
        buttonPayByPoint.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 这里消费积分
				consumePoints();
			}
        });
        
        
        // Equality is enough: 10 cached plus 2 pending covers PRICE 1200, so the pay-by-point
        // button is shown and no options are loaded.
        if (numPoints+pendingPoints>=price/100) {
        	layoutPaidPoint.setVisibility(View.GONE);
        	buttonPayByPoint.setVisibility(View.VISIBLE);
        } else {
        	layoutPaidPoint.setVisibility(View.VISIBLE);
        	buttonPayByPoint.setVisibility(View.GONE);
        	
        	loadPurchaseOptions(numPoints+pendingPoints);
        }
        // Created after the options so showPopup has a window ready when an option is tapped.
        popupWindow = new PaymentTypePopup(this);
	}
	
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
    	if (item.getItemId()==android.R.id.home) {
    		finish();
    	}
		return super.onOptionsItemSelected(item);
	}

	protected void showPopup() {
    	popupWindow.showAtLocation(mainLayout, Gravity.BOTTOM, 0, 0);
    }

	@Override
	protected void onPaymentCancel(int payType) {
		clearSelection();
	}

	@Override
	protected void onPaymentSuccess(int payType, RedpackShare redpack) {
		// Without a selected option, the success is ignored and no dialog is shown, so the
		// activity stays open.
		if (selectedOption==null) {
			return;
		}
		// 余额加上购买的袋币，再减去解锁所需的袋币
        int numPoints = (Integer) AppContext.getInstance().getPrefs().getTimedPair().first;
        if (numPoints<0) {
        	numPoints = 0;
        }
        // The new balance uses only the cached value, not pending statements. For example, a
        // cached 5 plus 10 bought, minus 12 for PRICE 1200, saves 3.
        numPoints+=selectedOption.getPriceCents();
        numPoints-=price/100;
        AppContext.getInstance().getPrefs().saveTimedPair(numPoints, System.currentTimeMillis());
        CityDao.purchaseCity(city);
        
        showSuccessDialog(redpack);
	}
	
	/**
	 * The OK button cancels the dialog, so both OK and Back reach onCancel, which sets RESULT_OK
	 * with CITY when present and REDPACK when non-null, then finishes.
	 */
	protected void showSuccessDialog(RedpackShare redpack) {

        new AlertDialog.Builder(this)
        .setTitle("购买成功")
        .setMessage("已经为您成功解锁, 感谢您的支持")
        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) { 
            	dialog.cancel();
            }
         })
         .setOnCancelListener(new DialogInterface.OnCancelListener() {
              public void onCancel(DialogInterface dialog) {
            	  Intent intent = new Intent();
            	  if (TextUtils.isEmpty(city)==false) {
            		  	intent.putExtra("CITY", city);
            	  }
            	  if (redpack!=null) {
            		  intent.putExtra("REDPACK", redpack);
            	  } 
            	  PointPurchaseActivity.this.setResult(RESULT_OK, intent);
            	  PointPurchaseActivity.this.finish();
          }
        })
        .show();
	}

	@Override
	protected void onPaymentFailure(int payType, int reason) {
		//清除刚才选中的选择
		if (reason == 2) {
			new AlertDialog.Builder(this)
		    .setTitle("支付失败")
		    .setMessage("你的手机没有安装微信,无法使用微信支付,换一种支付方式吧")
		    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int which) { 
		        	dialog.cancel();
		        }
		     })
		     .setOnCancelListener(new DialogInterface.OnCancelListener() {
		          public void onCancel(DialogInterface dialog) {
		        	  PointPurchaseActivity.this.clearSelection();
		      }
		    })
		    .show();
		} else if (reason == 1) {
			new AlertDialog.Builder(this)
		    .setTitle("支付失败")
		    .setMessage("您的当前微信版本不支持支付功能,换一种支付方式吧")
		    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int which) { 
		        	dialog.cancel();
		        }
		     })
		     .setOnCancelListener(new DialogInterface.OnCancelListener() {
		          public void onCancel(DialogInterface dialog) {
		        	  PointPurchaseActivity.this.clearSelection();
		      }
		    })
		    .show();
		} else {
			new AlertDialog.Builder(this)
		    .setTitle("支付失败")
		    .setMessage("请检查您的网络链接, 稍后重试")
		    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int which) { 
		        	dialog.cancel();
		        }
		     })
		     .setOnCancelListener(new DialogInterface.OnCancelListener() {
		          public void onCancel(DialogInterface dialog) {
		        	  PointPurchaseActivity.this.clearSelection();
		      }
		    })
		    .show();
		}
	}
	
	/**
	 * Inflates one tile per option. The tile's tag holds the option, and a tap highlights it,
	 * stores it in selectedOption and opens the payment popup.
	 */
	protected void addOptionView(PaymentOption opt) {
    	
    	int margin = DensityUtils.dpToPx(2.0F);
    	// Integer.MIN_VALUE is GridLayout.UNDEFINED, so the grid places each tile automatically,
    	// and weight 1 makes the tiles share row and column space evenly.
    	GridLayout.LayoutParams params = new GridLayout.LayoutParams(GridLayout.spec(Integer.MIN_VALUE, 1f), GridLayout.spec(Integer.MIN_VALUE, 1f));
    	params.setMargins(margin, margin, margin, margin);
    	View optionView = this.getLayoutInflater().inflate(R.layout.layout_purchase_point, null);
    	optionView.setLayoutParams(params);
    	TextView textView = (TextView)optionView.findViewById(R.id.textViewTitle);
    	TextView textViewSubtitle = (TextView)optionView.findViewById(R.id.textViewSubtitle);
    	textView.setText(opt.getPriceCents() +"袋币");
    	textViewSubtitle.setText(opt.getName());
    	optionView.setClickable(true);
    	optionView.setTag(opt);
		Logger.debug("PointPurchaseActivity", "price"+ opt.getPriceYuan());
    	optionView.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
		   		Object tag = v.getTag();
		   		if (tag instanceof PaymentOption) {
		   			PointPurchaseActivity.this.clearSelection();
		   			v.setSelected(true);
		   			selectedOption = (PaymentOption)tag;
		   			showPopup();
		   		}
			}
    		
    	});
    	
    	// Options marked selected get a visible promotion badge (促销).
    	if (opt.isSelected()) {
    		KDRecommendView recommendView = (KDRecommendView)optionView.findViewById(R.id.imageViewRecommend);
    		recommendView.setTextColor(0xFFFFFF00);
    		recommendView.setBackgroundColor(0xFFFF0000);
    		recommendView.setText("促销");
    		recommendView.setVisibility(View.VISIBLE);
    	}
    	pointsLayout.addView(optionView);
		
	}
    
    protected void clearSelection() {
 	   // Un-highlights every tile without resetting selectedOption.
 	   for(int i=0; i<pointsLayout.getChildCount(); i++) {
		   View view = pointsLayout.getChildAt(i);
		   view.setSelected(false);
  	   }
    }
}
