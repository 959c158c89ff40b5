/*
 * Reports one follower event per construction, holding both account ids as text plus version "1".
 */
package com.torletro.beautycircle.controller.clflurry;

import com.renvivel.analytics.SessionInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * Statistics of followers
 */
public class FollowersLog extends SessionInfo {
    public FollowersLog(Long followerId,Long followingId){
        super("BC_Followers");

        // Build extras
        Map<String, String> extras = new HashMap<>();
        // Both ids are converted with toString, so neither may be null.
        extras.put("followerid", followerId.toString());
        extras.put("followingid", followingId.toString());
        extras.put("ver", "1");
        setExtras(extras);
        fillAndReport();
    }
}
