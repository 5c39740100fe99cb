/*
 * Shows one purchase order between the logged-in user and another user, together with the post it
 * belongs to, and drives the order through payment, cancellation, refund, receipt confirmation and
 * reviews. onCreate reads the post, order and both users from the intent and fills the fixed
 * views. It then calls refreshOrderView, which picks the title and the single action button's text
 * and click listener from the order's status and from whether the logged-in user posted the post.
 * Order operations report back through orderListener, while payment runs in a separate screen
 * whose result arrives in onActivityResult. The order is also refreshed from the server by
 * SubmitOrderTask and from local storage when a local broadcast reports a change, and each change
 * is handed to the caller through setResult with the updated order in the ORDER extra.
 */
package com.teltania.android.app_core.privatemessager;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.teltania.android.app_core.AppContext;
import com.teltania.android.app_core.BaseAppCompatActivity;
import com.teltania.android.app_core.R;
import com.teltania.android.app_core.api.PurchaseApi;
import com.teltania.android.app_core.api.ApiErrors.ApiException2;
import com.teltania.android.app_core.provider.ListenerSource;
import com.teltania.android.app_core.dao.PurchaseOrderDao;
import com.teltania.android.app_core.imageloader.ImageLoader;
import com.teltania.android.app_core.model.User;
import com.teltania.android.app_core.payment.PurchaseOrder;
import com.teltania.android.app_core.post.layout.OrderReviewListItemLayout;
import com.teltania.android.app_core.post.model.Comment;
import com.teltania.android.app_core.post.model.Post;
import com.teltania.android.app_core.post.model.PostImage;
import com.teltania.android.app_core.share.PostLauncher;
import com.teltania.android.app_core.postupload.PostHelper;
import com.teltania.android.app_core.privatemessager.conversation.PurchaseOrderMessage;
import com.teltania.android.app_core.site.activity.SitePurchaseActivity;
import com.teltania.android.app_core.util.PostFiles;
import com.teltania.android.app_core.util.TimeFormatter;
import com.teltania.android.app_core.view.KDImageView;
import com.teltania.android.app_core.view.KDScrollView;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

/**
 * Also serves as a ListenerSource: listeners added through setListener are called from
 * notifyOrderCancelled and notifyOrderPaid when a payment attempt ends.
 */
public class PurchaseOrderViewActivity extends BaseAppCompatActivity implements ListenerSource {
    private static final String TAG = "PurchaseOrderViewActivity";

    /**
     * Post the order was placed on. Its poster id decides which side the logged-in user acts as,
     * and its images and content fill the header.
     */
    Post post;
    User loginUser; //登陆用户
    User user; //对方用户
    /**
     * The order on screen. It is updated in place by orderListener, the status receiver,
     * onActivityResult and SubmitOrderTask, and it is the object returned to the caller in the
     * ORDER result extra.
     */
    PurchaseOrder order;

    /**
     * Container for the two review rows. It is hidden on every refresh and shown only in status 3
     * when at least one side has a positive review score.
     */
    ViewGroup reviewLayout;
    OrderReviewListItemLayout sellerReviewLayout;
    OrderReviewListItemLayout buyerReviewLayout;

    /**
     * Banner whose top margin follows scrolling through setBannerOffset.
     */
    RelativeLayout topBannerLayout;

    /**
     * Listeners registered through setListener; the same instance is never stored twice.
     */
    ArrayList<Listener> orderListeners = new ArrayList<Listener>();

    /**
     * Single action button whose text and click listener are swapped by refreshOrderView and by
     * the result dialogs.
     */
    Button actionButton;
    TextView titleView;
    View maskView;


    /**
     * True while an order operation or the payment screen is pending. dispatchKeyEvent holds back
     * the back key while it is set, and setBusy keeps it in step with the mask view.
     */
    boolean busy = false;

    /**
     * Accumulated scroll offset in pixels, kept unhalved. setBannerOffset stores it and applies
     * half of it as the banner margin.
     */
    int topOffset = 0;
    /**
     * Stores the raw offset, then halves it and clamps it to zero or below before using it as the
     * banner's top margin. The banner therefore moves up at half the scroll speed and never drops
     * below its rest position. For example, an offset of -100 gives a margin of -50, while an
     * offset of 40 gives 20, which is clamped to 0.
     */
    private void setBannerOffset(int offset) {
        topOffset = offset;
        offset = Math.round(offset * 0.5f);
        if (offset>0) offset = 0;

        // Copies the current params so size and other settings are kept, then wraps them as
        // FrameLayout params before setting them back.
        ViewGroup.MarginLayoutParams layoutParams = new ViewGroup.MarginLayoutParams(topBannerLayout.getLayoutParams());
        layoutParams.setMargins(0, offset, 0, 0);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(layoutParams);
        topBannerLayout.setLayoutParams(params);
    }

    /**
     * While busy, the back key returns false without reaching super, so the activity is not closed
     * during a pending operation. Other keys, and back when idle, take the normal path.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_BACK:
                if (busy) return false;
                break;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Handles the payment screen (request 1001) and the messaging screen (request 1002). For every
     * request code it then resets the banner to fully shown.
     */
    @Override
    public void onActivityResult(
            int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1001:
                // Result code 1 means the payment screen reported success, with the paid order's
                // id in ORDER_ID. Any other result, such as the canceled result from a back press,
                // goes through notifyOrderCancelled, which re-enables the button and clears busy.
                if (resultCode == 1) {
                    int paymentId = data.getIntExtra("ORDER_ID", 0);
                    notifyOrderPaid(paymentId);
                } else {
                    notifyOrderCancelled(order.getId());//恢复UI显示
                }
                break;
            case 1002:
                // The order may have changed while the messaging screen was open, so it is
                // reloaded from local storage by order number. Nothing happens if it is not found
                // or if isSameOrder reports no difference.
                PurchaseOrder order2 = PurchaseOrderDao.findOrderByNo(order.getOrderNo());
                if (order2!=null) {
                    if (!order.isSameOrder(order2)) {
                        // Only the status and both review scores and comments are copied; the rest
                        // of the local order is kept.
                        order.setStatus(order2.getStatus());
                        order.setSellerReviewScore(order2.getSellerReviewScore());
                        order.setSellerReviewComment(order2.getSellerReviewComment());
                        order.setBuyerReviewScore(order2.getBuyerReviewScore());
                        order.setBuyerReviewComment(order2.getBuyerReviewComment());

                        order.notifyClosed();
                    }
                }

                break;
        }
        setBannerOffset(0);
    }

    /**
     * Receives the outcome of operations started on the order; it is registered in onCreate and
     * removed in onDestroy. Both onSucceeded and onFailed end by clearing busy, so the mask and
     * back key are released whether the call worked or not.
     */
    PurchaseOrder.OrderListener orderListener = new PurchaseOrder.OrderListener() {

        @Override
        public void onStarted(int opCode, PurchaseOrder order) {
        }

        @Override
        public void onSucceeded(int op, PurchaseOrder order, PurchaseOrderMessage orderMessage) {
            // Hands the updated order back to the caller, then redraws the status views and shows
            // the banner before any op-specific handling.
            Intent data = new Intent();
            data.putExtra("ORDER", PurchaseOrderViewActivity.this.order);
            setResult(1, data);

            refreshOrderView();
            setBannerOffset(0);

            // Op 3 leads straight into the review dialog for the seller. The rate-seller listener
            // is put on the disabled button first, so after the dialog is cancelled and the button
            // is re-enabled, the dialog can be reopened.
            if (op == 3) {
                PurchaseOrderViewActivity.this.setBusy(true);
                actionButton.setEnabled(false);
                actionButton.setOnClickListener(rateSellerListener);
                showReviewDialog(false);
            }
            else if (op == 1) {
                // Ops 1, 4 and 5 each show a success dialog. Its OK button cancels rather than
                // dismisses, so the same OnCancelListener runs for OK and for a back press.
                AlertDialog.Builder builder =
                        new AlertDialog.Builder(PurchaseOrderViewActivity.this)
                                .setTitle("操作成功")
                                .setMessage("您已经取消订单")
                                .setNegativeButton("OK", new DialogInterface.OnClickListener (){
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.cancel();
                                    }
                                })
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        // Overrides the button state that refreshOrderView set a
                                        // moment earlier, so after these ops the only action left
                                        // is leaving the screen.
                                        actionButton.setText("返回");
                                        actionButton.setOnClickListener(backClickListener);
                                        actionButton.setEnabled(true);
                                        actionButton.setVisibility(View.VISIBLE);
                                    }
                                });
                builder.show();

            }
            else if (op == 4) {
                AlertDialog.Builder builder =
                        new AlertDialog.Builder(PurchaseOrderViewActivity.this)
                                .setTitle("操作成功")
                                .setMessage("您已经设置退款， 我们稍后会将买家支付的费用按照原路返还")
                                .setNegativeButton("OK", new DialogInterface.OnClickListener (){
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.cancel();
                                    }
                                })
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        actionButton.setText("返回");
                                        actionButton.setOnClickListener(backClickListener);
                                        actionButton.setEnabled(true);
                                        actionButton.setVisibility(View.VISIBLE);
                                    }
                                });
                builder.show();

            }
            else if (op == 5){
                // After a review is sent, the button likewise becomes a back button, even where
                // refreshOrderView had just hidden it.
                AlertDialog.Builder builder =
                        new AlertDialog.Builder(PurchaseOrderViewActivity.this)
                                .setTitle("操作成功")
                                .setMessage("感谢您的评价！")
                                .setNegativeButton("OK", new DialogInterface.OnClickListener (){
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.cancel();
                                    }
                                })
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        actionButton.setText("返回");
                                        actionButton.setOnClickListener(backClickListener);
                                        actionButton.setEnabled(true);
                                        actionButton.setVisibility(View.VISIBLE);
                                    }
                                });
                builder.show();
            }

            // Runs for every op, including op 3, so the mask is cleared once the callback returns
            // even while the review dialog is open.
            PurchaseOrderViewActivity.this.setBusy(false);

        }

        // Leaves the order untouched and re-enables the button with its current listener so the
        // user can retry. The error code and message are not shown, only a generic toast.
        @Override
        public void onFailed(int op, PurchaseOrder order, int error, String msg) {
            actionButton.setEnabled(true);
            Toast.makeText(PurchaseOrderViewActivity.this, "操作失败，请重试", Toast.LENGTH_SHORT).show();
            actionButton.setEnabled(true);
            PurchaseOrderViewActivity.this.setBusy(false);
         }
    };

    /**
     * Put on the action button once an operation has finished and nothing is left to do.
     */
    View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };
    /**
     * Offered to the poster while the order waits for payment. Only the dialog's confirm button
     * marks the activity busy and starts the order call, whose outcome arrives in orderListener.
     */
    View.OnClickListener cancelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            AlertDialog.Builder builder = new AlertDialog.Builder(PurchaseOrderViewActivity.this)
                    .setTitle("操作确认")
                    .setMessage("确认要取消该订单吗？取消之后该订单将对用户失效")
                    .setPositiveButton("确认", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            PurchaseOrderViewActivity.this.setBusy(true);
                            actionButton.setEnabled(false);
                            order.pay(loginUser, user);
                        }
                    })
                    .setNegativeButton("取消", null);
            builder.show();
        }
    };

    /**
     * Offered to the non-poster while the order waits for payment. It opens the payment screen
     * with no confirmation, and busy stays set until the result for request 1001 arrives in
     * onActivityResult.
     */
    View.OnClickListener payClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            PurchaseOrderViewActivity.this.setBusy(true);
            actionButton.setEnabled(false);
            openPurchaseActivity(order);
        }
    };

    /**
     * Offered to the poster once the order is paid. After confirmation it calls cancel on the
     * order with both users, and the outcome comes back through orderListener.
     */
    View.OnClickListener refundClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            AlertDialog.Builder builder = new AlertDialog.Builder(PurchaseOrderViewActivity.this)
                    .setTitle("操作确认")
                    .setMessage("退款操作后我将会把该订单的款项原路返回给买家，请确保您已经与买家做好了充分沟通来执行此操作。")
                    .setPositiveButton("确认", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            PurchaseOrderViewActivity.this.setBusy(true);
                            actionButton.setEnabled(false);
                            order.cancel(loginUser, user);
                        }
                    })
                    .setNegativeButton("取消", null);
            builder.show();
        }
    };
    /**
     * Offered to the non-poster once the order is paid. The confirmation text warns that the step
     * cannot be undone, and close is called on the order only after confirm.
     */
    View.OnClickListener confirmReceiptListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            AlertDialog.Builder builder = new AlertDialog.Builder(PurchaseOrderViewActivity.this)
                    .setTitle("操作确认")
                    .setMessage("点击确认收货代表您已经认可了卖家的服务并且确定将款项支付给卖家，一旦确认之后无法取消，请确认您要进行此操作")
                    .setPositiveButton("确认", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            PurchaseOrderViewActivity.this.setBusy(true);
                            actionButton.setEnabled(false);
                            order.close(loginUser, user);
                        }
                    })
                    .setNegativeButton("取消", null);
            builder.show();
        }
    };

    /**
     * Opens the review dialog for the poster to rate the other user. The dialog's cancel button
     * re-enables the button and clears busy.
     */
    View.OnClickListener rateBuyerListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            PurchaseOrderViewActivity.this.setBusy(true);
            actionButton.setEnabled(false);
            showReviewDialog(true);
        }
    };
    /**
     * Opens the review dialog for the non-poster to rate the other user, with the same busy
     * handling as rateBuyerListener.
     */
    View.OnClickListener rateSellerListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            PurchaseOrderViewActivity.this.setBusy(true);
            actionButton.setEnabled(false);
            showReviewDialog(false);
        }
    };

    /**
     * Expects POST, ORDER, LOGIN and USER parcelables in the intent, since post, order and
     * loginUser are dereferenced without null checks. The two ENABLE_*_CONTACT flags default to
     * false, which hides the matching contact button.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_purchase_order_view);

        post = getIntent().getParcelableExtra("POST");
        order = getIntent().getParcelableExtra("ORDER");
        loginUser = getIntent().getParcelableExtra("LOGIN");
        user = getIntent().getParcelableExtra("USER");
        boolean enableContactSeller = getIntent().getBooleanExtra("ENABLE_SELLER_CONTACT", false);
        boolean enableContactBuyer = getIntent().getBooleanExtra("ENABLE_BUYER_CONTACT", false);

        // Registered before any view is set up, so no order callback is missed; it is removed
        // again in onDestroy.
        order.addListener(orderListener);

        actionButton = (Button)findViewById(R.id.buttonAction);
        titleView=(TextView)findViewById(R.id.textViewHeaderTitle);
        reviewLayout = (ViewGroup)findViewById(R.id.layoutReview);
        sellerReviewLayout = (OrderReviewListItemLayout)findViewById(R.id.layoutReviewSeller);
        buyerReviewLayout = (OrderReviewListItemLayout)findViewById(R.id.layoutReviewBuyer);
        topBannerLayout = (RelativeLayout)findViewById(R.id.layoutTopBanner);
        maskView=  findViewById(R.id.layoutMask);

        // Only the first image is shown; with no images the image view is hidden.
        ArrayList<PostImage> entries = post.getImages();
        KDImageView postImage = (KDImageView)findViewById(R.id.imageViewPost);
        if (entries.size()>0) {
            KDImageView imageView =  postImage;
            PostImage entry = post.getImages().get(0);
            PostFiles.getNewPostDir();
            // The thumbnail is requested at screen size.
            DisplayMetrics m = AppContext.getInstance().getDisplayMetrics();
            int width = m.widthPixels;
            int height = m.heightPixels;
            try {
                URL url;
                // Rotation is reduced to a positive value below 180. Values of 90, 270 and -90 all
                // become 90 and swap width and height for the thumbnail request, while 0 and 180
                // become 0 and keep them. The loader itself still gets the unswapped size plus the
                // raw rotation.
                int rotation = Math.abs(entry.getRotation()%180);
                if (rotation>=45 && rotation < 135) {
                    url = PostHelper.getThumbnailUrl(entry, height, width);
                } else {
                    url = PostHelper.getThumbnailUrl(entry, width, height);
                }
                ImageLoader.getInstance().loadUrl(imageView, url, width, height, entry.getRotation());
            } catch (MalformedURLException e) {
                Log.d("PurchaseOrderViewActivity", "illegal post image url");
            }
            imageView.setClickable(true);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    PostLauncher.openPost(PurchaseOrderViewActivity.this, post, user, true);
                }
            });
        } else {
            postImage.setVisibility(View.GONE);
        }

        TextView textViewOrderId=(TextView)findViewById(R.id.textViewOrderNo);
        textViewOrderId.setText("订单编号:" + order.getFormattedOrderNo());

        //商品情况
        TextView textView = (TextView)findViewById(R.id.textViewTitle);
        textView.setText(post.getAddress());
        textView = (TextView)findViewById(R.id.textViewFee);
        textView.setText("订单费用：" + order.getFeeText());
        textView = (TextView)findViewById(R.id.textViewOrderContent);
        textView.setText("订单内容：\n" + order.getDescription());
        textView = (TextView)findViewById(R.id.textViewCreateDate);
        textView.setText("创建时间：" + TimeFormatter.formatDayTime(order.getTimestamp()));

        TextView textViewProduct=(TextView)findViewById(R.id.textViewProductDescription);
        // Post content is rendered as HTML, with no image getter and no tag handler.
        textViewProduct.setText(Html.fromHtml(post.getContent(), null, null));

        //买家卖家信息
        ViewGroup layoutBuyer = (ViewGroup)findViewById(R.id.layoutPanelBuyerProfile);
        ViewGroup layoutSeller = (ViewGroup)findViewById(R.id.layoutPanelSellerProfile);
        // The poster is treated as the seller, as the comments below state. The poster sees the
        // buyer panel, and the other user sees the seller panel.
        if (post.getPosterId() == loginUser.getUserId()) {
            //登陆用户是卖家
            User buyer = user;
            ImageView imageViewForBuyer = (ImageView)findViewById(R.id.imageViewBuyerAvatar);

            imageViewForBuyer.setClickable(true);
            // An avatar tap opens a conversation with the other user in display mode 3 through
            // plain startActivity, so returning from it does not reload the order.
            imageViewForBuyer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(PurchaseOrderViewActivity.this, PrivateMessagerActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putParcelable(PrivateMessagerActivity.EXTRA_POST, post);
                    bundle.putParcelable(PrivateMessagerActivity.EXTRA_USER, user);
                    bundle.putInt(PrivateMessagerActivity.EXTRA_DISPLAY_MODE, 3);
                    i.putExtra("bundle", bundle);

                    PurchaseOrderViewActivity.this.startActivity(i);
                }
            });
            // The avatar is loaded at 50 by 50 with no animation, and cached copies are allowed.
            ImageLoader.LoadOptions loadOptions = new ImageLoader.LoadOptions();
            loadOptions.animate = false;
            loadOptions.skipCache = false;
            loadOptions.height = 50;
            loadOptions.width = 50;
            try {
                ImageLoader.getInstance().loadUrlWithOptions(imageViewForBuyer, new URL(buyer.getAvatarUrl()), loadOptions);
            } catch (MalformedURLException e1) {
                Log.e(TAG, "seller avatar url is not correct",e1);
            }

            TextView textViewBuyerNick = (TextView)findViewById(R.id.textViewBuyerNick);
            textViewBuyerNick.setText(buyer.getDisplayName());


            Button buttonContactBuyer = (Button)findViewById(R.id.buttonBuyerContact);
            if (!enableContactBuyer) buttonContactBuyer.setVisibility(View.GONE);
            else buttonContactBuyer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(PurchaseOrderViewActivity.this, PrivateMessagerActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putParcelable(PrivateMessagerActivity.EXTRA_POST, post);
                    bundle.putParcelable(PrivateMessagerActivity.EXTRA_USER, user);
                    i.putExtra("bundle", bundle);

                    PurchaseOrderViewActivity.this.startActivityForResult(i, 1002);

                }
            });

            // Only one profile panel is visible at a time.
            layoutBuyer.setVisibility(View.VISIBLE);
            layoutSeller.setVisibility(View.GONE);
        }
        else {
            //登陆用户是买家
            User seller = user;
            // Mirror of the poster branch, with the other user shown as seller in the seller
            // panel.
            ImageView imageViewForSeller = (ImageView)findViewById(R.id.imageViewSellerAvatar);

            imageViewForSeller.setClickable(true);
            imageViewForSeller.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(PurchaseOrderViewActivity.this, PrivateMessagerActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putParcelable(PrivateMessagerActivity.EXTRA_POST, post);
                    bundle.putParcelable(PrivateMessagerActivity.EXTRA_USER, user);
                    bundle.putInt(PrivateMessagerActivity.EXTRA_DISPLAY_MODE, 3);
                    i.putExtra("bundle", bundle);

                    PurchaseOrderViewActivity.this.startActivity(i);
                }
            });
            ImageLoader.LoadOptions loadOptions = new ImageLoader.LoadOptions();
            loadOptions.animate = false;
            loadOptions.skipCache = false;
            loadOptions.height = 50;
            loadOptions.width = 50;
            try {
                ImageLoader.getInstance().loadUrlWithOptions(imageViewForSeller, new URL(seller.getAvatarUrl()), loadOptions);
            } catch (MalformedURLException e1) {
                Log.e(TAG, "seller avatar url is not correct",e1);
            }

            TextView textViewSellerNick = (TextView)findViewById(R.id.textViewSellerNick);
            textViewSellerNick.setText(seller.getDisplayName());


            Button buttonContactSeller = (Button)findViewById(R.id.buttonSellerContact);
            if (!enableContactSeller) buttonContactSeller.setVisibility(View.GONE);
            else buttonContactSeller.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(PurchaseOrderViewActivity.this, PrivateMessagerActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putParcelable(PrivateMessagerActivity.EXTRA_POST, post);
                    bundle.putParcelable(PrivateMessagerActivity.EXTRA_USER, user);
                    i.putExtra("bundle", bundle);

                    PurchaseOrderViewActivity.this.startActivityForResult(i, 1002);

                }
            });

            layoutBuyer.setVisibility(View.GONE);
            layoutSeller.setVisibility(View.VISIBLE);
        }

        //顶部
        ImageButton imageButtonBack=(ImageButton)findViewById(R.id.imageButtonBack);
        imageButtonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });




        // Sets the title and action button from the locally known status before the server query
        // below, so the screen is usable before any reply arrives.
        refreshOrderView();

        KDScrollView scrollViewMain = (KDScrollView)findViewById(R.id.scrollViewMain);
        // Moves the banner with scrolling. Each vertical scroll step is added to topOffset, the
        // result is clamped, and setBannerOffset applies half of it.
        scrollViewMain.setOnScrollListener(new KDScrollView.OnScrollListener() {
            // Last scroll position handled, used to skip repeated callbacks for the same position.
            int lastScrollY = 0;
            @Override
            public void onScroll(KDScrollView view, int l, int t, int oldl, int oldt) {
                if (lastScrollY == t || t == oldt) return;
                lastScrollY = t;
                int viewHeight = topBannerLayout.getHeight();
                // Scrolling down makes the offset more negative. For example, going from t 0 to t
                // 30 makes topOffset -30 and the banner margin -15.
                if (t>oldt) {
                    //往下移动
                    topOffset = topOffset - (t - oldt);
                }
                if (t<oldt) {
                    //往上移动
                    topOffset = topOffset + (oldt - t);
                }

                // The lower bound is twice the banner height because setBannerOffset halves it.
                // With a 120-pixel banner the bound is -240, which gives a margin of -120 and
                // moves the whole banner out of view.
                int minOffset = Math.round(-viewHeight / 0.5f);
                // A positive offset is reset to 0 unless the scroll position is negative; even
                // then setBannerOffset clamps the margin to 0.
                if (topOffset > 0 && t>=0) topOffset = 0;
                else if (topOffset < minOffset) topOffset = minOffset;

                setBannerOffset(topOffset);
            }
        });


        // Asks the server for the order's current state in the background. The logged-in user's id
        // and login token are sent whichever side that user is on.
        SubmitRequest request = new SubmitRequest();
        request.orderNo = order.getOrderNo();
        request.buyer = loginUser;
        new SubmitOrderTask().execute(request);


        // Listens for local broadcasts about order status changes so the screen updates while it
        // is open; the receiver is unregistered in onDestroy.
        receiver = new OrderStatusReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ACTION_REPORT_ORDER_STATUS_UPDATED");
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, intentFilter);
    }

    OrderStatusReceiver receiver;
    /**
     * Acts on ACTION_REPORT_ORDER_STATUS_UPDATED only for this order. The order number must be
     * non-empty and match, and the stored order must exist and differ according to isSameOrder. It
     * then copies status and reviews, tells the user what the other side did for statuses 1 to 4,
     * returns the order to the caller and redraws.
     */
    class OrderStatusReceiver  extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("ACTION_REPORT_ORDER_STATUS_UPDATED")) {
                String orderNo = intent.getStringExtra("ORDERNO");
                if (TextUtils.isEmpty(orderNo)) return;
                if (orderNo.equals(order.getOrderNo())) {
                    PurchaseOrder order2 = PurchaseOrderDao.findOrderByNo(orderNo);
                    if (order2!=null) {
                        if (!order2.isSameOrder(order)) {
                            order.setStatus(order2.getStatus());
                            order.setBuyerReviewScore(order2.getBuyerReviewScore());
                            order.setBuyerReviewComment(order2.getBuyerReviewComment());
                            order.setSellerReviewScore(order2.getSellerReviewScore());
                            order.setSellerReviewComment(order2.getSellerReviewComment());

                            // Status 0 and unknown statuses get no dialog, but the result and view
                            // are still updated below.
                            if (order.getStatus() == 3) {
                                androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(PurchaseOrderViewActivity.this);
                                builder.setTitle("订单状态更新");
                                builder.setMessage("对方对该订单确认了收货");
                                builder.setPositiveButton("确定", null);
                                builder.show();
                            }
                            else if (order.getStatus() == 2) {
                                androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(PurchaseOrderViewActivity.this);
                                builder.setTitle("订单状态更新");
                                builder.setMessage("对方取消了该订单");
                                builder.setPositiveButton("确定", null);
                                builder.show();
                            }
                            else if (order.getStatus() == 4) {
                                androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(PurchaseOrderViewActivity.this);
                                builder.setTitle("订单状态更新");
                                builder.setMessage("对方对该订单确认了退款");
                                builder.setPositiveButton("确定", null);
                                builder.show();
                            }
                            else if (order.getStatus() == 1) {
                                androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(PurchaseOrderViewActivity.this);
                                builder.setTitle("订单状态更新");
                                builder.setMessage("对方已经完成了该订单的支付");
                                builder.setPositiveButton("确定", null);
                                builder.show();
                            }

                            {
                                // The caller receives the changed order whether or not a dialog
                                // was shown.
                                Intent data = new Intent();
                                data.putExtra("ORDER", order);
                                PurchaseOrderViewActivity.this.setResult(1, data);
                            }
                            refreshOrderView();
                        }
                    }


                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (receiver!=null) LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        if (order!=null) order.removeListener(orderListener);
    }

    /**
     * Passes the order inside a bundle stored under the bundle extra and waits for request 1001. A
     * result code of 1 with ORDER_ID then marks the order paid in onActivityResult.
     */
    public void openPurchaseActivity(PurchaseOrder order) {
        Intent i = new Intent(PurchaseOrderViewActivity.this, SitePurchaseActivity.class);
        Bundle bundle = new Bundle();
        bundle.putParcelable("ORDER", order);
        i.putExtra("bundle", bundle);
        PurchaseOrderViewActivity.this.startActivityForResult(i, 1001);
    }

    /**
     * The flag and the mask always change together. The mask is made invisible rather than gone,
     * so it keeps its place in the layout.
     */
    void setBusy(boolean busy) {
        if (busy)  {
            maskView.setVisibility(View.VISIBLE);
            this.busy = true;
        } else  {
            maskView.setVisibility(View.INVISIBLE);
            this.busy = false;
        }
    }

    @Override
    public void setListener(Listener listener) {
        if (!orderListeners.contains(listener)) orderListeners.add(listener);
    }
    /**
     * Called when the payment screen returns without success. Listeners are called on a copy of
     * the list, so one that registers or removes listeners during its callback does not disturb
     * the loop. Afterwards the action button and busy state are restored so the user can try
     * again.
     */
    public void notifyOrderCancelled(int orderId) {
        ArrayList<Listener> listeners = new ArrayList<>();
        listeners.addAll(orderListeners);
        for (Listener l: listeners) {
            //在列表副本上回调
            l.onAdded(orderId);
        }
        actionButton.setEnabled(true);
        PurchaseOrderViewActivity.this.setBusy(false);
    }

    /**
     * Called with the id from the payment screen after a successful payment. It informs listeners,
     * marks the order as status 1 in memory and in local storage, and saves a message in the
     * order's conversation. It then broadcasts that message locally, redraws, turns the action
     * button into a back button and returns the order to the caller.
     */
    public void notifyOrderPaid(int orderId) {
        ArrayList<Listener> listeners = new ArrayList<>();
        listeners.addAll(orderListeners);
        for (Listener l: listeners) {
            //在列表副本上回调
            l.onRemoved(orderId);
        }

        //更新本地
        order.setStatus(1);
        // Storage is updated too, so later lookups by order number see the paid status, for
        // example in request 1002 and in the status receiver.
        PurchaseOrderDao.updateOrderStatus(order.getOrderNo(), 1);
        // The message uses the post id as its session id, carries the order and its status, and
        // names the logged-in user as sender and the other user as receiver.
        PurchaseOrderMessage message = new PurchaseOrderMessage();
        message.setUpdateTime(System.currentTimeMillis());
        message.setSender(loginUser);
        message.setReceiver(user);
        message.setContent("订单已经支付");
        message.setNote("");
        message.setSessionId(order.getPostId());
        message.setOrderId(orderId);
        message.setOrderNo(order.getOrderNo());
        message.setOrderStatus(1);
        message.setOrder(order);
        message.save();
        //通知
        LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(AppContext.getInstance().getApp());
        Intent intent3 = new Intent("ACTION_REPORT_NEW_PRIVATE_MESSAGE_FROM_SELF_APPENDED");
        // The broadcast carries the message's timestamp under MESSAGE_LOCAL_ID. It goes through
        // the application context's LocalBroadcastManager rather than this activity's.
        intent3.putExtra("MESSAGE_LOCAL_ID", message.getTimestamp());
        broadcaster.sendBroadcast(intent3);

        // For status 1, refreshOrderView would put the refund or receipt action on the button; the
        // lines after it replace that with a back button.
        refreshOrderView();
        actionButton.setText("返回");
        actionButton.setOnClickListener(backClickListener);
        actionButton.setEnabled(true);
        actionButton.setVisibility(View.VISIBLE);
        PurchaseOrderViewActivity.this.setBusy(false);

        Intent data = new Intent();
        data.putExtra("ORDER", order);
        setResult(1, data);
    }

    //reviewFromBuyer true表示卖家给买家评分， reviewFromBuyer false表示买家给卖家评分
    void showReviewDialog(boolean reviewFromBuyer) {
        // Builds a non-cancellable dialog with a five-star bar in whole steps and a text field.
        // The label changes with the rating and is worded for the side being rated.
        LayoutInflater inflater = getLayoutInflater();

        View view = inflater.inflate(R.layout.layout_order_review_dialog, null);
        final TextView textViewRate = (TextView)view.findViewById(R.id.textViewRate);
        final EditText editTextReview = (EditText)view.findViewById(R.id.editTextReview);
        final RatingBar ratingBar = (RatingBar)view.findViewById(R.id.ratingBarReview);
        ratingBar.setMax(5);
        ratingBar.setStepSize(1.0f);
        ratingBar.setNumStars(5);
        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBarCtrl, float rating, boolean fromUser) {
                // Each range covers one whole star: 0 or 1 star uses the first text, and 5 stars
                // the last.
                if (reviewFromBuyer) {
                    if (rating<=1.0f) textViewRate.setText("评分：很差，后悔服务这个买家");
                    else if (rating>1.0f && rating<=2.0f) textViewRate.setText("评分：一般，下次卖TA之前要考虑一下");
                    else if (rating>2.0f && rating<=3.0f) textViewRate.setText("评分：还好");
                    else if (rating>3.0f && rating<=4.0f) textViewRate.setText("评分：不错哦，希望有机会再服务TA");
                    else if (rating>4.0f) textViewRate.setText("评分：很好，给买家一个赞");
                } else {
                    if (rating<=1.0f) textViewRate.setText("评分：很差，后悔买了TA家的东西");
                    else if (rating>1.0f && rating<=2.0f) textViewRate.setText("评分：一般，买之前要考虑一下");
                    else if (rating>2.0f && rating<=3.0f) textViewRate.setText("评分：还好");
                    else if (rating>3.0f && rating<=4.0f) textViewRate.setText("评分：不错哦，希望有机会再找TA");
                    else if (rating>4.0f) textViewRate.setText("评分：很好，给卖家一个赞");
                }
            }
        });

        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
        if (reviewFromBuyer) builder.setTitle("请对买家进行评分");
        else builder.setTitle("请对卖家进行评分");
        builder.setView(view);
        // Not cancellable, so the dialog closes only through its buttons. Cancel re-enables the
        // button and clears busy; confirm starts the review, whose result clears busy through
        // orderListener.
        builder.setCancelable(false);
        // A null positive listener is given here and replaced after show, because the button
        // exists only once the dialog is shown. The replacement keeps the dialog open when no
        // rating is chosen, which the default handler would not do.
        builder.setPositiveButton("确定", null);
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                PurchaseOrderViewActivity.this.actionButton.setEnabled(true);
                PurchaseOrderViewActivity.this.setBusy(false);
            }
        });
        final androidx.appcompat.app.AlertDialog alertDialog = builder.create();
        alertDialog.show();
        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A rating of 0 only shows a hint and leaves the dialog open.
                if (ratingBar.getRating()<=0.0f) {
                    Toast.makeText(PurchaseOrderViewActivity.this, "请选择您的评分", Toast.LENGTH_SHORT).show();
                }
                else {
                    alertDialog.dismiss();
                    // Stars are sent doubled, so 4 stars become a score of 8.
                    order.review(loginUser, user, Math.round(ratingBar.getRating()) * 2, editTextReview.getText().toString());
                }
            }
        });
    }

    /**
     * Chooses the title, action button and review rows from the order status. The titles read as:
     * 0 awaiting payment, 1 paid, 2 cancelled by the seller, 3 received, 4 refunded, anything else
     * unknown. Statuses 2, 4 and unknown hide the button; 0 and 1 always show it; 3 shows it only
     * while a review is still owed.
     */
    void refreshOrderView() {
        // bBuyer is true when the logged-in user is the poster. The branches below give that user
        // the seller's actions and texts.
        boolean bBuyer = post.getPosterId() == loginUser.getUserId();

        // Review rows start hidden on every refresh and are shown again only in status 3.
        reviewLayout.setVisibility(View.GONE);
        boolean bShowReview = false;
        if (order.getStatus() == 3) {
            if (bBuyer) titleView.setText("买家已收货");
            else titleView.setText("已收货");

            if (bBuyer) {
                // A negative score means that side has not reviewed yet, so the button offers the
                // review; once reviewed, the button is hidden. The poster's own review is checked
                // through the seller score and the other user's through the buyer score.
                if (order.getSellerReviewScore()<0) {
                    actionButton.setText("给买家评分");
                    actionButton.setVisibility(View.VISIBLE);
                    actionButton.setOnClickListener(rateBuyerListener);
                } else {
                    actionButton.setVisibility(View.GONE);
                }
            } else {
                if (order.getBuyerReviewScore()<0) {
                    actionButton.setText("给卖家评分");
                    actionButton.setVisibility(View.VISIBLE);
                    actionButton.setOnClickListener(rateSellerListener);
                } else {
                    actionButton.setVisibility(View.GONE);
                }
            }

            User seller, buyer;
            if (bBuyer) {
                //登陆用户是卖家
                seller = loginUser;
                buyer = user;
            } else {
                seller = user;
                //登陆用户是买家
                buyer = loginUser;
            }

            // Only positive scores are shown, so a score of exactly 0 shows neither the review row
            // nor the review button.
            if (order.getBuyerReviewScore()>0) {
                Log.d(TAG, "buyer reveiw, score:" + order.getBuyerReviewScore() + ",buyer nick:" + buyer.getDisplayName());
                Comment buyerComment=new Comment();
                buyerComment.setScore(order.getBuyerReviewScore());
                // A null or empty comment becomes an empty string.
                buyerComment.setText(TextUtils.isEmpty(order.getBuyerReviewComment())?"":order.getBuyerReviewComment());
                buyerComment.setPostId(post.getId());
                buyerComment.setPosterNickname(buyer.getDisplayName());
                buyerComment.setPosterId(buyer.getUserId());
                buyerComment.setPosterAvatar(buyer.getAvatar());
                buyerComment.setTimestamp(0L);

                buyerReviewLayout.setComment(buyerComment);
                buyerReviewLayout.setVisibility(View.VISIBLE);
                bShowReview = true;
            } else {
                buyerReviewLayout.setVisibility(View.GONE);
            }

            if (order.getSellerReviewScore()>0) {
                Log.d(TAG, "seller reveiw, score:" + order.getSellerReviewScore() + ",seller nick:" + seller.getDisplayName());
                Comment sellerComment=new Comment();
                sellerComment.setScore(order.getSellerReviewScore() );
                sellerComment.setText(!TextUtils.isEmpty(order.getSellerReviewComment())?order.getSellerReviewComment():"");
                sellerComment.setPostId(post.getId());
                sellerComment.setPosterNickname(seller.getDisplayName());
                sellerComment.setPosterId(seller.getUserId());
                sellerComment.setPosterAvatar(seller.getAvatar());
                sellerComment.setTimestamp(0L);

                sellerReviewLayout.setComment(sellerComment);
                sellerReviewLayout.setVisibility(View.VISIBLE);
                bShowReview=true;
            } else {
                sellerReviewLayout.setVisibility(View.GONE);
            }

            // The container appears only if at least one row was filled.
            if (bShowReview) {
                reviewLayout.setVisibility(View.VISIBLE);
            }

        }
        else if (order.getStatus() == 4) {
            titleView.setText("卖家已经退款");

            actionButton.setVisibility(View.GONE);
        }
        else if (order.getStatus() == 0) {
            titleView.setText("等待买家支付");

            // While payment is pending, the non-poster gets the pay action and the poster gets the
            // cancel action.
            if (!bBuyer) {
                //买家去支付
                actionButton.setText("立即支付");
                actionButton.setVisibility(View.VISIBLE);
                actionButton.setOnClickListener(payClickListener);
            } else {
                //卖家可以取消订单
                actionButton.setText("取消订单");
                actionButton.setOnClickListener(cancelClickListener);
                actionButton.setVisibility(View.VISIBLE);
            }

        }
        else if (order.getStatus() == 1) {
            titleView.setText("买家已经支付");
            // Once the order is paid, the poster can refund and the other user can confirm
            // receipt.
            if (bBuyer) {
                actionButton.setText("退款给买家");
                actionButton.setVisibility(View.VISIBLE);
                actionButton.setOnClickListener(refundClickListener);
            } else {
                actionButton.setText("确认收货");
                actionButton.setVisibility(View.VISIBLE);
                actionButton.setOnClickListener(confirmReceiptListener);
            }
        }
        else if (order.getStatus() == 2) {
            titleView.setText("卖家已经取消");

            actionButton.setVisibility(View.GONE);
        }
        else {
            titleView.setText("未知状态");
            actionButton.setVisibility(View.GONE);
        }
    }

    /// 以下是查询订单状态的逻辑
    class SubmitOrderTask extends AsyncTask<SubmitRequest, Integer, SubmitResult> {
        @Override
        protected SubmitResult doInBackground(SubmitRequest... arg) {
            SubmitResult result;
            SubmitRequest request = arg[0];
            PurchaseOrder orderResp;
            try {
                // The second argument is an empty string, and the logged-in user's id and token
                // identify the caller.
                orderResp = PurchaseApi.queryOrder(request.orderNo, "", request.buyer.getUserId(), request.buyer.getLoginToken());
            } catch (ApiException2 e) {
                result = new SubmitResult();
                result.resultCode = 2;
                String msg = "submit order failed:" + e.getMessage();
                return result;
            }

            if (orderResp != null) {
                result = new SubmitResult();
                result.resultCode = 0;
                result.order = orderResp;
            } else {
                result = new SubmitResult();
                result.resultCode = 1;
            }
            return result;
        }

        @Override
        protected void onPostExecute(SubmitResult result) {
            // On success, an unchanged order is only logged. A changed one has its status and
            // reviews copied, is saved locally, returned to the caller and redrawn.
            if (result.resultCode ==0) {
                //查询成功
                if (order.isSameOrder(result.order)) {
                    Log.d(TAG, "local order has the latest status");
                }
                else {
                    order.setStatus(result.order.getStatus());
                    order.setBuyerReviewScore(result.order.getBuyerReviewScore());
                    order.setBuyerReviewComment(result.order.getBuyerReviewComment());
                    order.setSellerReviewScore(result.order.getSellerReviewScore());
                    order.setSellerReviewComment(result.order.getSellerReviewComment());
                    // Unlike the broadcast receiver, this path writes the merged order back to
                    // local storage.
                    PurchaseOrderDao.saveOrder(order);

                    Intent data = new Intent();
                    data.putExtra("ORDER", order);
                    setResult(1, data);

                    refreshOrderView();
                }
            } else {
                Log.d(TAG, "load order failed");

            }
        }
    }

    /**
     * Input of SubmitOrderTask; buyer holds the logged-in user, whose id and token are sent.
     */
    class SubmitRequest {
        public String orderNo;
        public com.teltania.android.app_core.model.User buyer;
    }

    /**
     * Output of SubmitOrderTask; order is set only when resultCode is 0.
     */
    class SubmitResult {
        int resultCode;
        PurchaseOrder order;
    }
}
