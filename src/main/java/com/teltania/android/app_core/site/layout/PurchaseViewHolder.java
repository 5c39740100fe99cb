/*
 * Shows a locked-item row whose button label carries a price, and forwards a button tap to the
 * OnPurchaseListener with the price last passed to setData. createView must run before setData,
 * because setData writes into the button that createView binds.
 */
package com.teltania.android.app_core.site.layout;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.teltania.android.app_core.R;
import com.teltania.android.app_core.adapter.listadapter.AbstractViewHolder;

import java.text.DecimalFormat;

public class PurchaseViewHolder extends AbstractViewHolder<Integer> {
    int price;

    Button buyButton;

    public static interface OnPurchaseListener
    {
        public void onPurchase(int price);
    }

    OnPurchaseListener listener=null;

    public PurchaseViewHolder(Context context) {
        super(context);
    }

    void notifyPurchase()
    {
        // With no listener set, the tap is dropped.
        if (listener!=null) listener.onPurchase(price);
    }

    public void setPurchaseListener(OnPurchaseListener listener)
    {
        this.listener=listener;
    }

    @Override
    public void setData(Integer data) {
        price=data;
        // The integer is divided by 100 and printed with two decimals and at least one integer
        // digit; e.g. 1999 gives "19.99" and 5 gives "0.05".
        String priceStr=new DecimalFormat("###0.00").format(price/100.0f);
        String text = getContext().getString(R.string.activity_scenelist_pay_button);

        // The formatted price replaces every #PRICE# in the localized label text.
        buyButton.setText(text.replace("#PRICE#", priceStr));
    }

    @Override
    protected View createView(Context context) {
        ViewGroup root = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.layout_listitem_scene_list_lock, null);
        buyButton = (Button)  root.findViewById(R.id.buttonPurchase);

        buyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notifyPurchase();
            }
        });



        return root;
    }

}
