/*
 * Lets the user edit a list of post tags and returns it to the caller. The list comes in and goes
 * back out under the "smartTags" intent extra, and a TagFlowController lays the tags out in a
 * FlowLayout. Text typed in the edit box drives a debounced online tag search, which is cached by
 * keyword, and the results fill a RecyclerView of suggestions. Tapping a suggestion adds it as a
 * tag. When the box is cleared the list falls back to default suggestions, which are loaded once
 * per activity. At 20 tags, typing is blocked and a hint adapter replaces the suggestions.
 */
package com.torletro.beautycircle.controller.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.torletro.beautycircle.R;
import com.torletro.beautycircle.BaseActivity;
import com.torletro.beautycircle.controller.adapter.TagAdapters.BaseTagAdapter;
import com.torletro.beautycircle.controller.adapter.TagAdapters.SuggestionTagAdapter;
import com.torletro.beautycircle.controller.adapter.TagAdapters.TagItem;
import com.torletro.beautycircle.model.network.NetworkSearch;
import com.torletro.beautycircle.utility.RecyclerClickHelper;
import com.torletro.beautycircle.utility.TagFlowController;
import com.torletro.beautycircle.utility.TagFlowController.OnTagClickListener;
import com.torletro.beautycircle.utility.TagFlowController.OnTagsChangedListener;
import com.torletro.beautycircle.view.widgetpool.common.WorkaroundNoDeleteKeyEventEditText;
import com.pf.common.concurrent.NamedThreadFactory;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.PromisedTask;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apmem.tools.layouts.FlowLayout;

public class AddPostTagActivity extends BaseActivity {
    /**
     * A LengthFilter of 0 rejects every insertion, so the edit box accepts no typing while the tag
     * limit is reached; noFilters lifts that again.
     */
    private static final InputFilter[] blockAllFilters = new InputFilter[]{new InputFilter.LengthFilter(0)};
    private static final InputFilter[] noFilters = new InputFilter[0];

    // Maximum length of tag that doesn't need an online search.
    private static final int minimumTagLengthSkippingSearch = 2;
    /**
     * A single thread runs the debounced search timer, so at most one delayed search fires at a
     * time. It and pendingSearch are static, so they are shared by every instance of this
     * activity.
     */
    private static final ScheduledThreadPoolExecutor searchExecutor =
            new ScheduledThreadPoolExecutor(1, NamedThreadFactory.withPrefix("AddPostTagActivity"));
    private static final int delayedSearchMills = 1000;
    /**
     * Guarded by synchronized (searchExecutor); each new query cancels it before scheduling the
     * next one.
     */
    private static ScheduledFuture<?> pendingSearch;
    private static int[] noHintIds = new int[0];
    // Show user in hint that has reach maximum tag count
    private static int[] maxTagHintIds = new int[]{
            R.string.bc_hint_exceed_maximal_tag_count
    };

    /**
     * Hides the keyboard only if some view has focus, since its window token is needed.
     */
    private static void hideSoftKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        if (view != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    private static void showSoftKeyboard(InputMethodManager inputMethodManager, View focusView) {
        inputMethodManager.showSoftInput(focusView, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Builds a LinkedHashMap in access order whose removeEldestEntry drops the least recently
     * accessed entry once a put makes the size exceed maxSize. The initial capacity maxSize*4/3
     * with load factor 0.75 fits maxSize entries without a rehash; for 20 that is 26. get
     * refreshes an entry's recency, but containsKey does not.
     */
    public static <K, V> Map<K, V> createLruCache(final int maxSize) {
        return new LinkedHashMap<K, V>(maxSize * 4 / 3, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
                return size() > maxSize;
            }
        };
    }
    private TagFlowController tagManager;
    private RecyclerView suggestionList;
    private BaseTagAdapter<TagItem> currentAdapter;
    /**
     * Fixed adapters whose identity lets showSuggestions skip reinstalling them; one carries the
     * max-tag hint string, the other no hints.
     */
    private final BaseTagAdapter maxTagsAdapter = new SuggestionTagAdapter(this, maxTagHintIds);
    private final BaseTagAdapter noResultAdapter = new SuggestionTagAdapter(this, noHintIds);
    /**
     * Maps a search keyword to its online results; only non-empty result lists are stored, and at
     * most 20 keywords are kept.
     */
    private final Map<String, ArrayList<String>> searchCache = createLruCache(20);
    /**
     * Refocuses the edit box and asks for the keyboard; it is posted after adapter swaps and
     * suggestion taps so the keyboard comes back.
     */
    private final Runnable showKeyboardTask = new Runnable() {
        @Override
        public void run() {
            tagEditBox.requestFocus();
            showSoftKeyboard((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE), tagEditBox);
        }
    };
    private final OnTagClickListener tagClickListener = new OnTagClickListener() {
        @Override
        public void onTagClick(View v) {
            runOnUiThread(showKeyboardTask);
        }
    };
    /**
     * Runs after every tag-list change and first drops any tag selection, so a later delete key
     * does not remove a stale selection.
     */
    private final OnTagsChangedListener tagCountListener = new OnTagsChangedListener() {
        @Override
        public void onChanged() {
            tagManager.clearSelection();
            // 20 matches the limit passed to TagFlowController; at or over it, the hint is shown
            // and input is blocked, and below it input is reopened and default suggestions return.
            if (tagManager.getTagCount() >= 20) {
                showSuggestions(maxTagsAdapter);
                tagEditBox.setFilters(blockAllFilters);
                clearEditBox(false);
            } else {
                tagEditBox.setFilters(noFilters);
                clearEditBox(true);
            }
        }
    };
    private View confirmButton;
    private WorkaroundNoDeleteKeyEventEditText tagEditBox;
    private BaseTagAdapter<TagItem> suggestionAdapter;
    /**
     * Reads pendingQuery when the timer fires on the executor thread, so it searches the query set
     * by the latest schedule call.
     */
    private Runnable delayedSearchTask = new Runnable() {
        @Override
        public void run() {
            searchTagsOnline(pendingQuery);
        }
    };
    private String pendingQuery;

    // Tag search protocol
    // Step 1: User types in more than minimumTagLengthSkippingSearch letters
    // Step 2: Wait until he/she idles for delayedSearchMills
    // Step 3: Search by keyword and show results in suggestion list
    // Note:    Every time the user changes text, the pending search is cancelled.
    //          Search results are cached by keyword.
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bc_activity_add_post_tag);
        // The tag manager must exist before bindViews, whose listeners use it, and the views must
        // be bound before showDefaultSuggestions touches suggestionList.
        initTagManager(getIntent());
        bindViews();
        showDefaultSuggestions();
    }

    private void initTagManager(Intent intent) {
        tagManager = new TagFlowController(20, intent.getStringArrayListExtra("smartTags"),
                (FlowLayout) findViewById(R.id.flowLayout));
        tagManager.setListeners(tagClickListener, tagCountListener);
    }

    /**
     * A null adapter, or the one already shown, is ignored so the list is not reset. The list is
     * made visible only when the adapter has items, and is never hidden here. The keyboard is
     * requested 100 ms later, after the swap.
     */
    private void showSuggestions(BaseTagAdapter adapter) {
        if (adapter == null || adapter == currentAdapter) {
            return;
        }
        currentAdapter = adapter;
        suggestionList.setAdapter(currentAdapter);
        suggestionList.postDelayed(showKeyboardTask, 100);
        if (adapter.getItemCount() > 0) {
            suggestionList.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Any text still in the box is added as tags first, so a typed but unconfirmed tag is not
     * lost. The full list is then returned with RESULT_OK.
     */
    private void submitTags() {
        hideSoftKeyboard(this);
        String filterText = WorkaroundNoDeleteKeyEventEditText.removeDummy(tagEditBox.getText().toString());
        tagManager.addTags(filterText);
        Intent intent = new Intent();
        intent.putStringArrayListExtra("smartTags", tagManager.getTags());
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Runs on the serial AsyncTask executor, so online searches run one after another in the order
     * they start.
     */
    private AsyncTask<?, ?, ArrayList<String>> searchTagsOnline(final String query) {

        return new AsyncTask<Void, Void, ArrayList<String>>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected ArrayList<String> doInBackground(Void... params) {
                // The call blocks on get(). Any exception, or a null response, leaves the result
                // null.
                ArrayList<String> result = null;
                try {
                    result = NetworkSearch.searchTags(query)
                            .then(new PromisedTask<NetworkSearch.StringsResult, Void, ArrayList<String>>() {
                                @Override
                                public ArrayList<String> run(NetworkSearch.StringsResult resp) {
                                    return resp == null ? null : resp.results;
                                }

                                @Override
                                public void onProgress(int percent) {
                                    super.onProgress(percent);
                                }
                            }).get();
                } catch (Throwable t) {
                    t.printStackTrace();
                }
                return result;
            }

            @Override
            protected void onPostExecute(ArrayList<String> result) {
                showResults(result);
            }

            // An empty or failed result hides the list and is not cached, so the same keyword is
            // searched again next time. A non-empty result is shown, then cached under the query.
            protected void showResults(ArrayList<String> stringList) {
                super.onPostExecute(stringList);
                if (stringList == null || stringList.isEmpty()) {
                    suggestionList.setVisibility(View.GONE);
                    return;
                }
                showSuggestions(new SuggestionTagAdapter(AddPostTagActivity.this, stringList));
                searchCache.put(query, stringList);
            }
        }.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    /**
     * Handles each edit in order. Queries of 2 characters or fewer cancel the pending search and
     * hide the list: "ab" stops there, while "abc" goes on. At the tag limit the box is cleared. A
     * cached keyword is shown at once. Otherwise the search is scheduled.
     */
    private void onSearchTextChanged(String query) {
        if (query.length() <= minimumTagLengthSkippingSearch) {
            synchronized (searchExecutor) {
                if (pendingSearch != null) {
                    pendingSearch.cancel(true);
                    searchExecutor.purge();
                }
            }
            suggestionList.setVisibility(View.GONE);
            return;
        }
        if (tagManager.getTagCount() >= 20) {
            clearEditBox(false);
            return;
        }
        if (TextUtils.isEmpty(query)) {
            clearEditBox(true);
            return;
        }
        if (searchCache.containsKey(query)) {
            showSuggestions(new SuggestionTagAdapter(this, searchCache.get(query)));
            return;
        }

        // Cancelling with purge removes the old timer from the executor queue, so only the latest
        // query is searched, 1000 ms after the last edit.
        synchronized (searchExecutor) {
            if (pendingSearch != null) {
                pendingSearch.cancel(true);
                searchExecutor.purge();
            }
            pendingQuery = query;
            pendingSearch = searchExecutor.schedule(delayedSearchTask, delayedSearchMills, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Fetches the default tag list behind a busy indicator, which is hidden again in showResults
     * whether or not the fetch succeeded.
     */
    private AsyncTask<?, ?, ArrayList<String>> loadDefaultSuggestions() {
        return new AsyncTask<Void, Void, ArrayList<String>>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                showBusyIndicator();
            }

            @Override
            protected ArrayList<String> doInBackground(Void... params) {
                ArrayList<String> result = null;
                try {
                    result = NetworkSearch.listDefaultTags()
                            .then(new PromisedTask<NetworkSearch.StringsResult, Void, ArrayList<String>>() {
                                @Override
                                public ArrayList<String> run(NetworkSearch.StringsResult resp) {
                                    return resp == null ? null : resp.results;
                                }

                                @Override
                                public void onProgress(int percent) {
                                    super.onProgress(percent);
                                }
                            }).get();
                } catch (Throwable t) {
                    Log.e("AddPostTagActivity", "", t);
                }
                return result;
            }

            @Override
            protected void onPostExecute(ArrayList<String> result) {
                showResults(result);
            }

            protected void showResults(ArrayList<String> stringList) {
                super.onPostExecute(stringList);
                hideBusyIndicator();
                // The chosen adapter is kept in suggestionAdapter, even noResultAdapter, so
                // showDefaultSuggestions reuses it from then on and does not fetch again.
                if (CollectionUtils.isEmpty(stringList)) {
                    suggestionAdapter = noResultAdapter;
                } else {
                    suggestionAdapter = new SuggestionTagAdapter(AddPostTagActivity.this, stringList);
                }
                showSuggestions(suggestionAdapter);
            }
        }.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    private void showDefaultSuggestions() {
        if (suggestionAdapter != null) {
            showSuggestions(suggestionAdapter);
        } else {
            loadDefaultSuggestions();
        }
    }

    /**
     * Clearing the text fires the TextWatcher, which reruns onSearchTextChanged with the emptied
     * query.
     */
    private void clearEditBox(boolean showDefaultSuggestions) {
        tagEditBox.getText().clear();
        if (showDefaultSuggestions) {
            showDefaultSuggestions();
        }
    }

    private void bindViews() {
        suggestionList = (RecyclerView) findViewById(R.id.suggestionTagsGridView);
        new RecyclerClickHelper(suggestionList).setOnItemClickListener(new RecyclerClickHelper.OnItemClickListener() {
            @Override
            public void onItemClick(RecyclerView parent, int position, View view) {
                // Reads whatever adapter is installed at tap time, which can be the search
                // results, the defaults or a hint adapter.
                BaseTagAdapter<TagItem> adapter = (BaseTagAdapter<TagItem>) suggestionList.getAdapter();
                if (adapter == null) {
                    return;
                }
                TagItem item = adapter.getItem(position);
                // Adding a tag fires tagCountListener, which clears the box and may switch to the
                // max-tag hint.
                tagManager.addTags(item.text);
                suggestionList.post(showKeyboardTask);
            }
        });

        confirmButton = findViewById(R.id.confirmBtn);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitTags();
            }
        });

        tagEditBox = (WorkaroundNoDeleteKeyEventEditText) findViewById(R.id.tagEditBox);
        tagEditBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String query = WorkaroundNoDeleteKeyEventEditText.removeDummy(s.toString());
                onSearchTextChanged(query);
            }
        });
        tagEditBox.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean isConsumed = false;
                // Acts only on key release. Enter adds the typed text as tags. Delete with an
                // empty box removes the selected tag. Both keys are consumed so the edit box does
                // not handle them too.
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    String filterText = WorkaroundNoDeleteKeyEventEditText.removeDummy(tagEditBox.getText().toString());
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_ENTER:
                            tagManager.addTags(filterText);
                            isConsumed = true;
                            break;
                        case KeyEvent.KEYCODE_DEL:
                            if (TextUtils.isEmpty(filterText)) {
                                tagManager.removeSelectedTag();
                            }
                            isConsumed = true;
                            break;
                        default:
                            break;
                    }
                }
                return isConsumed;
            }
        });
        // Touching the box drops any tag selection; returning false lets the edit box still handle
        // the touch.
        tagEditBox.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                tagManager.clearSelection();
                return false;
            }
        });
    }
}
