/*
 * Robolectric tests that drive the translation tab, a MainTranslationFragment hosted in a bare
 * FragmentActivity, against the backend Store from TestSupport.backend(), and check what it shows,
 * what TranslationDao keeps and which speech engines the factories hand out. tab() builds the host
 * and waits for layout. bubbles() forces the history list to lay out and gathers its visible
 * texts. speak() presses a microphone, writes bytes where the engine's MediaRecorder was told to
 * record, holds, then releases. googleReachable() reruns the app's reachability check with the
 * backend up or down and then brings the backend back up, so later requests reach it unless a test
 * turns it off again.
 */
package com.teltania.android.app_core.translation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.test.core.app.ApplicationProvider;

import com.teltania.android.app_core.AppContext;
import com.teltania.android.app_core.R;
import com.teltania.android.app_core.TestSupport;
import com.teltania.android.app_core.dao.TranslationDao;
import com.teltania.android.app_core.settings.MainTranslationFragment;
import com.teltania.android.app_core.translation.activity.TranslationItemFullScreenActivity;
import com.teltania.android.app_core.translation.activity.TranslationLanguageSelectionActivity;
import com.teltania.android.app_core.translation.stt.AbstractSttEngine;
import com.teltania.android.app_core.translation.stt.SpeechRecognizerFactory;
import com.teltania.android.app_core.translation.tts.SpeechSynthesizer2;
import com.teltania.android.app_core.translation.tts.TtsEngineFactory;
import com.teltania.android.app_core.translation.xunfei.AndroidSpeechSynthesizer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import backend.Store;

/** The translation tab: microphone and keyboard input, the history, the picker, the full-screen card, speech engines. */
@RunWith(RobolectricTestRunner.class)
public class TranslationTabTest {
    /**
     * Set anew in setUp for every test; tests that set reachable to false put it back to true,
     * several of them in a finally block.
     */
    Store store;
    Application app;

    @Before
    public void setUp() {
        store = TestSupport.backend();
        app = ApplicationProvider.getApplicationContext();
        // Granted before any fragment is built, since speak() asserts that the recorder is already
        // recording right after the press.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // the synthesizers' audio: whatever URL they play lasts half a second
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(500, 0));
    }

    /** Lets the app's own reachability check (GoogleTtsCheckTask) run again against the stand-in. */
    void googleReachable(boolean up) throws Exception {
        // queryFlag is private to AppContext and is read and written by reflection; the awaits
        // below wait until it reads anything other than -2.
        Field f = AppContext.class.getDeclaredField("queryFlag");
        f.setAccessible(true);
        // The check begun at start must end first; otherwise it could still finish after reachable
        // changes and overwrite the result this method sets up.
        TestSupport.await("the first check", () -> flag(f) != -2);
        store.reachable = up;
        // Writing -1 and calling loadQueryFlag() starts a fresh check, which sees the backend in
        // the state just set.
        f.setInt(AppContext.getInstance(), -1);
        AppContext.getInstance().loadQueryFlag();
        TestSupport.await("the check", () -> flag(f) != -2);
        // Reachability is restored as soon as the check has ended, so only the stored flag stays
        // "down"; the last loadQueryFlag() call must then report exactly up.
        store.reachable = true;
        assertEquals(up, AppContext.getInstance().loadQueryFlag());
    }

    /**
     * Wraps the checked reflection exception so the read can sit inside the await lambdas.
     */
    static int flag(Field f) {
        try {
            return f.getInt(AppContext.getInstance());
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    MainTranslationFragment tab() {
        ActivityController<FragmentActivity> c = Robolectric.buildActivity(FragmentActivity.class);
        // The theme is set on the activity before setup(), so the views are inflated with it.
        c.get().setTheme(R.style.AppTheme_NoActionBar);
        FragmentActivity a = c.setup().get();
        MainTranslationFragment f = new MainTranslationFragment();
        // commitNow adds the fragment at once; the await below then waits until the list has a
        // width, so its rows can be built and read.
        a.getSupportFragmentManager().beginTransaction().add(android.R.id.content, f).commitNow();
        TestSupport.await("layout", () -> list(f).getWidth() > 0);
        return f;
    }

    static ListView list(MainTranslationFragment f) {
        return f.getView().findViewById(R.id.listViewTranslation);
    }

    /** Every text the bubbles of the history show. */
    static List<String> bubbles(MainTranslationFragment f) {
        ListView lv = list(f);
        // The list is measured and laid out at 1080 by up to 20000 pixels, tall enough that every
        // history row gets a child view; the history test relies on all 50 rows, down to t10,
        // being present.
        lv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.AT_MOST));
        lv.layout(0, 0, 1080, 20000);
        List<String> out = new ArrayList<>();
        collect(lv, out);
        return out;
    }

    static void collect(View v, List<String> out) {
        // Only visible TextViews with text count, so hidden or empty views never show up in the
        // result; children are visited depth-first in child order.
        if (v instanceof TextView && v.getVisibility() == View.VISIBLE && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }

    static void touch(View v, int action) {
        // A bare event at (0, 0) with time 0, dispatched straight to the view, is enough to reach
        // the microphone's touch handling.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
    }

    /** Holds the microphone while the "device" records the given number of bytes, then lets go. */
    void speak(MainTranslationFragment f, int micId, int bytes) throws Exception {
        speak(f, micId, bytes, () -> { });
    }

    void speak(MainTranslationFragment f, int micId, int bytes, Runnable whileHeld) throws Exception {
        touch(f.getView().findViewById(micId), MotionEvent.ACTION_DOWN);
        // the microphone's bytes, where the engine's recorder told MediaRecorder to write them
        android.media.MediaRecorder recorder = (android.media.MediaRecorder) field(field(field(f, "currentRecognizer"), "m_recorder"), "mediaRecorder");
        assertEquals(org.robolectric.shadows.ShadowMediaRecorder.STATE_RECORDING, shadowOf(recorder).getState());
        // The file at the recorder's output path stands in for the recording; bytes == 0 leaves it
        // empty.
        Files.write(new File(shadowOf(recorder).getOutputPath()).toPath(), new byte[bytes]);
        whileHeld.run();
        // A real sleep rather than a looper idle, so a hold timed by the clock passes its
        // one-second mark before ACTION_UP.
        Thread.sleep(1100); // held longer than a second
        touch(f.getView().findViewById(micId), MotionEvent.ACTION_UP);
    }

    static Object field(Object o, String name) throws Exception {
        // Searches the runtime class and then each superclass, returning the first field found
        // under that name; once a class with no superclass has been searched, the
        // NoSuchFieldException is rethrown.
        for (Class<?> c = o.getClass(); ; c = c.getSuperclass()) {
            try {
                Field fl = c.getDeclaredField(name);
                fl.setAccessible(true);
                return fl.get(o);
            } catch (NoSuchFieldException e) {
                if (c.getSuperclass() == null) throw e;
            }
        }
    }

    @Test
    public void holdingTheMicrophoneRecognisesTranslatesAndKeepsTheBubble() throws Exception {
        // Reachability is settled before the tab is built, so the left microphone runs with the
        // check reporting up.
        googleReachable(true);
        MainTranslationFragment f = tab();
        speak(f, R.id.imageViewMicrophoneLeft, 20000, () -> {
            // the recording dialog shows the level the recorder hears, relative to what it heard so far
            android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
            assertTrue(d instanceof com.teltania.android.app_core.dialog.RecordingDialog && d.isShowing());
            // Two readings, 1000 and then 3000; after them the dialog must show the level5 image.
            f.onSTTVolumeChanged(1000);
            f.onSTTVolumeChanged(3000);
            shadowOf(android.os.Looper.getMainLooper()).idle();
            android.widget.ImageView level = d.findViewById(R.id.imageViewRecording);
            assertEquals(R.drawable.button_microphone_white_level5, shadowOf(level.getDrawable()).getCreatedFromResId());
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(250)); // the recorder's own (silent) level
            assertEquals(R.drawable.button_microphone_white_level0, shadowOf(level.getDrawable()).getCreatedFromResId());
        });
        // Both texts show once the answer comes back: the recognised one and its translation.
        TestSupport.await("the translated bubble", () -> bubbles(f).contains("[1] 你好 你好"));
        assertTrue(bubbles(f).contains("你好 你好"));
        // Page 0 lists the newest entry first, so index 0 is the one just recognised.
        TranslationItem saved = TranslationDao.queryPage(0, 50).get(0);
        assertEquals("你好 你好", saved.text);
        assertEquals("[1] 你好 你好", saved.translatedText);

        // the right microphone goes the other way, through the bridge when Google is not reachable
        googleReachable(false);
        speak(f, R.id.imageViewMicrophoneRight, 40000);
        TestSupport.await("the right bubble", () -> bubbles(f).contains("[0] hello hello hello"));
        assertEquals("hello hello hello", TranslationDao.queryPage(0, 50).get(0).text);
    }

    @Test
    public void anEmptyRecordingIsToldAndAddsNothing() throws Exception {
        googleReachable(true);
        MainTranslationFragment f = tab();
        // Zero bytes leaves an empty recording file.
        speak(f, R.id.imageViewMicrophoneLeft, 0);
        // an empty recording is refused before it is sent: the recogniser's failure toast, no bubble
        TestSupport.await("the toast", () -> ShadowToast.getTextOfLatestToast() != null);
        // Neither the store nor the list gains an entry.
        assertTrue(TranslationDao.queryPage(0, 50).isEmpty());
        assertTrue(bubbles(f).isEmpty());
    }

    @Test
    public void typedTextIsTranslatedAndAFailedOneIsRetried() throws Exception {
        MainTranslationFragment f = tab();
        // The left keyboard button swaps the microphone for the text input panel.
        f.getView().findViewById(R.id.imageButtonKeyboardLeft).performClick();
        assertEquals(View.VISIBLE, f.getView().findViewById(R.id.layoutTextInput).getVisibility());
        EditText input = f.getView().findViewById(R.id.editTextInput);
        input.setText("早上好");
        // IME_ACTION_SEND submits the field the way a keyboard's send key does.
        input.onEditorAction(EditorInfo.IME_ACTION_SEND);
        TestSupport.await("the translation", () -> bubbles(f).contains("[1] 早上好"));

        // With the backend down, the second text is saved with no translation; the wait checks for
        // three rows (two entries and the loading row), with the text shown but not its
        // translation.
        store.reachable = false;
        input.setText("晚安");
        input.onEditorAction(EditorInfo.IME_ACTION_SEND);
        TestSupport.await("the failed translation", () -> TranslationDao.queryPage(0, 1).get(0).translatedText == null
                && list(f).getAdapter().getCount() == 3 && bubbles(f).contains("晚安") && !bubbles(f).contains("[1] 晚安"));
        store.reachable = true;
        // The failed entry sits at child 1, after the first one at child 0; its retry button sends
        // it again now that the backend is back.
        TranslationMessageLayout failed = (TranslationMessageLayout) list(f).getChildAt(1);
        failed.retryButton.performClick();
        TestSupport.await("the retried translation", () -> bubbles(f).contains("[1] 晚安"));
        assertEquals("[1] 晚安", TranslationDao.queryPage(0, 1).get(0).translatedText);
    }

    @Test
    public void anEmptyFieldAndTheEnterKeyAddOnlyTheTypedEntry() {
        MainTranslationFragment f = tab();
        f.getView().findViewById(R.id.imageButtonKeyboardLeft).performClick();
        EditText input = f.getView().findViewById(R.id.editTextInput);
        // Sending an empty field adds nothing: only one entry is saved, and the adapter holds just
        // that entry and the loading row.
        input.onEditorAction(EditorInfo.IME_ACTION_SEND); // nothing typed
        input.setText("早上好");
        // a hardware Enter key: pressed and released
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        TestSupport.await("the translation", () -> bubbles(f).contains("[1] 早上好"));
        List<TranslationItem> saved = TranslationDao.queryPage(0, 50);
        assertEquals(1, saved.size());
        assertEquals("早上好", saved.get(0).text);
        assertEquals(2, list(f).getAdapter().getCount()); // the entry and the loading row
    }

    @Test
    public void theHistoryShowsTheLatestFiftyAndIsDeletedOneByOneOrAll() {
        // Sixty entries go straight into the DAO before the tab opens; the tab loads the latest
        // 50, so t10 to t59 show and t0 to t9 do not.
        for (int i = 0; i < 60; i++) {
            TranslationItem item = new TranslationItem();
            item.text = "t" + i;
            TranslationDao.insertTranslation(item);
        }
        MainTranslationFragment f = tab();
        assertEquals(51, list(f).getAdapter().getCount()); // 50 rows and the loading row
        List<String> shown = bubbles(f);
        assertTrue(shown.contains("t59") && shown.contains("t10") && !shown.contains("t9"));

        // open, delete one, clear all through the list's context menu
        ListView lv = list(f);
        View row = lv.getChildAt(0);
        // Position 0 in the menu info names the first row, which holds t10, the oldest shown
        // entry.
        android.view.ContextMenu.ContextMenuInfo info = new android.widget.AdapterView.AdapterContextMenuInfo(row, 0, 0);
        // getMenuInfo is overridden because the plain RoboMenuItem carries no info, and the delete
        // item needs the row it acts on.
        org.robolectric.fakes.RoboMenuItem delete = new org.robolectric.fakes.RoboMenuItem(2) {
            @Override
            public android.view.ContextMenu.ContextMenuInfo getMenuInfo() {
                return info;
            }
        };
        f.onContextItemSelected(delete);
        // The page size of 100 is large enough to count every entry left in the store.
        assertEquals(59, TranslationDao.queryPage(0, 100).size());
        assertFalse(bubbles(f).contains("t10"));
        // Item 3 carries no info; it empties both the store and the adapter, loading row included.
        f.onContextItemSelected(new org.robolectric.fakes.RoboMenuItem(3));
        assertTrue(TranslationDao.queryPage(0, 100).isEmpty());
        assertEquals(0, list(f).getAdapter().getCount());
    }

    @Test
    public void pickerSwapAndTheFullScreenCardSpeaksAndStops() throws Exception {
        MainTranslationFragment f = tab();
        f.getView().findViewById(R.id.layoutLanguageSelectorRight).performClick();
        // The picker's intent is caught from the host activity and used to build the picker, so
        // the result can be routed back with the same intent.
        Intent pick = shadowOf(f.getActivity()).getNextStartedActivity();
        TranslationLanguageSelectionActivity picker = Robolectric.buildActivity(TranslationLanguageSelectionActivity.class, pick).setup().get();
        picker.findViewById(R.id.layoutLanguageRight).performClick();
        ListView languages = picker.findViewById(R.id.listViewLanguage);
        // Laid out like the history list, so the child at the index of language 2 in
        // LanguageUtil's order exists to be clicked.
        languages.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.AT_MOST));
        languages.layout(0, 0, 1080, 20000);
        int japanese = LanguageUtil.getLanguageOrder().indexOf(2);
        languages.getChildAt(japanese).performClick();
        assertTrue(picker.isFinishing());
        // Hands the picker's result code and intent to the host, as the platform would when the
        // picker finishes.
        shadowOf(f.getActivity()).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        TextView right = f.getView().findViewById(R.id.textViewLangRight);
        assertEquals(LanguageUtil.getLanguageName(2), right.getText().toString());
        // The swap button exchanges the sides: the right shows language 0 again and the left
        // preference becomes 2.
        f.getView().findViewById(R.id.imageButtonSwitchLang).performClick();
        assertEquals(LanguageUtil.getLanguageName(0), right.getText().toString());
        assertEquals(2, AppContext.getInstance().getPrefs().getTranslationLanguageLeft());

        googleReachable(false);
        // Original language 0, translated language 1, so the card speaks with the engine for
        // language 1.
        TranslationItemFullScreenActivity card = fullScreenCard("你好", "hello", 0, 1);
        assertEquals("hello", ((TextView) card.findViewById(R.id.textViewTranslated)).getText().toString());
        android.widget.ImageView speak = card.findViewById(R.id.imageViewSpeak);
        SpeechSynthesizer2 engine = TtsEngineFactory.getEngine(1); // the engine the card will be given
        assertEquals("GOOGLE_BRIDGE", engine.getEngineName());
        // Clicks alternate: the first speaks, the second stops, the third speaks again.
        speak.performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(engine.isSpeaking());
        assertEquals(R.drawable.icon_voice_red_animation, shadowOf(speak.getDrawable()).getCreatedFromResId());
        speak.performClick(); // stop
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(engine.isSpeaking());
        assertEquals(R.drawable.icon_voice_red, shadowOf(speak.getDrawable()).getCreatedFromResId());
        speak.performClick(); // speak to the end
        assertTrue(engine.isSpeaking());
        // Each played URL lasts 500 ms through the media info set in setUp, so two seconds of
        // looper time lets playback end by itself.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        assertFalse(engine.isSpeaking());
        assertEquals(R.drawable.icon_voice_red, shadowOf(speak.getDrawable()).getCreatedFromResId());
    }

    /** The full-screen card of one translation. */
    TranslationItemFullScreenActivity fullScreenCard(String original, String translated, int originalLanguage, int translatedLanguage) {
        // The keys the card reads, wrapped in a Bundle under the "bundle" extra.
        Bundle b = new Bundle();
        b.putString("ORIGINAL_TEXT", original);
        b.putString("TRANSLATED_TEXT", translated);
        b.putInt("ORIGINAL_LANGUAGE", originalLanguage);
        b.putInt("TRANSLATED_LANGUAGE", translatedLanguage);
        return Robolectric.buildActivity(TranslationItemFullScreenActivity.class,
                new Intent(app, TranslationItemFullScreenActivity.class).putExtra("bundle", b)).setup().get();
    }

    @Test
    public void enginesFollowLanguageAndReachability() throws Exception {
        googleReachable(true);
        AbstractSttEngine stt = SpeechRecognizerFactory.create(1, null);
        assertEquals("GOOGLE", stt.getEngineName());
        assertEquals("GOOGLE", TtsEngineFactory.getEngine(1).getEngineName());
        googleReachable(false);
        // With the check reporting down, both factories hand out the bridge engines for language
        // 1.
        assertEquals("GOOGLE_BRIDGE", SpeechRecognizerFactory.create(1, null).getEngineName());
        assertEquals("GOOGLE_BRIDGE", TtsEngineFactory.getEngine(1).getEngineName());
        // A language number the recogniser factory does not know yields null rather than an
        // engine.
        assertNull(SpeechRecognizerFactory.create(99, null));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void theSystemVoiceTellsEveryEndWhileItStarts() throws Exception {
        // a device whose own speech engine offers Chinese, as the factory learns it at start
        Field langs = TtsEngineFactory.class.getDeclaredField("supportedLangs");
        // supportedLangs is private static state of the factory; the finally block removes the
        // added 0, so the change does not carry over to later tests.
        langs.setAccessible(true);
        ((List<Integer>) langs.get(null)).add(0);
        AndroidSpeechSynthesizer.registerLocale(0, Locale.CHINA);
        try {
            TranslationItemFullScreenActivity card = fullScreenCard("hello", "你好", 1, 0);
            android.widget.ImageView speak = card.findViewById(R.id.imageViewSpeak);
            // The engine exists before the system TextToSpeech has finished starting; the last
            // TextToSpeech instance is the one this engine created.
            SpeechSynthesizer2 engine = TtsEngineFactory.getEngine(0); // the engine the card will be given, still starting
            assertEquals("ANDROID", engine.getEngineName());
            ShadowTextToSpeech system = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());

            // stopped before the system engine has started: nothing is spoken once it has
            speak.performClick();
            shadowOf(android.os.Looper.getMainLooper()).idle();
            speak.performClick();
            shadowOf(android.os.Looper.getMainLooper()).idle();
            system.getOnInitListener().onInit(TextToSpeech.SUCCESS);
            shadowOf(android.os.Looper.getMainLooper()).idle();
            assertNull(system.getLastSpokenText());
            assertFalse(engine.isSpeaking());

            // a voice the system engine lacks: the failure is told and the card is idle again
            speak.performClick();
            shadowOf(android.os.Looper.getMainLooper()).idle();
            assertFalse(engine.isSpeaking());
            assertEquals(R.drawable.icon_voice_red, shadowOf(speak.getDrawable()).getCreatedFromResId());

            // the system engine fails to start while a request waits for it
            Field engines = TtsEngineFactory.class.getDeclaredField("engines");
            engines.setAccessible(true);
            ((java.util.Map<String, SpeechSynthesizer2>) engines.get(null)).clear();
            SpeechSynthesizer2 second = TtsEngineFactory.getEngine(0);
            system = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
            speak.performClick();
            shadowOf(android.os.Looper.getMainLooper()).idle();
            // ERROR arrives while the request waits, and the card must end idle with its plain
            // icon.
            system.getOnInitListener().onInit(TextToSpeech.ERROR);
            shadowOf(android.os.Looper.getMainLooper()).idle();
            assertFalse(second.isSpeaking());
            assertEquals(R.drawable.icon_voice_red, shadowOf(speak.getDrawable()).getCreatedFromResId());
        } finally {
            ((List<Integer>) langs.get(null)).remove(Integer.valueOf(0));
        }
    }
}
