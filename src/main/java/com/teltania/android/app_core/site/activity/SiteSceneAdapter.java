/*
 * Adapts one site's scenes into a ListView as a flat list of typed rows: a header, an optional
 * toolbar, a separator carrying the search control, optional category headings, rows of up to
 * three scenes, and footers. A caller typically passes scenes through setScenes, may call
 * updateDistances and sortScenes, then calls rebuildItems and notifyDataSetChanged.
 * buildBasicItems and buildCountItems instead swap in a short loading list or a purchase list.
 * getView creates or reuses one view holder per row type, keeps it in the view's
 * R.id.tag_viewholder tag, and routes every holder callback to a single SiteListener. When not
 * logged in, the list is capped at three scenes, filtering is ignored and a "more" footer can
 * appear.
 */
package com.teltania.android.app_core.site.activity;

import android.app.Activity;
import android.location.Location;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.teltania.android.app_core.AppContext;
import com.teltania.android.app_core.R;
import com.teltania.android.app_core.adapter.listadapter.AbstractViewHolder;
import com.teltania.android.app_core.site.layout.CategoryViewHolder;
import com.teltania.android.app_core.site.layout.EmptySearchViewHolder;
import com.teltania.android.app_core.site.layout.EndViewHolder;
import com.teltania.android.app_core.site.layout.LoadingMetaViewHolder;
import com.teltania.android.app_core.site.layout.LockFooterViewHolder;
import com.teltania.android.app_core.site.layout.PurchaseViewHolder;
import com.teltania.android.app_core.site.layout.ReloadViewHolder;
import com.teltania.android.app_core.site.layout.ReportFooterViewHolder;
import com.teltania.android.app_core.site.layout.SceneRowViewHolder;
import com.teltania.android.app_core.site.layout.SceneSeparatorViewHolder;
import com.teltania.android.app_core.site.layout.SceneToolbarViewHolder;
import com.teltania.android.app_core.site.layout.SiteDownloadViewHolder;
import com.teltania.android.app_core.site.layout.SiteHeaderViewHolder;
import com.teltania.android.app_core.site.model.Scene;
import com.teltania.android.app_core.site.model.Site;
import com.teltania.android.app_core.sitemedia.SceneSearchDialog.SearchListener;
import com.teltania.android.app_core.util.GeoUtils;
import com.teltania.android.app_core.util.LocalPurchaseCleaner;
import com.teltania.android.app_core.util.filter.ContentFlags;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/*
 The list view shows several segments, each with its own layout.
 Every ListItem carries one of the TYPE_* view types below.
 */
public class SiteSceneAdapter extends BaseAdapter {
    /**
     * Set through setListener; while it is null every notify helper drops the event.
     */
    private SiteListener listener = null;
    /**
     * One list row: type is one of the TYPE_ constants, and data depends on it: a Scene for the
     * header, a Site for the toolbar, separator and info rows, an ArrayList of Scene for a scene
     * row, a String for a category, an Integer for the purchase row, and "" or null for the rest.
     */
    public class ListItem {
        public int type;
        public Object data;
    }

    /**
     * Read only by updateDistances; null there marks every distance as unknown (-1).
     */
    private Location lastLocation;
    private ArrayList<ListItem> items = new ArrayList<>();
    /**
     * Must be non-null: the constructor and rebuildItems dereference it without a check.
     */
    private Site site = null;
    /**
     * The last scene with an id of 0 or less seen by rebuildItems; it keeps its old value when a
     * rebuild finds none.
     */
    private Scene headerScene = null;
    /**
     * Full scene list as handed to setScenes, including the header scene; the sort methods reorder
     * it in place.
     */
    private ArrayList<Scene> scenes = new ArrayList<>();
    /**
     * Scenes with a positive id that passed the filter and the guest cap in the last rebuildItems;
     * toolbar clicks pass it to onSceneListClick.
     */
    private ArrayList<Scene> visibleScenes = new ArrayList<>();
    /**
     * Null means no filtering; set only through applyFilter.
     */
    private SceneFilter filter = null;

    /**
     * True only when the site is a favorite and at least one scene has a non-empty summary; it
     * selects name sorting and enables category headings.
     */
    private boolean hasNames = false;
    /**
     * Guest mode is simply the negation of this flag, see isGuest.
     */
    private boolean  loggedIn = false;

    /**
     * Holders kept so refreshHolders and updateProgress can update visible rows in place; each
     * field holds the most recently created holder of its type, or null until getView first builds
     * one.
     */
    private SiteHeaderViewHolder sceneDetailHolder = null;
    private SceneToolbarViewHolder siteSectionHolder = null;
    private SiteDownloadViewHolder siteInfoHolder = null;
    /**
     * Created once and shared by every "more" row; refreshSiteInfo calls enablePurchase on it.
     */
    private LockFooterViewHolder moreHolder = null;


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
        // Positions double as ids, so ids are not stable across rebuilds.
        return i;
    }

    /**
     * These must stay contiguous from 0 to 12, because ListView requires getItemViewType to fall
     * within getViewTypeCount.
     */
    private static final int TYPE_SCENE_ROW = 0;
    private static final int TYPE_SCENE_DETAIL = 1;
    private static final int TYPE_SCENE_SEPARATOR = 2;
    private static final int TYPE_SCENE_INFO = 3;
    private static final int TYPE_CATEGORY = 4;
    private static final int TYPE_CONTENT_MORE = 5;
    private static final int TYPE_LOADING_META = 6;
    private static final int TYPE_PURCHASE = 7;
    private static final int TYPE_EMPTY_LIST = 8;
    private static final int TYPE_SITE_SECTION = 9;
    private static final int TYPE_EMPTY_SEARCH = 10;
    private static final int TYPE_REPORT_FOOTER = 11;
    private static final int TYPE_END = 12;

    @Override
    public int getViewTypeCount() {
        // Must match the number of TYPE_ constants; adding a type without raising this breaks view
        // recycling.
        return 13;
    }

    @Override
    public int getItemViewType(int position) {
        return ((ListItem)getItem(position)).type;
    }
    private Activity activity;
    SiteSceneAdapter(Activity activity, Site site)
    {
        this.activity =activity;
        this.site = site;
        // Starts logged-in only when LocalPurchaseCleaner.isRegionSupported accepts the site's
        // region; setLoggedIn can change it later.
        loggedIn = LocalPurchaseCleaner.isRegionSupported(site.getRegion());
    }

    /**
     * Each notify helper forwards one holder event to the listener, if one is set, so holders
     * never touch the listener directly.
     */
    private void notifyMore()
    {
        if (listener != null)
            listener.onMoreClick();
    }
    private void notifyDetail()
    {
        if (listener != null)
            listener.onShare();
    }
    private void notifyScene(Site site, Scene scene)
    {
        if (listener != null)
            listener.onSceneSelect(site, scene);
    }
    private void notifyDelete(Site site, Scene scene)
    {
        if (listener != null)
            listener.onSceneDelete(site, scene);
    }
    private void notifyCount(int localPackCount)
    {
        if (listener != null)
            listener.onCountChange(localPackCount);
    }
    private void notifyPhoto()
    {
        if (listener != null)
            listener.onPhotoClick();
    }
    private void notifyPlan()
    {
        if (listener != null)
            listener.onPlanClick();
    }
    private void notifySceneMarked(Site mSite, Scene scene) {
        if (listener != null)
            listener.onSceneMarked(mSite, scene);
    }
    ;
    /**
     * Called from the search holders. All options off with a null or empty keyword clears the
     * filter; anything else installs a new one, then the list is rebuilt and redrawn. For example
     * (false, false, "  ") still installs a filter, because "  " is not empty, and rebuildItems
     * trims it to "", which matches every scene with a non-empty name or subtitle.
     */
    private void applyFilter(boolean flagOnly, boolean nearby, String keyword)
    {
        if (flagOnly == false && nearby == false && TextUtils.isEmpty(keyword))
        {
            setFilter(null);
        }
        else {
            setFilter(new SceneFilter(flagOnly, nearby, keyword));
        }
        rebuildItems();
        notifyDataSetChanged();
    }
    /**
     * Only one criterion is applied by rebuildItems: flagged wins over nearby, and nearby wins
     * over keyword.
     */
    static class SceneFilter
    {
        boolean flagged = false;
        boolean nearby = false;
        String keyword = null;
        SceneFilter(boolean flagged, boolean nearby, String keyword)
        {
            this.flagged = flagged;
            this.nearby = nearby;
            this.keyword = keyword;
        }
    }
    /**
     * Scenes with id 0 go first. Otherwise an empty summary sorts last, and summaries are split on
     * "/" and compared section by section. A section with a leading "N:" prefix ranks by N
     * numerically, so "1:Hall/2:Room" comes before "1:Hall/10:Room", which a plain text compare
     * would reverse.
     */
    private void sortByName() {
        Collections.sort(scenes, new Comparator<Scene>() {
            @Override
            public int compare(Scene scene1, Scene scene2) {
                if (scene1.getId() != 0 && scene2.getId() != 0) {

                    if (TextUtils.isEmpty(scene1.getSummary()) && TextUtils.isEmpty(scene2.getSummary())) {
                        return 0;
                    }
                    if (TextUtils.isEmpty(scene1.getSummary())) {
                        return 1;
                    }
                    if (TextUtils.isEmpty(scene2.getSummary())) {
                        return -1;
                    }
                    String[] name1Sections = scene1.getSummary().split("/");
                    String[] name2Sections = scene2.getSummary().split("/");
                    // Sections with no parsable number before ':' get this value, so they rank
                    // after any numbered section; a ':' at position 0 or a parse error also leaves
                    // it in place.
                    final int INVALID_NUMBER = 99999999;
                    int index = 0;
                    while (index < name1Sections.length && index < name2Sections.length) {
                        String section1 = name1Sections[index].trim();
                        String section2 = name2Sections[index].trim();
                        // The equality check, ranking and the text tie-break below all use the
                        // trimmed sections.
                        if (section1.equals(section2)) {
                            index++;
                            continue;
                        }


                        int number1 = INVALID_NUMBER;
                        int index1 = section1.indexOf(":");
                        if (index1 > 0) {
                            try {
                                number1 = Integer.parseInt(section1.substring(0, index1));
                            } catch (Exception e) {

                            }
                        }
                        int number2 = INVALID_NUMBER;
                        int index2 = section2.indexOf(":");
                        if (index2 > 0) {
                            try {
                                number2 = Integer.parseInt(section2.substring(0, index2));
                            } catch (Exception e) {

                            }
                        }

                        if (number1 > number2) {
                            return 1;
                        } else if (number1 < number2) {
                            return -1;
                        } else {
                            // Equal numbers, including two unnumbered sections, fall back to
                            // comparing the trimmed text of the section.
                            return name1Sections[index].trim().compareTo(name2Sections[index].trim());
                        }

                    }
                    // Both summaries ran out together with every section equal, so the scenes tie.
                    if (index >= name1Sections.length && index >= name2Sections.length) {
                        return 0;
                    }
                    // One summary is a prefix of the other. If they differ within the first two
                    // levels the shorter sorts first ("A" before "A/B"); deeper down the longer
                    // sorts first ("A/B/C" before "A/B").
                    if (index < 2) {
                        if (index >= name1Sections.length) {
                            return -1;
                        } else {
                            return 1;
                        }
                    }

                    if (index >= name1Sections.length)
                        return 1;
                    else
                        return -1;
                } else if (scene1.getId() == 0)
                    return -1;
                else
                    return 1;

            }
        });

    }
    /**
     * Scenes with id 0 go first, then ascending distance, with negative (unknown) distances last;
     * updateDistances sets those values.
     */
    private void sortByDistance()
    {
        Collections.sort(scenes, new Comparator<Scene>() {
            @Override
            public int compare(Scene scene1, Scene scene2) {
                if (scene1.getId() != 0 && scene2.getId() != 0) {
                    // Equal distances tie, including two unknown (-1) values, so neither is moved
                    // ahead of the other.
                    if (scene1.getDistance() == scene2.getDistance()) {
                        return 0;
                    } else if (scene1.getDistance() < 0) {
                        return 1;
                    } else if (scene2.getDistance() < 0) {
                        return -1;
                    } else {
                        if (scene1.getDistance() > scene2.getDistance()) {
                            return 1;
                        } else {
                            return -1;
                        }
                    }
                } else if (scene1.getId() == 0)
                    return -1;
                else
                    return 1;

            }
        });
    }

    /**
     * Scenes with id 0 go first, then favorites ahead of the rest, then ascending id within each
     * group.
     */
    private void sortByFlag()
    {
        Collections.sort(scenes, new Comparator<Scene>() {
            @Override
            public int compare(Scene scene1, Scene scene2) {
                if (scene1.getId() != 0 && scene2.getId() != 0) {
                    if (scene1.isFavorite() == scene2.isFavorite()) {
                        if (scene1.getId() < scene2.getId()) {
                            return -1;
                        } else if (scene1.getId() > scene2.getId()) {
                            return 1;
                        } else {
                            return 0;
                        }
                    } else if (scene1.isFavorite()) {
                        return -1;
                    } else {
                        return 1;
                    }

                } else if (scene1.getId() == 0)
                    return -1;
                else
                    return 1;

            }
        });
    }
    /**
     * Used in guest mode: scenes with id 0 go first, then visited scenes, then favorites within
     * each visited group, then ascending id.
     */
    private void sortByFlagThenFlag()
    {
        Collections.sort(scenes, new Comparator<Scene>() {
            @Override
            public int compare(Scene scene1, Scene scene2) {
                if (scene1.getId() != 0 && scene2.getId() != 0) {
                    if (scene1.isVisited() == scene2.isVisited()) {
                        if (scene1.isFavorite() == scene2.isFavorite()) {
                            if (scene1.getId() < scene2.getId()) {
                                return -1;
                            } else if (scene1.getId() > scene2.getId()) {
                                return 1;
                            } else {
                                return 0;
                            }
                        } else if (scene1.isFavorite()) {
                            return -1;
                        } else {
                            return 1;
                        }
                    } else if (scene1.isVisited()) {
                        return -1;
                    } else {
                        return 1;
                    }

                } else if (scene1.getId() == 0)
                    return -1;
                else
                    return 1;

            }
        });
    }
    private void setFilter(SceneFilter filter)
    {
        this.filter = filter;
    }

    private void notifySceneList(Site site, ArrayList<Scene> scenes) {
        if (listener != null)
            listener.onSceneListClick(site, scenes);
    }
    private void notifyEdit(Site site, Scene scene) {
        if (listener != null)
            listener.onSceneEdit(site, scene);
    }

    private void notifySiteSettings(Site site) {
        if (listener != null)
            listener.onSiteSettings(site);
    }

    private void notifyEmpty()
    {
        if (listener != null)
            listener.onEmptyAction();
    }

    /**
     * Rebuilds items from scenes, filter and guest state, and also sets headerScene and
     * visibleScenes; the caller must call notifyDataSetChanged afterwards.
     */
    void rebuildItems() {
        // -1 means no cap. A guest gets 3, counted down for each accepted scene; at 0 further
        // positive-id scenes are skipped, but the loop keeps going so a later header scene is
        // still found.
        int maxScenes = -1;
        if (isGuest())
            maxScenes = 3;

        if (scenes == null)
            scenes = new ArrayList<>();

        ArrayList<Scene> scenes2 = new ArrayList<Scene>();
        for (Scene s : scenes) {
            // Ids of 0 or below are never shown as rows; such a scene becomes the header instead.
            if (s.getId() > 0) {
                if (maxScenes == 0)
                    continue;
                boolean selected = true;
                // Filters are ignored for guests even if one is set.
                if (filter != null && isGuest() == false) {
                    if (filter.flagged) {
                        if (s.isFavorite() == false)
                            selected = false;
                    } else if (filter.nearby) {
                        // The nearby option keeps only the scenes that ContentFlags.isVisible
                        // accepts for their type and id.
                        if (!ContentFlags.isVisible(s.getType(), s.getId()))
                            selected = false;
                    } else if (!TextUtils.isEmpty(filter.keyword)) {
                        selected = false;
                        // Case-insensitive substring match on getNameCn or getSubtitle; keyword
                        // "hall" matches a subtitle "Main Hall".
                        String keyword = filter.keyword.trim().toLowerCase();
                        if (!TextUtils.isEmpty(s.getNameCn()) && s.getNameCn().trim().toLowerCase().indexOf(keyword) >= 0) {
                            selected = true;
                        }
                        if (!TextUtils.isEmpty(s.getSubtitle()) && s.getSubtitle().trim().toLowerCase().indexOf(keyword) >= 0) {
                            selected = true;
                        }
                    }
                }
                if (selected) {
                    scenes2.add(s);
                    if (maxScenes >= 0)
                        maxScenes--;
                }
            } else {
                headerScene = s;
            }
        }
        // A new list each time, so a list obtained earlier from getVisibleScenes keeps its old
        // contents.
        visibleScenes = scenes2;
        items = new ArrayList<>();
        // Row order: header, toolbar (only when scenes is non-empty), separator, scene rows with
        // headings, an empty-state row, either the guest footer or the report and info rows, then
        // the end row.
        ListItem item = new ListItem();
        item.type = TYPE_SCENE_DETAIL;
        item.data = headerScene;
        items.add(item);
        // scenes also counts the header scene, so a list holding only the header scene still gets
        // the toolbar and the non-empty footers.
        if(scenes.size() > 0) {
            item = new ListItem();
            item.type = TYPE_SITE_SECTION;
            item.data = site;
            items.add(item);
        }
        item = new ListItem();
        item.type = TYPE_SCENE_SEPARATOR;
        item.data = site;
        items.add(item);
        List<Scene> row = new ArrayList<>();
        // Every real category differs from "", so the first accepted scene always emits a heading
        // when headings are on.
        String lastCategory = "";
        for (int i = 0; i < scenes2.size(); i++) {
            // Headings appear only for a logged-in user on a favorite site with named scenes. A
            // heading is emitted each time the category changes, so a category split across
            // non-adjacent scenes gets two headings.
            if (isGuest() == false && site.isFavorite() && hasNames) {
                String category;
                // A scene with no category is grouped under a fixed fallback label.
                if (TextUtils.isEmpty(scenes2.get(i).getCategory())) {
                    category = "其他";
                } else {
                    category = scenes2.get(i).getCategory();
                }
                if (!category.equals(lastCategory)) {
                    // A partial row is flushed before the heading so that no row spans two
                    // categories.
                    if (row.size() > 0) {
                        item = new ListItem();
                        item.type = TYPE_SCENE_ROW;
                        item.data = row;
                        items.add(item);
                        row = new ArrayList<>();
                    }
                    item = new ListItem();
                    item.type = TYPE_CATEGORY;
                    item.data = category;
                    items.add(item);


                    lastCategory = category;
                }
            }
            // Rows hold at most three scenes; seven scenes in one category give rows of 3, 3 and
            // 1, and the 1 is flushed after the loop.
            if (row.size() < 3) {
                row.add(scenes2.get(i));
            }
            if (row.size() >= 3) {
                item = new ListItem();
                item.type = TYPE_SCENE_ROW;
                item.data = row;
                items.add(item);
                row = new ArrayList<>();
            }

        }
        if (row.size() > 0) {
            item = new ListItem();
            item.type = TYPE_SCENE_ROW;
            item.data = row;
            items.add(item);
        }

        // No scenes at all gives the reload row; scenes that all failed the filter or cap give the
        // empty-search row instead.
        if (scenes.size() <= 0) {
            item = new ListItem();
            item.type = TYPE_EMPTY_LIST;
            item.data = "";
            items.add(item);
        } else {
            if (scenes2.size() <= 0) {
                item = new ListItem();
                item.type = TYPE_EMPTY_SEARCH;
                item.data = "";
                items.add(item);
            }

            // True for a guest when scenes, header included, has more than four entries; with six
            // entries the "more" footer is shown and the info row is left out.
            if (isGuest() && scenes.size() - 3 - 1 > 0) {
                item = new ListItem();
                item.type = TYPE_CONTENT_MORE;
                item.data = "";
                items.add(item);
            } else {
                // The report row needs AppContext flags 2 and 12 and a site country that
                // GeoUtils.isChina accepts; it carries no data.
                if (AppContext.getInstance().isFlagSet(2) && AppContext.getInstance().isFlagSet(12) && GeoUtils.isChina(site.getCountry())) {
                    item = new ListItem();
                    item.type = TYPE_REPORT_FOOTER;
                    items.add(item);
                }

                item = new ListItem();
                item.type = TYPE_SCENE_INFO;
                item.data = site;
                items.add(item);
            }

            // The end row is added only when scenes is non-empty.
            item = new ListItem();
            item.type = TYPE_END;
            items.add(item);
        }
    }

    /**
     * Loading state: header, separator and a loading row. It leaves scenes, visibleScenes and
     * headerScene as they are, and the caller must still notify the list.
     */
    void buildBasicItems()
    {
        items = new ArrayList<>();
        ListItem item = new ListItem();
        item.type = TYPE_SCENE_DETAIL;
        item.data = headerScene;
        items.add(item);
        item = new ListItem();
        item.type = TYPE_SCENE_SEPARATOR;
        item.data = site;
        items.add(item);
        item = new ListItem();
        item.type = TYPE_LOADING_META;
        item.data = "";
        items.add(item);
    }

    /**
     * Purchase state: header, separator and a purchase row bound to count; getView reports the
     * holder's chosen pack count through onCountChange.
     */
    void buildCountItems(int count)
    {
        items = new ArrayList<>();
        ListItem item = new ListItem();
        item.type = TYPE_SCENE_DETAIL;
        item.data = headerScene;
        items.add(item);

        item = new ListItem();
        item.type = TYPE_SCENE_SEPARATOR;
        item.data = site;
        items.add(item);

        item = new ListItem();
        item.type = TYPE_PURCHASE;
        item.data = new Integer(count);
        items.add(item);

    }

    public void setListener(SiteListener listener) {
        this.listener = listener;
    }

    void setLastLocation(Location location) {
        this.lastLocation = location;
    }

    /**
     * Does not rebuild; call rebuildItems afterwards so the cap, the filter bypass and the footers
     * follow the new state.
     */
    void setLoggedIn(boolean loggedIn) {
        this.loggedIn = loggedIn;
    }

    /**
     * Keeps the caller's list itself, so the later in-place sorts reorder that list too. hasNames
     * is worked out only here, so summary changes made after this call are not reflected.
     */
    void setScenes(ArrayList<Scene> scenes2) {
        this.scenes = scenes2;
        if (site.isFavorite() && this.scenes != null) {
            boolean hasNames = false;;
            for (Scene scene : this.scenes) {
                if (!TextUtils.isEmpty(scene.getSummary())) {
                    hasNames = true;
                    break;
                }
            }
            this.hasNames = hasNames;
        } else
            this.hasNames = false;
    }

    /**
     * Order of precedence: guest sort, then name sort for a favorite site with names, then
     * distance for a site GeoUtils.isChina accepts, then favorites-first.
     */
    void sortScenes() {
        if (isGuest())
            sortByFlagThenFlag();
        else if (site.isFavorite() && hasNames) {
            sortByName();
        } else if (GeoUtils.isChina(site.getCountry())) {
            sortByDistance();
        } else {
            sortByFlag();
        }
    }
    /**
     * Does nothing until a "more" row has been built.
     */
    void refreshSiteInfo()
    {
        if (moreHolder != null) {
            moreHolder.enablePurchase();
        }
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        SceneRowViewHolder holder;
        SiteHeaderViewHolder detailHolder;
        SceneSeparatorViewHolder separatorHolder;
        SiteDownloadViewHolder siteInfoHolder;
        CategoryViewHolder categoryHolder;
        AbstractViewHolder<LoadingMetaViewHolder.LoadingMetaData> loadingMetaHolder;
        AbstractViewHolder<Object> endHolder;
        EmptySearchViewHolder emptySearchHolder;
        ReloadViewHolder reloadHolder;
        PurchaseViewHolder purchaseViewHolder;
        SceneToolbarViewHolder siteSectionViewHolder;
        ListItem item = (ListItem) getItem(position);
        switch (item.type) {


            case TYPE_SCENE_ROW:
                if (view == null) {
                    holder = new SceneRowViewHolder(activity);
                    holder.setListener(new SceneRowViewHolder.OnSceneClickListener() {
                        @Override
                        public void onSceneClick(Site site, Scene scene) {
                            notifyScene(site, scene);
                        }
                    });
                    view = holder.getView();
                    view.setTag(R.id.tag_viewholder, holder);
                } else {
                    holder = (SceneRowViewHolder) view.getTag(R.id.tag_viewholder);
                }
                // A new data object is bound on every call; row data is always created as an
                // ArrayList in rebuildItems, so the cast holds.
                SceneRowViewHolder.SceneRowData rowData = new SceneRowViewHolder.SceneRowData();
                rowData.site = site;
                rowData.hideCategory = isGuest();
                rowData.scenes = (ArrayList<Scene>) item.data;
                holder.setData(rowData);

                break;
            case TYPE_SCENE_DETAIL:
                Scene scene = (Scene) item.data;
                if (view == null) {
                    detailHolder = new SiteHeaderViewHolder(activity);
                    // The header gets a listener with no overrides, so its events are not
                    // forwarded anywhere.
                    detailHolder.setHeaderListener(new SiteHeaderViewHolder.SiteHeaderEvent(){});
                    sceneDetailHolder = detailHolder;
                    view = detailHolder.getView();
                    view.setTag(R.id.tag_viewholder, detailHolder);
                } else {
                    detailHolder = (SiteHeaderViewHolder) view.getTag(R.id.tag_viewholder);
                }
                SiteHeaderViewHolder.SiteHeaderData headerData = new SiteHeaderViewHolder.SiteHeaderData();
                headerData.site = site;
                headerData.scene = scene;
                // Binding the header writes the dispatcher's count for this site into its priority
                // each time the row is drawn.
                int count = AppContext.getInstance().getDispatcher().getCount(site.getSiteId(), 0);
                site.setPriority(count);
                detailHolder.setData(headerData);
                break;
            case TYPE_SCENE_INFO:
                if (view == null) {
                    siteInfoHolder = new SiteDownloadViewHolder(activity);
                    siteInfoHolder.setListener(new SiteDownloadViewHolder.DownloadListener() {
                        @Override
                        public void onDownload() {
                            notifySiteSettings(site);
                        }
                    });
                    view = siteInfoHolder.getView();
                    view.setTag(R.id.tag_viewholder, siteInfoHolder);
                    // The field is updated only when a new holder is created; a recycled view
                    // keeps the holder already stored.
                    this.siteInfoHolder = siteInfoHolder;
                } else {
                    siteInfoHolder = (SiteDownloadViewHolder) view.getTag(R.id.tag_viewholder);
                }

                siteInfoHolder.setData((Site) item.data);
                break;
            case TYPE_SCENE_SEPARATOR:
                if (view == null) {
                    separatorHolder = new SceneSeparatorViewHolder(activity);
                    separatorHolder.setSearchFilter(new SearchListener() {
                        @Override
                        public void onSearch(boolean flaggedOnly, boolean nearby, String keyword) {
                            applyFilter(flaggedOnly, nearby, keyword);
                        }
                    });
                    view = separatorHolder.getView();
                    view.setTag(R.id.tag_viewholder, separatorHolder);
                } else {
                    separatorHolder = (SceneSeparatorViewHolder) view.getTag(R.id.tag_viewholder);
                }
                separatorHolder.setData((Site) item.data);
                // Search shows only for a logged-in user with scenes, in line with rebuildItems
                // ignoring filters for guests.
                if(scenes != null && scenes.size() > 0 && loggedIn)
                    separatorHolder.setSearchVisible(true);
                else
                    separatorHolder.setSearchVisible(false);
                break;
            case TYPE_CATEGORY:
                if (view == null) {
                    categoryHolder = new CategoryViewHolder(activity);
                    view = categoryHolder.getView();
                    view.setTag(R.id.tag_viewholder, categoryHolder);
                } else {
                    categoryHolder = (CategoryViewHolder) view.getTag(R.id.tag_viewholder);
                }
                categoryHolder.setData((String) item.data);
                break;
            case TYPE_CONTENT_MORE:
                if (view == null) {
                    //Re-use the same 'More' holder since only one instance.
                    if (moreHolder == null) {
                        moreHolder = new LockFooterViewHolder(activity);
                        moreHolder.setListener(new LockFooterViewHolder.PurchaseListener() {
                            @Override
                            public void onPurchase() {
                                notifyPlan();
                            }
                        });
                    }
                    view = moreHolder.getView();

                    view.setTag(R.id.tag_viewholder, moreHolder);
                }
                // Reads the holder from the tag on both paths, so a recycled view and the shared
                // moreHolder behave the same.
                LockFooterViewHolder holder2 = (LockFooterViewHolder)view.getTag(R.id.tag_viewholder);
                // Scenes beyond the first four, header included, clamped at 0: ten scenes show 6.
                int remaining = scenes.size()-3-1;
                if(remaining > 0) {
                    holder2.setData(Integer.valueOf(remaining));
                }else{
                    holder2.setData(Integer.valueOf(0));
                }
                // Stores the row itself under R.id.tag_itemholder beside the holder, so the view
                // carries the ListItem it last displayed.
                view.setTag(R.id.tag_itemholder, item);
                break;
            case TYPE_LOADING_META:
                // Loading, empty-list, empty-search and end rows bind no per-row data, so a
                // recycled view is returned unchanged.
                if (view == null) {
                    loadingMetaHolder = new LoadingMetaViewHolder(activity);
                    view = loadingMetaHolder.getView();
                    view.setTag(R.id.tag_viewholder, loadingMetaHolder);
                }
                break;
            case TYPE_EMPTY_LIST:
                if (view == null) {
                    reloadHolder = new ReloadViewHolder(activity);
                    view = reloadHolder.getView();
                    view.setTag(R.id.tag_viewholder, reloadHolder);
                    reloadHolder.setListener(new ReloadViewHolder.OnReloadListener() {
                        @Override
                        public void onReload() {
                            notifyEmpty();
                        }
                    });
                }
                break;
            case TYPE_EMPTY_SEARCH:
                if (view == null) {
                    emptySearchHolder = new EmptySearchViewHolder(activity);
                    view = emptySearchHolder.getView();
                    view.setTag(R.id.tag_viewholder, emptySearchHolder);
                    emptySearchHolder.setListener(new SearchListener() {
                        @Override
                        public void onSearch(boolean flaggedOnly, boolean nearby, String keyword) {
                            applyFilter(flaggedOnly, nearby, keyword);
                        }
                    });
                }
                break;
            case TYPE_PURCHASE:
                if (view == null) {
                    purchaseViewHolder = new PurchaseViewHolder(activity);
                    view = purchaseViewHolder.getView();
                    view.setTag(R.id.tag_viewholder, purchaseViewHolder);
                    purchaseViewHolder.setPurchaseListener(new PurchaseViewHolder.OnPurchaseListener() {
                        @Override
                        public void onPurchase(int localPackCount) {
                            notifyCount(localPackCount);
                        }
                    });
                } else {
                    purchaseViewHolder = (PurchaseViewHolder) view.getTag(R.id.tag_viewholder);
                }
                Integer localobject;
                // Holds the count given to buildCountItems.
                localobject = (Integer) item.data;
                purchaseViewHolder.setData(localobject);
                break;
            case TYPE_SITE_SECTION:
                if (view == null) {
                    siteSectionViewHolder = new SceneToolbarViewHolder(activity);
                    // The toolbar callbacks map onto listener methods with different names, for
                    // example onComments goes to onSceneDelete. headerScene and visibleScenes are
                    // read at click time, so they reflect the latest rebuild.
                    siteSectionViewHolder.setListener(new SceneToolbarViewHolder.SceneToolbarListener() {
                        @Override
                        public void onAutoPlay() {
                            notifyEdit(site, headerScene);
                        }

                        @Override
                        public void onPlay() {
                            notifyScene(site, headerScene);
                        }

                        @Override
                        public void onComments() {
                            notifyDelete(site, headerScene);
                        }

                        @Override
                        public void onAgCode() {
                            notifySceneList(site, visibleScenes);
                        }

                        @Override
                        public void onPicMap() {
                            notifyDetail();
                        }

                        @Override
                        public void onSceneMap() {
                            notifyMore();
                        }

                        @Override
                        public void onScan() {
                            notifySceneMarked(site, headerScene);
                        }

                        @Override
                        public void onDownload() {
                            notifySiteSettings(site);
                        }
                    });
                    view = siteSectionViewHolder.getView();
                    view.setTag(R.id.tag_viewholder, siteSectionViewHolder);
                    this.siteSectionHolder = siteSectionViewHolder;
                } else {
                    siteSectionViewHolder = (SceneToolbarViewHolder) view.getTag(R.id.tag_viewholder);
                }

                siteSectionViewHolder.setData((Site) item.data);
                break;

            case TYPE_REPORT_FOOTER:
            {
                if (view == null) {
                    ReportFooterViewHolder reportFooterViewHolder = new ReportFooterViewHolder(activity);

                    reportFooterViewHolder.setListener(new ReportFooterViewHolder.ReportListener() {
                        @Override
                        public void onReport() {
                            notifyPhoto();
                        }
                    });
                    view = reportFooterViewHolder.getView();
                    view.setTag(R.id.tag_viewholder, reportFooterViewHolder);
                }
                view.setTag(R.id.tag_itemholder, item);

                break;
            }
            case TYPE_END:
                if (view == null) {
                    endHolder = new EndViewHolder(activity);
                    view = endHolder.getView();

                    view.setTag(R.id.tag_viewholder, endHolder);
                }
                break;
            default:
                // An unknown type yields no view.
                return null;
        }
        return view;
    }

    /**
     * Scenes with id 0 always get distance 0. Without a location, the site and every other scene
     * get -1, which sortByDistance puts last. It neither re-sorts nor rebuilds.
     */
    void updateDistances() {

        if (lastLocation != null) {
            site.updateDistance(lastLocation);
            for (Scene s : scenes) {
                if (s.getId() == 0) {
                    s.setDistance(0.0f);
                } else {
                    s.updateDistance(lastLocation);
                }
            }
        } else {
            site.setDistance(-1.0f);
            for (Scene s : scenes) {
                if (s.getId() == 0) {
                    s.setDistance(0.0f);
                } else {
                    s.setDistance(-1.0f);
                }
            }
        }
    }

    /**
     * Shown as the toolbar's comment count; does nothing before the toolbar row exists.
     */
    void updateProgress(int progress) {
        if (siteSectionHolder != null) {
            siteSectionHolder.setCommentCount(progress);
        }
    }
    /**
     * Refreshes only the retained holders that exist; rows that were never drawn are skipped.
     */
    void refreshHolders()
    {

        if(sceneDetailHolder != null) {
            sceneDetailHolder.updateBottomRight();
        }

        if(siteSectionHolder != null)
            siteSectionHolder.updateButtons();

        if(this.siteInfoHolder != null)
            siteInfoHolder.updateButton();
    }

    /**
     * Returns the internal list, not a copy.
     */
    public ArrayList<Scene> getVisibleScenes() {
        return visibleScenes;
    }

    /**
     * Receives every user action from the rows; all methods run through the notify helpers, and
     * only while a listener is set.
     */
    interface SiteListener
    {
        void onSceneSelect(Site site, Scene scene);
        void onMoreClick();
        void onShare();
        void onSceneEdit(Site site, Scene scene);
        void onSceneDelete(Site site, Scene scene);
        void onCountChange(int localPackCount);
        void onPhotoClick();
        void onPlanClick();
        void onSceneMarked(Site mSite, Scene headerScene);
        void onSceneListClick(Site site, ArrayList<Scene> visibleScenes);
        void onSiteSettings(Site mSite);
        void onEmptyAction();
    }

    /**
     * A guest gets a view of at most the first four entries of scenes, header included, backed by
     * that list; the filter is not applied here. Two scenes give both.
     */
    List<Scene> getDisplayScenes() {
        List<Scene> displayScenes;
        if (isGuest()) {
            displayScenes = scenes.subList(0, Math.min(4, scenes.size()));
        } else {
            displayScenes = scenes;
        }
        return displayScenes;
    }

    Scene getHeaderScene() {
        return headerScene;
    }

    /**
     * Guest means not logged in; it drives the scene cap, sort order, filter bypass and footers.
     */
    boolean isGuest()
    {
        return !(loggedIn);
    }
}
