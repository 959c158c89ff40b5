/*
 * Holds a named, rotating set of campaigns and looks one group up by its name. findByName fetches
 * a single page of groups, at offset 0 with a limit of 20, unwraps the page's result list, and
 * returns the first group whose name equals the given one. Every step runs as a chained
 * PromisedTask, so the caller gets a task rather than a group.
 */
package com.torletro.beautycircle.model;

import com.torletro.beautycircle.model.network.CampaignGroupFetcher;
import com.torletro.beautycircle.model.network.NetworkCommon;
import com.renvivel.model.Model;
import com.pf.common.utility.PromisedTask;

import java.util.ArrayList;

public class CampaignGroup extends Model {
    public long id;
    public String name;
    public ArrayList<Campaign> campaigns;
    public long rotationPeriod;

    public static PromisedTask<?, ?, CampaignGroup> findByName(final String name) {
        // Only this first page of up to 20 groups is searched, so a group outside it yields null.
        return CampaignGroupFetcher.fetchCampaignGroups(0, 20).then(new PromisedTask<NetworkCommon.PageResult<CampaignGroup>, Void, ArrayList<CampaignGroup>>() {
            @Override
            protected ArrayList<CampaignGroup> run(NetworkCommon.PageResult<CampaignGroup> pageResult) throws PromisedTask.TaskError {
                return pageResult.results;
            }
        }).then(new PromisedTask<ArrayList<CampaignGroup>, Void, CampaignGroup>() {
            @Override
            public CampaignGroup run(ArrayList<CampaignGroup> result) {
                // A missing list or no match gives null instead of an error, so callers must
                // handle a null group.
                if (result == null) {
                    return null;
                }
                for (CampaignGroup group : result) {
                    // The match is exact and case-sensitive; groups without a name are skipped.
                    if (group.name != null && group.name.equals(name)) {
                        return group;
                    }
                }
                return null;
            }
        });
    }
}
