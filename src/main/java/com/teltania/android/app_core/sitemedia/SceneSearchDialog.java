/*
 * A dialog offering four ways to filter scenes: show all, only featured, only favorites, or a
 * keyword search. Each choice reaches the listener as two flags and a keyword, where the flags are
 * false and the keyword null except for the chosen filter, and the dialog then closes. A keyword
 * search can start from the keyboard's search action or from the search button, and both follow
 * the same rules. showSearch builds, centers and shows the dialog in one call.
 */
package com.teltania.android.app_core.sitemedia;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.teltania.android.app_core.R;

public class SceneSearchDialog extends Dialog {
    EditText keywordInput = null;

    public interface SearchListener {
        void onSearch(boolean onlyFeatures, boolean onlyFavorites, String keyword);
    }
    SearchListener listener = null;

    /**
     * All views are looked up and wired here, so setContentView must run before any findViewById
     * call.
     */
    public SceneSearchDialog(Context context, SearchListener searchListener) {
        super(context);

        setTitle(R.string.dialog_scene_search_title);
        setContentView(R.layout.layout_scene_search_dialog);

        this.listener = searchListener;

        Button btn = (Button) findViewById(R.id.buttonShowAll);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without a listener the buttons still dismiss the dialog.
                if (listener != null) {
                    listener.onSearch(false, false, null);
                }
                dismiss();
            }
        });

        btn = (Button) findViewById(R.id.buttonOnlyFeatured);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onSearch(true, false, null);
                }
                dismiss();
            }
        });

        btn = (Button) findViewById(R.id.buttonOnlyFavorite);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onSearch(false, true, null);
                }
                dismiss();
            }
        });

        keywordInput = (EditText) findViewById(R.id.editTextKeyword);
        keywordInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int action, KeyEvent keyEvent) {
                // Only the IME search action is handled; returning false for other actions leaves
                // them to the editor's default behavior.
                if(action == EditorInfo.IME_ACTION_SEARCH) {
                    if (listener != null) {
                        String keyword = keywordInput.getText().toString();
                        // An empty keyword shows a toast and keeps the dialog open for typing. The
                        // text is not trimmed, so for example "  " is not empty and is passed on
                        // as the keyword.
                        if (TextUtils.isEmpty(keyword)) {
                            Toast.makeText(getContext(), R.string.dialog_scene_search_toast_keyword_input, Toast.LENGTH_SHORT).show();
                        } else {
                            listener.onSearch(false, false, keyword);
                            dismiss();
                        }
                    } else {
                        dismiss();
                    }
                    // Returning true consumes the search action even when the keyword was empty.
                    return true;
                }
                return false;
            }
        });
        btn = (Button) findViewById(R.id.buttonSearch);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    // Same checks as the keyboard search action: empty input keeps the dialog
                    // open, anything else is searched and the dialog closes.
                    String keyword = keywordInput.getText().toString();
                    if (TextUtils.isEmpty(keyword)) {
                        Toast.makeText(getContext(), R.string.dialog_scene_search_toast_keyword_input, Toast.LENGTH_SHORT).show();
                    } else {
                        listener.onSearch(false, false, keyword);
                        dismiss();
                    }

                } else {
                    dismiss();
                }
            }
        });
        btn = (Button) findViewById(R.id.buttonClose);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
    }

    public static SceneSearchDialog showSearch(Context context, SearchListener listener) {
        SceneSearchDialog dialog = new SceneSearchDialog(context, listener);
        dialog.setCancelable(true);
        // No cancel listener is set, so cancelling with back or an outside touch closes the dialog
        // without any search callback.
        dialog.setOnCancelListener(null);

        dialog.getWindow().getAttributes().gravity = Gravity.CENTER;
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        dialog.getWindow().setAttributes(lp);

        dialog.show();

        return dialog;
    }
}
