/*
 * Fills a list row of up to three scene tiles for one site, each with a thumbnail, title, optional
 * category, a tappable action button and two badge views. createView collects the three views of
 * each kind into parallel lists indexed by slot 0 to 2, and setData writes scenes into those slots
 * in order. Tiles and thumbnails are rebuilt only when the site or the ordered scene ids change,
 * while the badges are recomputed on every setData. A tap on an action button reports the site of
 * the most recently bound data together with the scene stored in that button's tag.
 */
package com.teltania.android.app_core.site.layout;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltania.android.app_core.R;
import com.teltania.android.app_core.adapter.listadapter.AbstractViewHolder;
import com.teltania.android.app_core.imageloader.ImageLoader;
import com.teltania.android.app_core.site.model.Scene;
import com.teltania.android.app_core.site.model.Site;
import com.teltania.android.app_core.sitemedia.SceneThumbnailSource;
import com.teltania.android.app_core.util.filter.ContentFlags;
import com.teltania.android.app_core.view.KDRecommendView;
import com.teltania.android.app_core.view.KDRightBottomStripeView;

import java.util.ArrayList;

public class SceneRowViewHolder extends AbstractViewHolder<SceneRowViewHolder.SceneRowData> {


    public static interface OnSceneClickListener
    {
        public void onSceneClick(Site site, Scene scene);
    }

    /**
     * Receives action-button taps; while it is null, taps are ignored.
     */
    OnSceneClickListener listener = null;
    /**
     * Parallel lists filled in createView with exactly three entries each; index i in every list
     * belongs to the same tile, so setData can update slot i in all of them together.
     */
    ArrayList<View> layouts;
    ArrayList<ImageView> thumbnails;
    ArrayList<TextView> titles;
    ArrayList<TextView> categories;
    ArrayList<ImageButton> actions;

    ArrayList<KDRecommendView> recommends;
    ArrayList<KDRightBottomStripeView> checkIns;

    public SceneRowViewHolder(Context context) {
        super(context);
    }

    public static class SceneRowData
    {
        public ArrayList<Scene> scenes;
        public boolean hideCategory=true;
        public Site site;
    }



    public void setListener(OnSceneClickListener listener)
    {
        this.listener=listener;
    }

    /**
     * Last bound row data, compared against the next setData to skip reloading, and read by the
     * click handlers to get the site.
     */
    SceneRowData data=null;

    /**
     * Requires createView to have run and a non-null data with a non-null site and scene list;
     * scenes past the third are ignored.
     */
    @Override
    public void setData(SceneRowData data) {
        // A rebuild is needed on the first bind, when the site id or scene count changes, or when
        // any scene id differs at the same position; e.g. ids [4,7,9] followed by [4,9,7] rebuild,
        // while the same ids with new flags only refresh the badges.
        boolean needUpdate=false;
        if (this.data==null || this.data.site.getSiteId()!=data.site.getSiteId()
                || this.data.scenes.size()!=data.scenes.size()) needUpdate=true;
        else
        {
            for(int i=0; i<this.data.scenes.size(); i++)
            {
                if (this.data.scenes.get(i).getId()!= data.scenes.get(i).getId())
                {
                    needUpdate=true;
                    break;
                }
            }
        }

        // Stored before the rebuild so the click handlers already see the new site.
        this.data = data;
        if (needUpdate) {

            // Thumbnails are square and a third of the screen width; e.g. a 1080-pixel-wide
            // display gives 360 by 360, and 300 is used when no window manager is available.
            int width = 300;
            WindowManager wm = (WindowManager) getContext().getSystemService(getContext().WINDOW_SERVICE);
            if (wm != null) {
                Point size = new Point();
                wm.getDefaultDisplay().getSize(size);
                width = size.x / 3;
            }

            int index = 0;
            for (index = 0; index < data.scenes.size() && index < 3; index++) {
                Scene scene = data.scenes.get(index);
                layouts.get(index).setVisibility(View.VISIBLE);

                titles.get(index).setText(scene.getNameCn());
                // The category shows only when the scene has one, the row allows categories and
                // the site is a favorite; otherwise the view becomes INVISIBLE, so its space in
                // the tile is kept.
                if (TextUtils.isEmpty(scene.getCategory()) || data.hideCategory || !data.site.isFavorite()) {
                    categories.get(index).setVisibility(View.INVISIBLE);
                } else {
                    categories.get(index).setText(scene.getCategory());
                    categories.get(index).setVisibility(View.VISIBLE);
                }
                // This tag is what the click handler reads to know which scene was tapped.
                actions.get(index).setTag(scene);

                thumbnails.get(index).setTag(scene);
                // Clears the previous scene's picture before the loader fills this view, so a
                // reused row does not keep the old image.
                thumbnails.get(index).setImageBitmap(null);

                ImageLoader.LoadOptions options = new ImageLoader.LoadOptions();
                options.animate = true;
                options.width = width;
                options.height = width;
                options.scaleMode = 1;

                SceneThumbnailSource source = new SceneThumbnailSource(data.site, scene);
                ImageLoader.getInstance().loadWithOptions(thumbnails.get(index), source, null, options);
            }
            // Slots without a scene are made INVISIBLE rather than GONE, so a row with one or two
            // scenes keeps the three-column spacing; e.g. two scenes leave only slot 2 invisible.
            for (; index < 3; index++) {
                layouts.get(index).setVisibility(View.INVISIBLE);
            }
        }
        // Runs on every bind, so badge changes appear without reloading thumbnails. The first
        // badge checks ContentFlags.isVisible before scene.isFavorite, so a scene that passes both
        // shows the blue label; the second badge depends only on ContentFlags.isFavorited.
        for(int i=0; i<data.scenes.size() && i<3; i++)
        {
            Scene scene = data.scenes.get(i);
            if (ContentFlags.isVisible(scene.getType(), scene.getId()))
            {
                recommends.get(i).setText("收藏");
                recommends.get(i).setTextColor(Color.WHITE);
                recommends.get(i).setBackgroundColor(0xff00b3ff);
                recommends.get(i).setVisibility(View.VISIBLE);
            }
            else if (scene.isFavorite())
            {
                recommends.get(i).setText("推荐");
                recommends.get(i).setTextColor(Color.DKGRAY);
                recommends.get(i).setBackgroundColor(Color.YELLOW);
                recommends.get(i).setVisibility(View.VISIBLE);
            }
            else
            {
                recommends.get(i).setVisibility(View.GONE);
            }
            if (ContentFlags.isFavorited(scene.getType(), scene.getId()))
            {
                checkIns.get(i).setText("签到");
                checkIns.get(i).setTextColor(Color.WHITE);
                checkIns.get(i).setBackgroundColor(0xff8080ff);
                checkIns.get(i).setVisibility(View.VISIBLE);
            }
            else
            {
                checkIns.get(i).setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected View createView(Context context) {

        ViewGroup root =(ViewGroup)  LayoutInflater.from(context).inflate(R.layout.layout_listitem_scene_list_scene_row, null);
        layouts = new ArrayList<View>();
        layouts.add(root.findViewById(R.id.layoutScene1));
        layouts.add(root.findViewById(R.id.layoutScene2));
        layouts.add(root.findViewById(R.id.layoutScene3));
        thumbnails = new ArrayList<ImageView>();
        thumbnails.add((ImageView)root.findViewById(R.id.imageViewSceneThumbnail1));
        thumbnails.add((ImageView)root.findViewById(R.id.imageViewSceneThumbnail2));
        thumbnails.add((ImageView)root.findViewById(R.id.imageViewSceneThumbnail3));
        titles = new ArrayList<TextView>();
        titles.add((TextView)root.findViewById(R.id.textViewTitle1));
        titles.add((TextView)root.findViewById(R.id.textViewTitle2));
        titles.add((TextView)root.findViewById(R.id.textViewTitle3));
        categories = new ArrayList<TextView>();
        categories.add((TextView)root.findViewById(R.id.textViewCategory1));
        categories.add((TextView)root.findViewById(R.id.textViewCategory2));
        categories.add((TextView)root.findViewById(R.id.textViewCategory3));
        actions = new ArrayList<ImageButton>();
        actions.add((ImageButton)root.findViewById(R.id.imageViewAction1));
        actions.add((ImageButton)root.findViewById(R.id.imageViewAction2));
        actions.add((ImageButton)root.findViewById(R.id.imageViewAction3));
        // All three action buttons get the same handler; a tag that is missing or is not a Scene,
        // as in a slot that was never filled, makes the tap do nothing.
        for(int i=0; i<actions.size(); i++)
        {
            actions.get(i).setClickable(true);
            actions.get(i).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v.getTag()!=null && v.getTag() instanceof Scene)
                    {
                        // Reads the data field at tap time, so the site reported is the one from
                        // the latest setData, not the one bound when the handler was created.
                        if (listener!=null) listener.onSceneClick(data.site, (Scene)v.getTag());
                    }
                }
            });
        }
        // Badge views are collected per slot in the same order as the tiles, so index i matches
        // scene i.
        recommends = new ArrayList<>();
        recommends.add((KDRecommendView)root.findViewById(R.id.imageViewRecommend1));
        recommends.add((KDRecommendView)root.findViewById(R.id.imageViewRecommend2));
        recommends.add((KDRecommendView)root.findViewById(R.id.imageViewRecommend3));
        checkIns = new ArrayList<>();
        checkIns.add((KDRightBottomStripeView)root.findViewById(R.id.imageViewCheckIn1));
        checkIns.add((KDRightBottomStripeView)root.findViewById(R.id.imageViewCheckIn2));
        checkIns.add((KDRightBottomStripeView)root.findViewById(R.id.imageViewCheckIn3));
        return root;
    }
}
