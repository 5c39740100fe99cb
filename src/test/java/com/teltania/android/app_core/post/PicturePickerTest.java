package com.teltania.android.app_core.post;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;

import com.teltania.android.app_core.LocalPicture;
import com.teltania.android.app_core.R;
import com.teltania.android.app_core.TestSupport;
import com.teltania.android.app_core.albumpicker.PicturePickerActivity;
import com.teltania.android.app_core.albumpicker.PicturePickerDetailActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** The gallery picker: pictures by day, at most nine, and the detail pager reporting back by broadcast. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1400dp")
public class PicturePickerTest {

    static List<CheckBox> boxes(Activity picker) {
        List<CheckBox> found = new ArrayList<>();
        collect(picker.findViewById(R.id.listView), CheckBox.class, found);
        return found;
    }

    static <T extends View> void collect(View v, Class<T> kind, List<T> found) {
        if (kind.isInstance(v) && v.isShown()) found.add(kind.cast(v));
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), kind, found);
    }

    @Test
    public void picturesAreGroupedByDayNineAtMostAndTheDetailPagerReportsBack() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File[] files = new File[10];
        Calendar day = Calendar.getInstance();
        day.set(2026, Calendar.MAY, 1, 12, 0);
        for (int i = 0; i < 10; i++) {
            files[i] = PostFixtures.picture("g" + i + ".png");
            files[i].setLastModified(day.getTimeInMillis() + (i < 5 ? 0 : 86400000L) + i * 1000);
        }
        PostFixtures.gallery(files);
        Intent pick = new Intent(app, PicturePickerActivity.class).putParcelableArrayListExtra("PICLIST", new ArrayList<LocalPicture>());
        PicturePickerActivity picker = Robolectric.buildActivity(PicturePickerActivity.class, pick).setup().get();
        TestSupport.await("gallery shown", () -> boxes(picker).size() == 10);
        View root = picker.getWindow().getDecorView();
        assertFalse(PostFixtures.shown(root, "2026年5月1日").isEmpty());
        assertFalse(PostFixtures.shown(root, "2026年5月2日").isEmpty());

        for (CheckBox box : boxes(picker)) box.performClick();
        assertEquals("最多选择9张照片", ShadowToast.getTextOfLatestToast());
        assertEquals(9, boxes(picker).stream().filter(CheckBox::isChecked).count());
        assertEquals("完成(9)", ((Button) picker.findViewById(R.id.btnFinish)).getText().toString());

        // The newest picture (first cell) opened in the pager, turned, then unchecked there.
        List<View> cells = new ArrayList<>();
        collect(picker.findViewById(R.id.listView), View.class, cells);
        cells.stream().filter(v -> v.getId() == R.id.imageView).findFirst().get().performClick();
        Intent detailIntent = shadowOf(picker).getNextStartedActivity();
        assertEquals(PicturePickerDetailActivity.class.getName(), detailIntent.getComponent().getClassName());
        PicturePickerDetailActivity detail = Robolectric.buildActivity(PicturePickerDetailActivity.class, detailIntent).setup().get();
        TestSupport.await("pager page", () -> true);
        detail.findViewById(R.id.buttonRotateCW).performClick();
        TestSupport.await("rotation reported", () -> true);
        picker.findViewById(R.id.btnFinish).performClick();
        ArrayList<LocalPicture> picked = shadowOf(picker).getResultIntent().getParcelableArrayListExtra("PICLIST");
        assertEquals(9, picked.size());
        assertEquals(files[9].getAbsolutePath(), picked.get(0).getDescription());
        assertEquals(90, picked.get(0).getWidth());

        ((CheckBox) detail.findViewById(R.id.checkbox)).performClick();
        TestSupport.await("unselection reported", () -> boxes(picker).stream().filter(CheckBox::isChecked).count() == 8);
        picker.findViewById(R.id.btnFinish).performClick();
        picked = shadowOf(picker).getResultIntent().getParcelableArrayListExtra("PICLIST");
        assertEquals(8, picked.size());
        assertTrue(picked.stream().noneMatch(p -> p.getDescription().equals(files[9].getAbsolutePath())));
    }
}
