/*
 * Lists the purchase orders of a post as rows in a LinearLayout, driven by a PurchaseOrderList.
 * The list comes from the host activity when it offers one; otherwise an empty list is created.
 * onAttach registers listeners. onCreateView draws any orders already held and then asks the list
 * to load from offset 0. Each inserted order adds a row at its index, and list events toggle a
 * notice text and a "more" button that loads the next page. Tapping a row opens
 * PurchaseOrderViewActivity for a result, and a returned changed order is copied onto the matching
 * order in the list.
 */
package com.teltania.android.app_core.privatemessager.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.teltania.android.app_core.AppContext;
import com.teltania.android.app_core.R;
import com.teltania.android.app_core.model.User;
import com.teltania.android.app_core.payment.PurchaseOrder;
import com.teltania.android.app_core.payment.PurchaseOrderList;
import com.teltania.android.app_core.post.model.Post;
import com.teltania.android.app_core.privatemessager.PurchaseOrderViewActivity;
import com.teltania.android.app_core.privatemessager.layout.PurchaseOrderListItemLayout;
import com.teltania.android.app_core.provider.PaymentProvider;
import com.teltania.android.app_core.provider.PostProvider;
import com.teltania.android.app_core.provider.UserProvider;

public class PurchaseOrderListFragment extends Fragment {
    PurchaseOrderList orderList;
    TextView noticeView;
    LinearLayout orderLayout;
    TextView moreButton;
    Post post;
    User loginUser;
    User viewedUser;


    //创建一个订单的界面
    void addOrderView(PurchaseOrder order, int index) {
        PurchaseOrderListItemLayout layout = new PurchaseOrderListItemLayout(getActivity());
        layout.setPurchaseOrder(order);
        // The order is kept as the view's tag so orderClickListener can recover it from the
        // clicked view.
        layout.setTag(order);
        layout.setClickable(true);
        layout.setOnClickListener(orderClickListener);
        // The index comes from the list, so rows stay in list order. orderLayout must exist,
        // meaning onCreateView has already run.
        orderLayout.addView(layout,index);
        Log.d("ProductPurchaseOrderListFragment","add purchase order view, idx:"+index+", orderno:"+order.getOrderNo());
        // The first row added hides the "loading" or "no orders" notice.
        if (noticeView.getVisibility()== View.VISIBLE)
            noticeView.setVisibility(View.GONE);
    }
    //如果具体某个订单有变动，则更新订单列表中对应订单的内容
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 5 matches startActivityForResult in orderClickListener. Result code 1 means
        // the extra "ORDER" holds a changed order.
        if (requestCode==5) {
            Log.d("ProductPurchaseOrderListFragment","display order result");
            if (resultCode == 1) {
                PurchaseOrder changedOrder = (PurchaseOrder) data.getParcelableExtra("ORDER");
                Log.d("ProductPurchaseOrderListFragment", "purchase order changed, order status:"+changedOrder.getStatus());

                // Matched by order number; an order not in the list is ignored. Only the status
                // and both review scores and comments are copied before notifyClosed is called.
                PurchaseOrder myorder = orderList.findOrder(changedOrder.getOrderNo());
                if (myorder!=null) {
                    Log.d("ProductPurchaseOrderListFragment","order found in the list:"+myorder.getOrderNo());
                    myorder.setStatus(changedOrder.getStatus());
                    myorder.setSellerReviewScore(changedOrder.getSellerReviewScore());
                    myorder.setSellerReviewComment(changedOrder.getSellerReviewComment());
                    myorder.setBuyerReviewScore(changedOrder.getBuyerReviewScore());
                    myorder.setBuyerReviewComment(changedOrder.getBuyerReviewComment());
                    myorder.notifyClosed();
                }
            }
        }
    }
    //某个订单被添加
    PurchaseOrderList.OrderInsertListener orderAddedListener = new PurchaseOrderList.OrderInsertListener() {
        @Override
        public void onOrderInserted(PurchaseOrder order, int index) {
            addOrderView(order, index);
        }
    };
    //订单加载完成
    PurchaseOrderList.OrderListListener orderListListener = new PurchaseOrderList.OrderListListener() {
        @Override
        public void onListStarted(int post_id, int action, int param2) {
            // The button is removed when each load starts and re-added at the end only when more
            // pages exist, so at most one copy sits below the rows.
            orderLayout.removeView(moreButton);
        }

        @Override
        public void onListFailed(int post_id, String user_token, int action, int param2, int error_code) {
            // The failure text is set whether or not orders are shown.
            if (orderList.size()<=0) {
                noticeView.setText("加载失败，请稍后重试");
                noticeView.setVisibility(View.VISIBLE);
            } else {
                noticeView.setText("加载失败，请稍后重试");
                noticeView.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onListLoaded(int post_id, boolean hasPages, int action, int param2, int numberOfLoaded) {
            Log.d("ProductPurchaseOrderListFragment","onPurchaseOrderListLoadFinished");
            if (hasPages)
                orderLayout.addView(moreButton);
            // Example: a finished load with no orders shows "目前您没有任何该产品的订单" instead of an empty
            // area.
            if (orderList.size()<=0) {
                noticeView.setText("目前您没有任何该产品的订单");
                noticeView.setVisibility(View.VISIBLE);
            } else {
                Log.d("ProductPurchaseOrderListFragment","order loaded:"+orderList.size());
                noticeView.setVisibility(View.GONE);
            }
        }
    };
    //点击具体的订单
    View.OnClickListener orderClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            PurchaseOrder order = (PurchaseOrder)v.getTag();
            Intent intent = new Intent(getActivity(), PurchaseOrderViewActivity.class);
            // The activity receives the post, the clicked order, the logged-in user and the viewed
            // user as separate extras.
            intent.putExtra("POST", post);
            intent.putExtra("ORDER", order);
            intent.putExtra("LOGIN", loginUser);
            intent.putExtra("USER", viewedUser);
            startActivityForResult(intent, 5);
        }
    };
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if (activity instanceof UserProvider) {
            UserProvider userProvider= (UserProvider)activity;
            viewedUser = userProvider.getProvidedUser();
        }
        if (activity instanceof PaymentProvider) {
            PaymentProvider paymentProvider = (PaymentProvider)activity;
            orderList = paymentProvider.getPayment();
            Log.d("ProductPurchaseOrderListFragment", "order list retrieved from parent activity:"+orderList);
        } else {
            Log.d("ProductPurchaseOrderListFragment", "parent activity doens't offer purchase order list");
        }
        // Guarantees a non-null list, so listener registration and the loops in onCreateView work
        // even when the host offers no list.
        if (orderList == null)
            orderList = new PurchaseOrderList();
        // Both listeners are removed again in onDetach.
        orderList.addInsertListener(orderAddedListener);
        orderList.addListListener(orderListListener);
        if (activity instanceof PostProvider) {
            PostProvider postProvider = (PostProvider)activity;
            post = postProvider.getPost();
        }
        loginUser = AppContext.getInstance().getUser();
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_product_purchase_order_list, container, false);
        orderLayout = (LinearLayout)layout.findViewById(R.id.layoutOrderList);
        noticeView = (TextView)layout.findViewById(R.id.textViewNotice);
        noticeView.setText("加载中，请稍后...");
        noticeView.setVisibility(View.VISIBLE);

        // Built in code and not attached until a load reports more pages.
        moreButton = new TextView(getActivity());
        moreButton.setText("显示更多...");
        moreButton.setTextSize(20);
        moreButton.setClickable(true);
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the current size as the offset; for example, with 20 orders shown, the next
                // page starts at 20.
                orderList.loadOrderList(post.getId(), loginUser, viewedUser, orderList.size(), false);
            }
        });

        // Rows for orders already in a shared list are drawn before the load below adds more.
        for (int i=0; i<orderList.size(); i++) {
            PurchaseOrder order = orderList.get(i);
            addOrderView(order,i);
        }
        // Without a post no load starts, and the notice keeps reading "加载中，请稍后...".
        if (this.post!=null && this.orderList!=null) {
            orderList.loadOrderList(post.getId(), loginUser, viewedUser, 0, false);
        }
        return layout;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (orderList!=null) {
            orderList.removeInsertListener(orderAddedListener);
            orderList.removeListListener(orderListListener);
            // Dropping the reference after removing the listeners ties this fragment's use of the
            // list to its attachment.
            orderList = null;
        }
        viewedUser = null;
        loginUser = null;
        post = null;
    }
}
