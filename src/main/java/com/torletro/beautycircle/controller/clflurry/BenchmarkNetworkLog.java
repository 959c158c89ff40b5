/*
 * Reports network benchmark events. One constructor logs a call's domain, trimmed API path,
 * response code and time. The no-argument constructor logs the timing label held in defaultTiming
 * at that moment.
 */
package com.torletro.beautycircle.controller.clflurry;

import com.pf.common.utility.Defaults;
import com.renvivel.analytics.SessionInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * Track the benchmark of network
 */
public class BenchmarkNetworkLog extends SessionInfo {
    public static String globalTiming = "global";
    public static String retryTiming = "retry";
    public static String clearAccountInfoTiming = "clearAccountInfo";
    public static String emptyTiming = "";
    public static String setLocaleTiming = "setLocale";
    public static String bcMessageTiming = "bcmessage";
    public static String messagesTiming = "messages";

    public BenchmarkNetworkLog(String domain, String api, String responseCode, String responseTime){
        super("Benchmark_Network");

        // Build extras
        Map<String, String> extras = new HashMap<>();
        extras.put("domain", domain);
        // The api key is sent only when api is longer than domain. The path after the domain and
        // its following slash has each slash turned into an underscore, so domain "host" with api
        // "host/v1/post" gives "v1_post".
        if (api != null && api.length() > domain.length()) {
            int index = api.indexOf(domain) + domain.length() + 1;
            extras.put("api", Defaults.orEmpty(
                    index <= api.length() ? api.substring(index).replace("/", "_") : null));
        }
        extras.put("responseCode", responseCode);
        extras.put("responseTime", responseTime);
        setExtras(extras);
        fillAndReport();
    }

    /**
     * Static and mutable, so a change affects every later no-argument report.
     */
    public static String defaultTiming = globalTiming;
    public BenchmarkNetworkLog(){
        super("Benchmark_Network");
        Map<String, String> extras = new HashMap<>();
        extras.put("timing", defaultTiming);
        setExtras(extras);
        fillAndReport();
    }
}
