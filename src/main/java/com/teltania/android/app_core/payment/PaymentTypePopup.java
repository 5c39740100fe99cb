/*
 * Shows a full-width popup with an Alipay row and a Wepay row, and reports the outcome through
 * PaymentTypeListener. Each row's click handler sets the shared chosen flag and then dismisses.
 * The dismiss listener fires for every kind of dismissal, so it uses that flag to call
 * onDismissedWithoutChoice only when no row was tapped. It then clears the flag so the same popup
 * can be shown again.
 */
package com.teltania.android.app_core.payment;

import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.teltania.android.app_core.AppContext;
import com.teltania.android.app_core.R;

public class PaymentTypePopup extends PopupWindow {
	
	private PaymentTypeListener listener = null;
	/**
	 * Shared between the row click handlers, which set it, and the dismiss listener, which reads
	 * and resets it.
	 */
	boolean chosen = false;

	public PaymentTypePopup(final PaymentTypeListener listener) {
		this.listener = listener;
		
		chosen = false;
		
		View view = LayoutInflater.from(AppContext.getInstance().getApp()).inflate(R.layout.layout_popup_payment_type, null);
		// With outside touch and focus enabled, a tap outside or the back key closes the popup and
		// reaches the dismiss listener with chosen still false.
		this.setOutsideTouchable(true);
		this.setContentView(view);
		this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		this.setFocusable(true);
		
		ColorDrawable dw = new ColorDrawable(0xffeeeeee);
		this.setBackgroundDrawable(dw);
		this.setAnimationStyle(R.style.share_pop_animation);
		
		View alipayView = (View)view.findViewById(R.id.layoutAlipay);
		alipayView.setClickable(true);
		alipayView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Set before dismiss() because the dismiss listener runs inside that call and
				// clears the flag. The selection callback therefore runs after the dismiss
				// handling.
				chosen = true;
				dismiss();
				if (listener != null)
				{
					listener.onAlipaySelected();
				}
			}
		});
		
		View wepayView = (View)view.findViewById(R.id.layoutWepay);
		wepayView.setClickable(true);
		wepayView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				chosen = true;
				dismiss();
				if (listener != null)
				{
				listener.onWepaySelected();
				}

			}
		});
		
		this.setOnDismissListener(new PopupWindow.OnDismissListener() {
			
			@Override
			public void onDismiss() {
				if (!chosen)
				{
					if (listener != null)
						listener.onDismissedWithoutChoice();
				}
				chosen = false;
			}
		});

	}

	public interface PaymentTypeListener {
		public void onDismissedWithoutChoice();
		public void onAlipaySelected();
		public void onWepaySelected();
	}
}
