/*
 * Shows a popup of share targets and sends the stored texts, links and image to the one the user
 * picks. The constructor inflates the layout, wires a click handler for each target, shows or
 * hides the commission and login sections, and fills every field with default texts; callers can
 * replace these with setShareContent before showing the popup. The QQ, Qzone, WeChat and Weibo
 * handlers first check that the client is installed and otherwise show a short toast. Every
 * handler dismisses the popup afterwards.
 */
package com.teltania.android.app_core.share;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.teltania.android.app_core.AppContext;
import com.teltania.android.app_core.R;
import com.teltania.android.app_core.activity.LoginActivity;
import com.teltania.android.app_core.qq.QQManager;
import com.teltania.android.app_core.util.WebNavigator;
import com.teltania.android.app_core.weibo.WeiboManager;
import com.teltania.android.app_core.wxapi.WxApiManager;

public class SharePopup extends PopupWindow {

	private String shareTitle="";
	private String shareDesc="";
	private String momentsText="";
	private String qqTitle="";
	private String qqDesc="";
	private String qzoneTitle="";
	private String qzoneDesc="";
	private String weiboText="";
	private String weiboLink="";
	private String imageCaption="";
	private String imageUrl="";
	private String smsText="";
	private String shareLink="";
	
	/**
	 * Any empty argument falls back to a built-in default, so a caller can pass null for the
	 * fields it does not want to change; a null imageCaption becomes an empty string.
	 */
	public void setShareContent(String shareTitle,String shareDesc, 
			String momentsText,
			String qqTitle, String qqDesc,
			String qzoneTitle, String qzoneDesc,
			String weiboText,
			String smsText,
			String shareLink,
			String weiboLink,
			String imageCaption,
			String imageUrl) {
		this.shareTitle= TextUtils.isEmpty(shareTitle)?"口袋导游":shareTitle;
		this.shareDesc=TextUtils.isEmpty(shareDesc)?"全球景点中文语音讲解":shareDesc;
		
		this.momentsText= TextUtils.isEmpty(momentsText)?"口袋导游：全球景点中文语音讲解":momentsText;
		

		this.qqTitle=TextUtils.isEmpty(qqTitle)?"口袋导游":qqTitle;
		this.qqDesc=TextUtils.isEmpty(qqDesc)?"全球景点中文语音讲解":qqDesc;
		
		this.qzoneTitle=TextUtils.isEmpty(qzoneTitle)?"口袋导游":qzoneTitle;
		this.qzoneDesc=TextUtils.isEmpty(qzoneDesc)?"全球景点中文语音讲解":qzoneDesc;

		this.weiboText=TextUtils.isEmpty(weiboText)?"口袋导游：全球景点中文语音讲解":weiboText;

		this.smsText=TextUtils.isEmpty(smsText)?"口袋导游：全球景点中文语音讲解":smsText;
		
		this.shareLink=TextUtils.isEmpty(shareLink)?"http://m.appsite.example":shareLink;
		this.weiboLink=TextUtils.isEmpty(weiboLink)?"http://m.appsite.example":weiboLink;

		this.imageCaption=imageCaption==null?"":imageCaption;
		this.imageUrl=TextUtils.isEmpty(imageUrl)?"http://static.appsite.example/images/logo_v2_512.png":imageUrl;
	}
	
	private Activity cx=null;
	/**
	 * showCommission decides whether the commission section is visible; the login section appears
	 * only if no user was signed in when the popup was built.
	 */
	public SharePopup(Activity activity, boolean showCommission) {
		cx=activity;
		View view = LayoutInflater.from(activity).inflate(R.layout.layout_share_popup_window, null);
        // Outside touch, focus and the background drawable set below work together so a tap
        // outside the popup dismisses it.
        this.setOutsideTouchable(true);
        
        final View view_wx=(View)view.findViewById(R.id.layoutWX);
        view_wx.setClickable(true);
        view_wx.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				shareWeixin();
			}
        	
        });
        final View view_pyq=(View)view.findViewById(R.id.layoutMoments);
        view_pyq.setClickable(true);
        view_pyq.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				shareMoments();
			}
        	
        });
        final View view_qq=(View)view.findViewById(R.id.layoutQQ);
        view_qq.setClickable(true);
        view_qq.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				shareQq();
			}
        	
        });
        final View view_qzone=(View)view.findViewById(R.id.layoutQZone);
        view_qzone.setClickable(true);
        view_qzone.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				shareQzone();
			}
        	
        });
        final View view_sms=(View)view.findViewById(R.id.layoutSMS);
        view_sms.setClickable(true);
        view_sms.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				sendSms();
			}
        	
        });
        final View view_weibo=(View)view.findViewById(R.id.layoutWeibo);
        view_weibo.setClickable(true);
        view_weibo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				shareWeibo();
			}
        	
        });
        
        setContentView(view);
        this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        this.setFocusable(true);
        ColorDrawable dw = new ColorDrawable(0xffeeeeee);
        this.setBackgroundDrawable(dw);
        this.setAnimationStyle(R.style.share_pop_animation);
        
        Button buttonLogin = (Button)view.findViewById(R.id.buttonLogin);
        // Dismisses first, then opens the login screen from the activity given to the constructor.
        buttonLogin.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				dismiss();
				Intent intent = new Intent(cx, LoginActivity.class);
				cx.startActivity(intent);
			}
        	
        });
        
        // Dismisses the popup before opening the rules page inside the app.
        final View view_help=(View)view.findViewById(R.id.textViewCommissionHelp);
        view_help.setClickable(true);
        view_help.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
				WebNavigator.openWebPage(cx, "推荐奖励规则说明", "http://m.appsite.example/app/helpMyQR");
			}
        	
        });
        View viewCommission = view.findViewById(R.id.layoutShareCommission);
        if(showCommission)
        	viewCommission.setVisibility(View.VISIBLE);
        else
        	viewCommission.setVisibility(View.GONE);
        View viewLogin = view.findViewById(R.id.layoutLogin);
        if(AppContext.getInstance().getUser()==null) {
        	viewLogin.setVisibility(View.VISIBLE);
        } else {
        	viewLogin.setVisibility(View.GONE);
        }
        
        // Seeds every field with the same defaults setShareContent would pick, leaving no image
        // caption and the default image URL.
        this.setShareContent("口袋导游", "全球景点中文语音讲解", "口袋导游：全球景点中文语音讲解", 
        		"口袋导游", "全球景点中文语音讲解", 
        		"口袋导游", "全球景点中文语音讲解", 
        		"口袋导游：全球景点中文语音讲解", "口袋导游：全球景点中文语音讲解",
        		"http://m.appsite.example", "http://m.appsite.example", null, null);
	}
	public SharePopup(Activity activity) {
		this(activity, false);
	}
	

	/**
	 * QQ and Qzone share the same link and image but take their own title and description fields.
	 */
	void shareQq() {
		if(QQManager.getInstance().isQQInstalled()) {
			QQManager.getInstance().shareToQQ(cx, qqTitle, qqDesc, shareLink, imageUrl);
		} else {
			Toast.makeText(cx, "QQ客户端没有安装", Toast.LENGTH_SHORT).show();
		}
		dismiss();
	}
	void shareQzone() {
		if(QQManager.getInstance().isQQInstalled()) {
			QQManager.getInstance().shareToQZone(cx, qzoneTitle, qzoneDesc, shareLink, imageUrl);
		} else {
			Toast.makeText(cx, "QQ客户端没有安装", Toast.LENGTH_SHORT).show();
		}
		dismiss();
	}
	
	/**
	 * Opens a messaging app with smsText prefilled; request code 1002 lets the hosting activity
	 * tell this result apart from others. Unlike the other targets, no installed-app check is
	 * made.
	 */
	void sendSms() {
		String appName = AppContext.getInstance().getApp().getResources().getString(R.string.app_name);
		Uri uri = Uri.parse("smsto:");
        Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
        intent.putExtra("sms_body", smsText);
        cx.startActivityForResult(intent, 1002);
    	dismiss();
	}
	
	/**
	 * The WeChat chat share sends title, description and link, while the moments share below sends
	 * only momentsText and the link; both pass imageCaption rather than imageUrl.
	 */
	void shareWeixin() {
		if(WxApiManager.getInstance().isWxInstalled()) {
			WxApiManager.getInstance().shareWebpageWithDescription(shareTitle, shareDesc, shareLink, imageCaption);
		} else {
			Toast.makeText(cx, "请安装微信客户端", Toast.LENGTH_SHORT).show();
		}
    	dismiss();
	}
	void shareMoments() {
		if(WxApiManager.getInstance().isWxInstalled()) {
			WxApiManager.getInstance().shareWebpage(momentsText, shareLink, imageCaption);
		} else {
			Toast.makeText(cx, "请安装微信客户端", Toast.LENGTH_SHORT).show();
		}
    	dismiss();
	}
	
	/**
	 * Weibo uses its own text and link fields instead of shareLink.
	 */
	void shareWeibo() {
		if(WeiboManager.getInstance().isWeiboInstalled()) {
			WeiboManager.getInstance().shareWebpage(cx, weiboText, weiboLink);
		} else {
			Toast.makeText(cx, "微博客户端没有安装", Toast.LENGTH_SHORT).show();
		}
    	dismiss();
	}
}
