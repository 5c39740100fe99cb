/*
 * Lets the user choose the language for one of two sides, left or right, of a translation pair and
 * returns the pair to the caller. The caller passes the current languages and the active side in
 * the "bundle" extra. Tapping a side panel switches selectedSide and redraws the list, so the row
 * marks follow that side's language. Each language row is a LanguageViewHolder whose select button
 * calls languageSelectListener. That listener replaces only the active side's language and
 * finishes with result code 1, while toolbar navigation finishes with code 0 and no data. The list
 * ends with one extra row of a second view type, drawn by SiteViewHolder.
 */
package com.teltania.android.app_core.translation.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.teltania.android.app_core.R;
import com.teltania.android.app_core.adapter.listadapter.AbstractViewHolder;
import com.teltania.android.app_core.site.model.Site;
import com.teltania.android.app_core.translation.LanguageUtil;

import java.util.ArrayList;

/*
翻译语言选择界面
 */
public class TranslationLanguageSelectionActivity extends AppCompatActivity {
    ImageView leftFlag;
    ImageView rightFlag;
    TextView leftLanguageText;
    TextView rightLanguageText;
    ImageView leftSelectionIndicator;
    ImageView rightSelectionIndicator;

    int selectedSide = 0; // 0表示左边被选定， 1表示右边被选定

    /**
     * Language codes passed to LanguageUtil for flags and names; 0 and 1 are the defaults when no
     * bundle or key is given.
     */
    int leftLanguage = 0;
    int rightLanguage = 1;

    LanguageAdapter adapter = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        Bundle initBundle = intent.getBundleExtra("bundle");
        // With no bundle, selectedSide keeps its initial 0, so the left side is active.
        if (initBundle != null) {
            leftLanguage = initBundle.getInt("LANGUAGE_LEFT", 0);
            rightLanguage = initBundle.getInt("LANGUAGE_RIGHT", 1);
            // Any value other than "left" makes the right side active.
            String side = initBundle.getString("LEFT_OR_RIGHT", "left");
            if ("left".equals(side)) {
                selectedSide = 0;
            } else
                selectedSide = 1;
        } else {
            leftLanguage = 0;
            rightLanguage = 1;
        }

        // The layout must be set before any findViewById call below, or those lookups return null.
        setContentView(R.layout.activity_translation_language_selection);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Result code 0 carries no intent, so the caller gets no language data on this
                // path.
                setResult(0);
                TranslationLanguageSelectionActivity.this.finish();
            }
        });

        leftFlag = (ImageView) findViewById(R.id.imageButtonFlagLeft);
        rightFlag = (ImageView) findViewById(R.id.imageButtonFlagRight);
        leftLanguageText = (TextView) findViewById(R.id.textViewLanguageLeft);
        rightLanguageText = (TextView) findViewById(R.id.textViewLanguageRight);

        leftSelectionIndicator = (ImageView) findViewById(R.id.imageViewLangSelectionLeft);
        rightSelectionIndicator = (ImageView) findViewById(R.id.imageViewLangSelectionRight);

        // Needs all six view fields found above; this is the only call, and later side changes
        // update the indicators directly in the click handlers.
        updateViews();

        View leftLayout = (View) findViewById(R.id.layoutLanguageLeft);
        leftLayout.setClickable(true);
        leftLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedSide = 0;
                leftSelectionIndicator.setBackgroundColor(Color.BLUE);
                rightSelectionIndicator.setBackgroundColor(0x00FFFFFF);
                // Redraws the rows so the mark moves to the new side's language. The adapter is
                // assigned further down in onCreate, which finishes before any click can be
                // delivered.
                adapter.notifyDataSetChanged();
            }
        });

        View rightLayout = (View) findViewById(R.id.layoutLanguageRight);
        rightLayout.setClickable(true);
        rightLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedSide = 1;
                rightSelectionIndicator.setBackgroundColor(Color.BLUE);
                leftSelectionIndicator.setBackgroundColor(0x00FFFFFF);
                adapter.notifyDataSetChanged();
            }
        });

        adapter = new LanguageAdapter();
        ListView listView = (ListView) findViewById(R.id.listViewLanguage);
        listView.setAdapter(adapter);

    }

    void updateViews() {
        // Fills flag and name for both sides from the current fields, then marks the active side
        // blue and the other transparent.
        leftFlag.setImageResource(LanguageUtil.getFlagResource(leftLanguage));
        rightFlag.setImageResource(LanguageUtil.getFlagResource(rightLanguage));
        leftLanguageText.setText(LanguageUtil.getLanguageName(leftLanguage));
        rightLanguageText.setText(LanguageUtil.getLanguageName(rightLanguage));

        if (selectedSide == 0) {
            leftSelectionIndicator.setBackgroundColor(Color.BLUE);
            rightSelectionIndicator.setBackgroundColor(0x00FFFFFF);
        } else {
            leftSelectionIndicator.setBackgroundColor(0x00FFFFFF);
            rightSelectionIndicator.setBackgroundColor(Color.BLUE);
        }
    }

    /*
    响应语言选择方法（从LanguageViewHolder中的语言选择按钮来，再调用到这里）
     */
    LanguageViewHolder.LanguageSelectListener languageSelectListener = new LanguageViewHolder.LanguageSelectListener() {
        @Override
        public void onLanguageSelected(int language) {
            Intent intent = new Intent();
            Bundle intentBundle = new Bundle();
            // Only the active side takes the chosen language. For example, with left 0, right 1,
            // selectedSide 1 and language 3 chosen, the result holds LANGUAGE_LEFT 0 and
            // LANGUAGE_RIGHT 3.
            if (selectedSide == 0) {
                intentBundle.putInt("LANGUAGE_LEFT", language);
                intentBundle.putInt("LANGUAGE_RIGHT", rightLanguage);
            } else {
                intentBundle.putInt("LANGUAGE_LEFT", leftLanguage);
                intentBundle.putInt("LANGUAGE_RIGHT", language);
            }
            intent.putExtra("bundle", intentBundle);
            // Code 1 with the bundle lets the caller tell a selection apart from the code 0 back
            // navigation.
            setResult(1, intent);
            TranslationLanguageSelectionActivity.this.finish();
        }
    };

    /**
     * Backs the list with a fixed item array built once in the constructor. Language rows and the
     * trailing site row use separate view types, so recycled views are never mixed between them.
     */
    class LanguageAdapter extends BaseAdapter {

        class ListItem {
            int type; // 0,表示语言项目； 1，表示当前所在景点
            /**
             * An Integer language code for type 0 rows; left null for the type 1 row.
             */
            Object language;

        }

        ArrayList<ListItem> items = new ArrayList<ListItem>();

        public LanguageAdapter() {
            super();
            new ArrayList<Integer>();

            items = new ArrayList<ListItem>();
            // One type 0 row for each language, in LanguageUtil order, followed by a single type 1
            // row. For example, five languages give six rows, with the site row at position 5.
            for (Integer lang : LanguageUtil.getLanguageOrder()) {
                ListItem item = new ListItem();
                item.language = lang;
                item.type = 0;
                items.add(item);
            }
            ListItem item = new ListItem();
            item.type = 1;
            items.add(item);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            // Matches the two type values 0 and 1 returned by getItemViewType, which ListView
            // requires to lie below this count so it recycles only same-type views.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            ListItem item = (ListItem) getItem(position);
            return item.type;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ListItem item = (ListItem) getItem(position);

            if (item.type == 0) {
                // A holder is created only when no recycled view is offered. It is stored under
                // tag_viewholder, so later reuse of the view finds it again.
                if (convertView == null) {
                    LanguageViewHolder viewHolder = new LanguageViewHolder(TranslationLanguageSelectionActivity.this);
                    viewHolder.setLanguageSelectListener(languageSelectListener);
                    convertView = viewHolder.getView();
                    convertView.setTag(R.id.tag_viewholder, viewHolder);
                }

                // The untagged slot holds the current ListItem, kept apart from the keyed holder
                // tag and overwritten on every bind.
                convertView.setTag(item);
                View view = convertView;

                {
                    LanguageViewHolder viewHolder = (LanguageViewHolder) view.getTag(R.id.tag_viewholder);
                    viewHolder.setData((Integer) item.language);
                    // Only the active side's language is compared. For example, with selectedSide
                    // 0 and leftLanguage 2, just the row for language 2 is marked and every other
                    // row is cleared.
                    if (selectedSide == 0) {
                        if (leftLanguage == (int) (Integer) item.language)
                            viewHolder.setLanguageSelected(true);
                        else
                            viewHolder.setLanguageSelected(false);
                    } else {
                        if (rightLanguage == (int) (Integer) item.language)
                            viewHolder.setLanguageSelected(true);
                        else
                            viewHolder.setLanguageSelected(false);
                    }


                }

                return view;
            } else if (item.type == 1) {
                if (convertView == null) {
                    // The site row gets its holder only once, and no data or listener is set on it
                    // here.
                    AbstractViewHolder<Site> viewHolder = new SiteViewHolder(TranslationLanguageSelectionActivity.this);
                    convertView = viewHolder.getView();

                    convertView.setTag(R.id.tag_viewholder, viewHolder);
                }

                View view = convertView;
                return view;
            }
            // Reached only for a type other than 0 or 1, and the constructor creates neither.
            return null;
        }
    }

    ;

}
