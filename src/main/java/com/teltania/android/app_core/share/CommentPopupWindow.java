/*
 * Shows an input popup for writing a comment or a reply on a post, and submits it in the
 * background. submitComment checks the text and the logged-in user, builds a Comment and hands it
 * to CommentSubmitTask. The task's callbacks write back into the popup's submitting flag, progress
 * dialog and input view, then end in finishComment or showCommentFailure, which report to the
 * optional OnCommentListener. The submitting flag is set in onPreExecute and cleared in
 * onPostExecute, so a second send cannot start another request while one is pending.
 */
package com.teltania.android.app_core.share;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.teltania.android.app_core.R;
import com.teltania.android.app_core.AppContext;
import com.teltania.android.app_core.api.PostApi;
import com.teltania.android.app_core.api.ApiErrors.ApiException;
import com.teltania.android.app_core.model.User;
import com.teltania.android.app_core.post.model.Comment;
import com.teltania.android.app_core.post.model.Post;
import com.teltania.android.app_core.task.TaskResult;

import java.lang.ref.WeakReference;

public class CommentPopupWindow extends PopupWindow {
    private EditText inputView;
    private Context context;
    private Post post;
    /**
     * A nonzero value makes the popup a reply; the same value is stored as the new comment's
     * reply-to comment id.
     */
    private int replyType;
    private String replyToName;

    /**
     * Optional; each notification is skipped while it is null.
     */
    private OnCommentListener listener = null;

    /**
     * True from the task's onPreExecute until its onPostExecute, both run on the UI thread.
     */
    private boolean submitting = false;
    /**
     * The dialog shown during a submission, kept so the task can dismiss it when the request ends.
     */
    private ProgressDialog progressDialog = null;

    public CommentPopupWindow(Post post, int replyToType, String replyToName, Context context) {
        this.context = context;
        this.post = post;
        this.replyType = replyToType;
        this.replyToName = replyToName;
        View view = View.inflate(context, R.layout.layout_popup_window_post_comment, null);
        setOutsideTouchable(true);
        setContentView(view);

        inputView = (EditText) view.findViewById(R.id.editText);
        // Only the send action submits, but returning true for every action consumes all editor
        // actions, including the default handling of the others.
        inputView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int action, KeyEvent arg2) {
                if (EditorInfo.IME_ACTION_SEND == action){
                    submitComment();
                }
                return true;
            }
        });


        // A nonzero reply type gets a hint naming the user being replied to; 0 gets the generic
        // comment prompt.
        if (replyToType != 0) {
            inputView.setHint("回复 " + replyToName + ": ");
        } else {
            inputView.setHint("请输入评论");
        }


        this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);

        // Focusable so the EditText inside can receive keyboard input while the popup is shown.
        this.setFocusable(true);
        this.setBackgroundDrawable(new ColorDrawable(0xffeeeeee));
        this.setAnimationStyle(R.style.share_pop_animation);
    }

    /**
     * The popup stays open with the unsent text and the soft keyboard comes back, so the user can
     * retry. The listener gets the failed comment with the task's code and message.
     */
    private void showCommentFailure(Comment newComment, int code, String errorMessage) {
        InputMethodManager imm = (InputMethodManager) this.context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.showSoftInput(inputView, InputMethodManager.SHOW_IMPLICIT);
        Toast.makeText(this.context, "评论失败， 请确认网络链接是否正常", Toast.LENGTH_SHORT).show();

        if (listener != null) {
            listener.onCommentError(post, newComment, code, errorMessage);
        }
    }

    /**
     * Clearing the input first means the popup starts empty if it is shown again; it closes before
     * the listener is notified.
     */
    private void finishComment(Comment newComment) {
        inputView.setText("");
        this.dismiss();
        if (listener != null) listener.onCommentAdded(post, newComment);
    }

    /**
     * Called from the IME send action. Empty text or no logged-in user ends with a toast and no
     * request; TextUtils.isEmpty still lets whitespace-only text through.
     */
    private void submitComment() {
        String text = inputView.getText().toString();
        if (TextUtils.isEmpty(text)) {
            Toast.makeText(this.context, "请输入评论内容", Toast.LENGTH_SHORT).show();
            return;
        }

        User u = AppContext.getInstance().getUser();
        if (u == null) {
            Toast.makeText(this.context, "请先登录", Toast.LENGTH_SHORT).show();
            return;
        }

        // While a submission is pending the call does nothing, so repeated send presses do not
        // post duplicates.
        if (!submitting) {
            Comment newComment = new Comment();
            newComment.setText(text);
            newComment.setPostId(post.getId());
            newComment.setPosterId(u.getUserId());
            newComment.setPosterNickname(u.getDisplayName());
            newComment.setPosterAvatar(u.getAvatar());
            // Stored in whole seconds, e.g. 12345678 ms becomes 12345.
            newComment.setTimestamp(System.currentTimeMillis() / 1000);
            newComment.setReplyToCommentId(replyType);
            newComment.setReplyToUserNickname(replyToName);
            CommentSubmitTask.submit(this, newComment, u);
        }

    }


    public void setListener(OnCommentListener listener) {
        this.listener = listener;
    }

    public interface OnCommentListener {
        public void onCommentAdded(Post post, Comment newComment);

        public void onCommentError(Post post, Comment comment, int code, String errorMessage);
    }

    /**
     * Runs the API call off the UI thread. It holds the popup only through a WeakReference, so a
     * pending request does not keep the popup alive; once the popup is collected, the UI callbacks
     * do nothing.
     */
    static class CommentSubmitTask extends AsyncTask<CommentSubmitTask.CommentSubmitParams, Object, CommentSubmitTask.CommentSubmitResult> {
        WeakReference<CommentPopupWindow> popupRef;

        private CommentSubmitTask(CommentPopupWindow popup) {
            this.popupRef = new WeakReference<>(popup);
        }

        /**
         * Packs the comment and user into params and starts the task at once; execute must be
         * called on the UI thread, and onPreExecute runs before it returns.
         */
        public static CommentSubmitTask submit(CommentPopupWindow popup, Comment comment, User u) {
            CommentSubmitParams params = new CommentSubmitParams();
            params.comment = comment;
            params.user = u;

            CommentSubmitTask t = new CommentSubmitTask(popup);
            t.execute(params);
            return t;
        }

        @Override
        protected CommentSubmitResult doInBackground(CommentSubmitParams... paramsPass) {
            CommentSubmitParams params = paramsPass[0];
            CommentSubmitResult result = new CommentSubmitResult();
            // Keeping the params lets the failure path hand back the comment that was sent,
            // because result.comment stays null on failure.
            result.data = params;
            try {
                Comment comment = params.comment;
                // Only ApiException is caught; on success the same Comment object is returned as
                // result.comment.
                PostApi.submitComment(comment, params.user.getLoginToken());
                result.comment = comment;
                // Code 0 means success and 1 means failure; onPostExecute branches on exactly
                // this.
                result.code = 0;
            } catch (ApiException apiException) {
                Log.e("SharePopupWindow", "Error commenting post", apiException);
                result.code = 1;
                result.error = apiException;
                result.message = "Error creating comment";
            }
            return result;
        }

        @Override
        protected void onPostExecute(CommentSubmitResult result) {
            // Runs on the UI thread. It resets the submitting state and the dialog before choosing
            // the outcome, so a retry is possible either way.
            CommentPopupWindow popup = this.popupRef.get();
            if (popup != null) {
                popup.inputView.setEnabled(true);
                popup.submitting = false;
                if (popup.progressDialog != null) {
                    popup.progressDialog.dismiss();
                    popup.progressDialog = null;
                }
                if (result.code == 0) popup.finishComment(result.comment);
                else {
                    popup.showCommentFailure(result.data.comment, result.code, result.message);
                }
            }
        }

        @Override
        protected void onPreExecute() {
            CommentPopupWindow popup = this.popupRef.get();
            if (popup != null) {
                popup.submitting = true;
                // Any dialog left from an earlier submission is dismissed before the reference is
                // replaced, so none stays on screen.
                if (popup.progressDialog != null) popup.progressDialog.dismiss();
                popup.progressDialog = ProgressDialog.show(popup.context, "", "提交中, 请稍后...");
            }
        }

        /**
         * comment is only set when the submission succeeds.
         */
        class CommentSubmitResult extends TaskResult<CommentSubmitParams> {
            Comment comment;
        }

        static class CommentSubmitParams {
            Comment comment;
            User user;
        }
    }
}
