/*
 * Runs a two-sided conversation translator screen, where each side has its own language, flag,
 * microphone, camera and keyboard controls above a shared list of translation rows. Typed text
 * goes through the editor action listener, and spoken text goes through startRecognition and a
 * speech engine. Either way the result becomes a TranslationItem, which the adapter shows, saves
 * through TranslationDao and asks to translate. Engine callbacks can arrive off the UI path, so
 * they only post codes to a Handler. The Handler then drives dialogs, toasts and list updates. The
 * fields leftSideActive, languageLeft/languageRight and recording are shared by all these paths
 * and decide the source and target language of each new item.
 */
package com.teltania.android.app_core.settings;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.teltania.android.app_core.AppContext;
import com.teltania.android.app_core.R;
import com.teltania.android.app_core.adapter.listadapter.AbstractViewHolder;
import com.teltania.android.app_core.dao.TranslationDao;
import com.teltania.android.app_core.dialog.LoadingDialog;
import com.teltania.android.app_core.dialog.RecordingDialog;
import com.teltania.android.app_core.translation.LanguageUtil;
import com.teltania.android.app_core.translation.TranslationItem;
import com.teltania.android.app_core.translation.TranslationMessageLayout;
import com.teltania.android.app_core.translation.activity.TranslationItemFullScreenActivity;
import com.teltania.android.app_core.translation.activity.TranslationLanguageSelectionActivity;
import com.teltania.android.app_core.site.layout.LoadingViewHolder;
import com.teltania.android.app_core.translation.stt.AbstractSttEngine;
import com.teltania.android.app_core.translation.stt.SpeechListener;
import com.teltania.android.app_core.translation.stt.SpeechRecognizerFactory;
import com.teltania.android.app_core.util.AnalyticsEvents;
import com.teltania.android.app_core.util.Logger;
import com.teltania.android.app_core.util.PermissionUtils;
import com.umeng.analytics.MobclickAgent;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the SpeechListener handed to every engine it creates, and as a dialog cancel listener
 * that stops the engine while recording is in progress.
 */
public class MainTranslationFragment extends Fragment implements
        SpeechListener,
        DialogInterface.OnCancelListener
{

    /**
     * Only one of these two panels is visible at a time; showTextInput shows the text panel and
     * either back arrow restores the control panel.
     */
    View controlLayout;
    View textInputLayout;

    //Views for control panel
    ImageView flagLeft;
    ImageView flagRight;
    TextView langLeftText;
    TextView langRightText;
    ImageView micLeft;
    ImageView micRight;
    ImageView cameraLeft;
    ImageView cameraRight;
    ImageView keyboardLeft;
    ImageView keyboardRight;

    //Views for text input panel
    EditText inputEditText;
    ImageView backToControlLeft;
    ImageView backToControlRight;

    //View for translation item list
    TranslationAdapter adapter;

    /**
     * Indices understood by LanguageUtil and SpeechRecognizerFactory; these defaults are
     * overwritten in onCreate and changed again by swapLanguages and onActivityResult.
     */
    int languageLeft = 0;
    int languageRight = 1;

    /**
     * Picks the side of the next item: when true, text is read in languageLeft and translated to
     * languageRight, otherwise the reverse. The keyboard buttons and the mic touch listener set
     * it.
     */
    boolean leftSideActive = true;

    /**
     * Time of the last mic ACTION_DOWN, used on ACTION_UP to tell a real recording from a short
     * tap.
     */
    long recordStartTime=0;

    //Speech Recognizer
    ArrayList<AbstractSttEngine> recognizers = new ArrayList<AbstractSttEngine>();
    /**
     * The engine that the mic release and dialog cancel act on; recognizers keeps every engine
     * ever started so onDestroyView can destroy them all.
     */
    AbstractSttEngine currentRecognizer;
    //Dialogs
    LoadingDialog loadingDialog=null;
    RecordingDialog recognizingDialog = null;

    /**
     * True from a successful startRecognition until a process success, process failure or
     * listening failure callback clears it; gates the stop and cancel calls and the volume
     * updates.
     */
    boolean recording = false;

    public MainTranslationFragment() {
        super();
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d("MainTranslationFragment", "onCreate");
        super.onCreate(savedInstanceState);
        // Each key is read on its own, so an arguments bundle that holds only LANGUAGE_LEFT still
        // takes the right-hand language from the saved preferences.
        Bundle args = this.getArguments();
        if (args!=null){
            languageLeft = args.getInt("LANGUAGE_LEFT", AppContext.getInstance().getPrefs().getTranslationLanguageLeft());
            languageRight = args.getInt("LANGUAGE_RIGHT", AppContext.getInstance().getPrefs().getTranslationLanguageRight());
        } else {
            languageLeft = AppContext.getInstance().getPrefs().getTranslationLanguageLeft();
            languageRight = AppContext.getInstance().getPrefs().getTranslationLanguageRight();
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("MainTranslationFragment", "onCreateView");
        // Passing false lets the fragment framework attach the view itself; the container is used
        // only for layout parameters.
        View rootView = inflater.inflate(R.layout.fragment_main_translation, container, false);

        controlLayout = rootView.findViewById(R.id.layoutControl);
        textInputLayout = rootView.findViewById(R.id.layoutTextInput);


        //Views for control panel
        flagLeft = (ImageView)rootView.findViewById(R.id.imageViewFlagLeft);
        flagRight = (ImageView)rootView.findViewById(R.id.imageViewFlagRight);
        langLeftText = (TextView)rootView.findViewById(R.id.textViewLangLeft);
        langRightText = (TextView)rootView.findViewById(R.id.textViewLangRight);

        //Views for text input panel
        inputEditText = (EditText)rootView.findViewById(R.id.editTextInput);
        // Submits the typed text as a new translation item when the keyboard action fires, and
        // always returns true so the event goes no further.
        inputEditText.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event)
            {
                // A hardware Enter sends both a down and an up event; only the down event, or a
                // null event from an IME action, gets past this check. Blank or whitespace-only
                // input is ignored, so "  " adds nothing.
                if ((event != null && event.getAction() != KeyEvent.ACTION_DOWN) || view.getText().toString().trim().isEmpty()) {
                    return true;
                }
                //Add to list
                TranslationItem item = new TranslationItem();
                item.text = view.getText().toString();
                if (leftSideActive) {
                    item.isLeft = true;
                    item.fromLang = languageLeft;
                    item.toLang = languageRight;
                } else {
                    item.isLeft = false;
                    item.fromLang = languageRight;
                    item.toLang = languageLeft;
                }
                // The status is reset before retryTranslate starts the translation, and the item
                // is added to the adapter, which also inserts it into TranslationDao.
                item.status = 0;
                item.retryTranslate();
                adapter.addItem(item);

                // Clears the field and keeps focus on it so the next sentence can be typed
                // straight away.
                inputEditText.setText("");
                inputEditText.requestFocus();

                MobclickAgent.onEvent(AppContext.getInstance().getApp(), AnalyticsEvents.translateTextInput,
                        LanguageUtil.getLanguageName(item.isLeft?languageLeft:languageRight));

                return true;
            }
        });

        backToControlLeft = (ImageView)rootView.findViewById(R.id.imageViewBackToMainControlLeft);
        backToControlRight = (ImageView)rootView.findViewById(R.id.imageViewBackToMainControlRight);
        backToControlLeft.setClickable(true);
        // Both back arrows do the same thing: hide the soft keyboard using the tapped view's
        // window token, then swap the panels back.
        backToControlLeft.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                if (imm!=null) {
                    imm.hideSoftInputFromWindow(view.getWindowToken(),
                            InputMethodManager.HIDE_NOT_ALWAYS);
                }

                textInputLayout.setVisibility(View.GONE);
                controlLayout.setVisibility(View.VISIBLE);
            }
        });
        backToControlRight.setClickable(true);
        backToControlRight.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                if (imm!=null) {
                    imm.hideSoftInputFromWindow(view.getWindowToken(),
                            InputMethodManager.HIDE_NOT_ALWAYS);
                }

                textInputLayout.setVisibility(View.GONE);
                controlLayout.setVisibility(View.VISIBLE);
            }
        });

        View languageLeftSelector = rootView.findViewById(R.id.layoutLanguageSelectorLeft);
        languageLeftSelector.setClickable(true);
        languageLeftSelector.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Both selectors use request code 123 and pass both current languages;
                // onActivityResult only applies a result with that code.
                Intent intent = new Intent(getContext(), TranslationLanguageSelectionActivity.class);
                Bundle bundle = new Bundle();
                bundle.putInt("LANGUAGE_LEFT", languageLeft);
                bundle.putInt("LANGUAGE_RIGHT", languageRight);
                bundle.putString("LEFT_OR_RIGHT", "left");
                intent.putExtra("bundle", bundle);
                startActivityForResult(intent, 123);
            }
        });

        View languageRightSelector = rootView.findViewById(R.id.layoutLanguageSelectorRight);
        languageRightSelector.setClickable(true);
        languageRightSelector.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(getContext(), TranslationLanguageSelectionActivity.class);
                Bundle bundle = new Bundle();
                bundle.putInt("LANGUAGE_LEFT", languageLeft);
                bundle.putInt("LANGUAGE_RIGHT", languageRight);
                bundle.putString("LEFT_OR_RIGHT", "right");
                intent.putExtra("bundle", bundle);
                startActivityForResult(intent, 123);
            }
        });

        View switchLangButton = rootView.findViewById(R.id.imageButtonSwitchLang);
        switchLangButton.setClickable(true);
        switchLangButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // swapLanguages also persists the new order, so the swap survives the next
                // onCreate.
                swapLanguages();
            }
        });

        cameraLeft = (ImageView)rootView.findViewById(R.id.imageViewCameraLeft);
        cameraLeft.setClickable(true);
        cameraLeft.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
            }
        });
        cameraRight = (ImageView)rootView.findViewById(R.id.imageViewCameraRight);
        cameraRight.setClickable(true);
        cameraRight.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
            }
        });

        keyboardLeft = (ImageView)rootView.findViewById(R.id.imageButtonKeyboardLeft);
        keyboardLeft.setClickable(true);
        keyboardLeft.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The side is set before the panel opens so that the editor listener uses the
                // right from/to languages.
                leftSideActive = true;
                showTextInput("left");
            }
        });
        keyboardRight = (ImageView)rootView.findViewById(R.id.imageButtonKeyboardRight);
        keyboardRight.setClickable(true);
        keyboardRight.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                leftSideActive = false;
                showTextInput("right");
            }
        });

        //Mic button
        MicTouchListener micTouchListener = new MicTouchListener();
        // One listener serves both mics and tells them apart by view identity.
        micLeft = (ImageView)rootView.findViewById(R.id.imageViewMicrophoneLeft);
        micLeft.setOnTouchListener(micTouchListener);
        micRight = (ImageView) rootView.findViewById(R.id.imageViewMicrophoneRight);
        micRight.setOnTouchListener(micTouchListener);

        // Must run after the mic and camera views are looked up, because it sets their
        // clickability and images.
        refreshLanguageViews();

        // The adapter constructor reads saved history from TranslationDao before the list is
        // shown.
        adapter = new TranslationAdapter();
        ListView translationListView = (ListView)rootView.findViewById(R.id.listViewTranslation);
        translationListView.setDividerHeight(0);
        translationListView.setDivider(null);
        translationListView.setAdapter(adapter);
        translationListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l)
            {
                // The trailing loading row has type MESSAGE_TYPE_LOADING and null data, so it is
                // skipped here.
                TranslationAdapter.MessageItem messageItem = (TranslationAdapter.MessageItem)adapter.getItem(i);
                if (messageItem!=null && messageItem.type == TranslationAdapter.MESSAGE_TYPE_TRANSLATION)
                {
                    TranslationItem item = (TranslationItem)messageItem.data;
                    if (item != null)
                    {
                        //Only items whose translation has finished
                        if (item.status == 3)
                        {
                            openFullScreen(item);
                        }
                    }
                }
            }
        });

        // Long-pressing a row opens the menu built in onCreateContextMenu, with the row position
        // in AdapterContextMenuInfo.
        registerForContextMenu(translationListView);

        MobclickAgent.onEvent(AppContext.getInstance().getApp(), AnalyticsEvents.openTranslationWindow);
        return rootView;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Menu.FIRST is 1, so the items get ids 1 (open card), 2 and 3 (clear all), matching the
        // numbers tested in onContextItemSelected. Items 1 and 2 are added only when the
        // long-press came with row info.
        if (v instanceof ListView)
        {
            if (menuInfo instanceof AdapterView.AdapterContextMenuInfo) {
                Log.d("MainTranslationFragment", "onCreateContextMenu");
                menu.add(Menu.NONE, Menu.FIRST, 0, "打开翻译条目卡片");
                menu.add(Menu.NONE, Menu.FIRST + 1, 1, "");
            }
            menu.add(Menu.NONE, Menu.FIRST + 2, 2, "清除所有翻译记录");
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Clear-all does not depend on a row, so it is handled before any position lookup.
        if (item.getItemId() == 3)
        {
            adapter.clearAll();
            return true;
        }
        if (item.getMenuInfo() instanceof AdapterView.AdapterContextMenuInfo)
        {

            // The position comes from the long-pressed row and is the same index the adapter uses
            // in its items list.
            int pos = ((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position;
            TranslationAdapter.MessageItem messageItem = (TranslationAdapter.MessageItem)adapter.getItem(pos);

            if (messageItem!=null)
            {
                if (messageItem.type == TranslationAdapter.MESSAGE_TYPE_TRANSLATION)
                {
                    TranslationItem translationItem = (TranslationItem) messageItem.data;
                    if (translationItem != null)
                    {
                        if (item.getItemId() == 1)
                        {
                            openFullScreen(translationItem);
                            return true;
                        }
                        if (item.getItemId() == 2)
                        {
                            // Item id 2 deletes this row from the list and from the database, and
                            // the adapter drops the loading row once nothing else is left.
                            adapter.removeItem(pos);
                            return true;
                        }
                    }
                }
            }
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onDestroy() {
        Log.d("MainTranslationFragment", "onDestroy");
        super.onDestroy();
    }
    @Override
    public void onDestroyView() {
        Log.d("MainTranslationFragment", "onDestroyView");
        // Every engine created by startRecognition is kept in recognizers, so each one is
        // destroyed together with the view that used it.
        for (AbstractSttEngine engine: recognizers)
        {
            engine.destroy();
        }
        super.onDestroyView();
    }
    @Override
    public void onDetach() {
        Log.d("MainTranslationFragment", "onDetach");
        super.onDetach();
    }
    @Override
    public void onResume() {
        Log.d("MainTranslationFragment", "onResume");
        super.onResume();
    }
    @Override
    public void onPause() {
        Log.d("MainTranslationFragment", "onPause");
        super.onPause();
    }

    /**
     * Codes posted by the SpeechListener callbacks and handled in
     * TranslationHandler.handleMessage.
     */
    private static final int MESSAGE_LISTENING_SUCCESS = 3;
    private static final int MESSAGE_LISTENING_FAIL = 2;
    private static final int MESSAGE_SHOW_ANALYZING_DIALOG = 5;
    private static final int MESSAGE_SHOW_LISTENING_DIALOG = 1;
    private static final int MESSAGE_SHOW_TEXT = 6;
    private static final int MESSAGE_LISTENING_PROGRESS = 4;
    private static final int MESSAGE_STT_PROCESS_FAIL = 7;

    /**
     * A Handler built with no arguments uses the looper of the thread that constructs the
     * fragment, and that is where handleMessage runs the dialog and list work.
     */
    private Handler handler = new TranslationHandler(this);

    /**
     * Static with a weak reference so that queued messages do not keep the fragment alive; if it
     * has been collected, each message is dropped.
     */
    static class TranslationHandler extends Handler
    {
        WeakReference<MainTranslationFragment> ownerRef;
        TranslationHandler(MainTranslationFragment owner)
        {
            ownerRef = new WeakReference<>(owner);
        }
        @Override
        public void handleMessage(Message msg) {
            MainTranslationFragment owner = ownerRef.get();
            if (owner==null)
            {
                return;
            }
            switch (msg.what)
            {
                case MESSAGE_SHOW_LISTENING_DIALOG:
                {
                    break;
                }
                case MESSAGE_LISTENING_FAIL:
                {
                    //Show some failed toast
                    owner.dismissDialogs();
                    Toast.makeText(owner.getActivity(),"无法操作，请稍后重试", Toast.LENGTH_SHORT).show();
                    break;
                }
                case MESSAGE_LISTENING_SUCCESS:
                {
                    //Listening finished, dismiss dialogs
                    owner.dismissDialogs();
                    break;
                }
                case MESSAGE_LISTENING_PROGRESS:
                {
                    // The level is set by onSTTVolumeChanged and is applied only while the
                    // recording dialog is showing and recording is still true.
                    Integer db = (Integer)msg.obj;
                    if (owner.recognizingDialog!=null && owner.recognizingDialog.isShowing() && owner.recording)
                    {
                        owner.recognizingDialog.setLevel(db);
                    }
                    break;
                }
                case MESSAGE_SHOW_ANALYZING_DIALOG:
                {
                    //Show some progress informatiom
                    owner.showAnalyzingDialog();
                    break;
                }
                case MESSAGE_SHOW_TEXT:
                {
                    //Add a text item in translation list
                    TranslationItem item = new TranslationItem();
                    // The side and languages are read when the message is handled, not when
                    // recognition started, so they follow the current leftSideActive.
                    item.isLeft = owner.leftSideActive;
                    item.text = msg.obj.toString();
                    item.translatedText = null;
                    if (owner.leftSideActive)
                    {
                        item.fromLang = owner.languageLeft;
                        item.toLang = owner.languageRight;
                    } else {
                        item.fromLang = owner.languageRight;
                        item.toLang = owner.languageLeft;
                    }

                    owner.adapter.addItem(item);

                    //Perform translation
                    owner.resetMicButtons();
                    item.retryTranslate();
                    break;
                }
                case MESSAGE_STT_PROCESS_FAIL:
                {
                    owner.resetMicButtons();
                    // The code comes from onSTTProcessFail, which boxes it. Null and unknown codes
                    // fall through to the generic toast, while codes 1 and 2 get their own text.
                    Integer errorCode = (Integer)msg.obj;
                    if (errorCode == null)
                    {
                        Toast.makeText(owner.getActivity(), "无法识别语音，请稍后再试", Toast.LENGTH_SHORT).show();
                    } else if (errorCode == 1)
                    {
                        Toast.makeText(owner.getActivity(), "", Toast.LENGTH_SHORT).show();
                    } else if (errorCode == 2)
                    {
                        Toast.makeText(owner.getActivity(), "无法识别您的语音，请稍后重试", Toast.LENGTH_SHORT).show();
                    }
                    else {
                        Toast.makeText(owner.getActivity(), "无法识别语音，请稍后再试", Toast.LENGTH_SHORT).show();
                    }
                    break;
                }
            }
        }

    }
    @Override
    public void onSTTListeningStart() {
        Logger.debug("MainTranslationFragment", "onSTTListeningStart");
        // Posts a code instead of touching views, because this callback comes from the engine.
        handler.sendEmptyMessage(MESSAGE_SHOW_LISTENING_DIALOG);
    }

    @Override
    public void onSTTProcessStart() {
        Logger.debug("MainTranslationFragment", "onSTTProcessStart");
        handler.sendEmptyMessage(MESSAGE_SHOW_ANALYZING_DIALOG);
    }

    @Override
    public void onSTTListeningSucc() {
        Logger.debug("MainTranslationFragment", "onSTTListeningSucc");
        handler.sendEmptyMessage(MESSAGE_LISTENING_SUCCESS);
    }

    @Override
    public void onSTTProcessSucc(String result) {
        Logger.debug("MainTranslationFragment", "onSTTProcessSucc");
        // Cleared before posting, so a mic release that is handled before the text message neither
        // stops nor cancels an engine that has already finished.
        recording = false;
        Message msg = handler.obtainMessage(MESSAGE_SHOW_TEXT);
        msg.obj = result;
        handler.sendMessage(msg);
    }

    @Override
    public void onSTTListeningFail(String errorMessage, int errorCode) {
        Logger.debug("MainTranslationFragment", "onSTTListeningFail");
        recording = false;
        handler.sendEmptyMessage(MESSAGE_LISTENING_FAIL);
    }

    @Override
    public void onSTTVolumeChanged(int level) {
        // The level is boxed into msg.obj so the handler can unbox it.
        Message msg = handler.obtainMessage(MESSAGE_LISTENING_PROGRESS);
        msg.obj = Integer.valueOf(level);
        handler.sendMessage(msg);
    }

    @Override
    public void onSTTProcessFail(int errorCode, String errorMessage, int detailCode) {
        Logger.debug("MainTranslationFragment", "onSTTProcessFail");
        recording = false;
        Message msg = handler.obtainMessage(MESSAGE_STT_PROCESS_FAIL);
        // The int errorCode is autoboxed to Integer, so the handler's null branch is never taken
        // from this path.
        msg.obj = errorCode;
        handler.sendMessage(msg);
    }

    //Activity result callback, 处理语言切换

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Receives the chosen languages from TranslationLanguageSelectionActivity.
        Log.d("MainTranslationFragment", "onActivityResult, result code:"+resultCode+",reqCode:"+requestCode);
        // Only request 123 (either language selector) with result code 1 is applied; any other
        // result leaves the languages as they are.
        if (requestCode==123 && resultCode==1)
        {
            Bundle bundle = data.getBundleExtra("bundle");
            if (bundle!=null)
            {
                // A missing key falls back to 0 or 1, the same pair used when the bundle itself is
                // absent.
                languageLeft = bundle.getInt("LANGUAGE_LEFT", 0);
                languageRight = bundle.getInt("LANGUAGE_RIGHT", 1);
                Log.d("MainTranslationFragment", "onActivityResult bundle found");
            } else {
                languageLeft = 0;
                languageRight = 1;
            }
            // Saved first and then shown, so the preferences and the views end up holding the same
            // pair.
            saveLanguages();
            refreshLanguageViews();
        }
    }
    void showTextInput(String leftOrRight)
    {
        // Shows the back arrow only on the side that opened the input, mirroring the keyboard
        // button that was pressed.
        if ("left".equals(leftOrRight)) {
            backToControlLeft.setVisibility(View.VISIBLE);
            backToControlRight.setVisibility(View.GONE);
        } else {
            backToControlLeft.setVisibility(View.GONE);
            backToControlRight.setVisibility(View.VISIBLE);
        }

        controlLayout.setVisibility(View.GONE);
        textInputLayout.setVisibility(View.VISIBLE);

        // Focus is requested first so showSoftInput has a focused target; flag 1 is
        // InputMethodManager.SHOW_IMPLICIT.
        inputEditText.requestFocus();
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        if (imm!=null) {
            imm.showSoftInput(inputEditText, 1);
        }
    }

    void showAnalyzingDialog()
    {
        // Closes the recording dialog and any loading dialog, then brings up the analyzing dialog
        // while the engine processes the audio.
        if (recognizingDialog!=null && recognizingDialog.isShowing())
        {
            recognizingDialog.dismiss();
        }

        if (loadingDialog!=null && loadingDialog.isShowing())
        {
            loadingDialog.dismiss();
        }
        // The dialog is created on first use and reused afterwards with show().
        if (loadingDialog==null) {
            loadingDialog = LoadingDialog.create(getActivity(), "正在分析您的语音,请稍后...", false, null);
        } else {
            loadingDialog.show();
        }
    }

    void startRecognition()
    {
        // Any dialog left over from a previous attempt is closed before a new engine starts.
        if (recognizingDialog!=null && recognizingDialog.isShowing())
        {
            recognizingDialog.dismiss();
        }

        if (loadingDialog!=null && loadingDialog.isShowing())
        {
            loadingDialog.dismiss();
        }

        // The recognition language follows the side that MicTouchListener just set.
        int languageIndex = languageLeft;
        if (!leftSideActive)
        {
            languageIndex = languageRight;
        }

        //Check if recognizer is available for this language
        AbstractSttEngine recognizer = SpeechRecognizerFactory.create(languageIndex, this);

        // The factory returns null when it has no engine for the language; then no recording state
        // is set and only a toast is shown.
        if (recognizer!=null) {
            // Set before startListening, so a volume or failure callback during start-up already
            // sees an active recording.
            recording = true;
            if (leftSideActive) {
                micLeft.setImageResource(R.drawable.button_microphone_white);
                micLeft.setBackgroundResource(R.drawable.button_microphone_background_solid_blue);
            } else {
                micRight.setImageResource(R.drawable.button_microphone_white);
                micRight.setBackgroundResource(R.drawable.button_microphone_background_solid_red);
            }

            // Passes this fragment, which is also the dialog cancel listener; onCancel below stops
            // the active engine.
            if (recognizingDialog==null) {
                recognizingDialog = RecordingDialog.create(getActivity(), "", this);
            } else {
                recognizingDialog.show();
            }

            //Connect recognizer
            currentRecognizer = recognizer;
            recognizers.add(recognizer);

            //开始侦听录音
            recognizer.startListening(languageIndex);
        } else {
            Toast.makeText(getContext(), "", Toast.LENGTH_SHORT).show();
            this.dismissDialogs();
        }
    }
    /**
     * Restores only the side given by leftSideActive, so it relies on that flag being unchanged
     * since startRecognition highlighted the mic.
     */
    void resetMicButtons()
    {
        if (recognizingDialog!=null && recognizingDialog.isShowing())
        {
            recognizingDialog.dismiss();
        }
        if (loadingDialog!=null && loadingDialog.isShowing())
        {
            loadingDialog.dismiss();
        }

        if (leftSideActive) {
            micLeft.setImageResource(R.drawable.button_microphone_blue);
            micLeft.setBackgroundResource(R.drawable.button_microphone_background_blue);
        } else {
            micRight.setImageResource(R.drawable.button_microphone_red);
            micRight.setBackgroundResource(R.drawable.button_microphone_background_red);
        }
    }

    /**
     * Closes whichever of the two dialogs is open, without touching the mic images or the
     * recording flag.
     */
    void dismissDialogs()
    {
        if (recognizingDialog!=null && recognizingDialog.isShowing())
        {
            recognizingDialog.dismiss();
        }
        if (loadingDialog!=null && loadingDialog.isShowing())
        {
            loadingDialog.dismiss();
        }
    }

    @Override
    public void onCancel(DialogInterface dialogInterface)
    {
        // Cancelling the recording dialog stops the engine only while recording is still in
        // progress.
        if (recording && currentRecognizer!=null)
        {
            currentRecognizer.stopListening();
        }
    }

    /**
     * Hands both languages and texts to TranslationItemFullScreenActivity inside one "bundle"
     * extra; the item list itself is not changed.
     */
    void openFullScreen(TranslationItem item)
    {
        Intent intent = new Intent(getContext(), TranslationItemFullScreenActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("ORIGINAL_LANGUAGE", item.fromLang);
        bundle.putInt("TRANSLATED_LANGUAGE", item.toLang);
        bundle.putString("ORIGINAL_TEXT", item.text);
        bundle.putString("TRANSLATED_TEXT", item.translatedText);
        intent.putExtra("bundle", bundle);
        startActivity(intent);
    }

    /**
     * Persists the current pair so the next onCreate without arguments starts with it.
     */
    void saveLanguages()
    {
        AppContext.getInstance().getPrefs().setTranslationLanguages(languageLeft, languageRight);
    }
    /**
     * Views are refreshed before saving; both steps use the swapped values, e.g. left 0 and right
     * 1 become left 1 and right 0.
     */
    void swapLanguages()
    {
        int tmp = languageLeft;
        languageLeft = languageRight;
        languageRight = tmp;
        refreshLanguageViews();
        saveLanguages();
    }
    /**
     * Brings flags, names and button states in line with languageLeft/languageRight; every
     * language change calls it.
     */
    void refreshLanguageViews()
    {
        flagLeft.setImageResource(LanguageUtil.getFlagResource(languageLeft));
        flagRight.setImageResource(LanguageUtil.getFlagResource(languageRight));
        langLeftText.setText(LanguageUtil.getLanguageName(languageLeft));
        langRightText.setText(LanguageUtil.getLanguageName(languageRight));

        // A mic is clickable and coloured only when SpeechRecognizerFactory supports its language;
        // otherwise it is grey and not clickable.
        if (SpeechRecognizerFactory.isSupported(languageLeft))
        {
            micLeft.setClickable(true);
            micLeft.setBackgroundResource(R.drawable.button_microphone_background_blue);
            micLeft.setImageResource(R.drawable.button_microphone_blue);
        } else {
            micLeft.setClickable(false);
            micLeft.setBackgroundResource(R.drawable.button_microphone_background_grey);
            micLeft.setImageResource(R.drawable.button_microphone_grey);
        }
        if (SpeechRecognizerFactory.isSupported(languageRight))
        {
            micRight.setClickable(true);
            micRight.setBackgroundResource(R.drawable.button_microphone_background_red);
            micRight.setImageResource(R.drawable.button_microphone_red);
        } else {
            micRight.setClickable(false);
            micRight.setBackgroundResource(R.drawable.button_microphone_background_grey);
            micRight.setImageResource(R.drawable.button_microphone_grey);
        }

        // Camera buttons are enabled by LanguageUtil.isVoiceAvailable, not by the recognizer check
        // used for the mics.
        if (LanguageUtil.isVoiceAvailable(languageLeft))
        {
            cameraLeft.setClickable(true);
            cameraLeft.setBackgroundResource(R.drawable.button_microphone_background_blue);
            cameraLeft.setImageResource(R.drawable.button_camera_blue);
        } else {
            cameraLeft.setClickable(false);
            cameraLeft.setBackgroundResource(R.drawable.button_microphone_background_grey);
            cameraLeft.setImageResource(R.drawable.button_camera_grey);
        }
        if (LanguageUtil.isVoiceAvailable(languageRight))
        {
            cameraRight.setClickable(true);
            cameraRight.setBackgroundResource(R.drawable.button_microphone_background_red);
            cameraRight.setImageResource(R.drawable.button_camera_red);
        } else {
            cameraRight.setClickable(false);
            cameraRight.setBackgroundResource(R.drawable.button_microphone_background_grey);
            cameraRight.setImageResource(R.drawable.button_camera_grey);
        }
    }
    //长按麦克风图片，开始侦听。
    class MicTouchListener implements View.OnTouchListener
    {
        /**
         * Starts recording on press and stops or cancels it on release, depending on how long the
         * press lasted.
         */
        @Override
        public boolean onTouch(View view, MotionEvent event)
        {
            // The touched view decides the side, and so the recognition language, before anything
            // else happens, even for unsupported languages.
            int languageIndex = languageLeft;
            if (view == micLeft)
            {
                leftSideActive = true;
                languageIndex = languageLeft;
            } else {
                leftSideActive = false;
                languageIndex = languageRight;
            }
            // For a language without a recognizer every event is ignored; refreshLanguageViews
            // also makes that mic non-clickable.
            if ((SpeechRecognizerFactory.isSupported(languageIndex)))
            {
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                {
                    //检查录音权限
                    if (! PermissionUtils.checkPermission(getActivity(), Manifest.permission.RECORD_AUDIO,
                            "需要访问您手机的麦克风权限以便进行录音， 请在设置中打开相应权限",
                            1035))
                    {
                        // Without the microphone permission the press does nothing further; 1035
                        // is the request code given to PermissionUtils.
                        return false;
                    }

                    //开始侦听
                    recordStartTime = System.currentTimeMillis();
                    // Logged before startRecognition, so the event is recorded even when the
                    // factory then finds no engine.
                    MobclickAgent.onEvent(AppContext.getInstance().getApp(), AnalyticsEvents.translateAudioInput,
                            LanguageUtil.getLanguageName(languageIndex));
                    startRecognition();
                } else if (event.getAction() == MotionEvent.ACTION_UP){
                    if (recording)
                    {
                        // Elapsed time since the press, e.g. a release 1500 ms after ACTION_DOWN
                        // gives 1500.
                        int durationMs = (int)(System.currentTimeMillis() - recordStartTime);
                        // Longer than one second stops listening so the recorded audio can be
                        // processed; 1000 ms or less, such as 800, cancels the engine instead.
                        if (durationMs > 1000)
                        {
                            if (currentRecognizer!=null)
                            {
                                Logger.debug("MainTranslationFragment", "Manual stop recording");
                                currentRecognizer.stopListening();
                            }

                        } else
                            {
                            //Recording too short
                            if (currentRecognizer!=null)
                            {
                                currentRecognizer.cancel();
                            }

                        }
                    }
                } else if (event.getAction() == MotionEvent.ACTION_CANCEL){
                    Logger.debug("MainTranslationFragment", "ACTION_CANCEL");
                }
            }

            // Returning false lets the view's own touch handling run. Supported mics are made
            // clickable, so the view consumes ACTION_DOWN and the matching ACTION_UP still reaches
            // this listener.
            return false;
        }
    }

    /**
     * Holds translation rows followed by at most one trailing loading row, which is present
     * whenever the list is not empty, and keeps the list in step with TranslationDao on add,
     * remove and clear.
     */
    class TranslationAdapter extends BaseAdapter {

        /**
         * These values double as view types, so they must stay within 0 to getViewTypeCount() - 1.
         */
        static final int MESSAGE_TYPE_TRANSLATION = 0;
        static final int MESSAGE_TYPE_LOADING = 1;
        class MessageItem {
            int type;
            Object data;
        }
        /**
         * Each entry is a MessageItem whose type says whether data holds a TranslationItem or
         * nothing.
         */
        ArrayList<MessageItem> items = new ArrayList<MessageItem>();
        TranslationAdapter(){
            // Loads up to 50 saved items and adds them in the reverse of the order queryPage
            // returns.
            List<TranslationItem> savedItems = TranslationDao.queryPage(0, 50);
            for (int i=savedItems.size()-1; i>=0; i--)
            {
                TranslationItem item = savedItems.get(i);
                MessageItem messageItem = new MessageItem();
                messageItem.type = MESSAGE_TYPE_TRANSLATION;
                messageItem.data = item;
                items.add(messageItem);
            }

            // The loading row is appended only after history exists, so an empty history gives an
            // empty list.
            if (items.size()>0) {
                MessageItem messageItem = new MessageItem();
                messageItem.type = MESSAGE_TYPE_LOADING;
                items.add(messageItem);
            }
        }
        void addItem(TranslationItem item)
        {
            // Places the new item just before the loading row when there is one; for example [A,
            // B, L] becomes [A, B, new, L]. An empty list becomes [new, L].
            int pos = items.size();
            boolean needToAddLoading = false;
            if (items.size() > 0
                    && (((MessageItem)items.get(items.size() - 1)).type == MESSAGE_TYPE_LOADING))
            {
                // 倒数第2个元素翻译条目。loading 排在最后，另外加loading
                pos = items.size() - 1;
                needToAddLoading = false;
            } else {
                needToAddLoading = true;
            }

            MessageItem messageItem = new MessageItem();
            messageItem.type = MESSAGE_TYPE_TRANSLATION;
            messageItem.data = item;
            items.add(pos, messageItem);

            // Added only when the list had no trailing loading row, which keeps exactly one
            // loading row at the end.
            if (needToAddLoading){
                messageItem = new MessageItem();
                messageItem.type = MESSAGE_TYPE_LOADING;
                items.add(messageItem);
            }
            // The view is refreshed before the database insert, so the row appears even if the
            // insert is slow.
            notifyDataSetChanged();

            //保存到数据库
            TranslationDao.insertTranslation(item);
        }
        void clearAll()
        {
            //从数据库中清空
            TranslationDao.deleteAll();
            // The loading row is removed too, leaving an empty list just like a fresh adapter with
            // no history.
            items.clear();
            notifyDataSetChanged();
        }
        void removeItem(int pos)
        {
            // An out-of-range position is ignored; a loading-row position is also ignored by the
            // type check below.
            if (pos < 0 || pos >= this.getCount())
            {
                return;
            }
            MessageItem messageItem = (MessageItem)getItem(pos);
            if (messageItem!=null)
            {
                if (messageItem.type == MESSAGE_TYPE_TRANSLATION)
                {
                    TranslationItem item = (TranslationItem) messageItem.data;
                    //删除数据库
                    TranslationDao.deleteById(item.historyId);
                    // Removed only after the database delete by historyId, so the list and the
                    // history stay in step.
                    items.remove(pos);
                    // When the last translation row goes, the lone loading row is dropped, so [A,
                    // L] with A removed becomes empty.
                    if (items.size() == 1 && ((MessageItem) items.get(0)).type == MESSAGE_TYPE_LOADING)
                    {
                        items.remove(0);
                    }
                    notifyDataSetChanged();
                }
            }
        }
        @Override
        public int getCount() {
            return items.size();
        }
        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        /**
         * Lets ListView recycle translation rows and loading rows separately, so convertView
         * always has the right class in getView.
         */
        public int getItemViewType(int position)
        {
            MessageItem messageItem = (MessageItem)getItem(position);
            return messageItem.type;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Two, matching MESSAGE_TYPE_TRANSLATION and MESSAGE_TYPE_LOADING.
         */
        public int getViewTypeCount()
        {
            return 2;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            MessageItem messageItem = (MessageItem)getItem(position);
            if (messageItem.type == MESSAGE_TYPE_TRANSLATION)
            {
                TranslationMessageLayout rowView = null;
                // A recycled row is reused and rebound to the current MessageItem and
                // TranslationItem.
                if (convertView!=null) {
                    rowView = (TranslationMessageLayout) convertView;
                    rowView.setTag(messageItem);
                } else {
                    rowView = new TranslationMessageLayout(getContext());
                    rowView.setTag(messageItem);
                }

                rowView.setTranslationItem((TranslationItem)messageItem.data);
                return rowView;
            } else if (messageItem.type == MESSAGE_TYPE_LOADING)
            {
                // Loading rows have no per-row data, so a recycled one is returned unchanged.
                if (convertView!=null) {
                    return convertView;
                }
                AbstractViewHolder<String> viewHolder = new LoadingViewHolder(getContext());
                convertView = viewHolder.getView();
                convertView.setTag(R.id.tag_viewholder, viewHolder);
                return convertView;
            }
            return null;
        }
    }
}
