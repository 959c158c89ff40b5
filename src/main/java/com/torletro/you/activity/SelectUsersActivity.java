/*
 * Lets the user pick people in a SelectPeopleFragment, leaving out users and groups passed in the
 * "ExcludeUserList" and "ExcludeGroupList" extras. The Done button is shown only while the
 * fragment reports a selection. Pressing Done hands the fragment's search results to a SearchTask,
 * which expands each group into its member ids from the database on a background thread. It then
 * returns the ids under "CheckedList" with RESULT_OK and finishes. The fragment is added once
 * under the tag "SelectFollower" and looked up again after recreation, so its done listener is
 * always reattached.
 */
package com.torletro.you.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;

import com.torletro.you.R;
import com.torletro.you.BaseFragmentActivity;
import com.torletro.you.DatabaseManager;
import com.torletro.you.adapter.searchpeople.SearchPeopleData;
import com.torletro.you.fragment.SelectPeopleFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * UI for selecting users and groups; returns the ids of the selected users
 */
public class SelectUsersActivity extends BaseFragmentActivity {

    /** Views */
    private View backButton;
    private View doneButton;

    /** Fragment */
    private SelectPeopleFragment followerFragment;

    /** Others */
    private SearchTask searchTask;

    // Event listeners

    private SelectPeopleFragment.DoneListener fragmentListener = new SelectPeopleFragment.DoneListener() {
        @Override
        public void onDone() {
            // An empty selection hides Done, so a result is only sent after something has been
            // chosen.
            boolean isVisible = !followerFragment.getSelectedIds().isEmpty(); // Has selected any results
            doneButton.setVisibility(isVisible? View.VISIBLE : View.GONE);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.u_activity_select_user);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        initViews();
        setupFollowerFragment(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        backButton.setOnClickListener(null);
        doneButton.setOnClickListener(null);

        // The fragment is checked for null before its listener is cleared.
        if(followerFragment != null) {
            followerFragment.setDoneListener(null);
        }

        // Dismisses the progress dialog and cancels the task, with interruption allowed; once
        // cancelled, AsyncTask skips onPostExecute, so deliverResult does not run for this
        // destroyed screen.
        if(searchTask != null) {
            searchTask.dismissProgress();
            searchTask.cancel(true);
        }
    }

    private void initViews() {
        // Header
            // Back button
        backButton = findViewById(R.id.back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

            // Done button
        doneButton = findViewById(R.id.done);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<SearchPeopleData> selectedList = followerFragment.getSearchResults();
                searchTask = new SearchTask();
                // Runs on the shared thread pool rather than the default serial executor, so other
                // AsyncTasks queued there do not hold this task back; the list is copied into an
                // array of exactly its size.
                searchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                        selectedList.toArray(new SearchPeopleData[selectedList.size()]));
            }
        });
    }

    private void setupFollowerFragment(Bundle savedInstanceState) {
        // A null bundle means a first start, so the fragment is created and added; after
        // recreation the fragment manager restores it, but the listener field is not restored and
        // must be set again.
        if (savedInstanceState == null) {
            followerFragment = new SelectPeopleFragment();
            Bundle args = new Bundle();
            args.putParcelableArrayList("ExcludeList", getExcludedUsers());
            followerFragment.setArguments(args);
            followerFragment.setDoneListener(fragmentListener);

            // commitAllowingStateLoss lets the commit go through even if the activity state has
            // already been saved.
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.selectFollowerContainer, followerFragment, "SelectFollower")
                    .show(followerFragment)
                    .commitAllowingStateLoss();

        } else {
            followerFragment = (SelectPeopleFragment) getSupportFragmentManager()
                    .findFragmentByTag("SelectFollower");
            followerFragment.setDoneListener(fragmentListener);
        }
    }

    private ArrayList<SearchPeopleData> getExcludedUsers() {
        ArrayList<SearchPeopleData> result = new ArrayList<>();
        // Both extras are optional; when neither is present the exclude list is empty.
        if(getIntent().hasExtra("ExcludeUserList")) {
            result.addAll(SearchPeopleData.fromFriends(
                    getIntent().getParcelableArrayListExtra("ExcludeUserList")
            ));
        }

        if(getIntent().hasExtra("ExcludeGroupList")) {
            result.addAll(SearchPeopleData.fromGroups(
                    getIntent().getParcelableArrayListExtra("ExcludeGroupList")
            ));
        }

        return result;
    }

    private class SearchTask extends AsyncTask<SearchPeopleData, Void, ArrayList<Long>> {
        private ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(SelectUsersActivity.this,
                    "", getString(R.string.u_loading), true);
        }

        @Override
        protected ArrayList<Long> doInBackground(SearchPeopleData... params) {
            return resolveUserIds(params);
        }

        @Override
        public void onPostExecute(ArrayList<Long> result) {
            deliverResult(result);
        }

        protected ArrayList<Long> resolveUserIds(SearchPeopleData... params) {
            // With no search results this returns null, so the "CheckedList" extra then holds null
            // rather than an empty list.
            if(params == null || params.length == 0) {
                return null;
            }

            ArrayList<Long> result = new ArrayList<>();
            for(SearchPeopleData data : params) {
                // A USER entry adds its own id and any other type is treated as a group, for
                // example user 5 plus a group with members 7 and 8 gives [5, 7, 8]; ids are not
                // de-duplicated, so selecting user 7 as well adds 7 twice.
                if(SearchPeopleData.Type.USER.equals(data.type)) {
                    result.add(data.id);
                } else {
                    // A group contributes the ids of all its members
                    List<Long> userIds = DatabaseManager.getTaskDao().getMemberIds(data.id);
                    result.addAll(userIds);
                }
            }
            return result;
        }

        public void deliverResult(ArrayList<Long> result) {
            dismissProgress();
            Intent intent = new Intent();
            // The caller reads the resolved ids from the "CheckedList" extra.
            intent.putExtra("CheckedList", result);
            setResult(RESULT_OK, intent);
            finish();
        }

        public void dismissProgress() {
            // Called from both deliverResult and onDestroy, so the null and showing checks keep a
            // dialog that is missing or already closed from being dismissed again.
            if(progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }
}
