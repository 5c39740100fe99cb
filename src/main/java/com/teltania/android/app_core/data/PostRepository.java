package com.teltania.android.app_core.data;

import com.teltania.android.app_core.data.storage.StorageException;
import com.teltania.android.app_core.post.model.Post;
import com.teltania.android.app_core.util.FileUtils;
import com.teltania.android.app_core.util.PostFiles;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Posts kept on the device for offline reading (the JSON files in PostFiles.getPostOfflineDir()).
 */
public class PostRepository {
    public static final int PAGE_SIZE = 20;

    /**
     * Adds to posts the next page of stored posts of the city, newest first, starting after the
     * first `page` posts (the number already loaded). Returns true when more posts remain.
     */
    public static boolean loadCityPosts(String city, int page, ArrayList<Post> posts) throws StorageException {
        ArrayList<Post> cityPosts = new ArrayList<>();
        File[] files = PostFiles.getPostOfflineDir().listFiles();
        if (files != null) {
            for (File file : files) {
                if (!file.isFile() || !file.getName().endsWith(".json")) {
                    continue;
                }
                try {
                    Post post = Post.fromJson(new JSONObject(FileUtils.readText(file)));
                    if (city != null && city.equals(post.getCity())) {
                        cityPosts.add(post);
                    }
                } catch (IOException | JSONException e) {
                    throw new StorageException("error reading " + file.getName(), e);
                }
            }
        }
        Collections.sort(cityPosts, new Comparator<Post>() {
            @Override
            public int compare(Post o1, Post o2) {
                return Long.compare(o2.getTimestamp(), o1.getTimestamp());
            }
        });
        int start = Math.max(page, 0);
        int end = Math.min(start + PAGE_SIZE, cityPosts.size());
        for (int i = start; i < end; i++) {
            posts.add(cityPosts.get(i));
        }
        return end < cityPosts.size();
    }
}
