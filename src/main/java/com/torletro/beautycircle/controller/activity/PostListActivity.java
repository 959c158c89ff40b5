/*
 * Hosts one list fragment chosen by the "postListType" extra, under a top bar titled from "Title",
 * with the arc menu. On first creation the type picks the fragment class; a missing or unknown
 * type finishes the activity. After re-creation the fragment the manager restored is reused and
 * the type is ignored. The "BackToBC" extra switches the top bar to a back-style button set whose
 * right button returns home, and turns on look-salon page-view events for that button and for
 * back.
 */
package com.torletro.beautycircle.controller.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.torletro.beautycircle.BaseArcMenuActivity;
import com.torletro.beautycircle.BcLib;
import com.torletro.beautycircle.Intents;
import com.torletro.beautycircle.R;
import com.torletro.beautycircle.controller.clflurry.LooksalonPageViewEvent;
import com.torletro.beautycircle.controller.fragment.HashTagFragment;
import com.torletro.beautycircle.controller.fragment.LikedPostsFragment;
import com.torletro.beautycircle.controller.fragment.LookSalonFragment;
import com.torletro.beautycircle.controller.fragment.PageableListViewFragment;
import com.torletro.beautycircle.controller.fragment.PfUserListFragment;
import com.torletro.beautycircle.controller.fragment.SearchResultFragment;
import com.torletro.beautycircle.controller.fragment.TopBarFragment;
import com.torletro.beautycircle.controller.fragment.UserListFragment;
import com.torletro.beautycircle.controller.fragment.UserListFragment2;
import com.pf.common.android.PackageUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.Toasts;

/***
 * The container activity for fragment {@link UserListFragment2},{@link LookSalonFragment},
 * {@link HashTagFragment}, {@link LikedPostsFragment}
 */
public class PostListActivity extends BaseArcMenuActivity {
    /**
     * From the BackToBC extra, false when absent; it drives the top bar buttons, the right button
     * and the back-key event.
     */
    private boolean backToBeautyCircle;

    public enum PostListType {
        INVALID,
        USER,
        LOOK,
        HASH_TAG,
        USER_LIKE,
        BRAND_TRAINING,
        POST_WITHOUT_HASH_TAG,
        /** A user's page (the Me tab's page) for the "UserId" extra. */
        USER_PROFILE,
        /** A list of users of the "UserListType" extra. */
        USER_LIST
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bc_activity_post_group);

        initTopBar();
        Intent intent = getIntent();
        if (intent != null) {
            backToBeautyCircle = intent.getBooleanExtra("BackToBC", false);
        }
        String title = (intent != null) ? intent.getStringExtra("Title") : null;
        setTopBarTitle((title == null) ? "" : title);

        if (backToBeautyCircle) {
            // With BackToBC the bar gets this button set instead of the default show.
            getTopBar().setButtons(-1006632958, TopBarFragment.ButtonStyle.BACK, 0, 0);
        } else {
            getTopBar().show();
        }
        // Null when there is no intent or no extra.
        PostListType type = (PostListType) ((intent != null ) ? intent.getSerializableExtra("postListType"): null);

        if (savedInstanceState == null) {
            // A missing type becomes INVALID, which reaches the default branch below: a debug
            // toast, an error log, finish, and a return before initArcMenu.
            if (type == null)
                type = PostListType.INVALID;

            // An instantiation failure is dropped; nothing is added, but initArcMenu still runs.
            try {
                Class c;
                switch (type) {
                    case USER:
                        c = UserListFragment2.class;
                        listFragment = (PageableListViewFragment) c.newInstance();
                        break;
                    case LOOK:
                        c = LookSalonFragment.class;
                        listFragment = (PageableListViewFragment) c.newInstance();
                        break;
                    case HASH_TAG:
                        c = HashTagFragment.class;
                        listFragment = (PageableListViewFragment) c.newInstance();
                        break;
                    case USER_LIKE:
                        c = LikedPostsFragment.class;
                        listFragment = (PageableListViewFragment) c.newInstance();
                        break;
                    case BRAND_TRAINING:
                        c = UserListFragment.class;
                        listFragment = (PageableListViewFragment) c.newInstance();
                        break;
                    case POST_WITHOUT_HASH_TAG:
                        c = SearchResultFragment.class;
                        listFragment = (PageableListViewFragment) c.newInstance();
                        break;
                    case USER_PROFILE:
                        listFragment = (PageableListViewFragment) BcLib.getMeFragmentClass().newInstance();
                        break;
                    case USER_LIST:
                        // Built directly rather than through a Class object; USER_PROFILE's class
                        // comes from BcLib.
                        listFragment = new PfUserListFragment();
                        break;
                    default:
                        Toasts.showDebug("Invalid PostListType");
                        Log.e("Invalid PostListType:", type);
                        finish();
                        return;
                }
                getSupportFragmentManager().beginTransaction().add(R.id.fragment_main_panel, listFragment).commit();
            } catch (Exception ex) {
                // Do nothing
            }
        } else {
            // After re-creation the restored fragment is used and the type is not read.
            listFragment = getSupportFragmentManager().findFragmentById(R.id.fragment_main_panel);
        }
        initArcMenu(savedInstanceState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (listFragment != null) {
            listFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRightBtnClick(View view) {
        if (listFragment instanceof UserListFragment2) {
            ((UserListFragment2) listFragment).toggleGridPopup();
        } else {
            if (backToBeautyCircle) {
                // Log Pageview from Home button
                if (listFragment instanceof LookSalonFragment) {
                    new LooksalonPageViewEvent("button_b",
                            ((LookSalonFragment) listFragment).salonType,
                            ((LookSalonFragment) listFragment).getSalonId(),
                            false,
                            0L);
                }
                if (PackageUtils.isYmkFlavor()) {
                    Intents.openHome(this);
                } else {
                    Intents.openHomeTab(this, "");
                }
                finish();
            }
        }
    }

    @Override
    protected boolean handleBackPressed() {
        // The base handling runs first and its result is ignored; the look-salon "back" event is
        // logged afterwards and true is always returned.
        super.handleBackPressed();
        if (backToBeautyCircle && (listFragment instanceof LookSalonFragment)) {
            new LooksalonPageViewEvent("back",
                    ((LookSalonFragment)listFragment).salonType,
                    ((LookSalonFragment)listFragment).getSalonId(),
                    false,
                    0L);
        }
        return true;
    }
}
