package com.teltania.android.app_core.map;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.PagerAdapter;

import com.teltania.android.app_core.adapter.listadapter.AbstractViewHolder;
import com.teltania.android.app_core.map.scene.DisabledSceneViewHolder;
import com.teltania.android.app_core.map.scene.SceneActionListener;
import com.teltania.android.app_core.map.scene.SceneViewHolder;
import com.teltania.android.app_core.sceneaudio.SceneAudioManager;
import com.teltania.android.app_core.site.model.Scene;

import java.util.ArrayList;

/**
 * Pages of the map's scene pager: a SceneViewHolder for an enabled scene, a DisabledSceneViewHolder
 * for a locked one. Each page reports its actions to the listener given with the scenes and to the
 * pager; enabled pages also follow the audio events of the manager while they are shown.
 */
public class ScenePagerAdapter extends PagerAdapter {
    FragmentManager fragmentManager;
    SceneAudioManager audioManager = null;
    ArrayList<Scene> scenes = new ArrayList<>();
    ArrayList<SceneActionListener> actionListeners = new ArrayList<>();

    public ScenePagerAdapter(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    public void setListener(SceneAudioManager manager) {
        this.audioManager = manager;
    }

    /**
     * The caller's list is kept, not copied, so the pager can compare it by reference.
     */
    public void setScenes(ArrayList<Scene> scenes, SceneActionListener listener) {
        this.scenes = scenes;
        if (listener != null && !actionListeners.contains(listener)) {
            actionListeners.add(listener);
        }
    }

    public void setViewPager(MapSceneViewPager viewPager) {
        actionListeners.add(viewPager);
    }

    public ArrayList<Scene> getScenes() {
        return scenes;
    }

    public Scene getScene(int index) {
        return scenes.get(index);
    }

    @Override
    public int getCount() {
        return scenes.size();
    }

    // Every page is rebuilt when the data changes, so a scene's lock state shows at once.
    @Override
    public int getItemPosition(@NonNull Object object) {
        return POSITION_NONE;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        Scene scene = scenes.get(position);
        AbstractViewHolder<Scene> holder;
        if (scene.isEnabled()) {
            SceneViewHolder sceneHolder = new SceneViewHolder(container.getContext());
            sceneHolder.addListeners(actionListeners);
            if (audioManager != null) {
                audioManager.addListener(sceneHolder);
            }
            holder = sceneHolder;
        } else {
            DisabledSceneViewHolder disabledHolder = new DisabledSceneViewHolder(container.getContext());
            disabledHolder.addListeners(actionListeners);
            holder = disabledHolder;
        }
        holder.setData(scene);
        container.addView(holder.getView());
        return holder;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        AbstractViewHolder<?> holder = (AbstractViewHolder<?>) object;
        container.removeView(holder.getView());
        if (audioManager != null && holder instanceof SceneViewHolder) {
            audioManager.removeListener((SceneViewHolder) holder);
        }
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return ((AbstractViewHolder<?>) object).getView() == view;
    }
}
