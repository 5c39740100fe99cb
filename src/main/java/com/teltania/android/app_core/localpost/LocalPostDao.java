/*
 * Keeps posts waiting for upload in SQLite across three tables: T_LOCAL_POST, plus image and audio
 * rows in T_LOCAL_POST_IMAGE and T_LOCAL_POST_AUDIO that point back through LOCAL_POST_ID.
 * insertPost writes a post and its children in one transaction. It reads each new LOCAL_ID back
 * with last_insert_rowid and writes it into the model objects. The read methods turn cursor rows
 * into model objects through readPost, readImage and readAudio, which find columns by name. The
 * update methods record remote keys and ids after upload, and deletePost removes children before
 * the parent in one transaction.
 */
package com.teltania.android.app_core.localpost;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.teltania.android.app_core.post.model.Post;
import com.teltania.android.app_core.post.model.PostAudio;
import com.teltania.android.app_core.post.model.PostImage;

import java.util.ArrayList;

/**
 * 本地保存的发帖、图片和音频的数据库读写
 */
public class LocalPostDao {
    /**
     * Handle supplied by the caller and used by every method; nothing here opens or closes it.
     */
    SQLiteDatabase database = null;

    public LocalPostDao(SQLiteDatabase database) {
        this.database = database;
    }

    /**
     * Maps the row the cursor is already positioned on, so callers must move the cursor first.
     * Columns are found by name, so the query must select all ten; getColumnIndex gives -1 for a
     * missing one. REMOTE_KEY is written as SQL null by insertPost and only filled in later by
     * updateImageRemoteKey.
     */
    protected PostImage readImage(Cursor cursor) {

        int imageLocalIdColIndex = cursor.getColumnIndex("LOCAL_ID");
        int localPostIdIdColIndex = cursor.getColumnIndex("LOCAL_POST_ID");
        int latColIndex = cursor.getColumnIndex("LAT");
        int lngColIndex = cursor.getColumnIndex("LNG");
        int remoteImageIdColIndex = cursor.getColumnIndex("REMOTE_KEY");
        int localFileNameColIndex = cursor.getColumnIndex("LOCAL_FILE_NAME");
        int localThumbnailFileNameColIndex = cursor.getColumnIndex("LOCAL_THUMBNAIL_FILE_NAME");
        int rotationColIndex = cursor.getColumnIndex("ROTATION");
        int widthColIndex = cursor.getColumnIndex("WIDTH");
        int heightColIndex = cursor.getColumnIndex("HEIGHT");

        PostImage image = new PostImage();
        image.setThumbnailUri(cursor.getString(localThumbnailFileNameColIndex));
        image.setImageUri(cursor.getString(localFileNameColIndex));
        image.setRotation( cursor.getInt(rotationColIndex));

        image.setLocalId(cursor.getInt(imageLocalIdColIndex));
        image.setRemoteKey(cursor.getString(remoteImageIdColIndex));
        image.setLatitude(cursor.getDouble(latColIndex));
        image.setLongitude(cursor.getDouble(lngColIndex));
        image.setLocalPostId(cursor.getInt(localPostIdIdColIndex));

        image.setWidth(cursor.getInt(widthColIndex));
        image.setHeight(cursor.getInt(heightColIndex));

        return image;

    }

    /**
     * Post, image and audio inserts all run inside the transaction begun here, so they commit
     * together at the end. As a side effect the caller's PostImage and PostAudio objects, and
     * finally the Post, get their new local ids.
     */
    public void insertPost(Post post) {
        database.beginTransaction();
        // LOCAL_ID is given as null so SQLite assigns the rowid. REMOTE_POST_ID is not listed and
        // keeps its default until updatePostRemoteId sets it.
        SQLiteStatement insertPostStmt = database.compileStatement("INSERT INTO T_LOCAL_POST (" +
                "LOCAL_ID," +
                "LAT, " +
                "LNG, " +
                "LOCATION_ACCURACY, " +
                "LOCATION_TS, " +
                "LOCATION, " +
                "POSTER_ID, " +
                "POSTER_NICK, " +
                "CONTENT, " +
                "PUBLISH_TIME, " +
                "CITY, " +
                "TYPE, " +
                "TAGS, " +
                "SITE_ID, " +
                "SCENE_ID" +
                ") VALUES (null,?,?,?,?,?,?,?,?,?,?,?,?,?,?);");
        insertPostStmt.clearBindings();
        insertPostStmt.bindDouble(1, post.getLatitude());
        insertPostStmt.bindDouble(2, post.getLongitude());
        insertPostStmt.bindDouble(3, post.getLocationAccuracy());
        insertPostStmt.bindLong(4, post.getLocationTs());
        // SQLiteStatement.bindString rejects null, so each nullable text field is swapped for an
        // empty string first; such fields later read back as "" rather than null.
        String location = "";
        if (post.getAddress() != null)
            location = post.getAddress();
        insertPostStmt.bindString(5, location);
        insertPostStmt.bindLong(6, post.getPosterId());
        String posterNick = "";
        if (post.getPosterNickname() != null)
            posterNick = post.getPosterNickname();
        insertPostStmt.bindString(7, posterNick);
        String content = "";
        if (post.getContent() != null)
            content = post.getContent();
        insertPostStmt.bindString(8, content);
        insertPostStmt.bindLong(9, post.getTimestamp());
        String city = "";
        if (post.getCity() != null)
            city = post.getCity();
        insertPostStmt.bindString(10, city);
        insertPostStmt.bindLong(11, post.getType());
        String tags = "";
        if (post.getTags() != null)
            tags = post.getTags();
        insertPostStmt.bindString(12, tags);
        insertPostStmt.bindLong(13, post.getSiteId());
        insertPostStmt.bindLong(14, post.getSceneId());
        insertPostStmt.execute();
        insertPostStmt.close();

        // get postId
        int localPostId = 0;
        // last_insert_rowid is per connection and refers to the insert just executed, so it must
        // be read before any other insert. Selecting it FROM the table yields one identical row
        // per table row, so only the first is used. localPostId stays 0 if no row comes back.
        Cursor cursor = database.rawQuery("select last_insert_rowid() from T_LOCAL_POST", null);
        if (cursor.moveToFirst()) {
            localPostId = cursor.getInt(0);
        }
        cursor.close();

        ArrayList<PostImage> images = post.getImages();
        // An empty or null image list skips the block. The statement is compiled once and reused,
        // with bindings cleared for each image, and REMOTE_KEY starts as SQL null.
        if (images != null && images.size() > 0) {
            // 保存发帖的照片
            SQLiteStatement imageStmt = database.compileStatement("INSERT INTO T_LOCAL_POST_IMAGE (" +
                    "LOCAL_ID, " +
                    "LOCAL_POST_ID, " +
                    "LAT, " +
                    "LNG, " +
                    "REMOTE_KEY, " +
                    "LOCAL_FILE_NAME, " +
                    "LOCAL_THUMBNAIL_FILE_NAME, " +
                    "ROTATION, " +
                    "WIDTH, " +
                    "HEIGHT" +
                    ") VALUES (null,?,?,?,null,?,?,?,?,?);");
            for (PostImage image : images) {
                imageStmt.clearBindings();
                imageStmt.bindLong(1, localPostId);
                imageStmt.bindDouble(2, image.getLatitude());
                imageStmt.bindDouble(3, image.getLongitude());
                String localFileName = image.getImageUri();
                // Unlike the post's text fields, image and thumbnail names are bound without a
                // null check, so both must be set on every image.
                imageStmt.bindString(4, localFileName);
                imageStmt.bindString(5, image.getThumbnailUri());
                imageStmt.bindLong(6, image.getRotation());
                imageStmt.bindLong(7, image.getWidth());
                imageStmt.bindLong(8, image.getHeight());
                imageStmt.execute();

                int localImageId = 0;
                // Read straight after each execute because the next image insert overwrites
                // last_insert_rowid.
                cursor = database.rawQuery("select last_insert_rowid() from T_LOCAL_POST_IMAGE", null);
                if (cursor.moveToFirst()) {
                    localImageId = cursor.getInt(0);
                }
                cursor.close();

                // Written back so the upload step can later pass this id to updateImageRemoteKey.
                image.setLocalId(localImageId);
            }
            imageStmt.close();
        }

        PostAudio audio = post.getAudio();
        // Only one audio row is written per post, and getAudio reads only the first match.
        if (audio != null) {
            SQLiteStatement stmt = database.compileStatement("INSERT INTO T_LOCAL_POST_AUDIO (" +
                    "LOCAL_ID, " +
                    "LOCAL_POST_ID," +
                    "REMOTE_KEY, " +
                    "LOCAL_FILE_NAME," +
                    "LENGTH" +
                    ") VALUES (null,?,null,?,?);");
            stmt.clearBindings();
            stmt.bindDouble(1, localPostId);
            // The audio URI is bound without a null check, so it must be set.
            stmt.bindString(2, audio.getUri());
            stmt.bindLong(3, audio.getAudioLength());
            stmt.execute();
            stmt.close();

            // get audio local_id
            int localAudioId = 0;
            cursor = database.rawQuery("select last_insert_rowid() from T_LOCAL_POST_AUDIO", null);
            if (cursor.moveToFirst()) {
                localAudioId = cursor.getInt(0);
            }
            cursor.close();
            // Written back for updateAudioRemoteKey, as with images.
            audio.setLocalId(localAudioId);
        }

        // Marking success before endTransaction makes the inserts commit; ending without it would
        // roll them back.
        database.setTransactionSuccessful();
        database.endTransaction(); // 提交数据库操作

        // The post's id is set only after commit; PostHelper then hands it to the upload worker.
        post.setLocalId(localPostId);

    }

    /**
     * 更新发帖已上传的音频remote key
     */
    public void updateAudioRemoteKey(int localAudioId, String remoteKey) {
        // Matches on the audio row's LOCAL_ID. If no row has that id, nothing changes and no error
        // is raised.
        ContentValues values = new ContentValues();
        values.put("REMOTE_KEY", remoteKey);
        database.update("T_LOCAL_POST_AUDIO", values, "LOCAL_ID=?", new String[]{Integer.toString(localAudioId)});
    }

    /**
     * 更新发帖已上传的图片remote key
     */
    public void updateImageRemoteKey(int localImageId, String remoteKey) {
        ContentValues values = new ContentValues();
        values.put("REMOTE_KEY", remoteKey);
        // Same pattern as the audio update, against the image table.
        database.update("T_LOCAL_POST_IMAGE", values, "LOCAL_ID=?", new String[]{Integer.toString(localImageId)});
    }

    /**
     * Stores the server id in REMOTE_POST_ID. readPost copies this into Post.setId, and
     * PostHelper.removeUploadedPosts treats an id above 0 as already uploaded.
     */
    public void updatePostRemoteId(int localPostId, int remoteId) {
        ContentValues values = new ContentValues();
        values.put("REMOTE_POST_ID", remoteId);
        database.update("T_LOCAL_POST", values, "LOCAL_ID=?", new String[]{Integer.toString(localPostId)});
    }

    /**
     * Returns an empty list when the table is empty, because isAfterLast is true on an empty
     * cursor. No ORDER BY is given. Each post then costs two more queries, one for its images and
     * one for its audio.
     */
    public ArrayList<Post> getAllPosts() {
        String sql = "SELECT * FROM T_LOCAL_POST ";
        Cursor cursor = database.rawQuery(sql, null);
        ArrayList<Post> posts = new ArrayList<Post>();
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Post post = readPost(cursor);
            post.setImages(getImages(post.getLocalId()));
            post.setAudio(getAudio(post.getLocalId()));
            posts.add(post);
            cursor.moveToNext();
        }
        cursor.close();

        return posts;
    }

    /**
     * Returns null when the post has no audio row. If there are several rows, only the first is
     * read.
     */
    public PostAudio getAudio(int localPostId) {
        String table = "T_LOCAL_POST_AUDIO";
        String[] columns = null;
        String selection = "LOCAL_POST_ID = ? ";
        String selectionArgs[] = {Integer.toString(localPostId)};

        Cursor cursor = database.query(table, columns, selection, selectionArgs, null, null, null);
        cursor.moveToFirst();
        PostAudio audio = null;
        if (!cursor.isAfterLast()) {
            audio = readAudio(cursor);
        }
        cursor.close();
        return audio;
    }

    /**
     * Images and audio are not filled here. getAllPosts adds them, but getPost does not.
     */
    protected Post readPost(Cursor cursor) {
        int localIdColIndex = cursor.getColumnIndex("LOCAL_ID");
        int latColIndex = cursor.getColumnIndex("LAT");
        int lngColIndex = cursor.getColumnIndex("LNG");
        int accuracyColIndex = cursor.getColumnIndex("LOCATION_ACCURACY");
        int tsColIndex = cursor.getColumnIndex("LOCATION_TS");
        int locationColIndex = cursor.getColumnIndex("LOCATION");
        int posterIdColIndex = cursor.getColumnIndex("POSTER_ID");
        int posterNickColIndex = cursor.getColumnIndex("POSTER_NICK");
        int publishTimeColIndex = cursor.getColumnIndex("PUBLISH_TIME");
        int contentColIndex = cursor.getColumnIndex("CONTENT");
        int postIdColIndex = cursor.getColumnIndex("REMOTE_POST_ID");
        int cityColIndex = cursor.getColumnIndex("CITY");
        int typeColIndex = cursor.getColumnIndex("TYPE");
        int tagColIndex = cursor.getColumnIndex("TAGS");
        int siteIdColIndex = cursor.getColumnIndex("SITE_ID");
        int sceneIdColIndex = cursor.getColumnIndex("SCENE_ID");

        Post post = new Post();
        post.setLocalId(cursor.getInt(localIdColIndex));
        post.setLatitude(cursor.getDouble(latColIndex));
        post.setLongitude(cursor.getDouble(lngColIndex));
        post.setLocationAccuracy(cursor.getDouble(accuracyColIndex));
        post.setLocationTs(cursor.getLong(tsColIndex));
        post.setAddress(cursor.getString(locationColIndex));
        post.setPosterId(cursor.getInt(posterIdColIndex));
        post.setPosterNickname(cursor.getString(posterNickColIndex));
        post.setTimestamp(cursor.getLong(publishTimeColIndex));
        post.setContent(cursor.getString(contentColIndex));
        // REMOTE_POST_ID becomes the post's id; PostHelper compares this against 0 to tell
        // uploaded posts apart.
        post.setId(cursor.getInt(postIdColIndex));
        post.setCity(cursor.getString(cityColIndex));
        post.setType(cursor.getInt(typeColIndex));
        post.setTags(cursor.getString(tagColIndex));
        post.setSiteId(cursor.getInt(siteIdColIndex));
        post.setSceneId(cursor.getInt(sceneIdColIndex));

        return post;
    }

    /**
     * Never returns null; a post with no images gives an empty list.
     */
    public ArrayList<PostImage> getImages(int localPostId) {
        ArrayList<PostImage> images = new ArrayList<PostImage>();

        String table = "T_LOCAL_POST_IMAGE";
        String[] columns = null;
        String selection = "LOCAL_POST_ID = ? ";
        String selectionArgs[] = {Integer.toString(localPostId)};

        Cursor cursor = database.query(table, columns, selection, selectionArgs, null, null, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            PostImage image = readImage(cursor);
            images.add(image);
            cursor.moveToNext();
        }
        cursor.close();
        return images;
    }

    /**
     * Expects the cursor on a T_LOCAL_POST_AUDIO row with all five columns selected.
     */
    protected PostAudio readAudio(Cursor cursor) {
        int audioLocalIdColIndex = cursor.getColumnIndex("LOCAL_ID");
        int localPostIdIdColIndex = cursor.getColumnIndex("LOCAL_POST_ID");
        int remoteAudioIdColIndex = cursor.getColumnIndex("REMOTE_KEY");
        int localFileNameColIndex = cursor.getColumnIndex("LOCAL_FILE_NAME");
        int lengthColIndex = cursor.getColumnIndex("LENGTH");

        PostAudio audio = new PostAudio();
        audio.setLocalId(cursor.getInt(audioLocalIdColIndex));
        audio.setLocalPostId(cursor.getInt(localPostIdIdColIndex));
        audio.setRemoteKey(cursor.getString(remoteAudioIdColIndex));
        audio.setUri(cursor.getString(localFileNameColIndex));
        audio.setAudioLength(cursor.getInt(lengthColIndex));
        return audio;
    }

    /**
     * Deletes by local id alone, so the post must carry the id from insertPost or a read. Child
     * rows go first, then the post row, all in one transaction so a partial delete is not
     * committed.
     */
    public void deletePost(Post post) {
        database.beginTransaction();
        SQLiteStatement stmt = database.compileStatement("DELETE FROM T_LOCAL_POST_IMAGE WHERE LOCAL_POST_ID = ?");
        stmt.clearBindings();
        stmt.bindLong(1, post.getLocalId());
        stmt.execute();
        stmt.close();

        stmt = database.compileStatement("DELETE FROM T_LOCAL_POST_AUDIO WHERE LOCAL_POST_ID = ?");
        stmt.clearBindings();
        stmt.bindLong(1, post.getLocalId());
        stmt.execute();
        stmt.close();

        stmt = database.compileStatement("DELETE FROM T_LOCAL_POST WHERE LOCAL_ID = ?");
        stmt.clearBindings();
        stmt.bindLong(1, post.getLocalId());
        stmt.execute();
        stmt.close();

        database.setTransactionSuccessful();
        database.endTransaction();
    }

    public Post getPost(int localPostId) {
        // localPostId is an int, so it is concatenated into the SQL without quoting.
        String sql = "SELECT * FROM T_LOCAL_POST WHERE LOCAL_ID = " + localPostId;
        Cursor cursor = database.rawQuery(sql, null);
        ArrayList<Post> posts = new ArrayList<Post>();
        cursor.moveToFirst();
        Post post = null;
        // The break means at most one row is read. The result is null when no post has that
        // LOCAL_ID, and it carries no images or audio.
        while (!cursor.isAfterLast()) {
            post = readPost(cursor);
            break;
        }
        cursor.close();

        return post;
    }
}
