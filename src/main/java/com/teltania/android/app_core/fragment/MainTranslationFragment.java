/*
 * Runs a two-sided translation screen in which each side has a language and the user either types
 * text or holds a microphone to dictate, and each result becomes a TranslationItem added to a
 * persisted history list. Each SpeechListener callback only posts a numbered message to
 * MessageHandler, so dialog, volume, icon and list updates run on the looper of the thread that
 * built the fragment. The shared _leftSide flag records which side began the current input and
 * decides which language is the source and which is the target when an item is built. The language
 * pair comes from the arguments or saved preferences in onCreate, changes through the selection
 * activity (request code 123) or the swap button, and is written back by saveLanguages. The
 * history adapter keeps message rows followed by a single trailing page-break row.
 */
package com.teltania.android.app_core.fragment;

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

import com.teltania.android.app_core.R;
import com.teltania.android.app_core.adapter.listadapter.AbstractViewHolder;
import com.teltania.android.app_core.AppCore;
import com.teltania.android.app_core.translation.TranslationItem;
import com.teltania.android.app_core.translation.TranslationMessageLayout;
import com.teltania.android.app_core.translation.activity.TranslationItemFullScreenActivity;
import com.teltania.android.app_core.translation.activity.TranslationLanguageSelectionActivity;

import dialog.ProgressDialog;
import dialog.RecordingDialog;

import history.TranslationHistory;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import util.Logger;
import util.PermissionHelper;

import language.LanguageResources;

import viewholder.TranslationViewHolder;

import speech.SpeechListener;
import speech.SpeechRecognizer;
import speech.SpeechRecognizerFactory;

/**
 * Recognizers report back through the SpeechListener methods, and the fragment itself is handed to
 * RecordingDialog.createAndShow, with onCancel stopping the active recognizer while recording.
 */
public class MainTranslationFragment extends Fragment implements SpeechListener, DialogInterface.OnCancelListener{

    //左右语言
    int _leftLanguage = 0;
    /**
     * Both sides hold integer language codes that LanguageResources and SpeechRecognizerFactory
     * understand. The 0 and 1 defaults are replaced in onCreate and restored by onActivityResult
     * when no bundle comes back.
     */
    int _rightLanguage = 1;

    //当前录音或者录入使用的是左侧还是右侧
    boolean _leftSide = true;

    //当前正在进行翻译口语录入的时间
    long recordStartTime = 0;

    /**
     * Every recognizer that startRecording creates is kept here so that onDestroyView can release
     * them all. currentRecognizer is always the most recent one and is the only one that stop and
     * cancel are sent to.
     */
    ArrayList<SpeechRecognizer> recognizerList = new ArrayList<>();
    SpeechRecognizer currentRecognizer;

    ProgressDialog _progressDialog = null;
    RecordingDialog _recordingDialog = null;

    /**
     * Set to true just before a recognizer starts and cleared by the success and failure
     * callbacks. It gates volume updates, the stop or cancel on finger lift, and onCancel, so a
     * lift after the result has already arrived does nothing.
     */
    boolean recording = false;

    View _layoutMainControl;
    View _layoutTextInput;

    //左右语言
    ImageView _imageViewFlagLeft;
    ImageView _imageViewFlagRight;
    ImageView _imageViewMicrophoneLeft;
    ImageView _imageViewMicrophoneRight;
    ImageView _imageViewCameraLeft;
    ImageView _imageViewCameraRight;
    ImageView _imageViewKeyboardLeft;
    ImageView _imageViewKeyboardRight;

    TextView _textViewLangLeft;
    TextView _textViewLangRight;

    //用于文本输入的EditText
    EditText _editTextInput;
    ImageView _imageViewBackToMainControlLeft;
    ImageView _imageViewBackToMainControlRight;

    TranslationAdapter _historyAdapter;

    /**
     * Created in a field initializer with no explicit looper, so it binds to the looper of the
     * thread constructing the fragment. All UI work triggered by recognizer callbacks goes through
     * it.
     */
    private final Handler handler = new MessageHandler(this);

    //不使用Activity的Hanlder,而使用弱引用避免HandlerLeak
    static class MessageHandler extends Handler
    {
        /**
         * Holds the fragment weakly so that queued messages do not keep a destroyed fragment
         * alive. Each message re-reads the reference and is dropped once it is cleared.
         */
        WeakReference fragmentRef;
        MessageHandler(MainTranslationFragment fragment) {
            fragmentRef = new WeakReference(fragment);
        }
        public void handleMessage(Message msg) {
            MainTranslationFragment mainTranslationFragment = (MainTranslationFragment)fragmentRef.get();
            if (mainTranslationFragment == null)
            {
                return;
            }

            // Message codes come from the callbacks below: 2 listening failed, 3 listening
            // succeeded, 4 volume, 5 processing started, 6 recognized text, 7 processing failed.
            // Code 1 from onListeningStart has no case and falls to the empty default.
            switch (msg.what)
            {
                case 2:
                    mainTranslationFragment.dismissDialogs();
                    Toast.makeText(mainTranslationFragment.getActivity(), "无法操作，请稍后重试", Toast.LENGTH_SHORT).show();
                    break;

                case 3:
                    mainTranslationFragment.dismissDialogs();
                    break;

                case 4: {
                    Integer volumeValue = (Integer) msg.obj;
                    // Volume messages that arrive after the dialog closed or after recording was
                    // cleared are ignored, so a late level cannot reopen or animate a finished
                    // session.
                    if (mainTranslationFragment._recordingDialog != null && mainTranslationFragment._recordingDialog.isShowing() && mainTranslationFragment.recording) {
                        mainTranslationFragment._recordingDialog.setVolume(volumeValue);
                    }
                }
                break;

                case 5: {
                    mainTranslationFragment.showAnalyzingDialog();
                }
                break;
                case 6: {
                    // Builds a history entry from the recognized text with no translation yet. If
                    // _leftSide is true, the left language is the source and the right language
                    // the target; otherwise the roles are reversed.
                    TranslationItem translationItem = new TranslationItem();
                    translationItem.isLeft = mainTranslationFragment._leftSide;
                    translationItem.originalText = msg.obj.toString();
                    translationItem.translatedText = null;
                    if (mainTranslationFragment._leftSide) {
                        translationItem.originalLanguage = mainTranslationFragment._leftLanguage;
                        translationItem.translatedLanguage = mainTranslationFragment._rightLanguage;
                    } else {
                        translationItem.originalLanguage = mainTranslationFragment._rightLanguage;
                        translationItem.translatedLanguage = mainTranslationFragment._leftLanguage;
                    }
                    // addItem inserts the row above the page break and writes it to
                    // TranslationHistory. resetMicIcons then closes the dialogs and restores the
                    // icon of the side that recorded.
                    mainTranslationFragment._historyAdapter.addItem(translationItem);
                    mainTranslationFragment.resetMicIcons();
                    translationItem.save();
                }
                break;

                case 7: {
                    mainTranslationFragment.resetMicIcons();
                    // onProcessFail boxes errorCategory into msg.obj, and its value picks the
                    // toast: 2 gets its own wording, while any value other than 1 or 2 gets the
                    // generic message.
                    Integer errorCode = (Integer) msg.obj;
                    if (errorCode == null) {
                        Toast.makeText(mainTranslationFragment.getActivity(), "无法识别语音，请稍后再试", Toast.LENGTH_SHORT).show();
                    }
                    else if( errorCode == 1) {
                        Toast.makeText(mainTranslationFragment.getActivity(), "", Toast.LENGTH_SHORT).show();
                    }
                    else if (errorCode == 2)
                    {
                        Toast.makeText(mainTranslationFragment.getActivity(), "无法识别您的语音，请稍后重试", Toast.LENGTH_SHORT).show();
                    }
                    else
                    {
                        Toast.makeText(mainTranslationFragment.getActivity(), "无法识别语音，请稍后再试", Toast.LENGTH_SHORT).show();
                    }
                }
                break;
                default: {
                }
                break;
            }
        }
    }
    //消息结束


    void showInput(String lr)
    {
        // Any value other than "left" is treated as the right side. Only the back arrow of the
        // chosen side is shown, so the user returns from the same side they opened.
        if ("left".equals(lr)) {
            _imageViewBackToMainControlLeft.setVisibility(View.VISIBLE);
            _imageViewBackToMainControlRight.setVisibility(View.GONE);
        }
        else
        {
            _imageViewBackToMainControlLeft.setVisibility(View.GONE);
            _imageViewBackToMainControlRight.setVisibility(View.VISIBLE);
        }
        _layoutMainControl.setVisibility(View.GONE);
        _layoutTextInput.setVisibility(View.VISIBLE);
        _editTextInput.requestFocus();

        // The soft keyboard is requested only after the input layout is visible and the EditText
        // has focus, because SHOW_IMPLICIT acts on the focused view.
        InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm!=null) {
            imm.showSoftInput(_editTextInput, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    void showAnalyzingDialog()
    {
        // Swaps the recording dialog for the progress dialog while speech is being analysed, so at
        // most one of the two is on screen.
        if (_recordingDialog != null && _recordingDialog.isShowing()) {
            _recordingDialog.dismiss();
        }
        if (_progressDialog != null && _progressDialog.isShowing()) {
            _progressDialog.dismiss();
        }
        // The progress dialog is built once and later only shown again. Dismiss leaves the
        // reference in place, so later calls reuse the same instance.
        if( _progressDialog == null ) {
            _progressDialog = ProgressDialog.createAndShow(getActivity(), "正在分析您的语音,请稍后...", false,null);
        } else {
            _progressDialog.show();
        }
    }

    void startRecording()
    {
        if (_recordingDialog != null && _recordingDialog.isShowing()) {
            _recordingDialog.dismiss();
        }
        if( _progressDialog != null && _progressDialog.isShowing() ) {
            _progressDialog.dismiss();
        }

        // The language follows _leftSide, which MicrophoneTouchListener sets before calling this
        // method.
        int language = _leftLanguage;
        if( !_leftSide ) {
            language = _rightLanguage;
        }

        // A null recognizer means none could be made for the language. In that case a toast is
        // shown, any open dialogs are closed, and recording stays false.
        SpeechRecognizer recognizer = SpeechRecognizerFactory.create(language, this);
        if (recognizer != null ) {
            // recording is raised before the dialog and start so that volume messages from this
            // session pass the check in case 4. The pressed side gets the solid white-icon style
            // until resetMicIcons restores it.
            recording = true;
            if (_leftSide) {
                _imageViewMicrophoneLeft.setImageResource(R.drawable.button_microphone_white);
                _imageViewMicrophoneLeft.setBackgroundResource(R.drawable.button_microphone_background_solid_blue);
            } else {
                _imageViewMicrophoneRight.setImageResource(R.drawable.button_microphone_white);
                _imageViewMicrophoneRight.setBackgroundResource(R.drawable.button_microphone_background_solid_red);
            }
            if (_recordingDialog == null) {
                _recordingDialog = RecordingDialog.createAndShow(getActivity(), "", this);
            } else {
                _recordingDialog.show();
            }

            // The recognizer becomes current before start so that an early lift or dialog cancel
            // can already reach it. It is also added to the list for release in onDestroyView.
            currentRecognizer = recognizer;
            recognizerList.add(recognizer);
            // 启动录音
            recognizer.start(language);
        } else {
            Toast.makeText(getContext(), "", Toast.LENGTH_SHORT).show();
            dismissDialogs();
        }
    }

    // 语音识别结束时，恢复发音!图标
    void resetMicIcons()
    {
        // Only the side named by _leftSide is restored, so this method relies on that flag still
        // naming the side that began recording.
        if (_recordingDialog != null && _recordingDialog.isShowing()) {
            _recordingDialog.dismiss();
        }
        if( _progressDialog != null && _progressDialog.isShowing() ) {
            _progressDialog.dismiss();
        }
        if (_leftSide) {
            _imageViewMicrophoneLeft.setImageResource(R.drawable.button_microphone_blue);
            _imageViewMicrophoneLeft.setBackgroundResource(R.drawable.button_microphone_background_blue);
        } else {
            _imageViewMicrophoneRight.setImageResource(R.drawable.button_microphone_red);
            _imageViewMicrophoneRight.setBackgroundResource(R.drawable.button_microphone_background_red);
        }
    }

    /**
     * Hides both dialogs but keeps their references, so showAnalyzingDialog and startRecording can
     * show the same instances again.
     */
    void dismissDialogs()
    {
        if (_recordingDialog != null && _recordingDialog.isShowing()) {
            _recordingDialog.dismiss();
        }
        if( _progressDialog != null && _progressDialog.isShowing() ) {
            _progressDialog.dismiss();
        }
    }

    void openTranslationDetail(TranslationItem translationItem)
    {
        // The item's languages and texts are copied into a Bundle carried under the "bundle"
        // extra. translatedText may be null for entries that have not been translated yet.
        Intent showFullTranslationActivity = new Intent(getContext(), TranslationItemFullScreenActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("ORIGINAL_LANGUAGE", translationItem.originalLanguage);
        bundle.putInt("TRANSLATED_LANGUAGE", translationItem.translatedLanguage);
        bundle.putString("ORIGINAL_TEXT", translationItem.originalText);
        bundle.putString("TRANSLATED_TEXT", translationItem.translatedText);
        showFullTranslationActivity.putExtra("bundle", bundle);
        startActivity(showFullTranslationActivity);
    }

    //交换左右语言
    void swapLanguages()
    {
        // For example, left 0 and right 1 become left 1 and right 0. The views are redrawn and the
        // new pair is then persisted.
        int tmp = _leftLanguage;
        _leftLanguage = _rightLanguage;
        _rightLanguage = tmp;
        refreshLanguageViews();
        saveLanguages();
    }

    //更改语言之后，重新刷新各个语言选项相关的widget
    void refreshLanguageViews()
    {
        // Flags and names are drawn from LanguageResources for both codes. The microphone and
        // camera buttons are then styled and made clickable per side based on what each language
        // supports.
        _imageViewFlagLeft.setImageResource(LanguageResources.getFlagResource(_leftLanguage));
        _imageViewFlagRight.setImageResource(LanguageResources.getFlagResource(_rightLanguage));
        _textViewLangLeft.setText(LanguageResources.getLanguageName(_leftLanguage));
        _textViewLangRight.setText(LanguageResources.getLanguageName(_rightLanguage));

        //如果本地支持语音识别器
        if( SpeechRecognizerFactory.isSupported(_leftLanguage) ) {
            _imageViewMicrophoneLeft.setClickable(true);
            _imageViewMicrophoneLeft.setBackgroundResource(R.drawable.button_microphone_background_blue);
            _imageViewMicrophoneLeft.setImageResource(R.drawable.button_microphone_blue);
        } else {
            _imageViewMicrophoneLeft.setClickable(false);
            _imageViewMicrophoneLeft.setBackgroundResource(R.drawable.button_microphone_background_grey);
            _imageViewMicrophoneLeft.setImageResource(R.drawable.button_microphone_grey);
        }

        if( SpeechRecognizerFactory.isSupported(_rightLanguage) ) {
            _imageViewMicrophoneRight.setClickable(true);
            _imageViewMicrophoneRight.setBackgroundResource(R.drawable.button_microphone_background_red);
            _imageViewMicrophoneRight.setImageResource(R.drawable.button_microphone_red);
        } else {
            _imageViewMicrophoneRight.setClickable(false);
            _imageViewMicrophoneRight.setBackgroundResource(R.drawable.button_microphone_background_grey);
            _imageViewMicrophoneRight.setImageResource(R.drawable.button_microphone_grey);
        }

        if( LanguageResources.isCameraSupported(_leftLanguage)) {
            _imageViewCameraLeft.setClickable(true);
            _imageViewCameraLeft.setBackgroundResource(R.drawable.button_microphone_background_blue);
            _imageViewCameraLeft.setImageResource(R.drawable.button_camera_blue);
        }
        else
        {
            _imageViewCameraLeft.setClickable(false);
            _imageViewCameraLeft.setBackgroundResource(R.drawable.button_microphone_background_grey);
            _imageViewCameraLeft.setImageResource(R.drawable.button_camera_grey);
        }

        if( LanguageResources.isCameraSupported(_rightLanguage)) {
            _imageViewCameraRight.setClickable(true);
            _imageViewCameraRight.setBackgroundResource(R.drawable.button_microphone_background_red);
            _imageViewCameraRight.setImageResource(R.drawable.button_camera_red);
        }
        else
        {
            _imageViewCameraRight.setClickable(false);
            _imageViewCameraRight.setBackgroundResource(R.drawable.button_microphone_background_grey);
            _imageViewCameraRight.setImageResource(R.drawable.button_camera_grey);
        }
    }

    @Override
    public void onListeningStart() {
        Logger.debug("MainTranslationFragment", "onSTTListeningStart");
        // Posted rather than handled here so that all UI work happens on the handler's looper.
        handler.sendEmptyMessage(1);
    }

    @Override
    public void onProcessStart() {
        Logger.debug("MainTranslationFragment", "onSTTProcessStart");
        handler.sendEmptyMessage(5);
    }

    @Override
    public void onProcessSuccess(String text) {
        Logger.debug("MainTranslationFragment", "onSTTProcessSucc");
        // Cleared before posting, so a finger lift that follows the result skips stop and cancel,
        // and volume updates stop at once.
        recording = false;
        Message msg = handler.obtainMessage(6);
        msg.obj = text;
        handler.sendMessage(msg);
    }

    @Override
    public void onVolumeChanged(int volume) {
        Message msg = handler.obtainMessage(4);
        // The int is autoboxed to Integer, which case 4 casts back.
        msg.obj = volume;
        handler.sendMessage(msg);
    }

    @Override
    public void onProcessFail(int errorCategory, String text, int language) {
        Logger.debug("MainTranslationFragment", "onSTTProcessFail");
        recording = false;
        Message msg = handler.obtainMessage(7);
        // The boxed category selects the toast in case 7. The text and language arguments are not
        // forwarded.
        msg.obj = errorCategory;
        handler.sendMessage(msg);
    }

    @Override
    public void onListeningSucc() {
        Logger.debug("MainTranslationFragment", "onSTTListeningSucc");
        // A successful end of listening only closes the dialogs. The result itself arrives later
        // as message 6 through onProcessSuccess.
        handler.sendEmptyMessage(3);
    }

    @Override
    public void onListeningFail(String text, int language) {
        Logger.debug("MainTranslationFragment", "onSTTListeningFail");
        recording = false;
        handler.sendEmptyMessage(2);
    }


    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data)
    {
        Log.d("MainTranslationFragment", "onActivityResult, result code:" + resultCode + ",reqCode:" + reqCode);
        // 123 is the request code used by both language selectors. Result code 1 carries a new
        // pair, and a missing bundle resets the pair to the 0 and 1 defaults. The pair is saved
        // before the views are redrawn.
        if( reqCode == 123)
        {
            if (resultCode == 1) {
                android.os.Bundle args = data.getBundleExtra("bundle");
                if (args != null) {
                    _leftLanguage = args.getInt("LANGUAGE_LEFT", 0);
                    _rightLanguage = args.getInt("LANGUAGE_RIGHT", 1);
                    Log.d("MainTranslationFragment", "onActivityResult bundle found");
                } else {
                    _leftLanguage = 0;
                    _rightLanguage = 1;
                }
                saveLanguages();
                refreshLanguageViews();
            }
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Cancelling the dialog asks the current recognizer to stop only while a session is
        // active. Outside a session the cancel is ignored.
        if (recording) {
            if (currentRecognizer != null) {
                currentRecognizer.stop();
            }
        }
    }

    /**
     * 上下文菜单被选中。
     *
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The clear-all entry is checked first because onCreateContextMenu adds it even when there
        // is no adapter menu info.
        if( item.getItemId() == Menu.FIRST+2 ) {
            //删除所有对话
            _historyAdapter.clearHistory();
            return true;
        }
        if( item.getMenuInfo() instanceof AdapterView.AdapterContextMenuInfo ) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
            int position = info.position;
            // The menu position indexes items directly, since getItemId returns the position.
            TranslationAdapter.ListItem listItem = (TranslationAdapter.ListItem)_historyAdapter.getItem(position);
            if( listItem == null )
            {
                return super.onContextItemSelected(item);
            }
            // Type 0 is LIST_ITEM_MESSAGE. Page-break rows have no payload and no row actions, so
            // menu selections on them fall through to super.
            if( listItem.type == 0 ) {
                TranslationItem translationItem = (TranslationItem)listItem.payload;
                if( translationItem != null ) {
                    if (item.getItemId() == Menu.FIRST) {
                        // 打开翻译条目卡片
                        openTranslationDetail(translationItem);
                        return true;
                    } else if (item.getItemId() == Menu.FIRST + 1) {
                        // Removes the row and its stored history entry, and also drops the page
                        // break if it was the last message.
                        _historyAdapter.removeItem(position);
                        return true;
                    }
                }
            }
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d("MainTranslationFragment", "onCreate");
        super.onCreate(savedInstanceState);
        // Each argument key falls back separately to the saved preference, so an argument bundle
        // may override just one side.
        Bundle args = this.getArguments();
        if (args != null) {
            _leftLanguage = args.getInt("LANGUAGE_LEFT", AppCore.getInstance().getPreferences().getLeftLanguage());
            _rightLanguage = args.getInt("LANGUAGE_RIGHT", AppCore.getInstance().getPreferences().getRightLanguage());
        } else {
            _leftLanguage = AppCore.getInstance().getPreferences().getLeftLanguage();
            _rightLanguage = AppCore.getInstance().getPreferences().getRightLanguage();
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Menu.FIRST opens the detail card and Menu.FIRST+1 removes the row in
        // onContextItemSelected. Both are added only when the long-press targets a row, while
        // Menu.FIRST+2 (clear all) is added for any long-press on the list.
        if(v instanceof ListView) {
            if(menuInfo instanceof AdapterView.AdapterContextMenuInfo) {
                Log.d("MainTranslationFragment", "onCreateContextMenu");
                menu.add(Menu.NONE, Menu.FIRST, Menu.NONE, "打开翻译条目卡片");
                menu.add(Menu.NONE, Menu.FIRST+1, Menu.FIRST, "");
            }
            menu.add(Menu.NONE, Menu.FIRST+2, Menu.FIRST+1, "清除所有翻译记录");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("MainTranslationFragment", "onCreateView");
        View fragmentView = inflater.inflate(R.layout.fragment_main_translation, container, false);
        _layoutMainControl = fragmentView.findViewById(R.id.layoutControl);
        _layoutTextInput = fragmentView.findViewById(R.id.layoutTextInput);

        _imageViewFlagLeft = (ImageView) fragmentView.findViewById(R.id.imageViewFlagLeft);
        _imageViewFlagRight = (ImageView) fragmentView.findViewById(R.id.imageViewFlagRight);
        _textViewLangLeft = (TextView) fragmentView.findViewById(R.id.textViewLangLeft);
        _textViewLangRight = (TextView) fragmentView.findViewById(R.id.textViewLangRight);

        _editTextInput = (EditText)fragmentView.findViewById(R.id.editTextInput);
        _editTextInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returns true (consumed) for hardware key-up events and for blank or
                // whitespace-only text. When Enter sends DOWN and then UP, only DOWN adds an item,
                // and IME actions arrive with a null event.
                if ((event != null && event.getAction() != KeyEvent.ACTION_DOWN) || v.getText().toString().trim().isEmpty()) {
                    return true;
                }
                // The typed text becomes an item with status 0 and no translation. Source and
                // target follow _leftSide exactly as in handler case 6.
                TranslationItem translationItem = new TranslationItem();
                translationItem.originalText = v.getText().toString();
                if (_leftSide){
                    translationItem.isLeft = true;
                    translationItem.originalLanguage =  _leftLanguage;
                    translationItem.translatedLanguage = _rightLanguage;
                } else {
                    translationItem.isLeft = false;
                    translationItem.originalLanguage =  _rightLanguage;
                    translationItem.translatedLanguage = _leftLanguage;
                }
                translationItem.status = 0;
                translationItem.save();
                //保存翻译条目
                _historyAdapter.addItem(translationItem);
                // The field is emptied and keeps focus so the next sentence can be typed straight
                // away.
                _editTextInput.setText("");
                _editTextInput.requestFocus();
                return true;
            }
        });

        _imageViewBackToMainControlLeft = (ImageView)fragmentView.findViewById(R.id.imageViewBackToMainControlLeft);
        _imageViewBackToMainControlRight = (ImageView)fragmentView.findViewById(R.id.imageViewBackToMainControlRight);
        _imageViewBackToMainControlLeft.setClickable(true);
        // Both back arrows hide the keyboard and swap the input layout back for the control panel.
        // _leftSide keeps the value it had.
        _imageViewBackToMainControlLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm!=null) {
                    imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
                _layoutTextInput.setVisibility(View.GONE);
                _layoutMainControl.setVisibility(View.VISIBLE);
            }
        });
        _imageViewBackToMainControlRight.setClickable(true);
        _imageViewBackToMainControlRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm!=null) {
                    imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
                _layoutTextInput.setVisibility(View.GONE);
                _layoutMainControl.setVisibility(View.VISIBLE);
            }
        });

        View layoutLangLeft = fragmentView.findViewById(R.id.layoutLanguageSelectorLeft);
        layoutLangLeft.setClickable(true);
        layoutLangLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The selection activity gets the current pair plus which side was tapped, and the
                // chosen pair comes back through onActivityResult with request code 123.
                Intent i = new Intent(getContext(), TranslationLanguageSelectionActivity.class);
                android.os.Bundle mBundle = new android.os.Bundle();
                mBundle.putInt("LANGUAGE_LEFT", _leftLanguage);
                mBundle.putInt("LANGUAGE_RIGHT", _rightLanguage);
                mBundle.putString("LEFT_OR_RIGHT", "left");
                i.putExtra("bundle", mBundle);
                startActivityForResult(i, 123);
            }
        });

        View layoutLangRight = fragmentView.findViewById(R.id.layoutLanguageSelectorRight);
        layoutLangRight.setClickable(true);
        layoutLangRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getContext(), TranslationLanguageSelectionActivity.class);
                android.os.Bundle mBundle = new android.os.Bundle();
                mBundle.putInt("LANGUAGE_LEFT", _leftLanguage);
                mBundle.putInt("LANGUAGE_RIGHT", _rightLanguage);
                mBundle.putString("LEFT_OR_RIGHT", "right");
                i.putExtra("bundle", mBundle);
                startActivityForResult(i, 123);
            }
        });

        View buttonSwitchLang = fragmentView.findViewById(R.id.imageButtonSwitchLang);
        buttonSwitchLang.setClickable(true);
        buttonSwitchLang.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                swapLanguages();
            }
        });

        _imageViewCameraLeft = (ImageView)fragmentView.findViewById(R.id.imageViewCameraLeft);
        _imageViewCameraLeft.setClickable(true);
        _imageViewCameraLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }

        });

        _imageViewCameraRight= (ImageView)fragmentView.findViewById(R.id.imageViewCameraRight);
        _imageViewCameraRight.setClickable(true);
        _imageViewCameraRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

       _imageViewKeyboardLeft = (ImageView) fragmentView.findViewById(R.id.imageButtonKeyboardLeft);
        _imageViewKeyboardLeft.setClickable(true);
       _imageViewKeyboardLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The side is set before showInput so that the editor listener assigns languages
                // for this side.
                _leftSide = true;
                showInput("left");
            }
        });

        _imageViewKeyboardRight = (ImageView) fragmentView.findViewById(R.id.imageButtonKeyboardRight);
        _imageViewKeyboardRight.setClickable(true);
        _imageViewKeyboardRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _leftSide = false;
                showInput("right");
            }
        });

        // One listener serves both microphones and tells them apart by view identity. Both must be
        // found before refreshLanguageViews runs below, since it styles them.
        MicrophoneTouchListener micTouchListener = new MicrophoneTouchListener();
        _imageViewMicrophoneLeft = (ImageView)fragmentView.findViewById(R.id.imageViewMicrophoneLeft);
        _imageViewMicrophoneLeft.setOnTouchListener(micTouchListener);
        _imageViewMicrophoneRight = (ImageView)fragmentView.findViewById(R.id.imageViewMicrophoneRight);
        _imageViewMicrophoneRight.setOnTouchListener(micTouchListener);

        // 刷新界面上的语言信息
        refreshLanguageViews();

        // The adapter loads stored history in its constructor, so the list is filled as soon as it
        // is attached.
        _historyAdapter = new TranslationAdapter();
        ListView listView = (ListView)fragmentView.findViewById(R.id.listViewTranslation);
        listView.setDividerHeight(0);
        listView.setDivider(null);
        listView.setAdapter(_historyAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                TranslationAdapter.ListItem listItem = (TranslationAdapter.ListItem)_historyAdapter.getItem(position);
                if( listItem == null )
                {
                    return;
                }
                // A tap opens the detail card only for message rows whose item has status 3. Other
                // statuses and page-break rows ignore the tap.
                if( listItem.type == TranslationAdapter.ListItem.LIST_ITEM_MESSAGE ) {
                    TranslationItem translationItem = (TranslationItem)listItem.payload;
                    if( translationItem == null ){
                        return;
                    }
                    if( translationItem.status == 3) {
                        openTranslationDetail(translationItem);
                    }
                }
            }
        });
        // Long-presses on the list reach onCreateContextMenu and onContextItemSelected.
        registerForContextMenu(listView);

        return fragmentView;
    }

    @Override
    public void onDestroy() {
        Log.d("MainTranslationFragment", "onDestroy");
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        Log.d("MainTranslationFragment", "onDestroyView");
        // Every recognizer made by startRecording is released when the view goes away, not only
        // the current one.
        for( SpeechRecognizer speechRecognizer : recognizerList ) {
            speechRecognizer.release();
        }
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        Log.d("MainTranslationFragment", "onDetach");
        super.onDetach();
    }

    @Override
    public void onPause() {
        Log.d("MainTranslationFragment", "onPause");
        super.onPause();
    }

    @Override
    public void onResume() {
        Log.d("MainTranslationFragment", "onResume");
        super.onResume();
    }

    void saveLanguages()
    {
        // The pair written here is what onCreate reads back when no argument overrides it.
        AppCore.getInstance().getPreferences().saveLanguages(_leftLanguage, _rightLanguage);
    }

    /**
     * Implements press-and-hold dictation. On DOWN it checks the RECORD_AUDIO permission (request
     * code 1035) and starts recording; on UP during a session it stops when held over 1000 ms and
     * cancels otherwise. For example, a press at t=0 released at t=800 cancels, while a release at
     * t=1500 stops and lets the result arrive.
     */
    class MicrophoneTouchListener implements View.OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int language;
            // The side is updated on every event, move events included, so the rest of this method
            // and startRecording see the touched side.
            if( v == _imageViewMicrophoneLeft) {
                _leftSide = true;
                language = _leftLanguage;
            }
            else {
                _leftSide = false;
                language = _rightLanguage;
            }

            if( SpeechRecognizerFactory.isSupported(language) ) {

                if( event.getAction() == MotionEvent.ACTION_DOWN ) {
                    // 手指按下
                    if(PermissionHelper.checkPermission(getActivity(), Manifest.permission.RECORD_AUDIO, "需要访问您手机的麦克风权限以便进行录音， 请在设置中打开相应权限", 1035) ) {
                        recordStartTime = System.currentTimeMillis();
                        startRecording();
                    }
                } else if( event.getAction() == MotionEvent.ACTION_UP ) {
                    // 手指抬起。
                    if( recording ) {
                        long duration = System.currentTimeMillis() - recordStartTime;
                        // 最短1秒。小于1秒执行取消操作。
                        if( (int)duration  > 1000 ) {
                            if (currentRecognizer != null) {
                                Logger.debug("MainTranslationFragment", "Manual stop recording");
                                currentRecognizer.stop();
                            }
                        } else {
                            if (currentRecognizer != null) {
                                currentRecognizer.cancel();
                            }
                        }
                    }
                } else if( event.getAction() == MotionEvent.ACTION_CANCEL ) {
                    // 事件被上层拦截
                    Logger.debug("MainTranslationFragment", "ACTION_CANCEL");
                }
            }
            // Returning false does not consume the event, so the view's own touch handling still
            // runs. Because the view is clickable when its language is supported, later events of
            // the gesture keep arriving.
            return false;
        }
    }

    /**
     * Holds ListItem rows with the rule that, when non-empty, the last row is one
     * LIST_ITEM_PROGRESS page break and every other row is a message. The constructor, addItem,
     * removeItem and clearHistory each keep this rule.
     */
    class TranslationAdapter extends BaseAdapter {
        ArrayList items = new ArrayList();

        TranslationAdapter()
        {
            // The loaded entries are added from last to first, so rows appear in the reverse of
            // the order load returns them.
            List<TranslationItem> savedHistory = TranslationHistory.load(0, 50);
            for( int i = savedHistory.size() - 1; i>=0; i--) {
                TranslationItem translationItem = savedHistory.get(i);
                ListItem item = new ListItem();
                item.type = ListItem.LIST_ITEM_MESSAGE;
                item.payload = translationItem;

                items.add(item);
            }
            //如果有历史记录,则插入一个分页符
            if( items.size() > 0 ){
                // A page break is appended only when history was found, so an empty history starts
                // as an empty list.
                ListItem item = new ListItem();
                item.type = ListItem.LIST_ITEM_PROGRESS;
                items.add(item);
            }
        }

        void addItem(TranslationItem translationItem)
        {
            boolean withPageBreak = true;
            // The new row goes before an existing trailing page break. For example, [m1, m2, P]
            // gives index 2 and becomes [m1, m2, new, P], while an empty list becomes [new] and
            // then [new, P].
            int index = items.size();
            if( items.size() > 0 ) {
                // 最后一个条目是分页
                if( ((ListItem)items.get(items.size() - 1)).type == ListItem.LIST_ITEM_PROGRESS)
                {
                    withPageBreak = false;
                    index = items.size() - 1;
                }
            }
            ListItem msgItem = new ListItem();
            msgItem.type = ListItem.LIST_ITEM_MESSAGE;
            msgItem.payload = translationItem;
            items.add(index, msgItem);
            //如果添加了第一个对话,则插入一个分页
            if( withPageBreak ) {
                ListItem pageStop = new ListItem();
                pageStop.type = ListItem.LIST_ITEM_PROGRESS;
                items.add(pageStop);
            }
            notifyDataSetChanged();

            //保存翻译记录
            TranslationHistory.save(translationItem);
        }

        void clearHistory()
        {
            // The stored history is cleared as well as the rows, which also removes the page
            // break.
            TranslationHistory.clear();
            items.clear();
            notifyDataSetChanged();
        }

        void removeItem(int index)
        {
            // An out-of-range index is ignored. For example, [m1, P] with index 0 becomes [P], and
            // since that single remaining row is the page break it is removed too, leaving [].
            if( index < 0 || index >= this.getCount()){
                return;
            }
            ListItem item = (ListItem)this.getItem(index);
            if( item == null ) {
                return;
            }
            if( item.type == ListItem.LIST_ITEM_MESSAGE ) {
                //删除保存在历史文件
                TranslationHistory.delete((((TranslationItem)item.payload).id));
                items.remove(index);
                //如果删除了所有的翻译,则把那一行分页符也删除
                if( items.size() == 1)
                {
                    item = (ListItem)items.get(0);
                    if( item.type == ListItem.LIST_ITEM_PROGRESS) {
                        items.remove(0);
                    }
                }
                notifyDataSetChanged();
            } else {
                //删除分页符无任何效果
            }
        }

        class ListItem
        {
            /**
             * These values double as view types, so they must stay within 0 to
             * getViewTypeCount()-1 for view recycling to work.
             */
            public static final int LIST_ITEM_MESSAGE = 0;
            public static final int LIST_ITEM_PROGRESS = 1;

            //表示翻译消息或者分页记号
            int type;
            //此列表条目实际的数据(可能为对话对象或者null)
            Object payload;
        }

        @Override
        public int getItemViewType(int i) {
            // Message rows and page-break rows are recycled separately, so getView only receives a
            // convertView of the same type.
            return ((ListItem)(getItem(i))).type;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int i) {
            return items.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The position is used as the id, so ids shift when rows are inserted or removed.
            return (long)i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // Message views are rebound to their item every time. The page-break view is built
            // once from a TranslationViewHolder stored under R.id.tag_viewholder, and recycled
            // page-break views are returned unchanged.
            ListItem listItem =(ListItem) getItem(i);
            if( listItem.type == ListItem.LIST_ITEM_MESSAGE) {
                //翻译对话条目
                if(view == null) {
                    view = new TranslationMessageLayout(getContext());
                }
                TranslationMessageLayout translationMessageLayout = (TranslationMessageLayout)view;
                view.setTag(listItem);
                translationMessageLayout.setTranslationItem((TranslationItem)listItem.payload);
                return view;
            } else if (listItem.type == ListItem.LIST_ITEM_PROGRESS) {
                if(view == null) {
                    AbstractViewHolder holder = new TranslationViewHolder(getContext());
                    view = holder.getView();
                    view.setTag(R.id.tag_viewholder, holder);
                }
                return view;
            }
            // Reached only for a type other than the two constants.
            return null;
        }
    }
}
