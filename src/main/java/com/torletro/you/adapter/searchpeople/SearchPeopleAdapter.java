/*
 * Presents five SubSearchPeopleAdapter sections (recent contacts, groups, contacts, following and
 * all contacts) as one flat list. Each flat position is mapped to a section and a local index by
 * walking the section counts in order. Selection, filtering, item updates and removals are sent to
 * every section, and the selected people are read back by merging each section's selection map.
 * One shared internal SearchListener turns section load events into SelectionListener calls. The
 * constructor sets selectable and the limit from SearchPeopleConfig: selectable decides whether
 * picking a group or a user locks the other kind, and the limit caps how many picks are allowed.
 */
package com.torletro.you.adapter.searchpeople;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filterable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * SearchPeopleAdapter merges multiple {@link com.torletro.you.adapter.searchpeople.SubSearchPeopleAdapter}
 * and distributes operations to each sub adapter.
 */
public class SearchPeopleAdapter extends ArrayAdapter implements Filterable {
    private static final String TAG = "a";

    /**
     * Receives the start and finish notices that subListener produces; while null, those notices
     * are dropped.
     */
    private SelectionListener listener;

    public void setListener(SelectionListener listener) {
        this.listener = listener;
    }

    private void notifyStarted() {
        if (listener != null) {
            listener.onSelectionStarted();
        }
    }

    private void notifyFinished() {
        if (listener != null) {
            listener.onSelectionFinished();
        }
    }

    /**
     * Overridden so ArrayAdapter callers get the person resolved through the sections rather than
     * from ArrayAdapter's own list.
     */
    @Override
    public Object getItem(int position) {
        return getItemData(position);
    }

    /**
     * selectable gates applySelectionRules in setItemSelected; a limit of 0 means no cap, as
     * hasLimit shows.
     */
    private boolean selectable = false;
    private boolean allowSelect = true;
    private int limit = 0;

    /**
     * Passes checked to setHideResults on each section whose type is in types; sections of other
     * types keep their current state.
     */
    public void setTypesChecked(List<SubSearchPeopleAdapter.Type> types, boolean checked) {
        for (SubSearchPeopleAdapter adapter : subAdapters) {
            if (types.contains(adapter.getListType())) {
                adapter.setHideResults(checked);
            }
        }
    }

    /**
     * Stored so setItemSelected knows whether to apply the group and user rules, and also pushed
     * to every section's selection mode.
     */
    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
        for (SubSearchPeopleAdapter adapter : subAdapters) {
            adapter.setSelectionMode(this.selectable);
        }
    }

    /**
     * Returns false and changes nothing when a new pick would pass the limit: with limit 3 and 3
     * people already selected, a fourth is rejected, while deselecting is never blocked. Otherwise
     * every section records the change, so a person listed in several sections is marked in each
     * of them. The group and user rules then run if selectable is set, and the list is redrawn.
     */
    public boolean setItemSelected(SearchPeopleData data, boolean selected) {
        if (selected && hasLimit()) {
            int limitNum = getLimit();
            if (getSelectedItems().size() >= limitNum) {
                // Maximum limit has been reached
                return false;
            }
        }

        for (SubSearchPeopleAdapter adapter : subAdapters) {
            adapter.setSelected(data, selected);
        }

        if (selectable) {
            applySelectionRules(data, selected);
        }

        notifyDataSetChanged();
        return true;
    }

    /**
     * Selecting a group leaves only the GROUP section enabled, and selecting a user disables only
     * GROUP. Deselecting a group re-enables every section at once. Deselecting a user re-enables
     * them only once the merged selection is empty, so removing one of two selected users keeps
     * GROUP disabled.
     */
    private void applySelectionRules(SearchPeopleData data, boolean selected) {
        if (SearchPeopleData.Type.GROUP.equals(data.type)) {
            if (selected) {
                for (SubSearchPeopleAdapter adapter : subAdapters) {
                    if (SubSearchPeopleAdapter.Type.GROUP.equals(adapter.getListType())) {
                        adapter.setSelectionEnabled(true);
                    } else {
                        adapter.setSelectionEnabled(false);
                    }
                }
            } else {
                selectAllAdapters();
            }
        } else if (SearchPeopleData.Type.USER.equals(data.type)) {
            if (selected) {
                for (SubSearchPeopleAdapter adapter : subAdapters) {
                    if (SubSearchPeopleAdapter.Type.GROUP.equals(adapter.getListType())) {
                        adapter.setSelectionEnabled(false);
                    } else {
                        adapter.setSelectionEnabled(true);
                    }
                }
            } else {
                if (getSelectedItems().isEmpty()) {
                    // Nothing is selected
                    selectAllAdapters();
                }
            }
        }
    }

    private void selectAllAdapters() {
        for (SubSearchPeopleAdapter adapter : subAdapters) {
            adapter.setSelectionEnabled(true);
        }
    }

    /**
     * Returns true if any section reports data as selected; it only reads state and changes
     * nothing.
     */
    public boolean toggleItem(SearchPeopleData data) {
        boolean isSelected = false;
        for (SubSearchPeopleAdapter adapter : subAdapters) {
            isSelected |= adapter.isSelected(data);
        }
        return isSelected;
    }

    /**
     * Clears every section, then re-enables them all, which undoes any group or user lock set by
     * applySelectionRules.
     */
    public void resetSelection() {
        for (SubSearchPeopleAdapter adapter : subAdapters) {
            adapter.clearSelection();
        }
        selectAllAdapters();
    }

    /**
     * Every section receives the same map through restoreSelection; no selection rules are
     * re-applied here.
     */
    public void setSelectionMap(HashMap<SearchPeopleData, Boolean> selectionMap) {
        for (SubSearchPeopleAdapter adapter : subAdapters) {
            adapter.restoreSelection(selectionMap);
        }
    }

    /**
     * Combines the section maps in section order. When the same person (by SearchPeopleData
     * equality) sits in several sections with different flags, the later section's flag wins, and
     * ALL_CONTACTS comes last.
     */
    private Map<SearchPeopleData, Boolean> mergeSelections() {
        Map<SearchPeopleData, Boolean> result = new HashMap<>();
        for (SubSearchPeopleAdapter adapter : subAdapters) {
            result.putAll(adapter.getSelectedItems());
        }
        return result;
    }

    /**
     * Keeps only entries whose flag is true; the order follows HashMap iteration, not the list
     * order.
     */
    public ArrayList<Long> getSelectedIds() {
        Map<SearchPeopleData, Boolean> result = mergeSelections();
        // Retrieve selected ID list
        ArrayList<Long> selectedIds = new ArrayList<>();
        for (Map.Entry<SearchPeopleData, Boolean> entry : result.entrySet()) {
            if (entry.getValue()) {
                selectedIds.add(entry.getKey().id);
            }
        }
        return selectedIds;
    }

    /**
     * Same merge as getSelectedIds, but returns the people; setItemSelected and
     * applySelectionRules use its size for the limit and the empty check.
     */
    public ArrayList<SearchPeopleData> getSelectedItems() {
        Map<SearchPeopleData, Boolean> result = mergeSelections();
        ArrayList<SearchPeopleData> selectedIds = new ArrayList<>();
        for (Map.Entry<SearchPeopleData, Boolean> entry : result.entrySet()) {
            if (entry.getValue()) {
                selectedIds.add(entry.getKey());
            }
        }
        return selectedIds;
    }

    /**
     * A position past the end falls back to the first section, as getAdapterForPosition shows.
     */
    public void setEndReached(int position, boolean selected) {
        SubSearchPeopleAdapter adapter = getAdapterForPosition(position);
        adapter.setEndReached(selected);
        notifyDataSetChanged();
    }

    /**
     * Answers with the isEndReached flag of the section that owns position, so every row of one
     * section gives the same result.
     */
    public boolean isItemSelected(int position) {
        SubSearchPeopleAdapter adapter = getAdapterForPosition(position);
        return adapter.isEndReached();
    }

    /**
     * This order fixes both the flat position layout and the precedence in mergeSelections.
     */
    private List<SubSearchPeopleAdapter> subAdapters = new ArrayList<>();
    /** Who the search's others leave out (ALL_CONTACTS' exclusions). */
    private final List<SearchPeopleData> allContacts = new ArrayList<>();
    /** The last search; null before any. */
    private String query;

    /**
     * Field initializers, subListener included, run before this body, so registerSubListeners
     * never hands out null. subAdapters is filled first because setSelectable, applyFollowingState
     * and registerSubListeners all iterate it.
     */
    public SearchPeopleAdapter(Context context, int resource, SearchPeopleConfig config) {
        super(context, resource);

        subAdapters.add(new SubSearchPeopleAdapter(context, resource, config.client, SubSearchPeopleAdapter.Type.RECENT_CONTACTS, config.recentContacts, config.otherContacts));
        subAdapters.add(new SubSearchPeopleAdapter(context, resource, config.client, SubSearchPeopleAdapter.Type.GROUP, config.groups, config.otherContacts));
        subAdapters.add(new SubSearchPeopleAdapter(context, resource, config.client, SubSearchPeopleAdapter.Type.CONTACTS, config.contacts, config.otherContacts));
        subAdapters.add(new SubSearchPeopleAdapter(context, resource, config.client, SubSearchPeopleAdapter.Type.FOLLOWING, config.following, config.otherContacts));

        allContacts.addAll(config.otherContacts);
        allContacts.addAll(config.contacts);
        allContacts.addAll(config.following);
        // ALL_CONTACTS gets an empty primary list, and its last argument holds otherContacts
        // followed by contacts and followings, in that order: the people listed above it are not
        // listed again among the search's others.
        subAdapters.add(new SubSearchPeopleAdapter(context, resource, config.client, SubSearchPeopleAdapter.Type.ALL_CONTACTS, new ArrayList<SearchPeopleData>(), allContacts));

        // Configuration is applied once the sections exist; listeners are attached last, so these
        // calls run while no section has a SearchListener.
        setSelectable(config.enabled);
        setLimit(config.limit);
        applyFollowingState(config);

        registerSubListeners();
    }

    /**
     * Sets end-reached on the FOLLOWING section to true only when config has contacts; other
     * sections are untouched.
     */
    private void applyFollowingState(SearchPeopleConfig config) {
        boolean followEnabled = !config.contacts.isEmpty();
        // Enable following when there are contacts
        for (SubSearchPeopleAdapter adapter : subAdapters) {
            SubSearchPeopleAdapter.Type type = adapter.getListType();
            if (SubSearchPeopleAdapter.Type.FOLLOWING.equals(type)) {
                adapter.setEndReached(followEnabled);
            }
        }
    }

    /**
     * The list is refreshed once per matching section, and a type with no section does nothing.
     * Followings given here are also left out of the search's others.
     */
    public void setAdapterItems(SubSearchPeopleAdapter.Type listType, List<SearchPeopleData> items) {
        for (SubSearchPeopleAdapter adapter : subAdapters) {
            SubSearchPeopleAdapter.Type type = adapter.getListType();
            if (type.equals(listType)) {
                adapter.updateItems(items);
                notifyDataSetChanged();
            }
        }
        if (SubSearchPeopleAdapter.Type.FOLLOWING.equals(listType)) {
            allContacts.addAll(items);
            // Others found before the followings came are searched for again without them.
            for (SubSearchPeopleAdapter adapter : subAdapters) {
                if (query != null && SubSearchPeopleAdapter.Type.ALL_CONTACTS.equals(adapter.getListType())) {
                    adapter.filterPeople(query);
                }
            }
        }
    }

    /**
     * ListView requires every getItemViewType result to fall in 0..1, so each section may use at
     * most two view types.
     */
    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        int index = getAdapterPosition(position);
        SubSearchPeopleAdapter adapter = getAdapterForPosition(position);
        return adapter.getItemViewType(index);
    }

    /**
     * Sum of the section counts; ArrayAdapter's own list is not counted.
     */
    @Override
    public int getCount() {
        int size = 0;
        for (SubSearchPeopleAdapter adapter : subAdapters) {
            size += adapter.getCount();
        }
        return size;
    }

    @Override
    public boolean isEnabled(int position) {
        SubSearchPeopleAdapter adapter = getAdapterForPosition(position);
        int index = getAdapterPosition(position);
        return adapter.isEnabled(index);
    }

    /**
     * Returns the owning section's isHeaderPosition answer for the local index.
     */
    public boolean isSelectableAt(int position) {
        SubSearchPeopleAdapter adapter = getAdapterForPosition(position);
        int index = getAdapterPosition(position);
        return adapter.isHeaderPosition(index);
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    private boolean hasLimit() {
        return this.limit != 0;
    }

    private int getLimit() {
        return limit;
    }

    /**
     * Walks running totals: with counts 3, 0, 5, 2, 4, position 3 passes the first two sections
     * (totals 3 and 3) and lands in the third (total 8). Any position at or past the grand total
     * gets the first section.
     */
    private SubSearchPeopleAdapter getAdapterForPosition(int position) {
        int subSize = 0;
        for (SubSearchPeopleAdapter adapter : subAdapters) {
            subSize += adapter.getCount();
            if (position < subSize) {
                return adapter;
            }
        }
        // As a fall back
        return subAdapters.get(0);
    }

    /**
     * Must walk the same order as getAdapterForPosition: position 3 above gives 3 - 3 = 0, the
     * third section's first row. An out-of-range position gives 0, so the pair maps it to the
     * first section's first row.
     */
    private int getAdapterPosition(int position) {
        int subSize = 0;
        for (SubSearchPeopleAdapter adapter : subAdapters) {
            if (position < subSize + adapter.getCount()) {
                return position - subSize;
            }
            subSize += adapter.getCount();
        }
        return 0;
    }

    public SearchPeopleData getItemData(int position) {
        SubSearchPeopleAdapter adapter = getAdapterForPosition(position);
        int index = getAdapterPosition(position);
        return adapter.getPerson(index);
    }

    /**
     * convertView is passed on unchanged; ListView recycles views by getItemViewType, so a reused
     * view comes from a row of the same type even if another section drew it.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SubSearchPeopleAdapter adapter = getAdapterForPosition(position);
        int index = getAdapterPosition(position);

        return adapter.getView(index, convertView, parent);
    }

    /**
     * Stored so setAdapterItems can filter ALL_CONTACTS again when followings arrive later.
     */
    public void setQuery(String query) {
        this.query = query;
        for (SubSearchPeopleAdapter adapter : subAdapters) {
            adapter.filterPeople(query);
        }
    }

    private void registerSubListeners() {
        for (SubSearchPeopleAdapter adapter : subAdapters) {
            adapter.setListener(subListener);
        }
    }

    /**
     * One instance is shared by all sections. loading is a single flag, so after onLoadStart the
     * next onLoadFinish from any section ends the load. Finishes with no pending start are counted
     * instead.
     */
    private SubSearchPeopleAdapter.SearchListener subListener = new SubSearchPeopleAdapter.SearchListener() {
        boolean loading = false;
        int finishedCount = 0;

        @Override
        public void onLoadStart() {
            loading = true;
            notifyStarted();
        }

        // Example without a start: five finishes raise finishedCount to 1, 2, 3, 4, 5; the fifth
        // equals the section count, notifies the SelectionListener and resets the count to 0.
        @Override
        public void onLoadFinish() {
            if (loading) {
                loading = false;
                notifyDataSetChanged();
                notifyFinished();
            } else {
                finishedCount++;
                notifyDataSetChanged();
                if (finishedCount == subAdapters.size()) {
                    // Reset count
                    finishedCount = 0;
                    notifyFinished();
                }
            }
        }
    };

    /**
     * Only a SearchPeopleData can be passed; any other object fails the cast.
     */
    @Override
    public void remove(Object object) {
        removeItemData((SearchPeopleData) object);
    }

    /**
     * Removes the person from every section, then from ArrayAdapter's own list, which by default
     * also notifies observers.
     */
    public void removeItemData(SearchPeopleData item) {
        for (SubSearchPeopleAdapter adapter : subAdapters) {
            adapter.removePerson(item);
        }
        super.remove(item);
    }

    /**
     * Called from subListener: started when a section begins loading, finished according to the
     * counting rules there.
     */
    public interface SelectionListener {
        void onSelectionStarted();

        void onSelectionFinished();
    }
}
