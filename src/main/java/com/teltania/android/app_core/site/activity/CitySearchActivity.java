/*
 * Lets the user pick a city or a site from one scrolling list, and runs keyword searches over
 * cities. The list is a SearchListAdapter built from section markers. loadCities fills the recent,
 * nearby, hot and all-city sections from the city list, the recent pages and the last known
 * location. A search intent goes through handleIntent to search(), which shows a progress row and
 * starts a SearchTask. SearchTask queries DaoSearch off the main thread; publishSearchResult then
 * fills the matched sections. Tapping a city opens it in MainContentActivity; tapping a site
 * returns it to the caller with RESULT_SELECTED.
 */
package com.teltania.android.app_core.site.activity;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.teltania.android.app_core.AppContext;
import com.teltania.android.app_core.BaseAppCompatActivity;
import com.teltania.android.app_core.R;
import com.teltania.android.app_core.activity.MainContentActivity;
import com.teltania.android.app_core.dao.CityDao;
import com.teltania.android.app_core.dao.DaoSearch;
import com.teltania.android.app_core.model.UserEvent;
import com.teltania.android.app_core.site.layout.ListItemCityRowLayout;
import com.teltania.android.app_core.site.layout.SiteItemView;
import com.teltania.android.app_core.site.model.City;
import com.teltania.android.app_core.site.model.Site;
import com.teltania.android.app_core.userevent.UserEventManager;
import com.teltania.android.app_core.util.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class CitySearchActivity extends BaseAppCompatActivity
{
    public static String CITY_EXTRA = "CITY";
    /**
     * Intent extra key under which a tapped Site is handed back to the caller together with
     * RESULT_SELECTED.
     */
    public static String SITE_EXTRA = "SITE";
    public static int RESULT_ERROR_CODE = 3;
    public static int RESULT_SELECTED = 1;


    /**
     * Full city list from getCityList, set by loadCities; handleIntent only acts on ACTION_VIEW
     * once this is non-null.
     */
    ArrayList<City> cities;
    /**
     * Cities whose type is greater than zero, gathered by loadCities and shown as the hot section.
     */
    ArrayList<City> popularCities;
    ListView listView;
    SearchListAdapter adapter;




    /**
     * Carries the background search output to the main thread; SearchTask always leaves sites
     * null, so only cities can produce matches here.
     */
    public class SearchResult
    {
        ArrayList<City> cities;
        ArrayList<Site> sites;

    }

    /**
     * Holds the keyword passed to SearchTask.execute.
     */
    class SearchQuery
    {
        String text;
    }
    /**
     * Runs the city lookup and the event logging on a worker thread, then hands the result back on
     * the main thread in onPostExecute.
     */
    class SearchTask extends AsyncTask<SearchQuery, Object, SearchResult>
    {
        @Override
        protected SearchResult doInBackground(SearchQuery... arg0)
        {
            // Only the first query is read, and search() always passes exactly one.
            String queryText = arg0[0].text;
            SearchResult result = new SearchResult();

            SearchQuery query = arg0[0];
            result.cities = DaoSearch.findCities(queryText);
            result.sites = null;

            // Records a "search" user event whose extra holds the match counts, e.g. three cities
            // and no sites give "city count:3,site count:0".
            UserEvent uevent = new UserEvent();
            uevent.setEventName("search");
            uevent.setTarget(queryText);
            uevent.setExtra("city count:"+(result.cities==null?0:result.cities.size())+",site count:"+(result.sites==null?0:result.sites.size()));
            UserEventManager.getInstance().addEvent(uevent);

            try
            {
                // Holds the result back for 300 ms before it is published; an interrupt is
                // swallowed and the result is still returned.
                Thread.currentThread().sleep(300);
            }
            catch (InterruptedException e) {

            }
            return result;
        }

        @Override
        protected void onPostExecute(SearchResult result)
        {
            // onPostExecute runs on the main thread, so the adapter and list view may be changed
            // here; the result is then also stored as the app-wide city filter, which search()
            // resets to null for an empty keyword.
            publishSearchResult(result);

            // Save search result.
            AppContext.getInstance().setCityFilter(result);
        }
    }
    /**
     * Flat list adapter whose rows are ListEntry objects, with the entry type choosing the view.
     * The constructor places seven section markers; each show method rebuilds only the rows
     * between one marker and the next through replaceSection. None of these methods notify the
     * list, so callers must call notifyDataSetChanged afterwards unless the adapter is not yet
     * attached.
     */
    public class SearchListAdapter extends BaseAdapter {
        /**
         * One list row. Payload depends on type: a String for letter and site-header rows, an
         * ArrayList of up to four cities for table rows, an Integer section id for markers, a Site
         * for site rows, and null otherwise.
         */
        public class ListEntry
        {
            public int type;
            public Object payload;
        };

        ArrayList<ListEntry> items = new ArrayList<ListEntry>();
        /**
         * These values are returned directly as view types, so each must stay below
         * getViewTypeCount; the largest one here is 11.
         */
        final static int ENTRY_TYPE_TABLE=0;
        final static int ENTRY_TYPE_HEADER_LETTER=2;
        final static int ENTRY_TYPE_HEADER_HOT=1;
        final static int ENTRY_TYPE_SECTION=5;
        final static int ENTRY_TYPE_HEADER_RECENT=11;
        final static int ENTRY_TYPE_HEADER_SID=6;
        final static int ENTRY_TYPE_HEADER_CURRENT_CITY=3;
        final static int ENTRY_TYPE_HEADER_MATCH_CITY=4;
        final static int ENTRY_TYPE_SITE=7;
        final static int ENTRY_TYPE_HEADER_NO_RESULT=8;
        final static int ENTRY_TYPE_HEADER_IN_PROCESS=9;

        /**
         * Section ids are stored as boxed Integer payloads of marker entries and matched with
         * equals in replaceSection.
         */
        final static int SECTION_ID_MATCH_CITY=1;
        final static int SECTION_ID_NEAR=2;
        final static int SECTION_ID_HOT=3;
        final static int SECTION_ID_ALL_CITY=4;
        final static int SECTION_ID_SITE=5;
        final static int SECTION_ID_HEADER_SID=6;
        final static int SECTION_ID_RECENT=8;

        /**
         * Starts with only the seven marker rows, so nothing visible appears until a show method
         * fills a section.
         */
        public SearchListAdapter()
        {
            new Handler();

            // Section markers, in display order
            ListEntry e = new ListEntry();
            e.type=ENTRY_TYPE_SECTION;
            e.payload = SECTION_ID_HEADER_SID;
            items.add(e);

            e = new ListEntry();
            e.type=ENTRY_TYPE_SECTION;
            e.payload = SECTION_ID_MATCH_CITY;
            items.add(e);

            e = new ListEntry();
            e.type = ENTRY_TYPE_SECTION;
            e.payload = SECTION_ID_SITE;
            items.add(e);

            e = new ListEntry();
            e.type = ENTRY_TYPE_SECTION;
            e.payload = SECTION_ID_RECENT;
            items.add(e);

            e = new ListEntry();
            e.type = ENTRY_TYPE_SECTION;
            e.payload = SECTION_ID_NEAR;
            items.add(e);
            e = new ListEntry();
            e.type = ENTRY_TYPE_SECTION;
            e.payload = SECTION_ID_HOT;
            items.add(e);
            e = new ListEntry();
            e.type = ENTRY_TYPE_SECTION;
            e.payload = SECTION_ID_ALL_CITY;
            items.add(e);
        }


        @Override
        public long getItemId(int position)
        {
            // Ids are plain positions, so they change whenever replaceSection inserts or removes
            // rows before a given row.
            return position;
        }

        @Override
        public int getCount()
        {
            return items.size();
        }

        @Override
        public Object getItem(int position)
        {
            return items.get(position);
        }

        @Override
        public int getViewTypeCount()
        {
            // Must stay greater than the largest entry type value, 11, because ListView indexes
            // its recycled views by type.
            return 12;
        }

        @Override
        public View getView(final int position, View view, ViewGroup parent)
        {
            // ListView only passes a recycled view of the same type as this position's entry, so
            // each case can reuse the view it receives. Every case also stores the entry as the
            // view's tag.
            ListEntry e = (ListEntry)getItem(position);
            switch(e.type)
            {
                case ENTRY_TYPE_HEADER_RECENT:
                {
                    if (view == null)
                    {
                        view = View.inflate(CitySearchActivity.this, R.layout.list_item_city_search_header_recent, null);
                    }
                    view.setTag(e);
                    break;
                }
                case ENTRY_TYPE_HEADER_IN_PROCESS:
                {
                    if (view == null)
                    {
                        view = View.inflate(CitySearchActivity.this, R.layout.list_item_city_search_in_process, null);
                    }
                    view.setTag(e);
                    break;
                }
                case ENTRY_TYPE_HEADER_HOT:
                {
                    if (view == null)
                    {
                        view = View.inflate(CitySearchActivity.this, R.layout.list_item_city_search_header_hot, null);
                    }
                    view.setTag(e);
                    break;
                }
                case ENTRY_TYPE_HEADER_MATCH_CITY:
                {
                    if (view == null)
                    {
                        view = View.inflate(CitySearchActivity.this, R.layout.list_item_city_search_header_match_city, null);
                    }
                    view.setTag(e);
                    break;
                }
                case ENTRY_TYPE_HEADER_LETTER:
                {
                    // Letter headers cache their TextView under tag_viewholder, so a recycled view
                    // skips findViewById; the plain tag is later overwritten with the entry.
                    if (view == null)
                    {
                        view = View.inflate(CitySearchActivity.this, R.layout.list_item_city_search_header_current, null);
                        TextView t = (TextView)view.findViewById(R.id.textView);
                        view.setTag(R.id.tag_viewholder, t);;
                    }
                    TextView t = (TextView)view.getTag(R.id.tag_viewholder);
                    t.setText((String)e.payload);
                    view.setTag(e);
                    break;
                }
                case ENTRY_TYPE_SECTION:
                {
                    // Markers render as an empty TextView with text size 1, so they take almost no
                    // height in the list.
                    if (view == null)
                    {
                        view = new TextView(CitySearchActivity.this);
                        TextView a =(TextView)view;
                        a.setTextSize(1);
                        a.setText("");
                    }
                    view.setTag(e);
                    break;
                }
                // The click listener is attached once, when the row is created; a recycled row
                // keeps it and only gets new city data.
                case ENTRY_TYPE_TABLE:
                {
                    if (view == null)
                    {
                        ListItemCityRowLayout row = new ListItemCityRowLayout(CitySearchActivity.this);
                        row.setOnCityClickListener(new ListItemCityRowLayout.CityClickListener() {
                            @Override
                            public void onCityClick(City city) {
                                // Opens the tapped city in MainContentActivity and closes this
                                // screen.
                                openCity(city);
                                finish();
                            }
                        });

                        view = row;
                    }
                    ListEntry tag = (ListEntry)view.getTag();
                    if (tag == null || tag.payload != e)
                    {
                        // Binds the entry's group of up to four cities to the row.
                        ArrayList<City> cities = (ArrayList<City>)e.payload;
                        ListItemCityRowLayout row = (ListItemCityRowLayout)view;
                        row.setData(cities);
                        view.setTag(e);
                    }
                    break;
                }
                case ENTRY_TYPE_HEADER_CURRENT_CITY:
                {
                    if (view == null)
                    {
                        view = View.inflate(CitySearchActivity.this, R.layout.list_item_city_search_header_current, null);

                    }
                    view.setTag(e);
                    break;
                }
                // Same view-holder pattern as the letter header; the payload is the title string
                // set by showMatchedSites.
                case ENTRY_TYPE_HEADER_SID:
                {
                    if (view == null)
                    {
                        view = View.inflate(CitySearchActivity.this, R.layout.list_item_city_search_header_current, null);
                        TextView t = (TextView)view.findViewById(R.id.textView);
                        view.setTag(R.id.tag_viewholder, t);;
                    }
                    TextView t = (TextView)view.getTag(R.id.tag_viewholder);
                    t.setText((String)e.payload);
                    view.setTag(e);
                    break;
                }
                case ENTRY_TYPE_SITE:
                {
                    if (view == null)
                    {
                        SiteItemView siteView = new SiteItemView(CitySearchActivity.this);
                        siteView.setOnSiteClickListener(new SiteItemView.OnSiteClickListener() {
                            @Override
                            public void onSiteClick(Site site) {
                                // Hands the tapped site back to the caller under SITE_EXTRA and
                                // closes this screen.
                                Intent intent = new Intent();
                                intent.putExtra(SITE_EXTRA, site);
                                setResult(RESULT_SELECTED, intent);
                                finish();
                            }
                        });
                        view = siteView;
                    }
                    SiteItemView siteView = (SiteItemView)view;
                    siteView.setSite((Site)e.payload);
                    view.setTag(e);
                    break;
                }
                case ENTRY_TYPE_HEADER_NO_RESULT:
                {
                    if (view == null)
                    {
                        view = View.inflate(CitySearchActivity.this, R.layout.list_item_city_search_no_result, null);
                    }
                    view.setTag(e);
                    break;
                }
                default:
                    return null;
            }

            return view;
        }

        @Override
        public int getItemViewType(int position)
        {
            // Returning the entry type lets ListView recycle views only between rows of the same
            // kind.
            ListEntry e = (ListEntry)getItem(position);
            return e.type;
        }

        // Replaces the entries between the marker of the given section and the next marker.
        void replaceSection(int sectionId, ArrayList<ListEntry> entries)
        {
            // Copies everything up to and including the matching marker, inserts the new entries,
            // drops the old rows up to the next marker, and then keeps the rest. Example: [S6, S1,
            // T, T, S5, …] with section 1 and [H, T'] gives [S6, S1, H, T', S5, …]. If no marker
            // matches, i ends at items.size(), so all old rows stay and the entries are appended.
            // For ALL_CITY, the last marker, everything after it is replaced.
            ArrayList<ListEntry> newItems = new ArrayList<>();

            int i=0;
            for(i=0;i<items.size();i++)
            {
                if (items.get(i).type == ENTRY_TYPE_SECTION && items.get(i).payload.equals(sectionId))
                {
                    newItems.add(items.get(i));
                    break;
                }
                else
                {
                    newItems.add(items.get(i));
                }
            }

            newItems.addAll(entries);

            boolean nextFound = false;
            for(int j=i+1;j<items.size();j++)
            {
                // Once the next marker is seen, every later row is kept, including the contents of
                // the following sections.
                if (!nextFound && items.get(j).type==ENTRY_TYPE_SECTION)
                {
                    nextFound = true;
                }
                if (nextFound)
                    newItems.add(items.get(j));
            }
            // Only the list is swapped here; the view is refreshed when the caller calls
            // notifyDataSetChanged.
            items = newItems;
        }

        /**
         * Sorts the given list in place, so the activity's own city list is reordered too.
         */
        public void showCitiesByLetter(final ArrayList<City> cities)
        {
            if (cities.size() > 0)
            {
                Collections.sort(cities, new Comparator<City>() {
                    @Override
                    public int compare(City c1, City c2)
                    {
                        // Larger English names come first (descending order), then lower scope
                        // first, then ascending name.
                        int c = c1.getEnglishName().compareTo(c2.getEnglishName());
                        if (c > 0)
                            return -1;
                        else if (c < 0)
                            return 1;
                        if (c1.getScope() < c2.getScope())
                            return -1;
                        else if (c1.getScope() > c2.getScope())
                            return 1;
                        else if (c1.getName().compareTo(c2.getName()) > 0)
                            return 1;
                        else if (c1.getName().compareTo(c2.getName()) < 0)
                            return -1;
                        return 0;
                    }
                });

            }


            // A header row is added whenever the scope differs from the previous city's scope;
            // since this starts at 0, a leading city with scope 0 gets no header.
            int currentLetter = 0;
            ArrayList<ListEntry> newItems = new ArrayList<>();
            ArrayList<City> list = new ArrayList<City>();
            for(int i=0;i<cities.size();i++)
            {
                // A scope change also closes the current row early. Example: scopes [1,1,1,1,1,2]
                // give header, row of 4, row of 1, header, row of 1.
                if (cities.get(i).getScope() != currentLetter)
                {
                    if (list.size() > 0)
                    {
                        ListEntry e = new ListEntry();
                        e.type = ENTRY_TYPE_TABLE;
                        e.payload = list;
                        newItems.add(e);

                        list = new ArrayList<City>();
                    }
                    ListEntry e = new ListEntry();
                    e.type=ENTRY_TYPE_HEADER_LETTER;
                    // Falls back to the generic all-city label when the city has no cnName.
                    if (TextUtils.isEmpty(cities.get(i).getCnName()))
                    {
                        e.payload = getBaseContext().getString(R.string.activity_search_message_all_city);
                    }
                    else
                        e.payload = cities.get(i).getCnName();
                    newItems.add(e);
                }
                currentLetter = cities.get(i).getScope();
                int count = 4;
                if (list.size() < 4)
                {
                    list.add(cities.get(i));
                }

                if (list.size() >= count)
                {
                    ListEntry e = new ListEntry();
                    e.type = ENTRY_TYPE_TABLE;
                    e.payload = list;
                    newItems.add(e);

                    list = new ArrayList<City>();
                }
            }
            // Flushes the last partly filled row of fewer than four cities.
            if (list.size() > 0)
            {
                ListEntry e = new ListEntry();
                e.type = ENTRY_TYPE_TABLE;
                e.payload = list;
                newItems.add(e);
            }

            replaceSection(SECTION_ID_ALL_CITY, newItems);
        }

        public void clearSearchStatus()
        {
            ArrayList<ListEntry> newItems = new ArrayList<>();
            // Empties the status slot under the first marker, which removes any in-process or
            // no-result row.
            replaceSection(SECTION_ID_HEADER_SID, newItems);
        }

        /**
         * Puts the progress row in the status slot while a search runs.
         */
        public void showInProcess()
        {
            ArrayList<ListEntry> newItems = new ArrayList<>();
            ListEntry e = new ListEntry();
            e.type = ENTRY_TYPE_HEADER_IN_PROCESS;
            newItems.add(e);
            replaceSection(SECTION_ID_HEADER_SID, newItems);
        }

        /**
         * Puts the no-result row in the status slot; called by publishSearchResult when neither
         * cities nor sites matched.
         */
        public void showNoResult()
        {
            ArrayList<ListEntry> newItems = new ArrayList<>();
            ListEntry e = new ListEntry();
            e.type = ENTRY_TYPE_HEADER_NO_RESULT;
            newItems.add(e);
            replaceSection(SECTION_ID_HEADER_SID, newItems);
        }

        /**
         * Always adds the header row, then sorts the given list in place by type (highest first)
         * and then by name, and splits it into rows of four.
         */
        public void showHotCities(final ArrayList<City> cities)
        {
            ArrayList<ListEntry> newItems = new ArrayList<>();

            ListEntry e = new ListEntry();
            e.type=ENTRY_TYPE_HEADER_HOT;
            newItems.add(e);

            ArrayList<City> list = new ArrayList<City>();
            if (cities.size() > 0)
            {
                Collections.sort(cities, new Comparator<City>() {
                    @Override
                    public int compare(City c1, City c2)
                    {
                        if (c1.getType() > c2.getType())
                            return -1;
                        else if (c1.getType() < c2.getType())
                            return 1;
                        else if (c1.getName().compareTo(c2.getName()) > 0)
                            return 1;
                        else if (c1.getName().compareTo(c2.getName()) < 0)
                            return -1;
                        return 0;
                    }
                });
            }
            for(int i=0;i<cities.size();i++)
            {
                if (list.size() < 4)
                {
                    list.add(cities.get(i));
                }

                int count = 4;
                if (list.size() >= count)
                {
                    e = new ListEntry();
                    e.type = ENTRY_TYPE_TABLE;
                    e.payload = list;
                    newItems.add(e);

                    list = new ArrayList<City>();
                }
            }
            if (list.size() > 0)
            {
                e = new ListEntry();
                e.type = ENTRY_TYPE_TABLE;
                e.payload = list;
                newItems.add(e);
            }
            replaceSection(SECTION_ID_HOT, newItems);
        }
        /**
         * A null or empty list empties the matched-city section, header included, which is how old
         * results are cleared.
         */
        public void showMatchedCities(ArrayList<City> cities)
        {
            Logger.log("CitySearchListAdapter", "Publish searched cities,count:"+(cities==null?0:cities.size()));

            ArrayList<ListEntry> newItems = new ArrayList<>();

            if (cities != null && cities.size() > 0)
            {
                ListEntry e = new ListEntry();
                e.type = ENTRY_TYPE_HEADER_MATCH_CITY;
                newItems.add(e);

                ArrayList<City> list = new ArrayList<City>();
                for (int i = 0; i < cities.size(); i++) {
                    if (list.size() < 4) {
                        list.add(cities.get(i));
                    }

                    int count = 4;
                    if (list.size() >= count) {
                        e = new ListEntry();
                        e.type = ENTRY_TYPE_TABLE;
                        e.payload = list;
                        newItems.add(e);

                        list = new ArrayList<City>();
                    }
                }
                if (list.size() > 0) {
                    e = new ListEntry();
                    e.type = ENTRY_TYPE_TABLE;
                    e.payload = list;
                    newItems.add(e);
                }
            }
            replaceSection(SECTION_ID_MATCH_CITY, newItems);
        }
        /**
         * Adds a titled header and then one row per site; null or empty input empties the section.
         */
        public void showMatchedSites(ArrayList<Site> sites)
        {
            Logger.log("CitySearchListAdapter", "Publish searched sites,count:"+(sites==null?0:sites.size()));

            ArrayList<ListEntry> newItems = new ArrayList<>();

            if (sites != null && sites.size() > 0)
            {
                ListEntry e = new ListEntry();
                e.type = ENTRY_TYPE_HEADER_SID;
                e.payload = getBaseContext().getString(R.string.activity_search_title_matched_site);
                newItems.add(e);

                for (int i = 0; i < sites.size(); i++) {
                    Site s = sites.get(i);

                    e = new ListEntry();
                    e.type = ENTRY_TYPE_SITE;
                    e.payload = s;
                    newItems.add(e);
                }
            }
            replaceSection(SECTION_ID_SITE, newItems);
        }

        /**
         * Shows a header and one row with at most the first four cities. An empty list still
         * produces the header and an empty row, so loadCities only calls this with a non-empty
         * list.
         */
        public void showNearbyCities(ArrayList<City> cities)
        {
            ArrayList<ListEntry> newItems = new ArrayList<>();

            ListEntry e = new ListEntry();
            e.type=ENTRY_TYPE_HEADER_CURRENT_CITY;
            newItems.add(e);

            ArrayList<City> list = new ArrayList<City>();
            int count = 4;
            for(int i = 0; i<count && i<cities.size();i++)
            {
                list.add(cities.get(i));
            }
            e = new ListEntry();
            e.type = ENTRY_TYPE_TABLE;
            e.payload = list;
            newItems.add(e);

            replaceSection(SECTION_ID_NEAR, newItems);
        }

        /**
         * Same layout as the nearby section: a header and one row of up to four cities, kept in
         * the given order.
         */
        public void showRecentCities(ArrayList<City> cities)
        {
            ArrayList<ListEntry> newItems = new ArrayList<>();

            ListEntry e = new ListEntry();
            e.type=ENTRY_TYPE_HEADER_RECENT;
            newItems.add(e);

            ArrayList<City> list = new ArrayList<City>();
            int count = 4;
            for(int i = 0; i<count && i<cities.size();i++)
            {
                list.add(cities.get(i));
            }
            e = new ListEntry();
            e.type = ENTRY_TYPE_TABLE;
            e.payload = list;
            newItems.add(e);

            replaceSection(SECTION_ID_RECENT, newItems);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The adapter must exist before loadCities, which fills its sections. The adapter is
        // attached only afterwards, so no notify is needed for that first fill.
        setContentView(R.layout.activity_city_search);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        Logger.log("CitySearchActivity", "onCreate");
        Logger.log("CitySearchActivity", "intent action:"+getIntent().getAction());
        Logger.log("CitySearchActivity", "intent data string:" + getIntent().getDataString());
        Logger.log("CitySearchActivity", "intent data:" + getIntent().getData());

        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = (SearchView) findViewById(R.id.searchView);
        // Binds the search view to this activity's searchable configuration, so submitted queries
        // come back as ACTION_SEARCH intents.
        searchView.setSearchableInfo(
                searchManager.getSearchableInfo(getComponentName()));
        searchView.setSubmitButtonEnabled(true);
        searchView.setQueryRefinementEnabled(true);
        searchView.setIconifiedByDefault(false);  // Do not iconify the widget; expand it by default

        listView = (ListView)findViewById(R.id.listViewContent);
        listView.setDividerHeight(0);
        listView.setItemsCanFocus(false);
        listView.setClickable(false);

        adapter = new SearchListAdapter();

        loadCities();
        listView.setAdapter(adapter);

        // Posted so the focus request runs after the list has been laid out.
        listView.post(new Runnable()
        {
            @Override
            public void run()
            {
                listView.requestFocus();
            }
        });

        // Handles the intent that started the activity, after the city list is loaded, so the
        // ACTION_VIEW branch can run.
        handleIntent(getIntent());
    }
    @Override
    protected void onNewIntent(Intent intent)
    {
        Logger.log("CitySearchActivity", "onNewIntent");
        Logger.log("CitySearchActivity", "intent action:"+intent.getAction());
        Logger.log("CitySearchActivity", "intent data string:" + intent.getDataString());
        Logger.log("CitySearchActivity", "intent data:" + intent.getData());
        // setIntent must come first, because handleIntent's ACTION_VIEW branch reads getIntent()
        // rather than its argument.
        setIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent)
    {
        // Only ACTION_SEARCH and ACTION_VIEW are handled; any other action just leaves the default
        // sections on screen.
        String action = intent.getAction();
        if (Intent.ACTION_SEARCH.equals(action))
        {
            // A data string of "COUNTRY" stores the keyword as a country search; any other value
            // stores it as a keyword search.
            String query = intent.getStringExtra(SearchManager.QUERY);

            // Save search keyword
            if ("COUNTRY".equals(intent.getDataString()))
                DaoSearch.saveCountrySearch(query);
            else
                DaoSearch.saveKeywordSearch(query);

            search(query);
        }
        else if (Intent.ACTION_VIEW.equals(action) && cities!=null)
        {
            // When the URI names a known city it is opened directly; otherwise the QUERY extra is
            // searched. If that extra is missing, search() treats the query as empty.
            City city = findCityFromIntent(getIntent());
            if (city !=null)
            {
                openCity(city);
                finish();
            }
            else
            {
                String query = intent.getStringExtra(SearchManager.QUERY);
                DaoSearch.saveKeywordSearch(query);
                search(query);
            }
        }
    }
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        Logger.log("CitySearchActivity", "onRestoreInstanceState");
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }
    /**
     * Resolves a city from a URI whose host matches data_host_city, using its last path segment.
     * Digits are looked up as an id, e.g. ".../123" gives findCityById(123); other text is looked
     * up as a title. Returns null when there is no data, the host differs or the segment is empty.
     */
    City findCityFromIntent(Intent intent)
    {
        Uri data = intent.getData();
        if (data != null)
        {
            Logger.log("CitySearchActivity", "uri:" + data);
            if (getString(R.string.data_host_city).equals(data.getHost()))
            {
                String cityId = data.getLastPathSegment();
                if (!TextUtils.isEmpty(cityId))
                {
                    City site = null;
                    if (TextUtils.isDigitsOnly(cityId))
                    {
                        try
                        {
                            site = CityDao.findCityById(Integer.parseInt(cityId));
                        }
                        catch (Exception e)
                        {
                            // Digit strings too long for an int make parseInt throw, so those also
                            // fall back to a title lookup.
                            site = CityDao.findCityByTitle(cityId);
                        }
                    }
                    else
                        site = CityDao.findCityByTitle(cityId);
                    return site;
                }
            }
        }
        return null;
    }
    /**
     * Stores each city's distance in metres on the City itself, sorts nearest first (ties by
     * higher id, then name) and keeps at most four within 1,000 km. Example: 500, 1,200 and 800 km
     * sort to 500, 800, 1,200 and return two cities. A null location returns an empty list.
     */
    public ArrayList<City> findNearestCities(Location loc, ArrayList<City> c)
    {
        ArrayList<City> nearCities = new ArrayList<>();
        float distMeter = -1;
        if (loc != null)
        {
            for (City city : c)
            {
                float results[] = new float[1];
                Location.distanceBetween(loc.getLatitude(), loc.getLongitude(), city.getLatitude(), city.getLongitude(), results);
                city.setDistance(results[0]);

                nearCities.add(city);

                if (distMeter < 0 || results[0] < distMeter)
                {
                    distMeter = results[0];
                }
            }
        }
        Collections.sort(nearCities, new Comparator<City>() {
            @Override
            public int compare(City c1, City c2) {
                if (c1.getDistance() > c2.getDistance())
                    return 1;
                else if (c1.getDistance() < c2.getDistance())
                    return -1;
                else if (c1.getId() > c2.getId())
                    return -1;
                else if (c1.getId() < c2.getId())
                    return 1;
                else if (c1.getName().compareTo(c2.getName()) > 0)
                    return 1;
                else if (c1.getName().compareTo(c2.getName()) < 0)
                    return -1;
                return 0;
            }
        });

        ArrayList<City> results = new ArrayList<>();
        // The limit of 1000 * 1000 is in metres, as returned by Location.distanceBetween.
        for(int i=0;i<4 && i<nearCities.size();i++)
        {
            if (nearCities.get(i).getDistance() < 1000 * 1000)
                results.add(nearCities.get(i));
        }
        return results;
    }
    void openCity(City city)
    {
        Uri uri = Uri.parse(getString(R.string.app_scheme)+"://"+getString(R.string.data_host_city)+"/"+ city.getId());
        Intent cityIntent = new Intent(Intent.ACTION_VIEW, uri, this, MainContentActivity.class);
        startActivity(cityIntent);
    }
    ArrayList<City> getCityList()
    {
        ArrayList<City> cities = null;
        // Flag 7 selects the purchased city list
        if (AppContext.getInstance().isFlagSet(7))
        {
            cities = CityDao.listPurchasedCities();
        }
        else
        {
            cities = CityDao.listCities();
        }
        return cities;
    }
    /**
     * Fills the default sections: nearby when a location is known, recent when any recent page id
     * matches a city, hot when popular cities exist and flag 9 is set, and the alphabetical list
     * when there are any cities.
     */
    void loadCities()
    {
        ArrayList<City> cities = getCityList();

        this.cities = cities;
        popularCities = new ArrayList<>();

        int[] recentPages = AppContext.getInstance().getRecentPages();
        // Indexed by position in recentPages, so the recent row follows that order rather than the
        // city list order. Example: [12, 5, 99] with no city 99 yields city 12, then city 5.
        City[] recentCities = new City[recentPages.length];
        for (City c : cities)
        {
            if (c.getType() >0)
                popularCities.add(c);

            if (recentPages.length > 0)
            {
                for(int i=0;i<recentPages.length;i++)
                {
                    if (recentPages[i] == c.getId())
                    {
                        recentCities[i]=c;
                        // Stops at the first matching slot, so an id repeated in recentPages fills
                        // only one slot.
                        break;
                    }
                }
            }
        }
        ArrayList<City> selectedCities = new ArrayList<>();
        for(int i=0;i<recentCities.length;i++)
        {
            if(recentCities[i] != null)
                selectedCities.add(recentCities[i]);
        }
        Location loc = AppContext.getInstance().getSyncManager().getLatestLocation();
        if (loc !=null)
        {
            // Runs before showCitiesByLetter, which reorders the cities list in place.
            ArrayList<City> nearCities = findNearestCities(loc, cities);
            if (nearCities != null && nearCities.size() > 0)
                adapter.showNearbyCities(nearCities);
        }
        if (selectedCities.size() > 0)
            adapter.showRecentCities(selectedCities);
        // Flag 9 enables the hot city section
        if (popularCities.size() > 0 && AppContext.getInstance().isFlagSet(9))
        {
            adapter.showHotCities(popularCities);
        }
        if (cities.size() > 0)
        {
            adapter.showCitiesByLetter(cities);
        }
    }
    /**
     * Keyword of the search in flight; publishSearchResult resets it to null, so an identical
     * query is ignored only while it is still pending.
     */
    String lastQuery = null;
    /**
     * Always rewrites both matched sections, passing null to empty any that has no hits. It then
     * sets the status slot to no-result or clears it, notifies the list and scrolls back to the
     * top.
     */
    void publishSearchResult(SearchResult result)
    {
        boolean hasResult = false;
        if (result.cities != null && result.cities.size() > 0)
        {
            adapter.showMatchedCities(result.cities);
            hasResult = true;
        }
        else
        {
            adapter.showMatchedCities(null);
        }

        if (result.sites != null && result.sites.size() > 0)
        {
            adapter.showMatchedSites(result.sites);
            hasResult = true;
        }
        else
        {
            adapter.showMatchedSites(null);
        }

        if (!hasResult)
        {
            adapter.showNoResult();
        }
        else {
            adapter.clearSearchStatus();
        }

        adapter.notifyDataSetChanged();
        listView.post(new Runnable()
        {
            @Override
            public void run()
            {
                listView.setSelection(0);
            }
        });

        lastQuery = null;
    }
    /**
     * An empty or null keyword shows a toast, empties both matched sections and the status slot,
     * and clears the city filter. Any other keyword shows the progress row and starts a new
     * SearchTask.
     */
    void search(String query)
    {
        if (lastQuery!=null && lastQuery.equals(query))
            return;

        if (TextUtils.isEmpty(query))
        {
            Toast.makeText(this, R.string.activity_search_message_empty_keyword, Toast.LENGTH_SHORT).show();
            adapter.showMatchedCities(null);
            adapter.showMatchedSites(null);
            adapter.clearSearchStatus();
            adapter.notifyDataSetChanged();
            AppContext.getInstance().setCityFilter(null);
        }
        else {

            adapter.showInProcess();
            adapter.notifyDataSetChanged();
            listView.post(new Runnable()
            {
                @Override
                public void run()
                {
                    listView.setSelection(0);
                }
            });


            lastQuery = query;
            SearchTask searchTask = new SearchTask();
            SearchQuery param = new SearchQuery();
            param.text=query;
            // Tasks started with execute run one after another on AsyncTask's default serial
            // executor, so results are published in submission order.
            searchTask.execute(param);
        }

    }
}
