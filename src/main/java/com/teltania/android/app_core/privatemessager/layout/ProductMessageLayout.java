/*
 * Renders a product-enquiry chat message as a card: a heading, the post address beside a 180-px
 * image slot, and a notice at the bottom. The wording of the heading and the notice depends on
 * whether the viewing user posted the product. bind only sets content; onMeasure sizes the text
 * views against the offered width, and onLayout places everything at fixed pixel offsets inside a
 * rounded background.
 */
package com.teltania.android.app_core.privatemessager.layout;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltania.android.app_core.R;
import com.teltania.android.app_core.model.User;
import com.teltania.android.app_core.post.model.Post;
import com.teltania.android.app_core.post.model.PostImage;
import com.teltania.android.app_core.view.KDImageView;

import java.util.ArrayList;

public class ProductMessageLayout extends ViewGroup{
    ImageView backgroundView;
    KDImageView productImage;
    TextView titleView;
    TextView bodyView;
    TextView footerView;

    Post post;

    public ProductMessageLayout(Context context) {
        this(context, null);
    }

    /**
     * The background is added first so it is drawn under the other children.
     */
    void initViews(Context context)
    {
        backgroundView = new ImageView(context);
        backgroundView.setBackgroundResource(R.drawable.background_round_rect_private_mesage_product);
        addView(backgroundView);

        productImage = new KDImageView(context);
        addView(productImage);

        bodyView = new TextView(context);
        bodyView.setTextSize(18);
        bodyView.setTextColor(0xFF000000);
        bodyView.setMaxLines(4);
        bodyView.setEllipsize(TextUtils.TruncateAt.END);
        addView(bodyView);

        titleView = new TextView(context);
        addView(titleView);

        footerView = new TextView(context);
        addView(footerView);
    }

    public void bind( Post post, User user, User otherUser)
    {

        this.post = post;

        // The viewer counts as the seller when they are the post's author, which selects seller or
        // buyer wording.
        boolean isSeller = post.getPosterId() == user.getUserId();
        if ( isSeller){
            titleView.setText("收到买家的产品购买咨询");
            footerView.setText("为了保证双方权益，请勿引导买家进行站外交易");
        }
        else{
            titleView.setText("向卖家咨询：");
            footerView.setText("为了保障您的权益，请使用我们的APP与卖家沟通您的需求以及进行付费操作，您支付的费用只有在您确认收货之后我们才会支付给卖家，如果未来发生纠纷此聊天记录可以作为凭证使用");
        }
        bodyView.setText(post.getAddress());

        // Clears any thumbnail left over from a previous binding.
        productImage.setDrawable(null);

        ArrayList<PostImage> images = this.post.getImages();
        if (images != null && images.size() > 0) {

        }
    }

    /**
     * When the body is at most 200 px tall, the image sits 10 px below the title and the body is
     * centred on it: a 100-px body starts 90-50 = 40 px below the title. A taller body starts
     * right under the title, and the image is centred on it instead.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int w = r - l;
        int h = b - t;

        int padding = 30;
        int footerMargin = 10;
        int panelMargin = 20;
        int imageHeight = 180;
        int imageWidth = 180;

        int y = 60;
        int spacing = 10;
        titleView.layout(padding, y, padding + titleView.getMeasuredWidth(), (y+titleView.getMeasuredHeight()));
        y += titleView.getMeasuredHeight();

        if (200 >= bodyView.getMeasuredHeight()) {
            y = y + spacing;
        }
        else{
            y = titleView.getBottom()+bodyView.getMeasuredHeight()/2-90;
        }
        productImage.layout(padding+10, y, padding+10+imageWidth, y+imageHeight);


        if (200 >= bodyView.getMeasuredHeight())
        {
            y = titleView.getBottom()+imageHeight/2-bodyView.getMeasuredHeight()/2;
        }
        else
        {
            y = titleView.getBottom();
        }
        bodyView.layout(padding+10+imageWidth+10, y, padding+10+imageWidth+10+bodyView.getMeasuredWidth(), y+bodyView.getMeasuredHeight());

        // Shrinking h by 10 makes the background stop 10 px above the bottom, and the footer ends
        // another 10 px above that.
        h -= footerMargin;
        y = h- footerMargin - footerView.getMeasuredHeight();
        footerView.layout(titleView.getLeft(), y, titleView.getLeft()+footerView.getMeasuredWidth(), y+footerView.getMeasuredHeight());

        backgroundView.layout(panelMargin, 50, w-panelMargin, h);
    }

    /**
     * Title and footer get widthSize-60 and the body 200 less, for the image and its margins: 720
     * gives 660 and 460. Height is the title plus the footer plus at least 200 for the image row,
     * plus 80.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int padding = 20;
        int titleMargin = 20;
        int imageMargin = 10;
        int panelMargin = 20;
        int imageWidth = 180;

        measureChild(titleView, MeasureSpec.makeMeasureSpec(widthSize-panelMargin-padding-titleMargin, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        measureChild(bodyView, MeasureSpec.makeMeasureSpec(widthSize-panelMargin-padding-titleMargin-imageMargin-imageWidth-imageMargin, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        measureChild(footerView, MeasureSpec.makeMeasureSpec(widthSize-panelMargin-padding-titleMargin, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        setMeasuredDimension(widthSize, titleView.getMeasuredHeight()+80+footerView.getMeasuredHeight()+Math.max(200, bodyView.getMeasuredHeight()));
    }

    public ProductMessageLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ProductMessageLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(context);
    }
}
