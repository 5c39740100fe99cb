/*
 * Modal picker that lays out up to nine scene thumbnails in a grid and reports which one the user
 * taps. showPicker builds the dialog, fills the grid through showScenes and shows it. A tap
 * dismisses the dialog and passes the list, the index and the scene to onScenePicked. The no-match
 * button, the back key and touches outside cancel it instead, which runs through the
 * OnCancelListener to onPickCancelled with the same list.
 */
package com.teltania.android.app_core.scenematch;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Point;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.gridlayout.widget.GridLayout;

import com.teltania.android.app_core.R;
import com.teltania.android.app_core.imageloader.ImageLoader;
import com.teltania.android.app_core.site.model.Scene;
import com.teltania.android.app_core.site.model.Site;
import com.teltania.android.app_core.sitemedia.SceneThumbnailSource;
import com.teltania.android.app_core.util.DensityUtils;

import java.util.List;

public class SceneScanMatchPickerDialog extends Dialog {
    /**
     * Called for both outcomes; when it is null, picks and cancels are ignored.
     */
    ScenePickListener listener = null; // 点击选择回调
    Site site = null;
    /**
     * Set by showScenes; onPickCancelled receives null if the dialog is cancelled before any
     * scenes have been shown.
     */
    List<Scene> scenes = null; // 候选景点

    GridLayout imageGrid = null; // 候选图像的表格
    TextView titleView; // 候选对话框的标题
    TextView suggestOnlineView = null; // 提示文字，由 setSuggestOnlineVisible 控制显示
    Button noMatchButton = null; // 没有匹配项

    // 景点选择回调
    //  取消时将候选景点列表传给上层
    public interface ScenePickListener {
        void onScenePicked(List<Scene> scenes, int index, Scene scene);
        void onPickCancelled(List<Scene> scenes);
    }

    /**
     * Views are looked up right after setContentView, so the layout must contain all four ids. The
     * visibility of the suggestion text is left to setSuggestOnlineVisible.
     */
    public SceneScanMatchPickerDialog(Context context, Site site, ScenePickListener listener, String title, String noMatchAction) {
        super(context, R.style.SceneScanMatchPickerDialog);
        setContentView(R.layout.layout_scene_scan_match_picker_dialog);

        this.listener = listener;
        this.site = site;

        this.titleView = findViewById(R.id.textViewTitle);
        this.titleView.setText(title);

        this.noMatchButton = findViewById(R.id.buttonNoMatch);
        this.noMatchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Calls cancel() rather than dismiss(), so the OnCancelListener fires and the
                // listener hears onPickCancelled.
                cancel();
            }
        });
        this.noMatchButton.setText(noMatchAction);

        this.suggestOnlineView = findViewById(R.id.textViewSuggestOnline);

        this.imageGrid = findViewById(R.id.layoutImageGrid);

        setCancelable(true);
        setCanceledOnTouchOutside(true);
        setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (SceneScanMatchPickerDialog.this.listener != null) {
                    SceneScanMatchPickerDialog.this.listener.onPickCancelled(scenes);
                }
            }
        });
    }

    // 显示一个景点选择对话框
    static public SceneScanMatchPickerDialog showPicker(Context context, Site site, List<Scene> scenes, ScenePickListener listener, String title, String noMatchAction) {
        SceneScanMatchPickerDialog dialog = new SceneScanMatchPickerDialog(context, site, listener, title, noMatchAction);
        // Scenes are added before show, so the grid is already filled on first display.
        dialog.showScenes(scenes);
        dialog.show();
        return dialog;
    }

    // 设置是否显示 suggestOnlineView
    public void setSuggestOnlineVisible(boolean v) {
        if (v) {
            this.suggestOnlineView.setVisibility(View.VISIBLE);
        }
        else {
            this.suggestOnlineView.setVisibility(View.GONE);
        }
    }

    // 显示景点缩略图（仅缩略图）
    public void showScenes(List<Scene> scenes) {
        this.scenes = scenes;
        imageGrid.removeAllViews();

        int gap = DensityUtils.dpToPx(2f);

        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        Point size = new Point();
        Display display = wm.getDefaultDisplay();
        display.getSize(size);
        int screenWidth = size.x;

        // Square cell size is derived from the screen width. Three columns use width/3 - 50, so
        // 1080 px gives 310 px; two use width/2 - 50 (490); a single scene uses width - 150 (930).
        int imageHeight = screenWidth / 3;
        imageHeight = imageHeight - 50;

        // The column count follows the list size, and an empty list falls into the three-column
        // case and adds no images.
        if (scenes.size() == 2) {
            imageHeight = screenWidth / 2;
            imageHeight = imageHeight - 50;
            imageGrid.setColumnCount(2);
        }
        else if (scenes.size() == 1) {
            imageHeight = screenWidth;
            imageHeight = imageHeight - 150;

            imageGrid.setColumnCount(1);
        }    else {
            imageGrid.setColumnCount(3);
        }

        // 最多显示9张图片
        ImageLoader.LoadOptions loadOptions = new ImageLoader.LoadOptions();
        // One options object, sized to the cell, is shared by every thumbnail request.
        loadOptions.width = imageHeight;
        loadOptions.height = imageHeight;
        // Scenes beyond the ninth stay in the list passed to the listener but get no thumbnail.
        for (int i = 0; i < scenes.size() && i < 9; i++) {
            Scene scene = scenes.get(i);

            ImageView imageView = new ImageView(this.getContext());
            GridLayout.LayoutParams params = new GridLayout.LayoutParams();
            params.width = imageHeight;
            params.height = imageHeight;
            params.setMargins(gap, gap, gap, gap);
            imageView.setLayoutParams(params);

            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setBackgroundColor(0xFF808080);

            imageView.setClickable(true);
            // The click handler reads the index and the scene back from these tags.
            imageView.setTag(R.id.tag_itemholder, i);
            imageView.setTag(R.id.tag_viewholder, scene);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // dismiss() does not trigger the OnCancelListener, so a pick reports only
                    // onScenePicked.
                    dismiss();
                    if (listener != null) {
                        listener.onScenePicked(SceneScanMatchPickerDialog.this.scenes, (Integer)v.getTag(R.id.tag_itemholder), (Scene)v.getTag(R.id.tag_viewholder));
                    }
                }
            });
            imageGrid.addView(imageView);
            // Each thumbnail is loaded through ImageLoader with the cell-sized options; the grey
            // background shows wherever no image is drawn.
            SceneThumbnailSource source = new SceneThumbnailSource(site, scene);
            ImageLoader.getInstance().loadWithOptions(imageView, source,
                    null,
                    loadOptions);
        }
    }
}
