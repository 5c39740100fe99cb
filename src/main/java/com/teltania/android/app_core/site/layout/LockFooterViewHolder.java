/*
 * Footer that shows how many scenes are locked and offers a purchase action. createView inflates
 * the layout and keeps the purchase area and the text line. setData fills #NUM# in a string
 * resource with the count. A tap on the purchase area calls onPurchaseClick, which notifies the
 * listener given to setListener.
 */
package com.teltania.android.app_core.site.layout;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.teltania.android.app_core.R;
import com.teltania.android.app_core.adapter.listadapter.AbstractViewHolder;

public class LockFooterViewHolder extends AbstractViewHolder<Integer> {
    View purchaseLayout;
    TextView lineText;
    PurchaseListener listener = null;
    public LockFooterViewHolder(Context context) {
        super(context);
    }

    void onPurchaseClick() {
        // Click is turned off before notifying so repeated taps cannot fire more purchases. It
        // stays off until enablePurchase is called, even when no listener is set.
        purchaseLayout.setClickable(false);
        if (listener != null) {
            listener.onPurchase();
        }
    }
    public void setListener(PurchaseListener listener) {
        this.listener = listener;
    }

    @Override
    public void setData(Integer lockCount) {
        String lineText1 = getContext().getString(R.string.activity_scenelist_item_scenelock_purchase_num_scene).replace("#NUM#", lockCount.toString());
        lineText.setText(lineText1);
    }
    @Override
    protected View createView(Context context) {
        ViewGroup view = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.list_item_scene_foot_lock_2, null);
        purchaseLayout = view.findViewById(R.id.layoutPurchase);
        purchaseLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPurchaseClick();
            }
        });
        purchaseLayout.setClickable(true);
        lineText = (TextView) view.findViewById(R.id.textViewLine1);
        return view;
    }

    public void enablePurchase() {
        purchaseLayout.setClickable(true);
    }

    public interface PurchaseListener {
        void onPurchase();
    }
}
