/*
 * Renders a purchase-order chat message as a card showing who authorised the purchase, the post
 * address, a product thumbnail, the price, the order status and the order number. bind fills the
 * fixed text and then calls loadOrder. loadOrder uses the order already on the message, or one the
 * host's PurchaseOrderList already holds, or asks that list to load it and waits for
 * paymentCallback. Once an order is known, orderListener on it and the host's ListenerSource both
 * route into updateStatus, which writes the state into the session's order and picks the status
 * text. Listeners are removed before being added so each is registered at most once; they are
 * added again on attach and removed on detach.
 */
package com.teltania.android.app_core.privatemessager.layout;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltania.android.app_core.AppContext;
import com.teltania.android.app_core.R;
import com.teltania.android.app_core.imageloader.ImageLoader;
import com.teltania.android.app_core.model.User;
import com.teltania.android.app_core.payment.PurchaseOrder;
import com.teltania.android.app_core.payment.PurchaseOrderList;
import com.teltania.android.app_core.postupload.PostHelper;
import com.teltania.android.app_core.post.model.Post;
import com.teltania.android.app_core.post.model.PostImage;
import com.teltania.android.app_core.privatemessager.conversation.PurchaseOrderMessage;
import com.teltania.android.app_core.util.TimeFormatter;
import com.teltania.android.app_core.view.KDImageView;
import com.teltania.android.app_core.provider.ListenerSource;
import com.teltania.android.app_core.provider.PaymentProvider;
import com.teltania.android.app_core.provider.PrivateMessageProvider;

import java.net.MalformedURLException;
import java.util.ArrayList;

public class OrderMessageLayout extends ViewGroup {

    ImageView backgroundView;
    KDImageView productImage;
    TextView titleView;
    TextView statusView;
    TextView nickView;
    TextView subjectView;
    TextView priceView;


    PurchaseOrderMessage session;
    boolean isSeller;
    User currentUser, contextUser;
    Post post;

    PurchaseOrderList paymentManager;

    /**
     * Handles results from the host's order list. It acts only on events whose order number
     * matches this message, then adopts the loaded order and starts listening to it.
     */
    PurchaseOrderList.OrderEventListener paymentCallback = new PurchaseOrderList.OrderEventListener() {
        @Override
        public void onOrderLoaded(int responseCode, int orderId, String orderNo) {
            // The list reports loads for any order number it handles, so this filter keeps another
            // message's result out of this card.
            if ( orderNo.equals(session.getOrderNo())) {
                PurchaseOrder newOrder = paymentManager.findOrder(orderNo);
                if ( newOrder != null) {
                    Log.d("OrderMessageLayout", "order no loaded:"+newOrder.getOrderNo()+",msg:"+session.getOrderNo());
                    Log.d("OrderMessageLayout", "load order infomation");
                    session.setOrder(newOrder);
                    // Removing first means a repeated load event never leaves orderListener
                    // registered twice on the same order.
                    newOrder.removeListener(orderListener);
                    newOrder.addListener(orderListener);
                    refreshOrderState();
                }
            }
        }
        @Override
        public void onOrderFailed(int responseCode, String state, int orderId, int participigId, String orderNo) {
            if ( orderNo.equals(session.getOrderNo())) {
                // Stops listening after a failed load, so the loading text set by loadOrder stays
                // until a reattach or another loadOrder adds the callback again.
                paymentManager.removeEventListener(paymentCallback);
            }
        }

        @Override
        public void onOrderStarted(int responseCode, int orderId, String orderNo) {
        }
    };

    /**
     * Progress events from the bound order itself; every branch ends in updateStatus.
     */
    PurchaseOrder.OrderListener orderListener = new PurchaseOrder.OrderListener() {
        @Override
        public void onStarted(int responseCode, PurchaseOrder order) {
            // Reads the session's order rather than the argument, so the card re-shows whatever
            // status that order currently holds.
            updateStatus(session.getOrder().getId(), session.getOrder().getStatus());
        }

        @Override
        public void onSucceeded(int responseCode, PurchaseOrder order, PurchaseOrderMessage msg) {
            // The id check ignores events from an order this view was previously bound to.
            if ( order.getId() == session.getOrder().getId()) {
                updateStatus(order.getId(), order.getStatus());
            }
        }

        @Override
        public void onFailed(int responseCode, PurchaseOrder order, int errorCode, String errorDescription) {
            if (order.getId() == session.getOrder().getId()) {
                updateStatus(session.getOrder().getId(), session.getOrder().getStatus());
            }
        }
    };

    /**
     * Set only when the hosting activity implements ListenerSource; its add/remove events also
     * drive updateStatus.
     */
    ListenerSource activityHost;
    ListenerSource.Listener activityListener;

    public OrderMessageLayout(Activity activity) {
        this(activity, null);
    }

    /**
     * Creates the children once. Adding the background first makes it draw beneath every other
     * child.
     */
    void initViews(Context context)
    {
        backgroundView = new ImageView(context);
        addView(backgroundView);
        productImage = new KDImageView(context);
        addView(productImage);

        titleView = new TextView(context);
        titleView.setSingleLine(true);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        addView(titleView);

        statusView = new TextView(context);
        statusView.setTextSize(16);
        statusView.setTextColor(0xFF000000);
        addView(statusView);

        priceView = new TextView(context);
        priceView.setTextSize(20);
        priceView.setTextColor(0xFF000000);
        addView(priceView);

        subjectView = new TextView(context);
        subjectView.setTextSize(12);
        addView(subjectView);

        nickView = new TextView(context);
        addView(nickView);
    }

    /**
     * Resolves the order in three steps: the message's own order, then the host list's cache, then
     * an asynchronous load whose result arrives in paymentCallback.
     */
    void loadOrder()
    {
        PurchaseOrder order = session.getOrder();
        if ( order == null) {
            order = paymentManager.findOrder(session.getOrderNo());
        }

        if ( order != null) {
            session.setOrder(order);
            order.removeListener(orderListener);
            order.addListener(orderListener);
            refreshOrderState();
        }
        else{
            // Placeholder status and an empty price until the order arrives.
            statusView.setText("正在加载订单信息");
            priceView.setText("");
            paymentManager.removeEventListener(paymentCallback);
            paymentManager.addEventListener(paymentCallback);
            // Requires a non-null post and a paymentManager supplied by a PaymentProvider host.
            paymentManager.loadOrder(currentUser, contextUser, this.post.getId(), session.getOrderNo());
        }
    }

    /**
     * Detaching orderListener from the previous message's order first stops a reused view from
     * reacting to that order.
     */
    public void bind( Post post, PurchaseOrderMessage msg, User user)
    {
        if ( session != null && session.getOrder() != null) {
            session.getOrder().removeListener(orderListener);
        }

        this.session = msg;
        this.contextUser = user;
        this.post = post;
        this.currentUser = AppContext.getInstance().getUser();

        User me = AppContext.getInstance().getUser();

        // The sender of an order message is treated as the seller, which selects the wording of
        // nickView below.
        if (msg.getSenderId() == me.getUserId()){
            isSeller = true;
        }
        else {
            isSeller = false;
        }
        // Until refreshOrderState runs, the status slot shows the relative update time and the
        // background uses the closed style.
        statusView.setText(TimeFormatter.formatRelativeTime(msg.getUpdateTime()));
        backgroundView.setBackgroundResource(R.drawable.background_round_rect_private_mesage_order_closed);

        if ( isSeller){
            nickView.setText("您在"+TimeFormatter.formatDayTime(msg.getUpdateTime())+"授权对方购买");
        }
        else {
            nickView.setText("卖家在"+TimeFormatter.formatDayTime(msg.getUpdateTime())+"授权您购买");
        }
        subjectView.setText("订单编号:"+msg.getFormattedOrderNo());
        titleView.setText(this.post.getAddress());

        ImageLoader.LoadOptions options = new ImageLoader.LoadOptions();
        options.animate = false;
        options.skipCache = false;
        options.height = 180;
        options.width = 180;

        // Clears the old thumbnail before the asynchronous load so a reused card never briefly
        // shows the previous product.
        productImage.setDrawable(null);

        try {
            ArrayList<PostImage> images = post.getImages();
            if (images != null && images.size() > 0) {
                // Requests 180x180, the same size onLayout gives productImage.
                ImageLoader.getInstance().loadUrlWithOptions(productImage, PostHelper.getImageUrl(images.get(0), 180, 180), options);
            }
        }
        catch(MalformedURLException ue)
        {
            Log.e("OrderMessageLayout", "invalid post image url", ue);
        }


        // Runs last so any order already known can overwrite the provisional status and price set
        // above.
        loadOrder();
    }

    /**
     * Requires session.getOrder() to be non-null; every caller checks this or has just set it.
     */
    void refreshOrderState()
    {
        PurchaseOrder order = session.getOrder();

        User user = AppContext.getInstance().getUser();
        if ( session.getSenderId() == user.getUserId()){
            isSeller = true;
        }
        else{
            isSeller = false;
        }

        // A pending order gets the open background; any other state gets the closed one.
        if ( order.isPending()) {
            backgroundView.setBackgroundResource(R.drawable.background_round_rect_private_mesage_order_open);
        }
        else{
            backgroundView.setBackgroundResource(R.drawable.background_round_rect_private_mesage_order_closed);
        }
        priceView.setText(order.getFeeText());
        updateStatus(order.getId(), order.getStatus());
    }

    /**
     * Ignores ids other than the bound order. It stores newState on the order before reading it,
     * so isProcessing and getStatusText reflect the new value.
     */
    void updateStatus(int orderId, int newState)
    {
        if ( orderId == session.getOrder().getId()) {
            session.getOrder().setStatus(newState);
            if ( session.getOrder().isProcessing()) {
                statusView.setText("处理中，请稍后...");
            }
            else {
                statusView.setText(session.getOrder().getStatusText());
            }
        }
    }

    /**
     * Places children at fixed pixel offsets from the top left. Price and status are centred as a
     * pair on the 180-px image's midline: with status 40 and price 50 tall, y moves 90-45 = 45
     * below the image top. Horizontally they are centred between the image's right edge plus 10
     * and the full width: image right 216 and w 720 give a centre of (226+720)/2 = 473.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int w = r - l;
        int h = b - t;

        int padding2 = 20;
        int imageWidth = 180;
        int paddingLeft = 26;

        int y = 21;
        int lineSpacing = 10;


        nickView.layout(paddingLeft, y, paddingLeft+nickView.getMeasuredWidth(), y+nickView.getMeasuredHeight());
        y += nickView.getMeasuredHeight();

        titleView.layout(paddingLeft, y, paddingLeft+titleView.getMeasuredWidth(), y+titleView.getMeasuredHeight());
        y += titleView.getMeasuredHeight()+lineSpacing;

        productImage.layout(paddingLeft+10, y, paddingLeft+10+imageWidth, y+imageWidth);

        y += 90-(statusView.getMeasuredHeight()+priceView.getMeasuredHeight())/2;
        priceView.layout((productImage.getRight()+lineSpacing+w)/2-priceView.getMeasuredWidth()/2, y, (productImage.getRight()+lineSpacing+w)/2-priceView.getMeasuredWidth()/2+priceView.getMeasuredWidth(), y+priceView.getMeasuredHeight());
        y += priceView.getMeasuredHeight();
        statusView.layout((productImage.getRight()+lineSpacing+w)/2-statusView.getMeasuredWidth()/2, y, (productImage.getRight()+lineSpacing+w)/2-statusView.getMeasuredWidth()/2+statusView.getMeasuredWidth(), y+statusView.getMeasuredHeight());


        // The order number sits 6 px above the background's bottom edge, which ends 10 px above
        // the view's bottom.
        int h2 = h-lineSpacing;
        y = h2-6-subjectView.getMeasuredHeight();
        subjectView.layout(paddingLeft, y, paddingLeft+subjectView.getMeasuredWidth(), y+subjectView.getMeasuredHeight());

        // The background is inset 20 px on both sides and 15 px from the top, so the text above
        // starts inside it.
        backgroundView.layout(20, 15, w-padding2, h2);
    }

    /**
     * Always takes the full offered width, whatever the mode. The full-width texts get
     * widthSize-52 and the price/status column 180 less: 720 gives 668 and 488. Height adds the
     * three text rows, at least 200 for the image row, and a fixed 37.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int padding2 = 20;
        int imageWidth = 180;
        int paddingLeft = 12;
        int lineSpacing = 10;
        int panelMargin = 15;

        measureChild(nickView, MeasureSpec.makeMeasureSpec(widthSize-paddingLeft-padding2-20, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        measureChild(titleView, MeasureSpec.makeMeasureSpec(widthSize-paddingLeft-padding2-20, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        measureChild(subjectView, MeasureSpec.makeMeasureSpec(widthSize-paddingLeft-padding2-20, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        measureChild(priceView, MeasureSpec.makeMeasureSpec(widthSize-paddingLeft-padding2-20-imageWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        // AT_MOST lets the status shrink to its text so the centring in onLayout lines it up with
        // the price.
        measureChild(statusView, MeasureSpec.makeMeasureSpec(widthSize-paddingLeft-padding2-20-imageWidth, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        setMeasuredDimension(widthSize, nickView.getMeasuredHeight()+titleView.getMeasuredHeight()+subjectView.getMeasuredHeight()+Math.max(200, priceView.getMeasuredHeight()+statusView.getMeasuredHeight())+lineSpacing+panelMargin+paddingLeft);
    }

    /**
     * Re-registers what onDetachedFromWindow removed and refreshes the order state to show changes
     * made while detached.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (paymentManager != null) {
            paymentManager.removeEventListener(paymentCallback);
            paymentManager.addEventListener(paymentCallback);
        }
        if (session != null && session.getOrder() != null) {
            session.getOrder().removeListener(orderListener);
            session.getOrder().addListener(orderListener);
            refreshOrderState();
        }
    }

    /**
     * Unregisters so the host's list and the order stop calling this view while it is off screen.
     */
    @Override
    protected void onDetachedFromWindow() {
        if (paymentManager != null) {
            paymentManager.removeEventListener(paymentCallback);
        }
        if (session != null && session.getOrder() != null) {
            session.getOrder().removeListener(orderListener);
        }
        super.onDetachedFromWindow();
    }

    public OrderMessageLayout(Activity activity, AttributeSet attrs) {
        this(activity, attrs, 0);
    }

    /**
     * The host activity may supply the ListenerSource and PaymentProvider roles. Each role is
     * checked separately, so a host with neither still gets a working but order-less card.
     */
    public OrderMessageLayout(Activity activity, AttributeSet attrs, int defStyle) {
        super(activity, attrs, defStyle);
        if (activity instanceof ListenerSource) {
            activityHost = (ListenerSource) activity;
            activityListener = new ListenerSource.Listener() {
                @Override
                public void onAdded(int orderId) {
                    // Both callbacks read session, which only bind sets, so events before bind are
                    // not expected.
                    if (session.getOrder() != null && orderId == session.getOrderId()) {
                        updateStatus(orderId, session.getOrder().getStatus());
                    }
                }

                @Override
                public void onRemoved(int orderId) {
                    if (session.getOrder() != null && orderId == session.getOrder().getId()) {
                        // Forces the fixed status code 1 rather than reading the order's current
                        // status.
                        updateStatus(orderId, 1);
                    }
                }
            };
            activityHost.setListener(activityListener);
        }

        if (activity instanceof PrivateMessageProvider) {
            PrivateMessageProvider provider = (PrivateMessageProvider) activity;
            provider.getPrivateMessageProvider();
        }
        if (activity instanceof PaymentProvider) {
            PaymentProvider provider = (PaymentProvider) activity;
            paymentManager = provider.getPayment();
        }
        if (paymentManager != null) {
            // Registered here without a remove; onAttachedToWindow's remove-then-add keeps this
            // from becoming a duplicate.
            paymentManager.addEventListener(paymentCallback);
        }
        initViews(activity);
    }
}
