/*
 * Renders one purchase order as a hand-laid-out list row: initViews creates every child in code,
 * setPurchaseOrder binds an order and fills the fixed texts, and updateOrder refreshes the status
 * and rating texts. The row registers orderListener on the bound order, so each start, success or
 * failure callback from the order re-runs updateOrder. onMeasure and onLayout must agree on which
 * children count: both include the nick and rating rows only when they are VISIBLE, and sizes are
 * raw pixel numbers. isSeller, set from the logged-in user in setPurchaseOrder, decides whether
 * the buyer's avatar and nick show and which set of status texts is used.
 */
package com.teltania.android.app_core.privatemessager.layout;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.teltania.android.app_core.AppContext;
import com.teltania.android.app_core.R;
import com.teltania.android.app_core.provider.PrivateMessageProvider;
import com.teltania.android.app_core.provider.UserProvider;
import com.teltania.android.app_core.imageloader.ImageLoader;
import com.teltania.android.app_core.model.User;
import com.teltania.android.app_core.payment.PurchaseOrder;
import com.teltania.android.app_core.privatemessager.conversation.PurchaseOrderMessage;
import com.teltania.android.app_core.util.TimeFormatter;

import java.net.MalformedURLException;
import java.net.URL;

public class PurchaseOrderListItemLayout extends ViewGroup {
    /**
     * Null until setPurchaseOrder runs; updateOrder reads it without a check, so an order must be
     * bound before any listener callback or status update reaches this row.
     */
    PurchaseOrder purchaseOrder;
    /**
     * True only when the logged-in user's id equals the order's seller id; recomputed on every
     * setPurchaseOrder so a reused row never keeps the previous order's role.
     */
    boolean isSeller = false;

    ImageView avatarView;
    TextView nickText;
    TextView orderNumberText;
    TextView createTimeText;
    TextView priceText;
    TextView statusText;
    TextView sellerRatingText;
    TextView buyerRatingText;
    TextView contentText;
    ImageView divider;

    public PurchaseOrderListItemLayout(Activity context)
    {
        this(context, null);
    }


    /**
     * Children are built in code rather than inflated; the add order only affects drawing order,
     * because onLayout positions each child by hand. The nick is one ellipsized line, and each
     * rating is capped at three lines so its measured height stays bounded.
     */
    void initViews(Context context)
    {
        orderNumberText = new TextView(context);
        addView(orderNumberText);
        createTimeText = new TextView(context);
        addView(createTimeText);
        contentText = new TextView(context);
        addView(contentText);
        priceText = new TextView(context);
        addView(priceText);
        statusText = new TextView(context);
        addView(statusText);

        divider = new ImageView(context);
        divider.setBackgroundColor(0xFF606060);
        addView(divider);

        avatarView = new ImageView(context);
        addView(avatarView);
        nickText = new TextView(context);
        nickText.setSingleLine(true);
        nickText.setEllipsize(TextUtils.TruncateAt.END);
        addView(nickText);

        sellerRatingText = new TextView(context);
        sellerRatingText.setMaxLines(3);
        sellerRatingText.setEllipsize(TextUtils.TruncateAt.END);
        addView(sellerRatingText);

        buyerRatingText = new TextView(context);
        buyerRatingText.setMaxLines(3);
        buyerRatingText.setEllipsize(TextUtils.TruncateAt.END);
        addView(buyerRatingText);
    }
    public PurchaseOrderListItemLayout(Activity context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }
    /**
     * Every constructor ends here, and initViews must run before any bind, measure or layout,
     * since those touch the child fields without null checks.
     */
    public PurchaseOrderListItemLayout(Activity context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        if (context instanceof PrivateMessageProvider)
        {
            ((PrivateMessageProvider)context).getPrivateMessageProvider();
        }
        if (context instanceof UserProvider)
        {
            ((UserProvider) context).getProvidedUser();
        }
        AppContext.getInstance().getUser();

        initViews(context);
    }

    /**
     * One listener per row instance. On failure it shows a short toast and then redraws, so the
     * status text always reflects the order's current state after any callback.
     */
    PurchaseOrder.OrderListener orderListener = new PurchaseOrder.OrderListener() {
        @Override
        public  void onStarted(int actionType, PurchaseOrder purchaseOrder)
        {
            updateOrder(purchaseOrder.getId(), purchaseOrder.getStatus());

        }

        @Override
        public void onSucceeded(int actionType, PurchaseOrder purchaseOrder, PurchaseOrderMessage purchaseOrderMessage)
        {
            updateOrder(purchaseOrder.getId(), purchaseOrder.getStatus());
        }

        @Override
        public void onFailed(int actionType, PurchaseOrder purchaseOrder, int errorCode, String errorMessage)
        {
            Toast.makeText(getContext(), "操作失败，请重试", Toast.LENGTH_SHORT).show();
            updateOrder(purchaseOrder.getId(), purchaseOrder.getStatus());
        }

    };



    /**
     * Callbacks whose id differs from the bound order's id are ignored. A rating row shows only
     * when its score is >= 0, so a negative score means no review; for example, seller score 8
     * with comment "ok" gives the text ending "(8/10)ok". Hidden ratings are INVISIBLE, but
     * onMeasure and onLayout count only VISIBLE children, so they add no height.
     */
    void updateOrder(int orderId, int status)
    {
        if (orderId == purchaseOrder.getId())
        {
            purchaseOrder.setStatus(status);
            if (purchaseOrder.getSellerReviewScore() >= 0)
            {
                sellerRatingText.setVisibility(View.VISIBLE);
                String str = "卖家评分:("+Integer.toString(purchaseOrder.getSellerReviewScore())+"/10)"+purchaseOrder.getSellerReviewComment();
                Log.d("PurchaseOrderListItemLayout", "str:"+str);
                sellerRatingText.setText(str);
            }
            else {
                sellerRatingText.setVisibility(View.INVISIBLE);
            }

            if (purchaseOrder.getBuyerReviewScore() >= 0)
            {
                buyerRatingText.setVisibility(View.VISIBLE);
                buyerRatingText.setText("买家评分:("+Integer.toString(purchaseOrder.getBuyerReviewScore())+"/10)"+purchaseOrder.getBuyerReviewComment());
            }
            else {
                buyerRatingText.setVisibility(View.INVISIBLE);
            }

            // While the order is processing, the status text is left as it was. Otherwise the
            // status code picks a text from the buyer set or the seller set, and a code with no
            // branch keeps the previous text.
            if (!purchaseOrder.isProcessing()) {
                if (!isSeller) {
                    if (purchaseOrder.getStatus() == 2) {
                        statusText.setText("订单已经被卖家取消");
                    } else if (purchaseOrder.getStatus() == 3) {
                        statusText.setText("已收货");
                    } else if (purchaseOrder.getStatus() == 1) {
                        statusText.setText("您已经成功支付");
                    } else if (purchaseOrder.getStatus() == -1) {
                        statusText.setText("支付失败， 请重新支付");
                    } else if (purchaseOrder.getStatus() == 4) {
                        statusText.setText("已经完成退款");
                    } else if (purchaseOrder.getStatus() == 0) {
                        statusText.setText("等待您的支付");
                    }
                } else {
                    if (purchaseOrder.getStatus() == 2) {
                        statusText.setText("已经被您取消");
                    } else if (purchaseOrder.getStatus() == 1) {
                        statusText.setText("对方已经完成支付");
                    } else if (purchaseOrder.getStatus() == -1) {
                        statusText.setText("对方支付失败");
                    } else if (purchaseOrder.getStatus() == 4) {
                        statusText.setText("已经退款完成");
                    } else if (purchaseOrder.getStatus() == 0) {
                        statusText.setText("等待对方付款");
                    }
                }
            }

        }
    }

    /**
     * Children are stacked from (5, 5) downward with no gap between text rows. In seller mode a
     * 50x50 avatar comes first, with the nick 5 px to its right, and the next row starts 5 px
     * below the taller of the two.
     */
    @Override
    protected  void onLayout(boolean changed, int l, int t, int r, int b)
    {
        int width = r-l;
        int height = b-t;
        int top = 5;
        int left = 5;
        int dp = 5;

        if (nickText.getVisibility() == View.VISIBLE)
        {
            avatarView.layout(left, top, left+50, top+50);
            nickText.layout(left+50+dp, top, left+50+dp+nickText.getMeasuredWidth(), top+ nickText.getMeasuredHeight());
            top = Math.max(avatarView.getBottom(), nickText.getBottom())+dp;
        }
        statusText.layout(left, top, left+statusText.getMeasuredWidth(), top+statusText.getMeasuredHeight());
        top = top + statusText.getMeasuredHeight();

        orderNumberText.layout(left, top, left+orderNumberText.getMeasuredWidth(), top+orderNumberText.getMeasuredHeight());
        top = top + orderNumberText.getMeasuredHeight();

        createTimeText.layout(left, top, left+createTimeText.getMeasuredWidth(), top+createTimeText.getMeasuredHeight());
        top = top + createTimeText.getMeasuredHeight();

        priceText.layout(left, top, left+priceText.getMeasuredWidth(), top+priceText.getMeasuredHeight());
        top = top + priceText.getMeasuredHeight();

        contentText.layout(left, top, left+contentText.getMeasuredWidth(), top+contentText.getMeasuredHeight());
        top = top + contentText.getMeasuredHeight();

        // The buyer rating is placed above the seller rating, and each one advances top only when
        // it is shown.
        if (buyerRatingText.getVisibility() == View.VISIBLE)
        {
            buyerRatingText.layout(left, top, left + buyerRatingText.getMeasuredWidth(), top + buyerRatingText.getMeasuredHeight());
            top = top + buyerRatingText.getMeasuredHeight();
        }

        if (sellerRatingText.getVisibility() == View.VISIBLE)
        {
            sellerRatingText.layout(left, top, left + sellerRatingText.getMeasuredWidth(), top + sellerRatingText.getMeasuredHeight());
        }


        // The divider is never measured; its 1 px line is set only here, running from x=5 to
        // width-5 and ending 20 px above the bottom. For a row 195 px high, it spans y=174 to 175.
        divider.layout(left, height -20-1, width-dp, height - 20);

    }


    /**
     * Text children are measured AT_MOST the given width minus 10 (5 px per side), and the nick
     * AT_MOST the width minus 65 to leave room for the avatar and its gaps. Heights are
     * UNSPECIFIED, so wrapped text gets its full height. The width is taken as given regardless of
     * mode, and the height from the spec is recomputed below.
     */
    @Override
    protected  void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int dp5 = 5;
        int dp10 = 10;
        if (nickText.getVisibility() == View.VISIBLE)
            measureChild(nickText, MeasureSpec.makeMeasureSpec(width-dp5-dp5-50-dp5, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        measureChild(orderNumberText, MeasureSpec.makeMeasureSpec(width-dp5-dp5, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        measureChild(createTimeText, MeasureSpec.makeMeasureSpec(width-dp5-dp5, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        measureChild(contentText, MeasureSpec.makeMeasureSpec(width-dp5-dp5, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        measureChild(priceText, MeasureSpec.makeMeasureSpec(width-dp5-dp5, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        measureChild(statusText, MeasureSpec.makeMeasureSpec(width-dp5-dp5, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0,MeasureSpec. UNSPECIFIED));
        measureChild(buyerRatingText, MeasureSpec.makeMeasureSpec(width-dp5-dp5, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        measureChild(sellerRatingText, MeasureSpec.makeMeasureSpec(width-dp5-dp5, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        // The five fixed texts plus 45 px of padding (10*4+5). For example, five 30 px texts give
        // 195; seller mode with a 20 px nick adds 5+max(20, 50) = 55, giving 250. Visible ratings
        // add their own heights.
        height = orderNumberText.getMeasuredHeight() + createTimeText.getMeasuredHeight() + contentText.getMeasuredHeight()+  priceText.getMeasuredHeight()+statusText.getMeasuredHeight() + dp10*4+dp5;
        if (nickText.getVisibility() == View.VISIBLE)
            height += (dp5+Math.max(nickText.getMeasuredHeight(), 50));
        if (buyerRatingText.getVisibility() == View.VISIBLE)
        {
            height += buyerRatingText.getMeasuredHeight();
        }
        if (sellerRatingText.getVisibility() == View.VISIBLE)
        {
            height += sellerRatingText.getMeasuredHeight();
        }


        setMeasuredDimension(width, height);
    }

    /**
     * The listener is removed from any previously bound order first, so a recycled row stops
     * reacting to the old order. purchaseOrder and the logged-in user from AppContext must both be
     * non-null.
     */
    public void setPurchaseOrder(PurchaseOrder purchaseOrder)
    {
        if (this.purchaseOrder != null)
        {
            this.purchaseOrder.removeListener(orderListener);
        }
        this.purchaseOrder = purchaseOrder;
        this.purchaseOrder.addListener(orderListener);
        User user = AppContext.getInstance().getUser();
        if (purchaseOrder.getSellerUserId() == user.getUserId()) {
            isSeller = true;
        }
        else {
            isSeller = false;
        }
        if (isSeller)
        {
            avatarView.setVisibility(View.VISIBLE);
            nickText.setVisibility(View.VISIBLE);
            nickText.setText("买家:"+purchaseOrder.getBuyerNick());
            ImageLoader.LoadOptions options = new ImageLoader.LoadOptions();
            options.animate = false;
            options.skipCache = false;
            options.height = 50;
            options.width = 50;
            // The default avatar is set before loading, so a reused row never shows the previous
            // buyer's picture while the load runs. A malformed URL is only logged, and the default
            // stays.
            avatarView.setImageResource(R.drawable.default_avatar);
            try {
                ImageLoader.getInstance().loadUrlWithOptions(avatarView, new URL(purchaseOrder.getBuyerAvatarUrl()), options);
            }
            catch (MalformedURLException ex)
            {
                Log.d("PurchaseOrderListItemLayout", "error loading avatar", ex);

            }
        }
        else
        {
            avatarView.setVisibility(View.INVISIBLE);
            nickText.setVisibility(View.INVISIBLE);
        }
        orderNumberText.setText("订单编号:"+this.purchaseOrder.getOrderNo());
        createTimeText.setText("创建时间："+ TimeFormatter.formatDayTime((this.purchaseOrder.getTimestamp())));
        contentText.setText("订单内容：\n"+purchaseOrder.getDescription());
        priceText.setText("价格："+this.purchaseOrder.getFeeText());
        // Ratings and status go through the same path that listener callbacks use, so the first
        // render and later updates match.
        updateOrder(purchaseOrder.getId(), purchaseOrder.getStatus());
    }
}
