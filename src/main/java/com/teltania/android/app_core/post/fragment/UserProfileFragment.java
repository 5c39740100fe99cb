/*
 * Shows a user's public profile and, optionally, the reviews about that user. onAttach takes a
 * preloaded user from an activity that implements UserProvider, so onCreateView can fill the
 * fields at once. onCreateView then always starts LoadUserTask to fetch the latest profile by
 * userId, and starts LoadProfileReviewsTask when reviews are enabled. configure must be called
 * before onCreateView, since both tasks read userId and showReviews there. Both tasks share
 * bindUser's view fields, and each one's onPostExecute updates the views on the main thread.
 */
package com.teltania.android.app_core.post.fragment;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.teltania.android.app_core.R;
import com.teltania.android.app_core.api.ApiErrors;
import com.teltania.android.app_core.api.UserApi;
import com.teltania.android.app_core.dao.UserDao;
import com.teltania.android.app_core.imageloader.ImageLoader;
import com.teltania.android.app_core.model.User;
import com.teltania.android.app_core.post.layout.OrderReviewListItemLayout;
import com.teltania.android.app_core.post.model.Comment;
import com.teltania.android.app_core.provider.UserProvider;
import com.teltania.android.app_core.user.UserAvatarSource;
import com.teltania.android.app_core.util.TimeFormatter;

import java.util.ArrayList;
import java.util.Hashtable;

public class UserProfileFragment extends Fragment {
    User user;
    int userId = 0;
    TextView nickView, genderView, cityView, registerDateView, verifiedView, sellerLevelView, responseScoreView, sellerPositiveView, buyerPositiveView, sloganView;
    ImageView avatarView;
    ImageView sellerDividerView, reviewDividerView;
    LinearLayout sellerReviewLayout;
    View maskView;

    /**
     * When false, the review list and its divider are hidden and no review request is made.
     */
    boolean showReviews = false;


    public void configure(int userId, boolean showReviews) {
        this.userId = userId;
        this.showReviews = showReviews;
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Only an activity that implements UserProvider supplies a user. Otherwise the fields stay
        // empty until LoadUserTask returns.
        if (activity instanceof UserProvider) {
            user = ((UserProvider) activity).getProvidedUser();
        }
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_user_profile, container, false);

        nickView = view.findViewById(R.id.textViewNick);
        genderView = view.findViewById(R.id.textViewGender);
        cityView = view.findViewById(R.id.textViewCity);
        registerDateView = view.findViewById(R.id.textViewRegisterDate);
        verifiedView = view.findViewById(R.id.textViewIdentityVerified);
        sellerLevelView = view.findViewById(R.id.textViewSellerLevel);
        responseScoreView = view.findViewById(R.id.textViewSellerResponseScore);
        sellerPositiveView = view.findViewById(R.id.textViewPosPercSeller);
        buyerPositiveView = view.findViewById(R.id.textViewPosPercBuyer);
        sloganView = view.findViewById(R.id.textViewSlogon);
        avatarView = view.findViewById(R.id.imageViewAvatar);
        sellerReviewLayout = view.findViewById(R.id.layoutSellerReview);
        reviewDividerView = view.findViewById(R.id.imageViewDividerReview);
        sellerDividerView = view.findViewById(R.id.imageViewDividerSeller);
        maskView = view.findViewById(R.id.layoutMask);

        if (user != null) {
            //update existing info
            Log.d("UserProfileFragment", "update user info from input");
            bindUser(user);
        } else {
            Log.d("UserProfileFragment", "update user info is not available input");
        }
        //get latest info
        UserRequest request = new UserRequest();
        request.userId = userId;
        LoadUserTask task = new LoadUserTask();
        task.execute(request);


        // Reviews are always requested from offset 0 here, which onPostExecute uses to tell "no
        // reviews at all" from "no more reviews".
        if (showReviews) {
            ReviewRequest reviewRequest = new ReviewRequest();
            reviewRequest.userId = userId;
            reviewRequest.offset = 0;
            LoadProfileReviewsTask loadProfileReviewsTask = new LoadProfileReviewsTask();
            loadProfileReviewsTask.execute(reviewRequest);
        } else {
            sellerReviewLayout.setVisibility(View.GONE);
            reviewDividerView.setVisibility(View.GONE);
        }

        return view;
    }


    /**
     * Fills every profile field from the given user. Negative statistics and empty text hide their
     * views, and the seller divider is shown only when at least one item below it is visible.
     */
    void bindUser(User inputUser) {
        nickView.setText(inputUser.getDisplayName());

        // Joins the non-empty location parts with spaces. A country "A", an empty province and a
        // city "C" give "A C".
        String ct = "";
        if (!TextUtils.isEmpty(inputUser.getCountry())) {
            ct += inputUser.getCountry() + " ";
        }
        if (!TextUtils.isEmpty(inputUser.getProvince())) {
            ct += inputUser.getProvince() + " ";
        }
        if (!TextUtils.isEmpty(inputUser.getCity())) {
            ct += inputUser.getCity();
        }
        cityView.setText(ct);
        // Gender 1 and 0 each get a label. Any other value hides the view.
        if (inputUser.getGender() == 1) {
            genderView.setText("男生");
            genderView.setVisibility(View.VISIBLE);
        } else if (inputUser.getGender() == 0) {
            genderView.setText("女生");
            genderView.setVisibility(View.VISIBLE);
        } else {
            genderView.setText("");
            genderView.setVisibility(View.GONE);
        }


        // Set when any of the seller level, response score, either positive percentage or the
        // notes is shown. If all four statistics are -1 and the notes are empty, the seller
        // divider is hidden.
        boolean secondVisible = false;

        // A register timestamp of 0 or less is treated as unknown, and the date is hidden.
        if (inputUser.getTimestampRegister() > 0) {
            registerDateView.setText("注册日期: " + TimeFormatter.formatShortDate(inputUser.getTimestampRegister()));
            registerDateView.setVisibility(View.VISIBLE);

        } else {
            registerDateView.setVisibility(View.GONE);
        }
        Log.d("UserProfileFragment", "reg date:"+inputUser.getTimestampRegister()+",now:"+System.currentTimeMillis());


        verifiedView.setText(inputUser.isIdentityVerified() ? "实名认证账号" : "");

        if (inputUser.getSellerLevel() >= 0) {
            sellerLevelView.setText("卖家等级:" + inputUser.getSellerLevel());
            sellerLevelView.setVisibility(View.VISIBLE);
            secondVisible = true;
        } else {
            sellerLevelView.setVisibility(View.GONE);
        }
        if (inputUser.getSellerResponseScore() >= 0) {
            responseScoreView.setText("卖家响应速度:" + inputUser.getSellerResponseScore());
            responseScoreView.setVisibility(View.VISIBLE);
            secondVisible = true;
        } else {
            responseScoreView.setVisibility(View.GONE);
        }

        if (inputUser.getPositivePercentageSeller() >= 0) {
            sellerPositiveView.setText("卖家好评率:" + inputUser.getPositivePercentageSeller() + "%");
            sellerPositiveView.setVisibility(View.VISIBLE);
            secondVisible = true;
        } else {
            sellerPositiveView.setVisibility(View.GONE);
        }

        if (inputUser.getPositivePercentageBuyer() >= 0) {
            buyerPositiveView.setText("买家好评率:" + inputUser.getPositivePercentageBuyer() + "%");
            buyerPositiveView.setVisibility(View.VISIBLE);
            secondVisible = true;
        } else {
            buyerPositiveView.setVisibility(View.GONE);
        }

        sloganView.setText(inputUser.getNotes());
        if (!TextUtils.isEmpty(inputUser.getNotes())) {
            secondVisible = true;
        }
        if (!secondVisible) {
            sellerDividerView.setVisibility(View.GONE);
        } else {
            sellerDividerView.setVisibility(View.VISIBLE);
        }
        // The avatar is cleared before the 150x150 load starts, so a previously bound avatar is
        // not left showing while the new one loads.
        avatarView.setImageDrawable(null);
        ImageLoader.LoadOptions options = new ImageLoader.LoadOptions();
        options.animate = false;
        options.skipCache = false;
        options.height = 150;
        options.width = 150;
        ImageLoader.getInstance().loadWithOptions(avatarView, new UserAvatarSource(inputUser.getAvatar()), null, options);
    }

    class UserRequest {
        int userId;
    }

    class UserResult {
        int status;
        User user;
    }

    class LoadUserTask extends AsyncTask<UserRequest, Integer, UserResult> {
        @Override
        protected UserResult doInBackground(UserRequest[] params) {
            UserRequest request = params[0];
            User u = null;
            try {
                // Any ApiException2 yields status 1 with no user, and onPostExecute then leaves
                // the already bound fields as they are.
                u = UserApi.getUserInfoPublicFull(request.userId);
            } catch (ApiErrors.ApiException2 e) {
                Log.e("UserProfileFragment", "error retrieving user profile", e);
                UserResult result = new UserResult();
                result.status = 1;
                result.user = null;
                return result;
            }
            UserResult result = new UserResult();
            result.status = 0;
            result.user = u;
            return result;
        }

        @Override
        protected void onPostExecute(UserResult result) {
            //loading progress bar
            if (result.status == 0) {
                User nu = result.user;
                // A fresh profile overwrites whatever onAttach's user showed and is then written
                // to local storage.
                bindUser(nu);


                nu.saveToStorage();
            }
            // The mask is hidden whether or not the fetch succeeded, so on failure the preloaded
            // user, if any, stays visible.
            maskView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the activity's user so a later attach reads it from that activity again.
        user = null;
    }


    class ReviewRequest {
        int userId;
        int offset;//user offset for triggering next load
    }

    class ProfileReviewResult {
        int status;
        ReviewRequest request;
        ArrayList<Comment> reviews;
    }

    /**
     * Fetches one page of reviews about the user, then fills in each poster's nickname and avatar.
     * It looks in the local store first and asks the server only for posters not found locally.
     */
    class LoadProfileReviewsTask extends AsyncTask<ReviewRequest, Integer, ProfileReviewResult> {
        @Override
        protected ProfileReviewResult doInBackground(ReviewRequest[] params) {
            ReviewRequest request = params[0];
            ArrayList<Comment> comments = new ArrayList<>();
            try {
                UserApi.queryBuyerReviews(request.userId, request.offset, comments);
            } catch (ApiErrors.ApiException2 e) {
                Log.e("UserProfileFragment", "error retrieving user profile", e);
                ProfileReviewResult result = new ProfileReviewResult();
                result.status = 1;
                result.request = request;
                result.reviews = null;
                return result;
            }

            //combine poster details (nick, avatar)
            ArrayList<Integer> posterIds = new ArrayList<>();
            for(Comment comment : comments) {
                if (!posterIds.contains(comment.getPosterId()) && comment.getPosterId() > 0) {
                    posterIds.add(comment.getPosterId());
                    Log.d("UserProfileFragment", "comment poster id:"+comment.getPosterId());
                }
            }
            if (posterIds.size() > 0) {
                ArrayList<Integer> missingIds = new ArrayList<>();
                // Posters missing from the local store are gathered, without repeats, for a single
                // server request.
                Hashtable<Integer, User> users = UserDao.queryUsersByIds(posterIds);
                for (Comment comment : comments) {
                    if (comment.getPosterId() > 0) {
                        User user = users.get(comment.getPosterId());
                        if (user == null) {
                            //not in local db
                            if (!missingIds.contains(comment.getPosterId())) {
                                missingIds.add(comment.getPosterId());
                            }
                        } else {
                            comment.setPosterNickname(user.getDisplayName());
                            comment.setPosterAvatar(user.getAvatar());
                        }
                    }
                }
                //get unknown user info from server
                if (missingIds.size() > 0) {
                    // If the server lookup fails, the comments keep their missing poster details,
                    // and the result is still reported with status 0.
                    try {
                        Hashtable<Integer, User> serverUsers = UserApi.listUsersByIds(missingIds);
                        for (Comment comment : comments) {
                            if (comment.getPosterId() > 0) {
                                User user = serverUsers.get(comment.getPosterId());
                                if (user != null) {
                                    comment.setPosterNickname(user.getDisplayName());
                                    comment.setPosterAvatar(user.getAvatar());
                                }
                            }
                        }
                    } catch (ApiErrors.ApiException2 e) {
                        Log.e("UserProfileFragment", "get user brief from server info failed", e);
                    }
                }
            }
            ProfileReviewResult result = new ProfileReviewResult();
            result.status = 0;
            result.request = request;
            result.reviews = comments;
            return result;
        }

        @Override
        protected void onPostExecute(ProfileReviewResult result) {
            // A null activity means the fragment is no longer attached, so its views are left
            // untouched.
            if (getActivity() == null) {
                return;
            }
            if (result.status == 0) {
                //add comments to user profile view
                for(Comment comment : result.reviews) {
                    OrderReviewListItemLayout view = new OrderReviewListItemLayout(getActivity());
                    view.setComment(comment);
                    sellerReviewLayout.addView(view);
                }
                // An empty first page hides the review list with INVISIBLE, which keeps its space,
                // but removes the divider with GONE. Any page with rows makes both visible.
                if (result.request.offset == 0 && result.reviews.size() <= 0) {
                    sellerReviewLayout.setVisibility(View.INVISIBLE);
                    reviewDividerView.setVisibility(View.GONE);
                } else {
                    sellerReviewLayout.setVisibility(View.VISIBLE);
                    reviewDividerView.setVisibility(View.VISIBLE);
                }
            }

        }


    }

}
