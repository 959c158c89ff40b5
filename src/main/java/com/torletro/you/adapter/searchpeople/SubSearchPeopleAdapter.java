/*
 * Backs a sectioned people list in which row 0 is a title header and each later row shows one
 * person or group from displayedItems. The constructor chooses one of two sources by list type:
 * ALL_CONTACTS starts empty and fills page by page through RemoteSearchFilter, which queries
 * FriendsManager; every other type keeps the supplied list and narrows it by name with
 * LocalSearchFilter. Each filter's publishResults rewrites displayedItems and then reports to the
 * SearchListener. getView binds rows and, for remote lists, asks for the next page when the last
 * row is drawn. Checkbox state is kept in selectedItems, and isEnabled decides which rows may be
 * checked.
 */
package com.torletro.you.adapter.searchpeople;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.torletro.you.R;
import com.torletro.you.UserSession;
import com.torletro.you.database.Group;
import com.torletro.you.friends.FriendsManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Every row position is offset by one header row, so person index = position - getHeaderCount().
 * getItem and remove delegate to getPerson and removePerson so that ArrayAdapter's own list is
 * never used.
 */
public class SubSearchPeopleAdapter extends ArrayAdapter implements Filterable {
    private static final String TAG = "SubSearchPeopleAdapter";

    /**
     * Returned by getItemViewType: position 0 is always the header, and every other position is a
     * person.
     */
    private static final int VIEW_TYPE_HEADER = 0;
    private static final int VIEW_TYPE_PERSON = 1;

    // Number of persons requested per remote search page
    private static final int PAGE_SIZE = 20;
    /**
     * Remote queries shorter than this are not sent. "a" is rejected and "ab" is accepted by
     * hasValidQuery.
     */
    private static final int MIN_QUERY_LENGTH = 2;

    /**
     * Only ALL_CONTACTS is served by the remote filter. The other values use the local filter and
     * also choose the header title.
     */
    public enum Type {
        RECENT_CONTACTS,
        GROUP,
        CONTACTS,
        FOLLOWING,
        ALL_CONTACTS
    }

    /**
     * onLoadStart fires only when a further remote page is queued. onLoadFinish fires after each
     * result publish of either filter.
     */
    public interface SearchListener {
        void onLoadStart();

        void onLoadFinish();
    }

    /**
     * items is the unfiltered source, and displayedItems is what the rows show. Filters read from
     * items and rewrite displayedItems.
     */
    private List<SearchPeopleData> items;
    private List<SearchPeopleData> displayedItems;
    private Type listType;
    private RemoteSearchFilter remoteFilter;
    private LocalSearchFilter localFilter;
    /**
     * When true, getCount shows the header only and the collapse button is disabled. For
     * ALL_CONTACTS it also stops getView from loading more pages.
     */
    private boolean endReached = false;
    private boolean hideResults = false;
    private boolean selectionMode = false;
    private boolean selectionEnabled = true;
    private SearchListener listener;

    /**
     * Only selected entries are stored, each with value true. An absent key means not selected, so
     * the map's size is the selection count.
     */
    @SuppressLint("UseSparseArrays")
    private HashMap<SearchPeopleData, Boolean> selectedItems = new HashMap<SearchPeopleData, Boolean>();

    @Override
    public Object getItem(int position) {
        return getPerson(position);
    }

    @Override
    public void remove(Object object)
    {
        removePerson((SearchPeopleData) object);
    }

    /**
     * initLists must run before initFilters because the filters read items and displayedItems.
     * Exactly one of localFilter and remoteFilter ends up non-null, depending on listType.
     */
    public SubSearchPeopleAdapter(Context context, int resource, FriendsManager service, Type listType,
                                  List<SearchPeopleData> preloadItems, List<SearchPeopleData> excluded) {
        super(context, resource);

        this.listType = listType;
        initLists(listType, preloadItems);
        initFilters(service, listType, excluded);
    }

    /**
     * Maps the missing-key null to false so callers never unbox null.
     */
    public boolean isSelected(SearchPeopleData data) {
        Boolean isSelected = selectedItems.get(data);
        if (isSelected == null) {
            return false;
        } else {
            return isSelected;
        }
    }

    private boolean hasSelection() {
        return !selectedItems.isEmpty();
    }

    /**
     * Deselecting removes the key rather than storing false, which keeps hasSelection equal to
     * "map not empty".
     */
    public void setSelected(SearchPeopleData data, boolean select) {
        if (select) {
            selectedItems.put(data, true);
        } else {
            selectedItems.remove(data);
        }
    }

    public void clearSelection() {
        selectedItems.clear();
    }

    /**
     * Replaces the whole selection and redraws so the checkboxes and grayout follow the restored
     * state.
     */
    public void restoreSelection(HashMap<SearchPeopleData, Boolean> data) {
        selectedItems.clear();
        selectedItems.putAll(data);
        notifyDataSetChanged();
    }

    /**
     * Returns the live map, not a copy, so changes by the caller alter this adapter's selection.
     */
    public HashMap getSelectedItems() {
        return selectedItems;
    }

    /**
     * isEditable currently returns true, so the flag is always stored.
     */
    public void setEndReached(boolean endReached) {
        if (isEditable()) {
            this.endReached = endReached;
        }
    }

    public void setSelectionMode(boolean selectionMode) {
        this.selectionMode = selectionMode;
    }

    public void setHideResults(boolean hideResults) {
        this.hideResults = hideResults;
    }

    public boolean isEndReached() {
        return endReached;
    }

    /**
     * For local types, items is the caller's preload list itself, so updateItems and removePerson
     * change that list too. displayedItems starts as a full copy, so every preloaded person shows
     * before any query.
     */
    private void initLists(Type listType, List<SearchPeopleData> preloadItems) {
        displayedItems = new ArrayList<>();
        // Load empty item list to be ready to collect remote service results
        if (Type.ALL_CONTACTS == listType) {
            items = new ArrayList<>();
        } else {
            items = preloadItems;
            displayedItems.addAll(items);
        }
    }

    /**
     * The excluded list is shared with the filter by reference, so entries the caller adds later
     * are honoured on the next filter pass.
     */
    private void initFilters(FriendsManager service, Type listType, List<SearchPeopleData> excluded) {
        if (Type.ALL_CONTACTS == listType) {
            remoteFilter = new RemoteSearchFilter(service, excluded);
        } else {
            localFilter = new LocalSearchFilter(excluded);
        }
    }

    /**
     * Replaces the source contents in place and, for local lists, re-runs the last query so
     * displayedItems matches the new data. The method does not redraw the list itself.
     */
    public void updateItems(List<SearchPeopleData> items) {
        this.items.clear();
        this.items.addAll(items);
        if (localFilter != null) applyLocalFilter();
    }

    /**
     * getQuery returns "" before any search, and every name contains "", so this then shows all
     * items minus the excluded ones.
     */
    private void applyLocalFilter() {
        if (localFilter != null) {
            List<SearchPeopleData> filtered = localFilter.searchPeople(localFilter.getQuery());
            displayedItems.clear();
            displayedItems.addAll(filtered);
        }
    }

    /**
     * For example, 5 displayed persons give 6 rows, or 1 row if endReached is set.
     */
    @Override
    public int getCount() {
        // Nothing is shown, not even the header, when there are no persons
        if (displayedItems.isEmpty() || hideResults) {
            return 0;
        } else if (endReached) {
            // Only the header is shown
            return getHeaderCount();
        } else {
            // Header followed by the persons
            return displayedItems.size() + getHeaderCount();
        }
    }

    /*
     * When disabled, persons can not be checked while in selection mode.
     */
    public void setSelectionEnabled(boolean selectionEnabled) {
        this.selectionEnabled = selectionEnabled;
    }

    /**
     * Rows are always enabled outside selection mode. In selection mode with selection allowed, a
     * GROUP list with one or more checked rows enables only those checked rows. This blocks
     * checking another group until the current one is cleared.
     */
    @Override
    public boolean isEnabled(int position) {
        if (getItemViewType(position) == VIEW_TYPE_HEADER || !selectionMode) {
            return true;
        } else if (selectionEnabled) {
            if (Type.GROUP == listType) {
                if (hasSelection()) {
                    return isSelected(getPerson(position));
                } else {
                    return true;
                }
            } else
                return true;
        } else {
            return false;
        }
    }

    public Type getListType() {
        return listType;
    }

    public boolean isHeaderPosition(int position) {
        return getItemViewType(position) == VIEW_TYPE_HEADER;
    }

    /**
     * Any type not matched earlier, which means ALL_CONTACTS, gets the "others" title.
     */
    private String getHeaderTitle() {
        if (Type.RECENT_CONTACTS == listType) {
            return getContext().getString(R.string.u_recent_contacts);
        } else if (Type.GROUP == listType) {
            return getContext().getString(R.string.u_groups);
        } else if (Type.CONTACTS == listType) {
            return getContext().getString(R.string.u_contacts);
        } else if (Type.FOLLOWING == listType) {
            return getContext().getString(R.string.u_following);
        } else {
            return getContext().getString(R.string.u_others);
        }
    }

    /**
     * Returns null for the header. For example, position 3 maps to displayedItems.get(2).
     */
    public SearchPeopleData getPerson(int position) {
        int viewType = getItemViewType(position);
        if (viewType == VIEW_TYPE_PERSON) {
            return displayedItems.get(position - getHeaderCount());
        } else {
            return null;
        }
    }

    /**
     * Removes the person from both lists so that a later local filter pass does not bring them
     * back.
     */
    public void removePerson(SearchPeopleData person) {
        displayedItems.remove(person);
        items.remove(person);
    }

    /**
     * convertView is reused only for rows of the same view type, because getViewTypeCount reports
     * 2. That keeps the holder's header fields and person fields from being mixed up.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int viewType = getItemViewType(position);
        if (convertView == null) {
            convertView = createItemView(parent, viewType);
        }

        ViewHolder holder = (ViewHolder) convertView.getTag();
        if (viewType == VIEW_TYPE_HEADER) {
            bindHeader(holder, getHeaderTitle());
        } else {
            bindPerson(holder, getPerson(position), position);
        }

        // Trigger load more data when list scrolls to last position
        if (!endReached &&
                Type.ALL_CONTACTS == listType &&
                getCount() > 0 &&
                position >= getCount() - 1) {
            // getFilter returns remoteFilter here, since localFilter is null for ALL_CONTACTS, so
            // the cast in loadMore holds.
            loadMore();
        }

        return convertView;
    }

    private View createItemView(ViewGroup parent, int viewType) {
        View view;
        if (viewType == VIEW_TYPE_HEADER) {
            view = createHeaderView(parent);
        } else {
            view = createPersonView(parent);
        }

        return view;
    }

    /**
     * Each row view carries its ViewHolder as its tag, and getView reads the tag back on reuse
     * without calling findViewById again.
     */
    private View createHeaderView(ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) getContext().
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View view = inflater.inflate(R.layout.u_view_item_search_people_header, parent, false);

        ViewHolder holder = new ViewHolder();
        holder.headerTitle = (TextView)view.findViewById(R.id.text);
        holder.collapseButton = view.findViewById(R.id.collapse);
        view.setTag(holder);

        return view;
    }

    private View createPersonView(ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) getContext().
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View view = inflater.inflate(R.layout.u_view_item_search_chat, parent, false);
        ViewHolder holder = new ViewHolder();
        holder.name = (TextView)view.findViewById(R.id.GroupCreateMemberName);
        holder.avatarFirst = (ImageView)view.findViewById(R.id.GroupCreateImageView0);
        holder.avatarSecond = (ImageView)view.findViewById(R.id.GroupCreateImageView1);
        holder.avatarThird = (ImageView)view.findViewById(R.id.GroupCreateImageView2);
        holder.memberCount = (TextView)view.findViewById(R.id.TextGroupMemberCount);
        holder.checkBox = (CheckBox)view.findViewById(R.id.checkBox);
        holder.divider = view.findViewById(R.id.divider);
        holder.grayout = view.findViewById(R.id.grayout);
        view.setTag(holder);

        return view;
    }

    private void bindHeader(ViewHolder holder, String title) {
        setHeaderTitle(holder, title);
        bindCollapseButton(holder);
    }

    /**
     * GROUP, FOLLOWING and CONTACTS headers show the shown-row count. For example, a contacts
     * title with 3 persons gets "(3)" appended with no space.
     */
    private void setHeaderTitle(ViewHolder holder, String title) {
        if (Type.GROUP == listType || Type.FOLLOWING == listType || Type.CONTACTS == listType)
            title += "(" + displayedItems.size() + ")";

        if (holder != null && holder.headerTitle != null) {
            holder.headerTitle.setText(title);
        }
    }

    /**
     * The button is shown whenever isEditable is true, which is always at present. It is greyed
     * out while endReached is set.
     */
    private void bindCollapseButton(ViewHolder holder) {
        if (isEditable()) {
            holder.collapseButton.setVisibility(View.VISIBLE);
            if (isEndReached()) {
                holder.collapseButton.setEnabled(false);
            } else {
                holder.collapseButton.setEnabled(true);
            }
        } else {
            holder.collapseButton.setVisibility(View.GONE);
        }
    }

    /**
     * A null name leaves the text from a recycled row in place, while an empty name shows the
     * empty-room string. bindGroupMemberCount must run before adjustNameWidth because the width
     * calculation measures the member-count text.
     */
    private void bindPerson(ViewHolder holder, SearchPeopleData person, int position) {
        if (person == null) {
            return;
        }

        if (person.name != null) {
            if (!person.name.isEmpty()) {
                holder.name.setText(person.name);
            } else{
                holder.name.setText(R.string.u_group_empty_room);
            }
        }

        bindAvatar(holder, person);
        bindCheckBox(holder, person, position);
        bindGroupMemberCount(holder, person);
        bindGrayout(holder, position);
        adjustNameWidth(holder);
    }

    /**
     * Only groups whose groupType is "Circle" show a count, such as "(4)". Every other row clears
     * the text so recycled rows do not keep a stale number.
     */
    private void bindGroupMemberCount(ViewHolder holder, SearchPeopleData person) {
        if (person.type == SearchPeopleData.Type.GROUP) {
            if (person.value != null && ((Group)person.value).groupType.equals("Circle")) {
                holder.memberCount.setText("(" + ((Group)person.value).memberCount + ")");
            } else {
                holder.memberCount.setText("");
            }
        } else {
            holder.memberCount.setText("");
        }
    }

    /**
     * The checkbox follows isEnabled for the same position, so a disabled row hides its box and
     * shows the grayout.
     */
    private void bindCheckBox(ViewHolder holder, SearchPeopleData person, int position) {
        if (isEnabled(position)) {
            holder.checkBox.setVisibility(View.VISIBLE);
            holder.checkBox.setEnabled(true);
            holder.checkBox.setVisibility(View.VISIBLE);
            holder.checkBox.setChecked(isSelected(person));
        } else {
            holder.checkBox.setVisibility(View.GONE);
            holder.checkBox.setEnabled(false);
        }
    }

    private void bindGrayout(ViewHolder holder, int position) {
        if (isEnabled(position)) {
            holder.grayout.setVisibility(View.GONE);
        } else {
            holder.grayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The context must be an Activity, or the cast throws. For example, a screen 1080 px wide with
     * avatar 162, count text plus padding 60 and checkbox 123 leaves a maximum name width of 735
     * px.
     */
    private void adjustNameWidth(ViewHolder holder) {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm= ((Activity)getContext()).getWindowManager();
        wm.getDefaultDisplay().getMetrics(metrics);
        int nameWidth;

        // set max width of friend name
        // constuction of view_item_search_chat.xml: avatar + name + memberCount + checbox + invisible padding
        // the friend name should have variable width.
        // name_width = max_with - avatar_width - check_box - group_memeber_count (padding included)
        int avatarWidth = getContext().getResources().getDimensionPixelSize(R.dimen.t8dp)
                + getContext().getResources().getDimensionPixelSize(R.dimen.t36dp)
                + getContext().getResources().getDimensionPixelSize(R.dimen.t10dp);

        int groupMemberCountWidth = 0;

        if (holder.memberCount != null) {
            int textLength = (int) holder.memberCount.getPaint().measureText(holder.memberCount.getText().toString());
            groupMemberCountWidth = textLength
                    + getContext().getResources().getDimensionPixelSize(R.dimen.t3dp)
                    + getContext().getResources().getDimensionPixelSize(R.dimen.t8dp);
        }

        int checkBoxWidth = getContext().getResources().getDimensionPixelSize(R.dimen.t30dp)
                + getContext().getResources().getDimensionPixelSize(R.dimen.t3dp)
                + getContext().getResources().getDimensionPixelSize(R.dimen.t8dp);

        nameWidth = metrics.widthPixels - avatarWidth - groupMemberCountWidth - checkBoxWidth;

        holder.name.setMaxWidth(nameWidth);
    }

    /**
     * A URL of null, "" or the literal text "null" falls back to the default picture. A group
     * shows one avatar if it is "Dual" or hasSingleAvatar, and otherwise shows the two member
     * avatars in the second and third slots. Rows of any other type show only the first slot.
     */
    private void bindAvatar(ViewHolder holder, SearchPeopleData person) {
        if (person.type == SearchPeopleData.Type.USER) {
            if (person.avatarUrl != null && !person.avatarUrl.isEmpty() && !person.avatarUrl.equals("null")) {
                holder.avatarFirst.setImageURI(Uri.parse(person.avatarUrl));
            } else {
                holder.avatarFirst.setImageResource(R.drawable.u_pic_default);
            }
            holder.avatarFirst.setVisibility(View.VISIBLE);
            holder.avatarSecond.setVisibility(View.GONE);
            holder.avatarThird.setVisibility(View.GONE);
        } else if (person.type == SearchPeopleData.Type.GROUP) {
            Group group = (Group)person.value;
            boolean showAvatarSingle = group.groupType.equals("Dual") || group.hasSingleAvatar();
            if (!showAvatarSingle) { // show two member avatars
                if (group.avatarUrl1 != null && !group.avatarUrl1.isEmpty() && !group.avatarUrl1.equals("null")) {
                    holder.avatarSecond.setImageURI(Uri.parse(group.avatarUrl1));
                } else {
                    holder.avatarSecond.setImageResource(R.drawable.u_pic_default);
                }
                if (group.avatarUrl2 != null && !group.avatarUrl2.isEmpty() && !group.avatarUrl2.equals("null")) {
                    holder.avatarThird.setImageURI(Uri.parse(group.avatarUrl2));
                } else {
                    holder.avatarThird.setImageResource(R.drawable.u_pic_default);
                }

                holder.avatarFirst.setVisibility(View.GONE);

                holder.avatarSecond.setVisibility(View.VISIBLE);
                holder.avatarThird.setVisibility(View.VISIBLE);
            } else {
                if (person.avatarUrl != null && !person.avatarUrl.isEmpty() && !person.avatarUrl.equals("null")) {
                    holder.avatarFirst.setImageURI(Uri.parse(person.avatarUrl));
                } else {
                    holder.avatarFirst.setImageResource(R.drawable.u_pic_default);
                }
                holder.avatarFirst.setVisibility(View.VISIBLE);
                holder.avatarSecond.setVisibility(View.GONE);
                holder.avatarThird.setVisibility(View.GONE);
            }
        } else {
            holder.avatarSecond.setImageResource(R.drawable.u_pic_default);
            holder.avatarFirst.setVisibility(View.VISIBLE);
            holder.avatarSecond.setVisibility(View.GONE);
            holder.avatarThird.setVisibility(View.GONE);
        }
    }

    private void loadMore() {
        ((RemoteSearchFilter) getFilter()).loadNextPage();
    }

    public void setListener(SearchListener listener) {
        this.listener = listener;
    }

    private void notifyLoadStart() {
        if (listener != null) {
            listener.onLoadStart();
        }
    }

    private void notifyLoadFinish() {
        if (listener != null) {
            listener.onLoadFinish();
        }
    }

    /**
     * Local filtering searches the in-memory items. Remote filtering restarts paging from offset 0
     * with the new query.
     */
    public void filterPeople(CharSequence query) {
        if (localFilter != null) {
            localFilter.filter(query);
        } else {
            remoteFilter.startSearch(query);
        }
    }

    @Override
    public Filter getFilter() {
        return localFilter != null ? localFilter : remoteFilter;
    }

    private boolean isEditable() {
        return true;
    }

    /**
     * A fixed single header, which getItemViewType matches by treating only position 0 as the
     * header.
     */
    private int getHeaderCount() {
        return 1;
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return VIEW_TYPE_HEADER;
        }
        return VIEW_TYPE_PERSON;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    private static class ViewHolder {
        TextView headerTitle;
        View collapseButton;

        ImageView avatarFirst;
        ImageView avatarSecond;
        ImageView avatarThird;

        TextView name;
        TextView memberCount;
        CheckBox checkBox;

        View divider;
        View grayout;
    }

    /**
     * Filter runs performFiltering on a worker thread and publishResults on the main thread. Only
     * publishResults touches displayedItems.
     */
    public class LocalSearchFilter extends Filter {
        private String query;
        private List<SearchPeopleData> excluded;

        public LocalSearchFilter(List<SearchPeopleData> excluded) {
            this.excluded = excluded;
        }

        /**
         * Stores the lowercased query so that getQuery and applyLocalFilter can repeat it.
         * Matching is a case-insensitive substring test under Locale.US: "an" matches "Joan".
         * Every item must have a non-null name.
         */
        private List<SearchPeopleData> matchNames(String query) {
            this.query = query;

            List<SearchPeopleData> from = items;
            List<SearchPeopleData> filtered = new ArrayList<SearchPeopleData>();

            for (SearchPeopleData data : from) {
                if (data.name.toLowerCase(Locale.US).contains(query)) {
                    filtered.add(data);
                }
            }

            return filtered;
        }

        /**
         * Removal goes through SearchPeopleData equality, so an excluded entry needs only to be
         * equal to a listed one, not the same object.
         */
        private void removeExcluded(List<SearchPeopleData> from) {
            from.removeAll(excluded);
        }

        public String getQuery() {
            return query == null ? "" : query;
        }

        /**
         * A null query returns an empty list and leaves the stored query unchanged.
         */
        public List<SearchPeopleData> searchPeople(CharSequence query) {
            List<SearchPeopleData> filtered = new ArrayList<>();
            if (query != null) {
                filtered.addAll(matchNames(query.toString().toLowerCase(Locale.US)));
                removeExcluded(filtered);
            }

            return filtered;
        }

        @Override
        protected FilterResults performFiltering(CharSequence query) {
            FilterResults result = new FilterResults();
            if (query != null) {
                List<SearchPeopleData> filtered = searchPeople(query);
                result.values = filtered;
                result.count = filtered.size();
            }

            return result;
        }

        /**
         * A null query gives results.values null, which empties the displayed list.
         */
        @Override
        protected void publishResults(CharSequence query, FilterResults results) {
            List<SearchPeopleData> filtered = (List<SearchPeopleData>) results.values;

            displayedItems.clear();
            if (filtered != null) {
                displayedItems.addAll(filtered);
            }

            notifyLoadFinish();
        }
    }

    /**
     * Pages through remote results. pageOffset counts the raw results received before exclusion,
     * so the next request continues where the service's last page ended. resetPending marks that
     * the next publish belongs to a fresh search and must first drop the old rows.
     */
    public class RemoteSearchFilter extends Filter {
        FriendsManager friendService;

        CharSequence query;
        int pageOffset = 0;

        boolean hasMorePages;
        boolean resetPending;

        List<SearchPeopleData> excluded;

        public RemoteSearchFilter(FriendsManager service, List<SearchPeopleData> excluded) {
            this.friendService = service;
            this.excluded = excluded;
        }

        /**
         * A null result becomes an empty list, so the callers can read size() without a null
         * check.
         */
        private List<SearchPeopleData> searchPage(String query, int offset) {
            List<SearchPeopleData> resultList = SearchPeopleData.fromFriends(this.friendService.searchFriends(query, offset, PAGE_SIZE));
            return resultList != null ? resultList : Collections.EMPTY_LIST;
        }

        /**
         * Resets paging before queuing the filter, so the first publish of the new search replaces
         * the rows instead of adding to them.
         */
        public void startSearch(CharSequence query) {
            hasMorePages = true;
            pageOffset = 0;
            resetPending = true;
            this.query = query;

            super.filter(query);
        }

        /**
         * Does nothing for queries under MIN_QUERY_LENGTH or once the last page was short.
         * onLoadStart is sent only when a request is actually queued.
         */
        public void loadNextPage() {
            if (hasValidQuery() && hasMorePages) {
                super.filter(query);
                notifyLoadStart();
            }
        }

        private void removeExcluded(List<SearchPeopleData> from) {
            from.removeAll(excluded);
        }

        /**
         * Builds a probe carrying only the current user's id. It removes the user only if
         * SearchPeopleData equality matches on id.
         */
        private void removeSelf(List<SearchPeopleData> from) {
            SearchPeopleData self = new SearchPeopleData();
            self.id = UserSession.getInstance().getUserId();
            from.remove(self);
        }

        private boolean hasValidQuery() {
            if (query != null) {
                String lowerCase = query.toString().toLowerCase(Locale.US);
                return !lowerCase.isEmpty() && lowerCase.length() >= MIN_QUERY_LENGTH;
            }
            return false;
        }

        /**
         * Reads this.query rather than the argument, so the filter searches the query that is
         * current when the worker runs. No request is sent for an invalid query or after the last
         * page, and values then stays null.
         */
        @Override
        protected FilterResults performFiltering(CharSequence query) {
            FilterResults result = new FilterResults();
            CharSequence searched = this.query;
            if (searched != null) {
                String lowerCase = searched.toString().toLowerCase(Locale.US);

                List<SearchPeopleData> filtered = null;
                if (hasValidQuery() && hasMorePages) {
                    filtered = searchPage(lowerCase, pageOffset);
                    // If startSearch replaced the query during the remote call, the new search's
                    // offset and page flag are left alone. Otherwise, for example, a full page of
                    // 20 moves the offset from 0 to 20 and keeps paging, while a following page of
                    // 7 moves it to 27 and stops.
                    if (searched == this.query) {
                        pageOffset += filtered.size();
                        hasMorePages = (filtered.size() == PAGE_SIZE);
                    }

                    // Exclusion runs after the offset update so that filtered-out people still
                    // count toward the service's paging position.
                    removeExcluded(filtered);
                    removeSelf(filtered);
                }

                result.values = filtered;
                if (filtered != null) {
                    result.count = filtered.size();
                }
            }

            return result;
        }

        /**
         * The first publish after startSearch clears the old rows, and later pages are appended.
         */
        @Override
        protected void publishResults(CharSequence query, FilterResults results) {
            List<SearchPeopleData> filtered = (List<SearchPeopleData>) results.values;
            if (resetPending) {
                resetPending = false;
                displayedItems.clear();
            }

            if (filtered != null) {
                displayedItems.addAll(filtered);
            }
            // People excluded since an earlier page came (followings loaded later) go too.
            removeExcluded(displayedItems);

            notifyLoadFinish();
        }
    }
}
