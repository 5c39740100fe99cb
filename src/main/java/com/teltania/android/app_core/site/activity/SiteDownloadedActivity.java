/*
 * Shows the downloaded sites grouped under their cities in one vertical list, and lets the user
 * open a site or delete a site or a whole city. loadSites reads the downloaded sites, groups them
 * by city into two Hashtables and hands them to DownloadedAdapter.setData. setData flattens them
 * into typed rows. Each city row is followed by that city's site rows, and a single placeholder
 * row is used when nothing is found. The view holders forward clicks to the activity through weak
 * references. The delete dialogs remove the stored site data first and then drop the matching rows
 * from the adapter, which notifies the RecyclerView.
 */
package com.teltania.android.app_core.site.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.teltania.android.app_core.BaseAppCompatActivity;
import com.teltania.android.app_core.R;
import com.teltania.android.app_core.dao.CityDao;
import com.teltania.android.app_core.dao.SiteDao;
import com.teltania.android.app_core.util.Logger;
import com.teltania.android.app_core.util.ResourcePaths;
import com.teltania.android.app_core.site.model.City;
import com.teltania.android.app_core.site.model.Site;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

public class SiteDownloadedActivity extends BaseAppCompatActivity {
    RecyclerView recyclerView;
    DownloadedAdapter adapter;

    /**
     * One flat row of the list: type 1 holds a City, type 2 holds a Site, and type 3 is the empty
     * placeholder whose data stays null.
     */
    static class ListItem {
        int type;
        Object data;
    }
    static class CityViewHolder extends RecyclerView.ViewHolder {
        WeakReference<SiteDownloadedActivity> activityRef;
        TextView titleView;
        ImageButton deleteButton;

        /**
         * Set by bind and read by the click listeners when a click happens, so a recycled holder
         * always acts on the city it currently shows.
         */
        private City city;

        CityViewHolder(View itemView, SiteDownloadedActivity activity) {
            super(itemView);

            // Held weakly so a holder that outlives the activity does not keep it in memory;
            // clicks after the activity is gone are ignored.
            activityRef = new WeakReference<>(activity);
            itemView.setClickable(true);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onItemClicked(city);
                }
            });

            titleView = itemView.findViewById(R.id.textView1);
            TextView cityView = itemView.findViewById(R.id.textViewCity);
            deleteButton = itemView.findViewById(R.id.imageButton);
            deleteButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    onDeleteClicked(city);
                }
            });
        }

        public static CityViewHolder create(SiteDownloadedActivity activity, ViewGroup parent) {
            LayoutInflater itemView = activity.getLayoutInflater();
            View v = itemView.inflate(R.layout.list_item_downloaded_city, parent, false);
            return new CityViewHolder(v, activity);
        }

        void bind(int position, City city) {
            this.city = city;
            titleView.setText( city.getName());
        }

        void onDeleteClicked(City city) {
            SiteDownloadedActivity activity = activityRef.get();
            if (activity != null)
                activity.showDeleteCityDialog(city);
        }

        void onItemClicked(City city) {
            SiteDownloadedActivity activity = activityRef.get();
            if (activity != null)
                activity.onCityClicked(city);
        }
    }
    void onCityClicked(City city) {
    }
    static class SiteViewHolder extends RecyclerView.ViewHolder {
        WeakReference<SiteDownloadedActivity> activityRef;
        TextView titleView;
        TextView cityView;
        ImageButton deleteButton;

        /**
         * Set by bind and read at click time, so the listeners attached once in the constructor
         * follow whichever site the holder is rebound to.
         */
        private Site site;

        SiteViewHolder(View itemView, SiteDownloadedActivity activity) {
            super(itemView);

            activityRef = new WeakReference<>(activity);
            itemView.setClickable(true);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onItemClicked(site);
                }
            });

            titleView = itemView.findViewById(R.id.textView1);
            cityView = itemView.findViewById(R.id.textViewCity);
            deleteButton = itemView.findViewById(R.id.imageButton);
            deleteButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    onDeleteClicked(site);
                }
            });
        }

        public static SiteViewHolder create(SiteDownloadedActivity activity, ViewGroup parent) {
            LayoutInflater itemView = activity.getLayoutInflater();
            View v = itemView.inflate(R.layout.list_item_downloaded_site, parent, false);
            return new SiteViewHolder(v, activity);
        }

        void bind(int position, Site site) {
            Logger.log("SiteDownloadedActivity", "bindSite, site:" + site.getName());
            this.site = site;
            titleView.setText(site.getName());
            // The second line shows the site's short name in parentheses, for example "(ABC)".
            String englishName = "(" + site.getShortName() + ")";
            cityView.setText(englishName);
        }

        void onDeleteClicked(Site site) {
            SiteDownloadedActivity activity = activityRef.get();
            if (activity != null)
                activity.showDeleteSiteDialog(site);
        }

        void onItemClicked(Site site) {
            SiteDownloadedActivity activity = activityRef.get();
            // A tap on the row opens that site's scene list; the delete button goes to the
            // confirmation dialog instead.
            if (activity != null)
                activity.openSceneList(site);
        }
    }
    /**
     * Has no bind step; onBindViewHolder skips type 3, so the inflated layout is shown as is.
     */
    static class EmptyViewHolder extends RecyclerView.ViewHolder {
        EmptyViewHolder(View itemView, SiteDownloadedActivity activity) {
            super(itemView);
        }
        public static EmptyViewHolder create(SiteDownloadedActivity activity, ViewGroup parent) {
            LayoutInflater itemView = activity.getLayoutInflater();
            View v = itemView.inflate(R.layout.list_item_downloaded_empty, parent, false);
            return new EmptyViewHolder(v, activity);
        }
    }
    static class DownloadedAdapter extends RecyclerView.Adapter {
        ArrayList<ListItem> items = new ArrayList<>();
        WeakReference<SiteDownloadedActivity> activityRef;

        public DownloadedAdapter(SiteDownloadedActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        /**
         * Builds a new row list and swaps it in without calling any notify method, so it must run
         * before the adapter is attached or be followed by a notify call. Rows come out in the
         * Hashtable's key iteration order, which is not sorted. A city with no entry in citySites
         * still gets its header row. The placeholder row is added only when there are no rows at
         * all.
         */
        void setData(Hashtable<Integer, City> cities, Hashtable<Integer, ArrayList<Site>> citySites) {
            ArrayList<ListItem> newItems = new ArrayList<>();

            Iterator<Integer> iterator = cities.keySet().iterator();
            while (iterator.hasNext()) {
                int key = iterator.next();
                City city = cities.get(key);
                ListItem cityItem = new ListItem();
                cityItem.type = 1;
                cityItem.data = city;
                newItems.add(cityItem);

                ArrayList<Site> sites = citySites.get(key);
                if (sites != null) {
                    for (Site site : sites) {
                        ListItem siteItem = new ListItem();
                        siteItem.type = 2;
                        siteItem.data = site;
                        newItems.add(siteItem);
                    }
                }
            }
            if (newItems.size() == 0) {
                ListItem emptyItem = new ListItem();
                emptyItem.type = 3;
                newItems.add(emptyItem);
            }
            this.items = newItems;
        }

        /**
         * Removes a city header and the site rows that follow it as one range. The search keeps
         * the last matching header. With rows [C1, S1, S2, C2], removing C1 gives cityIndex 0 and
         * children 3 (the header plus two sites). Index 0 is removed three times and the range (0,
         * 3) is notified. An unknown city leaves the list unchanged.
         */
        void removeCity(City deletedCity) {
            int cityIndex = -1;
            for (int k = 0; k < items.size(); k++) {
                ListItem item = items.get(k);
                if (item.type == 1 && deletedCity.getId() == ((City) item.data).getId()) {
                    cityIndex = k;
                }
            }
            if (cityIndex < 0)
                return;
            // Starts at 1 so the header itself is counted; the scan stops at the first row that is
            // not a site.
            int children = 1;
            for (int k = cityIndex + 1; k < items.size(); k++) {
                if (items.get(k).type == 2)
                    children++;
                else
                    break;
            }
            for (int k = 0; k < children; k++) {
                items.remove(cityIndex);
            }

            notifyItemRangeRemoved(cityIndex, children);
        }

        /**
         * Removes one site row, matched by site id. If it is the only site under its city, the
         * city header goes with it through removeCity. With [C1, S1, C2, S2, S3], removing S1
         * removes both C1 and S1, because the row before is a header and the row after is the next
         * header. Removing S2 leaves C2, because S3 follows it.
         */
        void removeSite(Site deletedSite) {
            int siteIndex = -1;
            for (int k = 0; k < items.size(); k++) {
                ListItem item = items.get(k);
                if (item.type == 2 && deletedSite.getSiteId() == ((Site) item.data).getSiteId()) {
                    siteIndex = k;
                }
            }
            if (siteIndex < 0)
                return;

            // remove the city item if it's the only item under that city
            if (siteIndex > 0 && items.get(siteIndex - 1).type == 1)
                if (siteIndex == items.size() - 1 || items.get(siteIndex + 1).type == 1) {
                    City city = (City) items.get(siteIndex - 1).data;
                    removeCity(city);
                    return;
                }

            items.remove(siteIndex);
            notifyItemRemoved(siteIndex);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public int getItemViewType(int position) {
            // The stored type doubles as the view type, so onCreateViewHolder switches on the same
            // values 1, 2 and 3.
            return items.get(position).type;
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            ListItem item = items.get(position);
            switch (item.type) {
                case 1:
                    ((CityViewHolder) holder).bind(position, (City) item.data);
                    break;
                case 2:
                    ((SiteViewHolder) holder).bind(position, (Site) item.data);
                    break;
            }
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            switch (viewType) {
                case 1:
                    return CityViewHolder.create(activityRef.get(), parent);
                case 2:
                    return SiteViewHolder.create(activityRef.get(), parent);
                case 3:
                    return EmptyViewHolder.create(activityRef.get(), parent);
                default:
                    return null;
            }
        }

        /**
         * Returns the site rows under the given city in list order, using the same header lookup
         * and scan as removeCity. It returns an empty list when the city is not shown.
         */
        ArrayList<Site> getSitesOfCity(City city) {
            ArrayList<Site> result = new ArrayList<>();
            int cityIndex = -1;
            for (int k = 0; k < items.size(); k++) {
                ListItem item = items.get(k);
                if (item.type == 1 && city.getId() == ((City) item.data).getId()) {
                    cityIndex = k;
                }
            }
            if (cityIndex < 0)
                return result;
            for (int k = cityIndex + 1; k < items.size(); k++) {
                if (items.get(k).type == 2)
                    result.add((Site) items.get(k).data);
                else
                    break;
            }
            return result;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_site_downloaded);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        recyclerView = findViewById(R.id.recyclerView);
        LinearLayoutManager mgr = new LinearLayoutManager(this);
        mgr.setOrientation(RecyclerView.VERTICAL);
        recyclerView.setLayoutManager(mgr);

        // The adapter is filled by loadSites before setAdapter, because setData does not notify;
        // this way the first layout already sees the loaded rows.
        adapter = new DownloadedAdapter(this);

        loadSites();
        recyclerView.setAdapter(adapter);

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The home (up) button closes the activity, and the event is still passed to the
                // superclass afterward.
                finish();
                break;
            default:
        }

        return super.onOptionsItemSelected(item);
    }

    void showDeleteCityDialog(City city) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.activity_site_downloaded_delete_confirm_dialog_title)
                .setMessage(R.string.activity_site_downloaded_delete_confirm_dialog_message_city)
                .setPositiveButton(R.string.button_confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The sites are collected before removeCity runs, because removeCity
                        // deletes the very rows this lookup reads.
                        ArrayList<Site> sites = adapter.getSitesOfCity(city);
                        for (Site site : sites) {
                            ResourcePaths.removeSite(site);
                            // Each deleted site's rating is also reset to 0, after its stored data
                            // is removed through ResourcePaths.removeSite.
                            site.setRating(0);
                        }
                        adapter.removeCity(city);
                    }
                })
                .setNegativeButton(R.string.button_cancel, null)
                .show();
    }
    void showDeleteSiteDialog(Site site) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.activity_site_downloaded_delete_confirm_dialog_title)
                .setMessage(R.string.activity_site_downloaded_delete_confirm_dialog_message)
                .setPositiveButton(R.string.button_confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ResourcePaths.removeSite(site);
                        site.setRating(0);
                        // Runs after the stored data is removed, so the list only drops the row
                        // once the deletion has been requested. It can also drop the city header
                        // (see removeSite).
                        adapter.removeSite(site);

                    }
                })
                .setNegativeButton(R.string.button_cancel, null)
                .show();
    }
    void openSceneList(Site site) {
        Intent intent = new Intent(this, SceneListActivity.class);
        Bundle b = new Bundle();
        // The site id travels inside a nested Bundle stored under the "bundle" extra, not as a
        // top-level extra.
        b.putInt("SITE_ID", site.getSiteId());
        intent.putExtra("bundle", b);

        startActivity(intent);
    }


    /**
     * Groups the downloaded sites by the value of getSiteType(), which is used here as the city
     * id. CityDao is called once for each new id until a city is found. Sites whose city lookup
     * returns null get no list, so they are left out of the display.
     */
    void loadSites() {
        ArrayList<Site> sites = SiteDao.getDownloadedSites();

        Hashtable<Integer, City> cities = new Hashtable<>();
        Hashtable<Integer, ArrayList<Site>> citySites = new Hashtable<>();
        for (Site s : sites) {
            Logger.log("SiteDownloadedActivity", "site found, title:" + s.getName() + ",cityId:" + s.getSiteType());
            if (cities.get(s.getSiteType()) == null) {
                City city = CityDao.findCityById(s.getSiteType());
                if (city != null) {
                    Logger.log("SiteDownloadedActivity", "city found, title:" + city.getName());
                    cities.put(city.getId(), city);
                    citySites.put(city.getId(), new ArrayList<Site>());
                }
            }
            ArrayList<Site> sitesOfCity = citySites.get(s.getSiteType());
            if (sitesOfCity != null)
                sitesOfCity.add(s);
        }
        adapter.setData(cities, citySites);
    }
}
