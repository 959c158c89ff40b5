/*
 * Keeps notification campaigns as JSON strings in a named preferences store, keyed by campaign ID.
 * addCampaign writes a campaign only when no copy is stored or the stored copy has a lower
 * lastModified, so adding the same or an older copy again changes nothing. getCampaign and
 * getAllCampaigns parse stored entries back with Model.fromJson.
 */
package com.renvivel.rulenotification;

import com.renvivel.model.Model;
import com.pf.common.PfCommon;
import com.pf.common.utility.Log;
import com.pf.common.utility.PreferencesWrapper;

import java.util.Collection;
import java.util.HashSet;

public class CampaignStore {

    private final PreferencesWrapper store;
    private final String name;

    public CampaignStore(String name) {
        this.store = new PreferencesWrapper(PfCommon.getContext(), name);
        this.name = name;
    }

    public void addCampaign(NotificationCampaign campaign) {
        if (campaign == null || campaign.campaignID == null) return;
        NotificationCampaign existingCampaign = getCampaign(campaign.campaignID);
        // A stored copy with an equal or newer stamp wins: with stored lastModified 200, an
        // incoming 200 or 150 is skipped and an incoming 250 overwrites it.
        if (existingCampaign != null && existingCampaign.lastModified >= campaign.lastModified)
        {

            Log.d(RuleNotificationManager.TAG, "Skip added Campaign: ("+campaign.campaignID+")");
            return;
        }

        Log.d(RuleNotificationManager.TAG, "Add Campaign to "+name+": ("+campaign.campaignID+")");
        store.putString(campaign.campaignID, campaign.toString());
    }

    public void removeCampaign(String campaignID) {
        Log.d(RuleNotificationManager.TAG, "Remove Campaign from"+name+": ("+campaignID+")");
        store.remove(campaignID);
    }

    public boolean containsCampaign(String campaignID) {
        String json = store.getString(campaignID, null);
        Log.d(RuleNotificationManager.TAG, "Is Campaign in "+name+"? ("+ campaignID+ ") ("+Boolean.toString(json != null)+")");
        return (json != null);
    }

    public NotificationCampaign getCampaign(String campaignID) {
        String c = store.getString(campaignID, null);
        return c != null ? Model.fromJson(NotificationCampaign.class, c) : null;
    }

    public Collection<NotificationCampaign> getAllCampaigns() {
        // Each value is cast to String, which holds only while every entry in this store was
        // written by addCampaign through putString.
        Collection<?> values = store.getAll().values();
        // HashSet gives no order, and campaigns that are equal by NotificationCampaign.equals
        // collapse into one.
        Collection<NotificationCampaign> ret = new HashSet<>();
        for (Object stored : values) {
            NotificationCampaign campaign = Model.fromJson(NotificationCampaign.class, (String) stored);
            ret.add(campaign);
        }
        return ret;
    }
}
