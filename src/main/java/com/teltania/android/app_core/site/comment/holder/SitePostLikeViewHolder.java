/*
 * Shows the like and comment counts under a site post and handles taps on them. bind stores the
 * post and draws both counts. A like tap by a logged-in user records and uploads a "post_like"
 * event, flips the like marker that the app dispatcher keeps per post id, adjusts the post's
 * count, sends a local liked or unliked broadcast, and redraws. A comment tap asks the activity to
 * show its comment dialog. Either tap shows a login prompt when no user is set, and does nothing
 * once the activity has been collected.
 */
package com.teltania.android.app_core.site.comment.holder;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.teltania.android.app_core.AppContext;
import com.teltania.android.app_core.R;
import com.teltania.android.app_core.activity.LoginActivity;
import com.teltania.android.app_core.model.UserEvent;
import com.teltania.android.app_core.post.model.Post;
import com.teltania.android.app_core.site.activity.SitePostViewActivity;
import com.teltania.android.app_core.userevent.UserEventManager;

import java.lang.ref.WeakReference;

public class SitePostLikeViewHolder extends RecyclerView.ViewHolder {
    Post post;
    /**
     * Held weakly so that a holder kept by the list does not keep a finished activity alive; each
     * tap handler checks it for null first.
     */
    WeakReference<SitePostViewActivity> activityRef;

    /**
     * Loaded once per holder and replayed on the icon every time a like is added.
     */
    Animation likeAnimation;
    TextView numCommentsView;
    TextView numLikesView;
    View likeLayout;
    View commentLayout;
    ImageView likeIcon;

    SitePostLikeViewHolder(View itemView, SitePostViewActivity activity) {
        super(itemView);


        activityRef = new WeakReference<>(activity);
        likeAnimation = AnimationUtils.loadAnimation(activity,R.anim.post_like);
        numCommentsView = (TextView)itemView.findViewById(R.id.textViewNumComments);
        numLikesView = (TextView)itemView.findViewById(R.id.textViewNumLikes);
        likeIcon = (ImageView)itemView.findViewById(R.id.imageViewIconLike);
        likeLayout = itemView.findViewById(R.id.layoutLike);
        likeLayout.setClickable(true);
        likeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleLike();

            }
        });
        commentLayout = itemView.findViewById(R.id.layoutComment);
        commentLayout.setClickable(true);
        commentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openComment();

            }
        });
    }

    public static SitePostLikeViewHolder create(SitePostViewActivity activity) {
        // Inflated with a null parent, so the layout attributes on the item layout's root element
        // are not applied and RecyclerView supplies default layout params.
        View itemView = activity.getLayoutInflater().inflate(R.layout.layout_listitem_site_post_view_like,null);

        SitePostLikeViewHolder holder = new SitePostLikeViewHolder(itemView, activity);
        return holder;
    }

    /**
     * bind must run before any tap, because toggleLike and updateLikeView read the stored post.
     */
    public void bind(int position, Post post) {
        this.post =post;
        numCommentsView.setText(Integer.toString(post.getNumReplies()));
        updateLikeView();
    }

    void openComment() {
        SitePostViewActivity activity = activityRef.get();
        if(activity==null){
            return;
        }
        // A null user means nobody is logged in, so a dialog offers to open LoginActivity, and no
        // comment dialog is shown.
        if(AppContext.getInstance().getUser()==null){
            final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setMessage("您需要登录后才能评论");
            builder.setTitle("提示");
            builder.setPositiveButton("现在登录", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();

                    Intent intent = new Intent(activity, LoginActivity.class);
                    activity.startActivity(intent);
                }
            });
            builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
                // 创建对话框
            final AlertDialog dialog = builder.create();
            dialog.show();
            return;
        }
        // Open a dialog to show comment
        activity.showCommentDialog(0,"");
    }

    void toggleLike()
    {
        SitePostViewActivity activity = activityRef.get();
        if(activity==null){
            return;
        }
        if(AppContext.getInstance().getUser()==null){
            final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setMessage("您需要登录后才能点赞");
            builder.setTitle("提示");
            builder.setPositiveButton("现在登录", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();

                    Intent intent = new Intent(activity, LoginActivity.class);
                    activity.startActivity(intent);
                }
            });
            builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            // 创建对话框
            final AlertDialog dialog = builder.create();
            dialog.show();
            return;
        }
        // The dispatcher entry for this post id is the like marker. Non-null means liked, and
        // holds the like count stored when the like was made; null means not liked.
        Integer like = AppContext.getInstance().getDispatcher().getIndexById(post.getId());

        {
            UserEvent event = new UserEvent();
            event.setEventName("post_like");
            event.setTarget(post.getId());
            event.setTarget2(AppContext.getInstance().getUser().getUserId());
            // The event names the action being taken now, decided from the marker before it flips:
            // "unlike" when already liked, otherwise "like".
            event.setTarget3(like!=null?"unlike":"like");
            UserEventManager.getInstance().addEvent(event);
            // The queued event is uploaded straight away rather than left pending.
            UserEventManager.getInstance().uploadPending();

        }

        Intent intentBroadcast ;

        // The new count is one below the larger of the stored value and post.getNumLikes(), which
        // is the count shown. For example, a stored 5 with the post at 4 sets the post to 4.
        if(like!=null) {
            //当前点赞数为0，继续显示0赞；否则减1
            int newCount = Math.max(Math.max(like, post.getNumLikes())-1, 0);

            //直接在本地取消点赞
            post.setNumLikes(newCount);
            // Removing the marker makes updateLikeView show the post as not liked and makes the
            // next tap a like.
            AppContext.getInstance().getDispatcher().removeIndexById(post.getId());

            // report broadcast
            intentBroadcast = new Intent();
            // The local broadcast reaches only receivers in this app and carries the post id in
            // "POST_ID".
            intentBroadcast.setAction("ACTION_REPORT_POST_UNLIKED");
            intentBroadcast.putExtra("POST_ID",post.getId());

            //发送广播
            LocalBroadcastManager.getInstance(AppContext.getInstance().getApp()).sendBroadcast(intentBroadcast);

        }
        else {
            //直接本地点赞数+1
            //使用动画
            likeIcon.startAnimation(likeAnimation);

            // For example, a count of 4 becomes 5, and 5 is stored as the marker so that a later
            // unlike gives max(5, 5) - 1 = 4.
            post.setNumLikes(post.getNumLikes()+1);
            AppContext.getInstance().getDispatcher().putIndexById(post.getId(),post.getNumLikes());

            // report broadcast
            intentBroadcast = new Intent();
            intentBroadcast.setAction("ACTION_REPORT_POST_LIKED");
            intentBroadcast.putExtra("POST_ID",post.getId());

            //发送广播
            LocalBroadcastManager.getInstance(AppContext.getInstance().getApp()).sendBroadcast(intentBroadcast);
        }

        // Redraws after either branch, so the tint and count reflect the new marker.
        updateLikeView();
    }

    /**
     * When liked, shows the larger of the post's count and the stored count, for example post 3
     * and stored 5 shows "(5)", and tints the icon main_blue. When not liked, it clears the tint.
     * Any count of zero or below shows a bare "0" without parentheses.
     */
    void updateLikeView()
    {
        int numLikes = post.getNumLikes();
        Integer liked = AppContext.getInstance().getDispatcher().getIndexById(post.getId());
        if(liked!=null) {
            if(liked>numLikes) {
                numLikes = liked;
            }
            likeIcon.setImageTintList(AppContext.getInstance().getApp().getResources().getColorStateList(R.color.main_blue));
        }
        else {
            likeIcon.setImageTintList(null);
        }
        if(numLikes>0){
            numLikesView.setText("(" + numLikes + ")");
        }
        else {
            numLikesView.setText("0");
        }

    }

}
