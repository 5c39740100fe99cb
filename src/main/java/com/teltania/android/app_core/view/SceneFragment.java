/*
 * Shows one scene of a site as a page: titles, a large scene image, an optional author credit,
 * labels, a comment count and a favorite star. The site and scene travel in the fragment's
 * argument bundle. newInstance writes them, onCreate reads them back and onCreateView uses both
 * fields to fill the inflated layout. Image loading is handed to the shared ImageLoader. Favorite
 * state lives in ContentFlags, so the star's click handler toggles it there and then records a
 * user event and an analytics event for the new state.
 */
package com.teltania.android.app_core.view;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.teltania.android.app_core.R;
import com.teltania.android.app_core.AppContext;
import com.teltania.android.app_core.sitemedia.AuthorAvatarSource;
import com.teltania.android.app_core.sitemedia.SceneImageSource;
import com.teltania.android.app_core.dao.AuthorDao;
import com.teltania.android.app_core.imageloader.ImageLoadListener;
import com.teltania.android.app_core.imageloader.ImageLoader;
import com.teltania.android.app_core.model.User;
import com.teltania.android.app_core.model.UserEvent;
import com.teltania.android.app_core.userevent.UserEventManager;
import com.teltania.android.app_core.util.AnalyticsEvents;
import com.teltania.android.app_core.util.DensityUtils;
import com.teltania.android.app_core.util.Logger;
import com.teltania.android.app_core.util.filter.ContentFlags;
import com.teltania.android.app_core.site.model.Author;
import com.teltania.android.app_core.site.model.Scene;
import com.teltania.android.app_core.site.model.Site;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.net.URL;
import java.util.Hashtable;

public class SceneFragment extends Fragment {
    private View recommendView;
    private View favoriteView;
    private TextView titleView;
    private TextView titleEnView;
    private ImageView sceneImageView;

    private TextView authorNameView;
    private ImageView authorImageView;
    private View authorLayout;

    private ImageView favoriteIconView;
    private View commentCountLayout;
    private TextView commentCountView;

    /**
     * Set only in onCreate from the arguments, and onCreateView reads both without null checks, so
     * the fragment must be created through newInstance.
     */
    private Scene scene;
    private Site site;

    /**
     * The keys "SITE" and "SCENE" must match the ones onCreate reads, and the bundle also lets the
     * system recreate the fragment with the same data.
     */
    public static SceneFragment newInstance(Site site, Scene scene) {
        SceneFragment fragment = new SceneFragment();
        Bundle args = new Bundle();
        args.putParcelable("SITE", site);
        args.putParcelable("SCENE", scene);
        fragment.setArguments(args);
        return fragment;
    }
    public SceneFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getArguments() is null when the fragment was made with the bare constructor and no
        // arguments were set, which would throw here.
        this.site = getArguments().getParcelable("SITE");
        this.scene = getArguments().getParcelable("SCENE");
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_scene, container, false);
        titleView = (TextView) view.findViewById(R.id.textViewTitle);
        titleEnView = (TextView) view.findViewById(R.id.textViewTitleEn);
        sceneImageView = (ImageView) view.findViewById(R.id.imageView);
        favoriteIconView = (ImageView) view.findViewById(R.id.imageViewFav);
        recommendView = view.findViewById(R.id.textViewRecommend);
        favoriteView = view.findViewById(R.id.textViewFavorite);

        authorNameView = (TextView) view.findViewById(R.id.textViewAuthor);
        authorImageView = (ImageView) view.findViewById(R.id.imageViewAuthor);
        authorLayout = view.findViewById(R.id.layoutAuthor);
        // Hidden up front so the credit stays out of the layout when the URL is empty or no author
        // is stored for it; only a found author shows it.
        authorLayout.setVisibility(View.GONE);

        // The recommend label follows the scene's own isFavorite flag, while the favorite label
        // below asks ContentFlags by type and id; the two checks are separate.
        if (scene.isFavorite()) {
            recommendView.setVisibility(View.VISIBLE);
        } else {
            recommendView.setVisibility(View.GONE);
        }

        if (ContentFlags.hasFavoriteLabel(scene.getType(), scene.getId())) {
            favoriteView.setVisibility(View.VISIBLE);
        } else {
            favoriteView.setVisibility(View.GONE);
        }

        // 显示版权作者信息
        if (!scene.getUrl().isEmpty()) {
            // The author is looked up by the scene URL, so scenes that share a URL share one
            // credit.
            Author author = AuthorDao.getInstance().loadAuthor(scene.getUrl());
            if (author != null) {
                authorLayout.setVisibility(View.VISIBLE);
                // The avatar is loaded at 60 dp square with no animation; the listener only logs
                // each download stage and does not change the view when loading fails.
                ImageLoader.LoadOptions fopt = new ImageLoader.LoadOptions();
                fopt.animate = false;
                fopt.width = DensityUtils.dpToPx(60);
                fopt.height = DensityUtils.dpToPx(60);
                fopt.scaleMode = 1;
                fopt.drawableType = 2;
                AuthorAvatarSource source = new AuthorAvatarSource(author);
                ImageLoader.getInstance().loadWithOptions(authorImageView, source, new ImageLoadListener() {
                    @Override
                    public void onLoadStart(URL url, File cache) {
                        Logger.log("SceneFragment", "onDownloadStart");
                    }

                    @Override
                    public void onDownloaded(URL url, File cache) {
                        Logger.log("SceneFragment", "onDownloadFinish");
                    }

                    @Override
                    public void onProgress(URL url, File cache, int progress, int total) {
                        Logger.log("SceneFragment", "onDownloadProgerss");
                    }

                    @Override
                    public void onError(URL url, File cache, String reason) {
                        Logger.log("SceneFragment", "onDownloadFail");
                    }
                }, fopt);
                authorNameView.setText(author.getName());
            }
        }

        titleView.setText(scene.getNameCn());
        titleEnView.setText(scene.getNameEn());

        View watermarkView = view.findViewById(R.id.imageViewWatermark);

        // The watermark is shown only when the site's rating is exactly 10; any other value hides
        // it.
        if (site.getRating() == 10) {
            watermarkView.setVisibility(View.VISIBLE);
        } else {
            watermarkView.setVisibility(View.GONE);
        }

        // 显示景点图像
        {
            // The scene image is requested at a fixed 480 by 640 pixels, not density scaled like
            // the avatar, with animation on and no listener.
            ImageLoader.LoadOptions fopt = new ImageLoader.LoadOptions();
            fopt.animate = true;
            fopt.width = 480;
            fopt.height = 640;
            fopt.scaleMode = 1;
            SceneImageSource source = new SceneImageSource(site, scene);
            ImageLoader.getInstance().loadWithOptions(sceneImageView, source, null, fopt);
        }

        View commentView = view.findViewById(R.id.layoutComment);
        ImageView commentImageView = (ImageView) view.findViewById(R.id.imageViewComment);
        commentCountLayout = view.findViewById(R.id.layoutNumComment);
        commentCountView = (TextView) view.findViewById(R.id.textViewNumComment);

        // The comment entry is shown only when app flag 12 is set; otherwise it is removed from
        // the layout.
        if (AppContext.getInstance().isFlagSet(12)) {
            commentView.setVisibility(View.VISIBLE);
            commentView.setClickable(true);
            commentView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
        } else {
            commentView.setVisibility(View.GONE);
        }

        {
            // The count comes from the app dispatcher, keyed by scene type and id.
            int numSites = AppContext.getInstance().getDispatcher().getCount(scene.getType(), scene.getId());

            if(numSites > 0) {
                int displayNum = numSites;
                // Caps the badge at two digits: a count of 150 shows "99", while 37 shows "37".
                if(numSites > 99) {
                    displayNum = 99;
                }
                commentCountView.setText(Integer.toString(displayNum));
                commentCountLayout.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE rather than GONE keeps the badge's space, so the layout does not shift
                // when the count is zero or below.
                commentCountLayout.setVisibility(View.INVISIBLE);
            }

        }

        // The star's first image comes from the stored favorite flag, and the click handler then
        // keeps the image and the flag in step.
        if (ContentFlags.isFavorite(scene.getType(), scene.getId())){
            favoriteIconView.setImageResource(R.drawable.icon_star_color_solid);
        } else {
            favoriteIconView.setImageResource(R.drawable.icon_star_white_hollow);
        }
        favoriteIconView.setClickable(true);
        favoriteIconView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // toggleFavorite returns the state after the flip, so true means the scene was
                // just added and false means it was just removed.
                boolean favorite = ContentFlags.toggleFavorite(scene.getType(), scene.getId());
                if(favorite) {
                    Toast.makeText(getActivity(), R.string.message_added_to_favorite, Toast.LENGTH_SHORT).show();
                    favoriteIconView.setImageResource(R.drawable.icon_star_color_solid);

                    // 记录收藏事件
                    User u = AppContext.getInstance().getUser();
                    // The event carries the scene type and id as its two targets, plus a map with
                    // the user id (0 when no user is signed in) and the new favorite value as a
                    // string.
                    UserEvent event = new UserEvent();
                    event.setEventName("favorite");
                    event.setTarget(scene.getType());
                    event.setTarget2(scene.getId());
                    Hashtable<String, Object> args = new Hashtable<String, Object> ();
                    args.put("user_id", u!= null ? u.getUserId() : 0);
                    args.put("favorite", "true");
                    event.setTarget3FromMap(args);
                    UserEventManager.getInstance().addEvent(event);
                } else {
                    Toast.makeText(getActivity(), R.string.message_removed_from_favorite, Toast.LENGTH_SHORT).show();
                    favoriteIconView.setImageResource(R.drawable.icon_star_white_hollow);

                    // 记录取消收藏事件
                    User u = AppContext.getInstance().getUser();
                    // Same event shape as the add branch but with "false" as the favorite value,
                    // so both directions share the event name "favorite".
                    UserEvent event = new UserEvent();
                    event.setEventName("favorite");
                    event.setTarget(scene.getType());
                    event.setTarget2(scene.getId());
                    Hashtable<String, Object> args = new Hashtable<String, Object> ();
                    args.put("user_id", u!= null ? u.getUserId() : 0);
                    args.put("favorite", "false");
                    event.setTarget3FromMap(args);
                    UserEventManager.getInstance().addEvent(event);
                }
                // Sends one analytics event per click, labeled "favorite" or "unfavorite" from the
                // returned state.
                MobclickAgent.onEvent(AppContext.getInstance().getApp(), AnalyticsEvents.siteSceneFavorite, favorite ? "favorite":"unfavorite");

            }
        });

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
}
