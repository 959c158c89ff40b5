/*
 * Lets the user pick people through a token text field shown above a child SearchPeopleFragment
 * list, and keeps the tokens and the list's check marks in step in both directions. Adding or
 * removing a token checks or unchecks the matching list item. Checking or unchecking a list item
 * adds or removes the token, except while the edit layout is showing. Typed text is normalized,
 * and once it reaches two characters the list is filtered after an 800 ms pause, using a Timer. A
 * long press switches to an edit mode whose done button shows the selection count, and done or
 * cancel switches back. onAttach creates the timer and manager that later callbacks use, and
 * onViewCreated wires the views and the child before any of its callbacks arrive.
 */
package com.torletro.you.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import com.torletro.you.R;
import com.torletro.you.adapter.searchpeople.SearchPeopleAdapter;
import com.torletro.you.adapter.searchpeople.SearchPeopleData;
import com.torletro.you.friends.FriendsManager;
import com.torletro.you.utility.StringUtils2;
import com.torletro.you.widgetpool.tokenautocomplete.PeopleCompleteView;
import com.torletro.you.widgetpool.tokenautocomplete.TokenCompleteTextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class SelectPeopleFragment extends Fragment {
    private static final String TAG = "e";

    /**
     * People preselected through the "checkedDatas" argument, possibly null; they are applied as
     * tokens and list checks only when the child reports ready.
     */
    private ArrayList<SearchPeopleData> checkedDatas;
    /**
     * Stays empty unless the "ExcludeList" argument is present, and is handed to the child
     * fragment in its arguments.
     */
    private ArrayList<SearchPeopleData> excludeList = new ArrayList<>();
    private PeopleCompleteView tokenView;
    private SearchPeopleFragment searchFragment;
    private View horizontalLine;
    private View editLayout;
    private View addMemberLayout;
    private View editCancel;
    private Button editDone;
    /**
     * Created in onAttach and cancelled in onDetach; its single background thread runs every
     * SearchTask.
     */
    private Timer searchTimer;
    private FriendsManager friendsManager;
    private boolean disableGroupList;

    private SelectionListener selectionListener;
    private DoneListener doneListener;
    public void setDoneListener(DoneListener listener) {
        this.doneListener = listener;
    }
    /**
     * Called after each token add or remove, after done or cancel, and after each list change made
     * in edit mode.
     */
    private void notifyDone() {
        if (doneListener != null) {
            doneListener.onDone();
        }
    }
    public void setSelectionListener(SelectionListener listener) {
        this.selectionListener = listener;
    }
    private void notifySelectionChanged(boolean selected) {
        if (selectionListener != null) {
            selectionListener.onSelectionChanged(selected);
        }
    }

    private TokenCompleteTextView.TokenListener<SearchPeopleData> tokenListener = new TokenCompleteTextView.TokenListener() {
        // Holds the last normalized query, so a text change that normalizes to the same string
        // schedules nothing new.
        private String lastQuery = "";

        @Override
        public void onTokenRemoved(Object token) {
            SearchPeopleData data = (SearchPeopleData) token;
            uncheckPerson(data);
        }

        @Override
        public void onTokenAdded(Object token) {
            SearchPeopleData data = (SearchPeopleData) token;
            checkPerson(data);
        }

        public void checkPerson(SearchPeopleData token) {
            searchFragment.setItemChecked(token, true);
            notifyDone();
        }

        public void uncheckPerson(SearchPeopleData token) {
            searchFragment.setItemChecked(token, false);
            notifyDone();
        }

        @Override
        public void onTextChanged(String text) {
            String filter = StringUtils2.normalize(text);
            // Example: typing "a" gives a one-character filter, which clears the filter at once;
            // typing "an" shows loading and schedules a search for "an".
            if(filter.equals(lastQuery)) return;
            lastQuery = filter;
            if(lastQuery.length() >= 2) {
                searchFragment.showLoading();
                // Debounce the search until typing pauses.
                searchTimer.schedule(new SearchTask(lastQuery, tokenView), 800);
            } else {
                searchFragment.applyFilter("");
            }
        }
    };
    
    /**
     * Gaining focus opens the list and refreshes the divider; both gaining and losing focus are
     * passed on to the selection listener.
     */
    private View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if(hasFocus) {
                expandSearch();
                updateHorizontalLine();
            }
            notifySelectionChanged(hasFocus);
        }
    };
    
    /**
     * In edit mode a change only refreshes the done button count and notifies, leaving the tokens
     * alone; otherwise the check state is mirrored into the token view.
     */
    private SearchPeopleFragment.SelectionListener searchListener = new SearchPeopleFragment.SelectionListener() {
        @Override
        public void onSelectionChanged(SearchPeopleData data, boolean checked) {
            if(isEditLayoutVisible()) {
                updateDoneButton();
                notifyDone();
                return;
            }
            if(checked == false) {
                tokenView.removeObject(data);
            } else {
                tokenView.addObject(data);
            }
        }
    };

    /**
     * When the list is showing, the divider follows whether the adapter is empty; when it is
     * hidden, the divider is always shown.
     */
    private SearchPeopleAdapter.SelectionListener searchPeopleListener = new SearchPeopleAdapter.SelectionListener() {
        @Override
        public void onSelectionStarted() {

        }

        @Override
        public void onSelectionFinished() {
            if(isSearchActive()) {
                updateHorizontalLine();
            } else {
                showHorizontalLine();
            }
        }
    };
    /**
     * Enters edit mode only when it is not already active: the child shows selectable contacts,
     * tokens are cleared, the edit bar replaces the add-member bar and the count is refreshed.
     * Returning true consumes the long press in both cases.
     */
    private AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            if (!isEditLayoutVisible()) {
                searchFragment.showSelectableContacts();
                removeAllTokens();
                showEditLayout();
                hideAddMemberLayout();
                updateDoneButton();
            }

            return true;
        }
    };

    /**
     * The preselected people are applied here, after the child reports ready, rather than when the
     * arguments are read in onCreate.
     */
    private SearchPeopleFragment.ReadyListener selectionChangeListener = new SearchPeopleFragment.ReadyListener() {
        @Override
        public void onReady() {
            updateHorizontalLine();
            setCheckedPeople(checkedDatas);
        }
    };

    /**
     * The child resolves the selection before it goes back to showing contacts with exclusions,
     * then the normal layout returns.
     */
    private View.OnClickListener doneClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            searchFragment.resolveSelection();
            searchFragment.showExcludingContacts();
            hideEditLayout();
            showAddMemberLayout();
            notifyDone();
        }
    };

    /**
     * Same return to the normal layout as done, but without resolving the selection.
     */
    private View.OnClickListener cancelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            searchFragment.showExcludingContacts();
            hideEditLayout();
            showAddMemberLayout();
            notifyDone();
        }
    };

    public interface SelectionListener {
        void onSelectionChanged(boolean searchIsFocused);
    }

    public interface DoneListener {
        void onDone();
    }


    /**
     * A delayed search for one query. It wakes on the Timer's own thread and filters on the view's.
     * It holds the text view only weakly, so a pending task does not keep the view alive.
     */
    private class SearchTask extends TimerTask {
        private String query;
        private WeakReference<TextView> textViewRef;

        public SearchTask(String query, TextView textView) {
            this.query = query;
            this.textViewRef = new WeakReference<>(textView);
        }

        /**
         * Stale unless the view still exists and its normalized text equals this task's query; for
         * example, query "ann" with the text now "anna" is stale.
         */
        public boolean isQueryStale() {
            boolean stale = true;
            if(textViewRef != null) {
                TextView textView = textViewRef.get();
                if(textView != null) {
                    String currentQuery = StringUtils2.normalize(textView.getText().toString());
                    stale = !query.equals(currentQuery);
                }
            }

            return stale;
        }

        @Override
        public void run() {
            // The filter changes the list, so it runs on the thread of the views.
            TextView textView = textViewRef.get();
            // Staleness is checked inside the posted runnable, on the view's thread, so text typed
            // between the timer firing and the runnable running still cancels the filter.
            if (textView != null) textView.post(() -> {
                if(!isQueryStale()) {
                    searchFragment.applyFilter(query);
                }
            });
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Both are created here and released in onDetach, so text callbacks depend on the fragment
        // being attached.
        friendsManager = new FriendsManager(activity);
        searchTimer = new Timer();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        friendsManager.release();
        friendsManager = null;
        searchTimer.cancel();
        searchTimer = null;

        // Removes this fragment's listeners from the views, so they no longer call back into it.
        tokenView.setTokenListener(null);
        editCancel.setOnClickListener(null);
        editDone.setOnClickListener(null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            checkedDatas = getArguments().getParcelableArrayList("checkedDatas");
            disableGroupList = getArguments().getBoolean("disableGroupList");

            // The exclusions are copied into the field's own list, which is left empty when the
            // argument is absent.
            ArrayList<SearchPeopleData> rawList = getArguments().getParcelableArrayList("ExcludeList");
            if (rawList != null) {
                ArrayList<SearchPeopleData> excludeList = getArguments().getParcelableArrayList("ExcludeList");
                if (excludeList != null)
                    this.excludeList.addAll(excludeList);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.u_fragment_select_followers, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Views are looked up first because hideEditLayout needs editLayout; hiding it starts the
        // screen in add-member mode, where isEditLayoutVisible is false.
        initViews(view);
        initSearchFragment(savedInstanceState);
        hideEditLayout();
    }

    public void resetSearch() {
        searchFragment.hideList();
    }

    public void expandSearch() {
        searchFragment.showList();
    }

    private boolean isSearchActive() {
        return searchFragment.isListVisible();
    }


    /**
     * Tokens are replaced first, then the same people are marked in the list; a null list leaves
     * both untouched.
     */
    public void setCheckedPeople(ArrayList<SearchPeopleData> list) {
        addTokens(list);
        applyCheckedMap(list);
    }

    /**
     * Maps each person to true for the child; people that are equal by SearchPeopleData's equals
     * and hashCode collapse into one entry.
     */
    public void applyCheckedMap(List<SearchPeopleData> rawData) {
        if(rawData != null) {
            HashMap<SearchPeopleData, Boolean> checkedMap = new HashMap<>();
            for (SearchPeopleData data : rawData) {
                checkedMap.put(data, true);
            }
            searchFragment.setSelectedItems(checkedMap);
        }
    }

    private void addTokens(ArrayList<SearchPeopleData> datas) {
        if(datas != null) {
            removeAllTokens();
            for (SearchPeopleData data : datas) {
                tokenView.addObject(data);
            }
        }
    }

    /**
     * Walks a snapshot of the tokens rather than the collection returned by getObjects, while each
     * removeObject call takes a token out.
     */
    private void removeAllTokens() {
        // Clear token view.
        List<SearchPeopleData> tokenCopy = new ArrayList<>();
        tokenCopy.addAll(tokenView.getObjects());

        for (SearchPeopleData data : tokenCopy) {
            tokenView.removeObject(data);
        }
    }

    /**
     * The selection comes from the token view, whereas the two methods below read the child
     * fragment's selection.
     */
    public ArrayList<SearchPeopleData> getSelectedPeople() {
        return (ArrayList<SearchPeopleData>) tokenView.getObjects();
    }

    public ArrayList<Long> getSelectedIds() {
        return searchFragment.getSelectedIds();
    }

    public ArrayList<SearchPeopleData> getSearchResults() {
        return searchFragment.getSelectedData();
    }

    private void initViews(View view) {
        tokenView = (PeopleCompleteView) view.findViewById(R.id.token_complete);
        tokenView.setOnFocusChangeListener(focusListener);
        tokenView.setTokenListener(tokenListener);

        horizontalLine = view.findViewById(R.id.horizontal_line);

        editLayout = view.findViewById(R.id.editlayout);
        addMemberLayout = view.findViewById(R.id.ChatAddMemberRelativeLayout1);

        editCancel = view.findViewById(R.id.edit_cancel);
        editCancel.setOnClickListener(cancelClickListener);
        editDone = (Button) view.findViewById(R.id.edit_done);
        editDone.setOnClickListener(doneClickListener);
    }

    /**
     * On first creation the child is built with arguments and added under a tag. After recreation
     * the fragment manager restores it, so it is found by that tag. Its listeners are not part of
     * its arguments, so both branches set them again.
     */
    private void initSearchFragment(Bundle savedInstanceState) {
        if(savedInstanceState == null) {
            searchFragment = new SearchPeopleFragment();
            Bundle bundle = new Bundle();
            bundle.putBoolean("enableMultiSelect", true);
            bundle.putBoolean("enableMutexUserGroup", false);
            bundle.putParcelableArrayList("ExcludeList", excludeList);
            bundle.putSerializable("disableGroupList", disableGroupList);
            searchFragment.setArguments(bundle);
            searchFragment.setAdapterListener(searchPeopleListener);
            searchFragment.setSelectionListener(searchListener);
            searchFragment.setReadyListener(selectionChangeListener);
            searchFragment.setItemLongClickListener(itemLongClickListener);
            getChildFragmentManager().beginTransaction().add(R.id.searchPeopleLayout, searchFragment, "tagSearchPeople").show(searchFragment).commitAllowingStateLoss();
        } else {
            searchFragment = (SearchPeopleFragment) getChildFragmentManager().findFragmentByTag("tagSearchPeople");
            searchFragment.setAdapterListener(searchPeopleListener);
            searchFragment.setSelectionListener(searchListener);
            searchFragment.setReadyListener(selectionChangeListener);
            searchFragment.setItemLongClickListener(itemLongClickListener);
        }
    }

    /**
     * The divider is shown only when the child's adapter has no items.
     */
    private void updateHorizontalLine() {
        if(searchFragment.isAdapterEmpty()) {
            showHorizontalLine();
        } else {
            hideHorizontalLine();
        }
    }

    /**
     * Example: three selected people give the delete label followed by " (3)" and an enabled
     * button; zero gives " (0)" and a disabled one.
     */
    private void updateDoneButton() {
        int selectedMemberCount = searchFragment.getSelectedData().size();
        String string = " (" + selectedMemberCount + ")";

        editDone.setText(getResources().getString(R.string.u_menu_delete) + string);

        if (selectedMemberCount > 0) {
            editDone.setEnabled(true);
        } else {
            editDone.setEnabled(false);
        }
    }

    private void hideAddMemberLayout() {
        addMemberLayout.setVisibility(View.GONE);
    }

    private void showAddMemberLayout() {
        addMemberLayout.setVisibility(View.VISIBLE);
    }

    private void hideEditLayout() {
        editLayout.setVisibility(View.GONE);
    }

    private void showEditLayout() {
        editLayout.setVisibility(View.VISIBLE);
    }

    public void showHorizontalLine() {
        horizontalLine.setVisibility(View.VISIBLE);
    }

    private void hideHorizontalLine() {
        horizontalLine.setVisibility(View.GONE);
    }

    /**
     * Returns false before the views are looked up, so listeners that call it early do not touch a
     * null view.
     */
    public boolean isEditLayoutVisible() {
        return editLayout != null && editLayout.getVisibility() == View.VISIBLE;
    }

}
