/*
 * Shows a form for creating a purchase order. It edits the ORDER extra if one is given; otherwise
 * it builds a new order from the POST and USER extras, with the signed-in user as seller. The
 * floating button copies the fee and description into the order and starts CreateOrderTask. The
 * task submits the order through PurchaseApi off the main thread and saves the returned order
 * through the DAO. On success the screen returns the order, now carrying its server id and number,
 * to the caller; on failure it shows a toast. The date picker only updates its own text view.
 */
package com.teltania.android.app_core.privatemessager;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.teltania.android.app_core.AppContext;
import com.teltania.android.app_core.BaseAppCompatActivity;
import com.teltania.android.app_core.R;
import com.teltania.android.app_core.api.PurchaseApi;
import com.teltania.android.app_core.api.ApiErrors.ApiException2;
import com.teltania.android.app_core.dao.PurchaseOrderDao;
import com.teltania.android.app_core.model.User;
import com.teltania.android.app_core.payment.PurchaseOrder;
import com.teltania.android.app_core.post.model.Post;

import java.util.Calendar;

public class PurchaseOrderCreateActivity extends BaseAppCompatActivity {
    PurchaseOrder order;

    EditText feeView, descriptionView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // ORDER is optional; when it is absent, POST must be present because its id is read.
        order = getIntent().getParcelableExtra("ORDER");
        Post post = getIntent().getParcelableExtra("POST");
        User buyer = getIntent().getParcelableExtra("USER");

        User current = AppContext.getInstance().getUser();

        String prefix = getResources().getString(R.string.app_name);

        if (order == null) {
            order = new PurchaseOrder();
            order.setPostId(post.getId());
            order.setPost(post);
            // The title is the app name followed by a fixed suffix.
            order.setTitle(prefix+"订单");
            order.setStatus(0);
            order.setTimestamp(System.currentTimeMillis());
            order.setSeller(current);
            order.setBuyer(buyer);
            order.setChannel("");
            order.setBuyerId("");
            order.setProductId("");
            // Channel, buyer id and product id start as empty strings, and the product type is 2.
            order.setProductType(2);
        }


        setContentView(R.layout.activity_purchase_order_create);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Integer.parseInt throws NumberFormatException on empty or non-numeric fee text.
                order.setFee(Integer.parseInt(feeView.getText().toString()));
                order.setDescription(descriptionView.getText().toString());

                OrderRequest request = new OrderRequest();
                request.order = order;
                // The signed-in user's id and login token are sent with the create request.
                request.user = AppContext.getInstance().getUser();

                // The network call runs in doInBackground; the result is handled in onPostExecute
                // on the main thread.
                new CreateOrderTask().execute(request);



            }
        });

        final TextView startDateView = (TextView) findViewById(R.id.textViewStartDT);
        startDateView.setClickable(true);

        final ViewGroup layoutStartDatePicker = (ViewGroup) findViewById(R.id.rowDatePickerStartDT);


        startDateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Calendar calendar = Calendar.getInstance();
                int yy = calendar.get(Calendar.YEAR);
                int mm = calendar.get(Calendar.MONTH);
                int dd = calendar.get(Calendar.DAY_OF_MONTH);

                DatePickerDialog dpd = new DatePickerDialog(PurchaseOrderCreateActivity.this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        // monthOfYear is zero-based, so 0 is shown as month 1. The chosen date is
                        // shown in the text view and is not copied into the order.
                        String text = year+"年"+(monthOfYear+1)+"月"+dayOfMonth+"日。";
                        startDateView.setText(text);
                    }
                }, yy, mm, dd);
                dpd.show();

            }
        });

        feeView = (EditText) findViewById(R.id.editTextFee);

        descriptionView = (EditText) findViewById(R.id.editTextDescription);

    }

    /**
     * Bundles the order and the requesting user into the single parameter CreateOrderTask takes.
     */
    class OrderRequest {
        public PurchaseOrder order;
        public User user;
    }


    /**
     * resultCode is 0 on success, 1 when the API returned no order, and 2 when it threw
     * ApiException2; orderId and orderNumber are set only for 0.
     */
    class CreateOrderResult {
        int resultCode;
        int orderId;
        String orderNumber;
    }

    class CreateOrderTask extends AsyncTask<OrderRequest, Integer, CreateOrderResult> {
        @Override
        protected CreateOrderResult doInBackground(OrderRequest... params) {
            OrderRequest request = params[0];

            PurchaseOrder newOrder = null;
            try {
                newOrder = PurchaseApi.createOrder(request.order, request.user.getUserId(), request.user.getLoginToken());
            } catch (ApiException2 apiException2) {
                CreateOrderResult createOrderResult = new CreateOrderResult();
                createOrderResult.resultCode = 2;
                String message = "submit order failed:"+apiException2.getMessage();
                return createOrderResult;
            }
            if (newOrder != null) {

                // The submitted order's seller and buyer are copied onto the returned order before
                // saving, so the stored record carries both users.
                newOrder.setSeller(request.order.getSeller());
                newOrder.setBuyer(request.order.getBuyer());

                //success
                PurchaseOrderDao.saveOrder(newOrder);

                CreateOrderResult createOrderResult = new CreateOrderResult();
                createOrderResult.resultCode = 0;
                createOrderResult.orderId = newOrder.getId();
                createOrderResult.orderNumber = newOrder.getOrderNo();
                return createOrderResult;
            } else {
                CreateOrderResult createOrderResult = new CreateOrderResult();
                createOrderResult.resultCode = 1;

                return createOrderResult;
            }
        }

        @Override
        protected void onPostExecute(CreateOrderResult result) {
            // On success the server id and order number go into the activity's own order, not into
            // newOrder, and that order is what the caller receives.
            if (result.resultCode == 0) {
                order.setId(result.orderId);
                order.setOrderNo(result.orderNumber);
                order.setStatus(0);
                Intent intent = new Intent();
                intent.putExtra("ORDER", order);

                // The caller gets result code 123 with the order in the ORDER extra.
                setResult(123, intent);
                finish();
            } else {
                Toast toast = Toast.makeText(getApplicationContext(), "创建订单失败， 请重试", Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        }
    }
}
