/*
 * Builds an invite page with three tab buttons and three matching panels, where selectedTab
 * decides which panel is shown and which button is activated. onCreateView inflates the layout,
 * wires the tab buttons, then wires the share rows inside the panels, and finally calls
 * attachBottomBar. Every share row uses one ShareInfo fetched when the view is created and passes
 * it, with the host activity cast to BaseFbActivity, to ShareOutUtils. The copy-link row instead
 * puts the invite text on the clipboard and shows a confirmation dialog.
 */
package com.torletro.beautycircle.controller.fragment;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torletro.beautycircle.R;
import com.torletro.beautycircle.BaseFbActivity;
import com.torletro.beautycircle.controller.adapter.ShareAdapter;
import com.torletro.beautycircle.controller.clflurry.FlurryEvent;
import com.torletro.beautycircle.utility.ShareOutUtils;
import com.pf.common.android.PackageUtils;
import com.pf.common.utility.Log;

import ui.dialogs.AlertDialog;

/**
 * Invite friend page with contacts, Twitter and more panels.
 */
public class InviteFriendFragment extends PageableListViewFragment {

    /**
     * Root of the inflated layout; every findViewById below searches it, so it must be set before
     * initButtons and initPanels run.
     */
    private View rootView;
    private View contactsButton;
    private View twitterButton;
    private View moreButton;
    private View contactsPanel;
    private View twitterPanel;
    private View morePanel;
    /**
     * Tab code of the visible panel: 0 for contacts, 2 for Twitter, 3 for more. updateTabs reads
     * only these three values, so any other value would hide every panel. It starts at 0, so the
     * contacts panel is shown first.
     */
    private int selectedTab = 0;

    public InviteFriendFragment() {
        super();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.bc_fragment_page_invite_friend, container, false);
        // initButtons must run before initPanels, because initPanels ends with updateTabs, which
        // reads the three button fields as well as the panels.
        initButtons();
        initPanels();
        attachBottomBar();

        return rootView;
    }

    private void initButtons() {
        contactsButton = rootView.findViewById(R.id.bc_invite_contacts);
        twitterButton = rootView.findViewById(R.id.bc_invite_twitter);
        moreButton = rootView.findViewById(R.id.bc_invite_more);
        // The Twitter tab is only made visible here when that package is enabled on the device;
        // otherwise it keeps the visibility set in the layout.
        if (PackageUtils.isPackageEnabled(getContext(),"com.twitter.android"))
            twitterButton.setVisibility(View.VISIBLE);


        // Each tab listener constructs a FlurryEvent with its platform name, stores its tab code
        // and redraws the tabs; e.g. a tap on more sets selectedTab to 3, so only morePanel is
        // VISIBLE and only moreButton is activated.
        contactsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new FlurryEvent("click_platform", "contact");
                selectedTab = 0;
                InviteFriendFragment.this.updateTabs();
            }
        });

        twitterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new FlurryEvent("click_platform", "twitter");
                selectedTab = 2;
                InviteFriendFragment.this.updateTabs();
            }
        });

        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new FlurryEvent("click_platform", "more");
                selectedTab = 3;
                InviteFriendFragment.this.updateTabs();
            }
        });
    }

    /**
     * Looks up the three panels, wires each share row, then syncs the tabs. The ShareInfo is
     * fetched once per call and captured by all the listeners below; when it is null, each tap
     * only logs an error instead of sharing.
     */
    private void initPanels() {
        contactsPanel = rootView.findViewById(R.id.bc_invite_panel_contacts);
        twitterPanel = rootView.findViewById(R.id.bc_invite_panel_twitter);
        morePanel = rootView.findViewById(R.id.bc_invite_panel_more);

        // Share info for the invitation
        final ShareOutUtils.ShareInfo shareInfo = ShareOutUtils.getInviteShareInfo();

        // Share to contacts
        View viaContact = rootView.findViewById(R.id.bc_invite_via_contacts);
        // Rows are optional: each is wired only when the layout contains its view, so a layout
        // without a row simply skips it.
        if (viaContact != null) {
            viaContact.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new FlurryEvent("invite_via_contact", "contact");
                    FragmentActivity activity = getActivity();
                    // Sharing needs a BaseFbActivity host and a non-null ShareInfo; once the
                    // fragment is detached getActivity returns null, the instanceof check fails
                    // and the tap falls through to the error log.
                    if (activity instanceof BaseFbActivity && shareInfo != null) {
                        ShareOutUtils.share((BaseFbActivity)activity, shareInfo, ShareAdapter.ShareTarget.CONTACTS);
                    } else {
                        Log.e("Send invitation without a BaseFbActivity: ", shareInfo);
                    }
                }
            });
        }

        // Share to Twitter
        View viaTwitter = rootView.findViewById(R.id.bc_invite_via_twitter);
        if (viaTwitter != null) {
            viaTwitter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new FlurryEvent("invite_via_twitter", "twitter");
                    FragmentActivity activity = getActivity();
                    if (activity instanceof BaseFbActivity && shareInfo != null) {
                        // Unlike the contacts and email rows, this passes a package name, so the
                        // share goes to that one app rather than to a ShareTarget.
                        ShareOutUtils.shareToPackage((BaseFbActivity)activity, shareInfo, "com.twitter.android");
                    } else {
                        Log.e("Send invitation without a BaseFbActivity: ", shareInfo);
                    }
                }
            });
        }

        // Share to Email
        View viaEmail = rootView.findViewById(R.id.bc_invite_via_email);
        if (viaEmail != null) {
            viaEmail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    new FlurryEvent("invite_via_mail", "more");
                    FragmentActivity activity = getActivity();
                    if (activity instanceof BaseFbActivity && shareInfo != null) {
                        ShareOutUtils.share((BaseFbActivity)activity, shareInfo, ShareAdapter.ShareTarget.EMAIL);
                    } else {
                        Log.e("Send invitation without a BaseFbActivity: ", shareInfo);
                    }
                }
            });
        }

        // Share to LINE
        View viaLine = rootView.findViewById(R.id.bc_invite_via_line);
        if (viaLine != null) {
            // This row keeps its layout visibility and gets no listener unless its package is
            // enabled on the device.
            if (PackageUtils.isPackageEnabled(getContext(), "jp.naver.line.android")) {
                viaLine.setVisibility(View.VISIBLE);
                viaLine.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        new FlurryEvent("invite_via_line", "more");
                        FragmentActivity activity = getActivity();
                        if (activity instanceof BaseFbActivity && shareInfo != null) {
                            ShareOutUtils.shareToPackage((BaseFbActivity)activity, shareInfo, "jp.naver.line.android");
                        } else {
                            Log.e("Send invitation without a BaseFbActivity: ", shareInfo);
                        }
                    }
                });
            }
        }

        // Copy Invite link to clip board
        View viaCopyLink = rootView.findViewById(R.id.bc_invite_via_copy_link);
        if (viaCopyLink != null) {
            viaCopyLink.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    new FlurryEvent("copy_link", "more");
                    FragmentActivity activity = getActivity();
                    if (activity instanceof BaseFbActivity && shareInfo != null) {
                        // The copied text is the share description, one space, then the share URL
                        // that the host activity builds with the copylink tag.
                        String inviteMessage = shareInfo.description + " " + ((BaseFbActivity)activity).getShareUrl(shareInfo, "copylink");
                        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                        // The clip has a null label; only its plain text is set.
                        ClipData clip = ClipData.newPlainText(null, inviteMessage);
                        clipboard.setPrimaryClip(clip);

                        String titleMessage = activity.getString(R.string.bc_invite_copy_link_dialog_title);
                        String descMessage = activity.getString(R.string.bc_invite_copy_link_dialog_desc);
                        // Confirms the copy; the OK button has a null listener, so tapping it only
                        // closes the dialog.
                        new AlertDialog.StyledBuilder(activity)
                                .setTitle(titleMessage)
                                .setPositiveButton(R.string.bc_dialog_button_ok, null)
                                .setMessage(descMessage)
                                .show();
                    } else {
                        Log.e("Send invitation without a BaseFbActivity: ", shareInfo);
                    }
                }
            });
        }

        // Runs last, so the panels here and the buttons from initButtons already exist; it applies
        // the initial selectedTab before the view is returned.
        updateTabs();
    }

    /**
     * For selectedTab 0, 2 or 3, exactly one panel is VISIBLE and its button activated; the others
     * become GONE, so they take no layout space.
     */
    private void updateTabs() {
        contactsPanel.setVisibility(selectedTab == 0? View.VISIBLE : View.GONE);
        twitterPanel.setVisibility(selectedTab == 2? View.VISIBLE : View.GONE);
        morePanel.setVisibility(selectedTab == 3? View.VISIBLE : View.GONE);
        contactsButton.setActivated(selectedTab == 0);
        twitterButton.setActivated(selectedTab == 2);
        moreButton.setActivated(selectedTab == 3);
    }
}
