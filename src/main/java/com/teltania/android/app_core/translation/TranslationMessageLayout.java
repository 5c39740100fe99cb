/*
 * Custom ViewGroup that draws one translation message: the source text in a bubble, followed by a
 * translation with a voice button, a loading animation, or retry controls, depending on the item's
 * status. Item events are turned into Handler messages, so the work of updateState runs on the
 * handler's thread and not inside the item callback. updateState sets which children are visible.
 * onMeasure and onLayout then size and place the children with fixed pixel offsets and shift
 * everything right for right-side messages. setTranslationItem must be called before the view is
 * measured, laid out or refreshed, because all three read the item's status.
 */
package com.teltania.android.app_core.translation;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.teltania.android.app_core.R;
import com.teltania.android.app_core.translation.tts.TtsEngineFactory;

public class TranslationMessageLayout extends ViewGroup {
    /**
     * Created with the no-argument constructor, so messages run on the looper of the thread that
     * built this view. 1023 only refreshes, while 1024 and 1025 also show a toast for translation
     * and voice failure respectively.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1023:
                    updateState();
                    break;
                case 1024:
                    updateState();
                    Toast.makeText(getContext(), "翻译失败，请确认网络是否通畅", Toast.LENGTH_SHORT).show();
                    break;
                case 1025:
                    updateState();
                    Toast.makeText(getContext(), "朗读失败，请确认网络是否通畅", Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    TranslationItem item;    //数据对象
    /**
     * Each item event becomes an empty message: translation failure sends 1024, voice failure
     * sends 1025, and every other event sends 1023.
     */
    TranslationItem.Listener listener = new TranslationItem.Listener() {
        @Override
        public void onVoiceFinished() {
            Log.d("TranslationMessageLayout", "onTranslationVoiceFinished");
            handler.sendEmptyMessage(1023);
        }

        @Override
        public void onTranslateSucceeded(String translatedText) {
            Log.d("TranslationMessageLayout", "onTrasnlateSucceeded");
            handler.sendEmptyMessage(1023);
        }

        @Override
        public void onTranslateStarted() {
            Log.d("TranslationMessageLayout", "onTranslateStart");
            handler.sendEmptyMessage(1023);
        }

        @Override
        public void onVoiceFailed(int code, String message) {
            Log.d("TranslationMessageLayout", "onTranslationVoiceFailed");
            handler.sendEmptyMessage(1025);
        }

        @Override
        public void onVoiceStarted() {
            Log.d("TranslationMessageLayout", "onTranslationVoiceStart");
            handler.sendEmptyMessage(1023);
        }

        @Override
        public void onTranslateFailed(int code, String message) {
            Log.d("TranslationMessageLayout", "onTranslateFailed");
            handler.sendEmptyMessage(1024);
        }
    };

    ImageView bubble;
    TextView contentText;
    TextView translatedText;
    ImageView voiceButton;
    TextView retryText;
    ImageButton retryButton;  //重新翻译按钮
    ImageView loadingView;  //正在加载view

    public TranslationMessageLayout(Context context) {
        this(context, null);

    }

    public TranslationMessageLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TranslationMessageLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    /**
     * Children are added in a fixed order with the bubble first, so it is drawn beneath the texts
     * and buttons. The retry button and loading view start invisible until updateState picks what
     * to show.
     */
    void initViews(Context context) {
        bubble = new ImageView(context);
        bubble.setBackgroundColor(0xff0000ff);
        addView(bubble);
        contentText = new TextView(context);
        contentText.setTextColor(0xff101010);
        contentText.setTextSize(16);
        contentText.setMinWidth(100);
        addView(contentText);
        translatedText = new TextView(context);
        translatedText.setTextColor(0xffb74b49);
        translatedText.setTextSize(16);
        addView(translatedText);

        voiceButton = new ImageView(context);
        voiceButton.setBackgroundColor(0x00000000);
        voiceButton.setPadding(2, 2, 2, 2);
        voiceButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
        voiceButton.setClickable(true);
        voiceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Copies the field to a local so one click works against a single item even if
                // setTranslationItem replaces it meanwhile.
                TranslationItem localItem = item;
                // Clicks are ignored until a translation exists; after that they toggle on the
                // speaking flag, stopping speech if it is running and starting it otherwise.
                if (localItem != null && localItem.status == TranslationItem.STATUS_TRANSLATED) {
                    if (localItem.speaking) {
                        localItem.stopVoice();
                    } else {
                        localItem.playVoice();
                    }
                }
            }
        });
        addView(voiceButton);
        retryText = new TextView(context);
        retryText.setTextColor(0xff444444);
        retryText.setTextSize(14);
        retryText.setText("重新翻译");
        retryText.setClickable(true);
        retryText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                TranslationItem localItem = item;
                if (localItem != null) {
                    localItem.retryTranslate();
                }
            }
        });
        addView(retryText);

        retryButton = new ImageButton(context);
        retryButton.setVisibility(View.INVISIBLE);
        retryButton.setBackgroundColor(0x00000000);
        retryButton.setImageResource(R.drawable.icon_retry_grey);
        retryButton.setPadding(0, 0, 0, 0);
        retryButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
        retryButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                TranslationItem localItem = item;
                if (localItem != null) {
                    localItem.retryTranslate();
                }
            }
        });
        addView(retryButton);
        loadingView = new ImageView(context);
        loadingView.setVisibility(View.INVISIBLE);
        loadingView.setImageResource(R.drawable.loading_hori_dots_animation);
        loadingView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // The cast requires the loading resource to be an AnimationDrawable; the animation is
        // started once here when the view is built.
        AnimationDrawable animation = (AnimationDrawable)loadingView.getDrawable();
        animation.start();
        addView(loadingView);
    }

    /**
     * Requires a non-null item. CREATED and FAILED both fall into the last branch, so a new item
     * shows the retry controls until translation starts.
     */
    public void updateState() {
        if (item.status == TranslationItem.STATUS_TRANSLATED) {
            translatedText.setText(item.translatedText);
            translatedText.setVisibility(VISIBLE);
            retryButton.setVisibility(GONE);
            retryText.setVisibility(GONE);
            loadingView.setVisibility(GONE);
            // The voice button appears only for languages TtsEngineFactory knows, and it shows the
            // animated drawable while speaking is true.
            if (TtsEngineFactory.isKnownLanguage(item.toLang)) {
                if (item.speaking) {
                    voiceButton.setImageResource(R.drawable.icon_voice_red_animation);
                    AnimationDrawable animation = (AnimationDrawable)voiceButton.getDrawable();
                    animation.start();
                }
                else
                    voiceButton.setImageResource(R.drawable.icon_voice_red);
                voiceButton.setVisibility(VISIBLE);
            }
            else {
                voiceButton.setVisibility(GONE);
            }
        } else if (item.status == TranslationItem.STATUS_TRANSLATING) {
            loadingView.setVisibility(VISIBLE);
            translatedText.setVisibility(GONE);
            retryButton.setVisibility(GONE);
            retryText.setVisibility(GONE);
            voiceButton.setVisibility(GONE);
        } else {
            retryButton.setVisibility(VISIBLE);
            retryText.setVisibility(VISIBLE);
            loadingView.setVisibility(GONE);
            translatedText.setVisibility(GONE);
            voiceButton.setVisibility(GONE);
        }
        invalidate();
    }


    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // All coordinates are pixels relative to this view. Rects are first computed as if the
        // message sat on the left, and the same horizontal shift is added to every child at the
        // end.
        int myWidth = right-left;
        Rect rectContent = new Rect();
        rectContent.left = 55;
        rectContent.top = 30;
        rectContent.right = rectContent.left + contentText.getMeasuredWidth();
        rectContent.bottom = rectContent.top + contentText.getMeasuredHeight();

        // Reads item.status directly, so setTranslationItem must have run before the first layout
        // pass.
        int status = item.status;
        Rect rectTrans = new Rect();
        Rect rectRetry = new Rect();
        Rect rectRetryButton = new Rect();
        Rect rectVoice = new Rect();
        Rect rectLoadingView = new Rect();
        // Track the rightmost x and lowest y of everything inside the bubble, and the bubble
        // border is derived from them.
        int maxPureContentWidth = 0, maxPureContentHeight;  //气泡内内容的最右坐标和最下坐标
        maxPureContentWidth = Math.max(maxPureContentWidth, rectContent.right);
        maxPureContentHeight = rectContent.bottom;

        if (status == TranslationItem.STATUS_TRANSLATED) {
            //位置:文字下方10px处，宽度为translatedText的宽度
            rectTrans.left = rectContent.left;
            rectTrans.top = rectContent.bottom+10;
            rectTrans.right = rectTrans.left + translatedText.getMeasuredWidth();
            rectTrans.bottom = rectTrans.top + translatedText.getMeasuredHeight();

            maxPureContentWidth = Math.max(maxPureContentWidth, rectTrans.right);
            maxPureContentHeight = Math.max(maxPureContentHeight, rectTrans.bottom);

            if (voiceButton.getVisibility() == VISIBLE) {
                // A 50x50 button placed 5px right of the widest content, with its bottom 10px
                // below the translation; if the translation bottom is 100, the button spans y 60
                // to 110.
                rectVoice.left = maxPureContentWidth+5;
                rectVoice.right = rectVoice.left+50;
                rectVoice.top = rectTrans.bottom+10-50;
                rectVoice.bottom = rectTrans.bottom+10;

                maxPureContentWidth = Math.max(maxPureContentWidth, rectVoice.right);
                maxPureContentHeight = Math.max(maxPureContentHeight, rectVoice.bottom);
            }
        }
        else if (status == TranslationItem.STATUS_TRANSLATING) {
            //位置：文字下方20px处，宽度为80，高度为20
            rectLoadingView.left = rectContent.left;
            rectLoadingView.top = rectContent.bottom+20;
            rectLoadingView.right = rectLoadingView.left + 80;
            rectLoadingView.bottom = rectLoadingView.top + 20;
            maxPureContentWidth = Math.max(maxPureContentWidth, rectLoadingView.right);
            maxPureContentHeight = rectLoadingView.bottom;
        }
        else{
            //位置：文字下方10px处，左对齐
            rectRetry.left = rectContent.left;
            rectRetry.top = rectContent.bottom+10;
            rectRetry.right = rectRetry.left + retryText.getMeasuredWidth();
            rectRetry.bottom = rectRetry.top + retryText.getMeasuredHeight();
            maxPureContentWidth = Math.max(maxPureContentWidth, rectRetry.right);

            //重试按钮在重试文字右边5px处，垂直居中
            rectRetryButton.left = rectRetry.right+5;
            rectRetryButton.right = rectRetryButton.left+30;
            // Centres the 30px button on the retry text; if the text runs from y 80 to 110, its
            // centre is 95 and the button spans 80 to 110.
            rectRetryButton.top = (rectRetry.top+rectRetry.bottom)/2-15;
            rectRetryButton.bottom = rectRetryButton.top+30;
            maxPureContentWidth = Math.max(maxPureContentWidth, rectRetryButton.right);
            maxPureContentHeight = Math.max(rectRetry.bottom, rectRetryButton.bottom);
        }

        //右消息整体右移，气泡右边距离本view右边15px
        int rightMargen = 0;

        if (item != null && item.isLeft == false) {
            rightMargen = 15;
            // Shifts right-side messages so the bubble ends 15px from this view's right edge. For
            // example, with a width of 1080 and content reaching x 500, the bubble right edge is
            // 540 and the shift is 1080-15-540 = 525, ending the bubble at 1065.
            rightMargen = myWidth-rightMargen-(maxPureContentWidth+40);
        }
        if (status == TranslationItem.STATUS_TRANSLATED) {
            translatedText.layout(rectTrans.left+rightMargen, rectTrans.top, rectTrans.right+rightMargen, rectTrans.bottom);
            if (voiceButton.getVisibility() == VISIBLE) {
                voiceButton.layout(rectVoice.left+rightMargen, rectVoice.top, rectVoice.right+rightMargen, rectVoice.bottom);
            }
        }
        else if (status == TranslationItem.STATUS_TRANSLATING) {
            loadingView.layout(rectLoadingView.left+rightMargen, rectLoadingView.top, rectLoadingView.right+rightMargen, rectLoadingView.bottom);
        }
        else {
            retryText.layout(rectRetry.left+rightMargen, rectRetry.top, rectRetry.right+rightMargen, rectRetry.bottom);
            retryButton.layout(rectRetryButton.left+rightMargen, rectRetryButton.top, rectRetryButton.right+rightMargen, rectRetryButton.bottom);
        }
        contentText.layout(rectContent.left+rightMargen, rectContent.top, rectContent.right+rightMargen, rectContent.bottom);

        // The bubble starts 40px left of the content (15 against 55), extends 40px past the
        // rightmost child, starts 10px above the text at y 20, and ends 10px below the lowest
        // child.
        Rect rectBorder = new Rect();
        rectBorder.left = 15;
        rectBorder.top = 20;
        rectBorder.right = maxPureContentWidth+40;
        rectBorder.bottom = maxPureContentHeight+10;

        bubble.layout(rectBorder.left+rightMargen, rectBorder.top, rectBorder.right+rightMargen, rectBorder.bottom);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = View.MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        // For example, a width of 1080 leaves 1080-230 = 850px as the widest any text child may
        // wrap to.
        int contentMaxWidth = width-15-15-80-120;   //内部元素的最大宽度给定为 屏幕宽度-左padding-右padding-包括气泡整体左右倒三角在内的文字padding-文字右边的语音播放按钮等按钮
        int pureContentWidth = 0, pureContentHeight = 0;
        // Height is left unspecified so the text can grow to as many lines as it needs within the
        // width limit.
        measureChild(contentText, MeasureSpec.makeMeasureSpec(contentMaxWidth, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        pureContentHeight = pureContentHeight + contentText.getMeasuredHeight();
        pureContentWidth = Math.max(pureContentWidth, contentText.getMeasuredWidth());

        if (item.status == TranslationItem.STATUS_TRANSLATED) {
            measureChild(translatedText, MeasureSpec.makeMeasureSpec(contentMaxWidth, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            pureContentHeight = pureContentHeight + translatedText.getMeasuredHeight();
            pureContentWidth = Math.max(pureContentWidth, translatedText.getMeasuredWidth());

            if (voiceButton.getVisibility() == VISIBLE) {
                // The voice button gets an exact 50x50 size to match the rect onLayout gives it;
                // its height is not added to the content height.
                measureChild(voiceButton, MeasureSpec.makeMeasureSpec(50, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(50, MeasureSpec.EXACTLY));
            }
        }
        else if (item.status == TranslationItem.STATUS_TRANSLATING) {
            // The exact 80x20 size matches the loading rect in onLayout, and the extra 20 covers
            // the gap above it.
            measureChild(loadingView, MeasureSpec.makeMeasureSpec(80, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(20, MeasureSpec.EXACTLY));
            pureContentHeight = pureContentHeight + loadingView.getMeasuredHeight()+20;
            pureContentWidth = Math.max(pureContentWidth, loadingView.getMeasuredWidth());

        }
        else{
            measureChild(retryText, MeasureSpec.makeMeasureSpec(contentMaxWidth, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            measureChild(retryButton, MeasureSpec.makeMeasureSpec(30, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(30, MeasureSpec.EXACTLY));
            pureContentHeight = pureContentHeight + Math.max(retryText.getMeasuredHeight(), retryButton.getMeasuredHeight())+10;
            pureContentWidth = Math.max(pureContentWidth, retryText.getMeasuredWidth()+retryButton.getMeasuredWidth());
        }


        // Width always takes the full spec size. Height is the stacked child heights plus a fixed
        // 70px; for example, 40px of text and 40px of translation give 150.
        int measuredHeight = pureContentHeight+20+30+20;
        setMeasuredDimension(width, measuredHeight);
    }

    /**
     * Detaches this view's listener from any previous item so that item's events no longer refresh
     * this view. The new item must be non-null; the method then picks the bubble background for
     * the message's side and refreshes immediately.
     */
    public void setTranslationItem(TranslationItem item) {
        if (this.item != null) {
            this.item.setListener(null);
        }
        this.item = item;
        item.setListener(listener);
        contentText.setText(this.item.text);
        if (this.item.isLeft) {
            bubble.setBackgroundResource(R.drawable.background_translation_message_left);
        } else {
            bubble.setBackgroundResource(R.drawable.background_translation_message_right);
        }

        updateState();
    }
}
