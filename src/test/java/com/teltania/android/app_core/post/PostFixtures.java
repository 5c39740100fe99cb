/*
 * Holds the helpers the post tests share. login runs the e-mail code sign-in against the backend
 * Store. picture writes small PNG files, and the Gallery ContentProvider fakes MediaStore from the
 * static GALLERY rows while recording inserts and updates in SAVED and SAVED_VALUES. collect,
 * shown and boxes search the view tree, pick drives the picture picker, and upload runs
 * PostUploadWorker directly. gallery() must be called before the app queries or writes MediaStore:
 * it clears all three static lists, adds the rows, registers the provider under
 * MediaStore.AUTHORITY and registers output streams for the first three inserted rows.
 */
package com.teltania.android.app_core.post;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.testing.TestListenableWorkerBuilder;

import com.teltania.android.app_core.AppContext;
import com.teltania.android.app_core.R;
import com.teltania.android.app_core.TestSupport;
import com.teltania.android.app_core.albumpicker.PicturePickerActivity;
import com.teltania.android.app_core.model.User;
import com.teltania.android.app_core.task.EmailLoginTask;
import com.teltania.android.app_core.task.SendEmailVerifyCodeTask;
import com.teltania.android.app_core.worker.PostUploadWorker;

import org.json.JSONObject;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import backend.Store;

/** What the post tests share: a signed-in user, a gallery behind MediaStore, finding shown text. */
final class PostFixtures {
    private PostFixtures() { }

    /**
     * Clears the current user first, so the final wait cannot return a user left over from an
     * earlier login. It then asks for a code, waits until the store holds one for the address,
     * signs in with that code and returns the app's new user.
     */
    static User login(Store store, String email) {
        AppContext.getInstance().setUser(null);
        SendEmailVerifyCodeTask.start(null, email);
        TestSupport.await("e-mail code", () -> store.emailCodes.containsKey(email));
        EmailLoginTask.start(null, email, store.emailCodes.get(email));
        TestSupport.await("login", () -> AppContext.getInstance().getUser() != null);
        return AppContext.getInstance().getUser();
    }

    /** A small real picture file. */
    static File picture(String name) throws Exception {
        // Files go into the app's cache directory by name, so a second call with the same name
        // overwrites the first file.
        File f = new File(AppContext.getInstance().getApp().getCacheDir(), name);
        Bitmap b = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        b.eraseColor(0xff3366cc);
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return f;
    }

    /** The device gallery as the picker queries it: image rows {file, date taken}; no thumbnails. */
    static final List<Object[]> GALLERY = new ArrayList<>();

    /**
     * Every call resets state, so a test sees only the pictures passed in and only its own saves.
     * Row URIs .../0, .../1 and .../2 map to saved0.jpg, saved1.jpg and saved2.jpg. These are the
     * same names insert() records, so SAVED[i] is the file the app's stream for row i fills. A
     * fourth save has no registered stream.
     */
    static void gallery(File... files) {
        GALLERY.clear();
        Gallery.SAVED.clear();
        Gallery.SAVED_VALUES.clear();
        for (File f : files) GALLERY.add(new Object[]{f, f.lastModified()});
        Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
        // Written through a plain stream: Robolectric's file descriptors need java.io opened to it.
        for (int i = 0; i < 3; i++) {
            File f = new File(AppContext.getInstance().getApp().getCacheDir(), "saved" + i + ".jpg");
            shadowOf(AppContext.getInstance().getApp().getContentResolver()).registerOutputStreamSupplier(
                    Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(i)), () -> {
                        try {
                            return new FileOutputStream(f);
                        } catch (FileNotFoundException e) {
                            throw new AssertionError(e);
                        }
                    });
        }
    }

    public static class Gallery extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String sel, String[] args, String order) {
            // The cursor takes the caller's projection, and selection and args are ignored, so
            // every row in GALLERY is returned for any query.
            MatrixCursor c = new MatrixCursor(projection);
            List<Object[]> rows = new ArrayList<>(GALLERY);
            // A descending sort is applied only when the order string contains DESC; otherwise
            // rows keep insertion order. lastModified was boxed to Long when the row was added, so
            // the casts hold.
            if (order != null && order.contains("DESC")) rows.sort((a, b) -> Long.compare((Long) b[1], (Long) a[1]));
            for (int i = 0; i < rows.size(); i++) {
                File f = (File) rows.get(i)[0];
                Object[] row = new Object[projection.length];
                for (int j = 0; j < projection.length; j++) {
                    switch (projection[j]) {
                        // _ID is the row's position in the unsorted GALLERY plus one, so a file
                        // keeps its id under any sort. With ten pictures, g9 comes first under
                        // DESC and has id 10.
                        case MediaStore.Images.Media._ID: row[j] = GALLERY.indexOf(rows.get(i)) + 1; break;
                        case MediaStore.Images.Media.DATA: row[j] = f.getAbsolutePath(); break;
                        case MediaStore.Images.Media.DATE_TAKEN: row[j] = rows.get(i)[1]; break;
                        // Files made by picture() sit in the cache directory, so their bucket name
                        // is that directory's name.
                        case MediaStore.Images.Media.BUCKET_DISPLAY_NAME: row[j] = f.getParentFile().getName(); break;
                        default: row[j] = 0;
                    }
                }
                c.addRow(row);
            }
            return c;
        }
        @Override public String getType(Uri uri) { return "image/png"; }
        /** Pictures saved into the gallery: their files, and the last values each row got. */
        static final List<File> SAVED = new ArrayList<>();
        static final List<ContentValues> SAVED_VALUES = new ArrayList<>();

        /**
         * The new row's index is SAVED.size() before the add, so the first insert returns .../0,
         * which matches the first registered output stream. The inserted values are kept as given.
         */
        @Override public Uri insert(Uri uri, ContentValues values) {
            SAVED.add(new File(getContext().getCacheDir(), "saved" + SAVED.size() + ".jpg"));
            SAVED_VALUES.add(values);
            return Uri.withAppendedPath(uri, String.valueOf(SAVED.size() - 1));
        }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        /**
         * The URI's last segment is the row index that insert handed out. A copy of the new values
         * replaces the stored ones, so SAVED_VALUES[i] always holds the values from the row's last
         * update. A non-numeric segment throws NumberFormatException.
         */
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) {
            SAVED_VALUES.set(Integer.parseInt(uri.getLastPathSegment()), new ContentValues(v));
            return 1;
        }
    }

    /** The views under root (laid out) that show text containing what. */
    static List<TextView> shown(View root, String what) {
        List<TextView> found = new ArrayList<>();
        collect(root, TextView.class, found);
        found.removeIf(v -> !v.getText().toString().contains(what));
        return found;
    }

    /** Picks the first n pictures in the gallery picker that from started, and hands them back to it. */
    static void pick(Activity from, int n) {
        Intent pick = shadowOf(from).getNextStartedActivity();
        PicturePickerActivity picker = Robolectric.buildActivity(PicturePickerActivity.class, pick).setup().get();
        TestSupport.await("gallery shown", () -> boxes(picker).size() >= n);
        for (int i = 0; i < n; i++) boxes(picker).get(i).performClick();
        picker.findViewById(R.id.btnFinish).performClick();
        shadowOf(from).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
    }

    /**
     * Collects only the CheckBoxes under the listView that are currently shown.
     */
    static List<CheckBox> boxes(Activity picker) {
        List<CheckBox> found = new ArrayList<>();
        collect(picker.findViewById(R.id.listView), CheckBox.class, found);
        return found;
    }

    /**
     * The search is depth-first, a parent before its children. isShown requires the view and all
     * its ancestors to be visible and attached. A hidden group's children are still visited, but
     * they fail isShown themselves.
     */
    static <T extends View> void collect(View v, Class<T> kind, List<T> found) {
        if (kind.isInstance(v) && v.isShown()) found.add(kind.cast(v));
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), kind, found);
    }

    /** Runs the upload of a saved post, as WorkManager would; then the stand-in's copy of it. */
    static JSONObject upload(Store store, int localId, String text) throws Exception {
        Data input = new Data.Builder().putInt("POST_LOCAL_ID", localId).build();
        Worker worker = (Worker) TestListenableWorkerBuilder.from(AppContext.getInstance().getApp(), PostUploadWorker.class).setInputData(input).build();
        assertEquals(ListenableWorker.Result.success(), worker.doWork());
        synchronized (store) {
            for (JSONObject p : store.posts.values()) if (text.equals(p.optString("CONTENT"))) return p;
        }
        return null;
    }

}
