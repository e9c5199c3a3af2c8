/*
 * Moves payments-service calls onto one background thread so the caller's thread never waits on
 * the network. execute queues the json, and the worker acts only when the json sets the
 * signup-referral flag. In that case it posts a referral mapping built from a fixed set of fields,
 * with the client address as a header and the ticket and signature as form parameters. Queued
 * calls run one at a time in order, and a failure is only logged, so the caller never sees a
 * result.
 */
package com.zoho.store.util.async;

import com.zoho.store.StoreConf;
import com.zoho.store.util.Connection;

import java.net.URLEncoder;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Runs a call to the payments service on a background thread. The json names the call by a flag
 * and carries everything the call needs, since that thread has no request of its own.
 */
public class AsyncStoreCall {

    private static final Logger LOGGER = Logger.getLogger(AsyncStoreCall.class.getName());

    /**
     * Only these keys are copied into the posted mapping, so anything else the json carries, such
     * as the ticket and signature, stays out of JSONString.
     */
    private static final String[] MAPPING_FIELDS = new String[]{"zsoid", "zuid", "serviceid", "referralkey", "referrer_id", "ip_address", "actiontype"}; //No I18N

    /**
     * A single worker makes queued calls run strictly in submission order. As a daemon thread it
     * does not keep the JVM alive at shutdown.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(new ThreadFactory() {
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "AsyncStoreCall");
            thread.setDaemon(true);
            return thread;
        }
    });

    public static void execute(final JSONObject json) {
        EXECUTOR.execute(new Runnable() {
            public void run() {
                // optBoolean yields false when the flag is absent or not a boolean, so any other
                // json is accepted and silently does nothing.
                if (json.optBoolean("SIGNUP_REFERRAL")) {
                    mapReferral(json);
                }
            }
        });
    }

    private static void mapReferral(JSONObject json) {
        try {
            JSONObject mapping = new JSONObject();
            for (String field : MAPPING_FIELDS) {
                // Absent keys are skipped rather than written as null, so the mapping holds only
                // what the caller supplied.
                if (json.has(field)) {
                    mapping.put(field, json.get(field));
                }
            }
            Properties headers = new Properties();
            // optString gives an empty header value when the json has no client address, rather
            // than failing.
            headers.put("REMOTE_USER_IP", json.optString("REMOTE_USER_IP"));

            String url = StoreConf.getPaymentsURL() + "/restapi/private/v1/json/mapreferral";
            // The mapping is URL-encoded because JSON text contains characters that would
            // otherwise break the form body.
            String params = "scope=PaymentsAPI&JSONString=" + URLEncoder.encode(mapping.toString(), "UTF-8") + "&ticket=" + json.optString("iam_ticket") + "&iscsignature=" + json.optString("sign");
            String responseStr = Connection.post(url, params, headers);
            LOGGER.log(Level.INFO, "mapReferralAsync :: zsoid : {0} , response : {1}", new Object[]{mapping.opt("zsoid"), responseStr});
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "mapReferralAsync :: zsoid : " + json.opt("zsoid") + " , exception : " + e.getMessage(), e);
        }
    }
}
