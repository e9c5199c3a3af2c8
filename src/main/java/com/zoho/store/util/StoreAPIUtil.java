/*
 * Wraps calls to the payments store service. unbilledTransaction sends a URL-encoded JSON document
 * as a GET query with an OAuth token. cancelAtEnd, resumeSubsctiption and modifySubscription tag
 * the caller's JSON with an action and post it, with a security signature, to the same
 * unauthenticated endpoint. Every method catches its own exceptions and returns a prefilled
 * failure object instead, so callers check the returned JSON rather than catching errors.
 */
package com.zoho.store.util;

import com.zoho.store.StoreConf;

import java.net.URLEncoder;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Contains store util methods which are primarly used to call payments store
 * API's.
 *
 */
public class StoreAPIUtil
{
    /** Logger Object */
    private static final Logger LOGGER = Logger.getLogger(StoreAPIUtil.class.getName());

    /** Parameters for Unbilled update API */
    private static final String UNBILLED_TRANSACTION_UPDATE_PARAMS = "JSONString=%s";

    /** Parameters for storeapiunauth API */
    private static final String STOREAPIUNAUTH_PARAMS = "json=%s&iscsignature=%s";
    
    /** Confidential parameters for Masking purpose */
    public static final String SECRET_PARAMS[] = { "signedremoteuserip" };
    
    /** Constants used to represent success */
	public final static String SUCCESS = "success";

    /** Constants used to represent failure */
	public final static String FAILURE = "failure";

    /** Constant that represents failure code */
	private static final int FAILURECODE = 500;

    /**
     * Returns the store's parsed response on success. If building the request, the call or parsing
     * fails, the caller gets the code 500 failure object prefilled below. The response replaces
     * the whole object, so its keys then depend only on the store.
     */
    public static JSONObject unbilledTransaction(JSONObject json, String accessToken)
    {
        JSONObject result = new JSONObject();

        try{
            result.put("code", FAILURECODE);
            result.put("message", "Call to payments failed or no response from store");
            
            String url = StoreConf.getPaymentsURL() + "/restapi/private/v1/json/unbilledtransactions";
            // The JSON is encoded so it can travel as one query parameter; for example {"a":1}
            // becomes JSONString=%7B%22a%22%3A1%7D.
            String encodedJSON = URLEncoder.encode(json.toString(), "UTF-8");

            String getUTParams = String.format(UNBILLED_TRANSACTION_UPDATE_PARAMS, encodedJSON);
            
            // The logged copy has signedremoteuserip replaced by '***'; the json itself is left
            // unchanged.
            LOGGER.log(Level.INFO, ":::: getLicense()::::, url : {0}, json : {1}", new Object[]{ url, StoreIAMUtil.maskSecretParams(json, SECRET_PARAMS) });
            
            Properties headers = new Properties();
            headers.put("Authorization", "Zoho-oauthtoken " + accessToken);
			if(json.has("remoteuserip")){
				String remoteUserIp = json.getString("remoteuserip");
				headers.put("REMOTE_USER_IP", remoteUserIp);
			}
			// Missing or empty values add no header. These headers are stored under their final
			// names, so Connection passes them through unchanged rather than renaming them.
			String signedremoteUserIp = json.has("signedremoteuserip") ? json.getString("signedremoteuserip") : "";
			String userAgent = json.has("useragent") ? json.getString("useragent") : "";
			if(!signedremoteUserIp.equals("")){
				headers.put("Z-SIGNED_REMOTE_USER_IP", signedremoteUserIp);
			}
			if(!userAgent.equals("")){
				headers.put("Z-UserAgent", userAgent);
			}

            // Connection.getData returns null for an unsupported scheme. Parsing null, or an error
            // body that is not JSON, throws and leaves the preset failure result.
            String responseStr = Connection.getData(url + "?" + getUTParams, headers);
            result = new JSONObject(responseStr);
        }
        catch(Exception e){
            LOGGER.log(Level.SEVERE, ":::: unbilledTransactions()::::, json : " + StoreIAMUtil.maskSecretParams(json, SECRET_PARAMS) + " , exception : " + e.getMessage(), e);
        }

        LOGGER.log(Level.SEVERE,"unbilledTransactions::::"+result);
        return result;
    }

    /**
     * Posts a CancelAtEnd action to the store. The passed JSON is modified in place. result stays
     * failure unless the store's result equals success ignoring case. msg, profileid and zId are
     * copied when present, and provisioning is copied only on success.
     */
    public static JSONObject cancelAtEnd(JSONObject json){
        JSONObject result = new JSONObject();
        try{
            result.put("result", FAILURE);
            String url = StoreConf.getPaymentsURL() + "/storeapiunauth";

            // These keys overwrite any action or reason the caller already set.
            json.put("action","CancelAtEnd");
            json.put("reason","ServiceRequest");
            Properties headers = new Properties();
			// Only REMOTE_USER_IP is forwarded as a header here; any other fields, such as
			// signedremoteuserip, reach the store only inside the json body.
			if(json.has("remoteuserip")){
				String remoteUserIp = json.getString("remoteuserip");
				headers.put("REMOTE_USER_IP", remoteUserIp);
            }
            // The json and the signature are URL-encoded into the form body. An empty signature
            // is still sent when none could be fetched.
            String params = String.format(STOREAPIUNAUTH_PARAMS, URLEncoder.encode(json.toString(), "UTF-8"), URLEncoder.encode(StoreIAMUtil.getSecuritySign(), "UTF-8"));
            String responseStr = Connection.post(url, params, headers);
            JSONObject responseJSON = new JSONObject(responseStr);

            // A response without a result key counts as failure.
            String status = responseJSON.has("result") ? responseJSON.getString("result") : FAILURE;

            // org.json's put with a null value removes the key, so absent fields are missing from
            // result rather than present as null.
            result.put("msg", responseJSON.has("msg") ? responseJSON.getString("msg") : null);
            result.put("profileid", responseJSON.has("profileid") ? responseJSON.getString("profileid") : null);
            result.put("zId", responseJSON.has("zId") ? responseJSON.getString("zId") : null);

            if(status.equalsIgnoreCase(SUCCESS)){
                result.put("result", SUCCESS);
                result.put("provisioning", responseJSON.has("provisioning") ? responseJSON.getString("provisioning") : null);
            }
        }
        catch(Exception e){
            LOGGER.log(Level.SEVERE, "Exception while cancelAtEnd():::: json : " + json + " , exception : " + e.getMessage(), e);
        }

        return result;
    }

    /**
     * Same request and result shape as cancelAtEnd, with action ResumeSubscription; the caller's
     * json is modified in place.
     */
    public static JSONObject resumeSubsctiption(JSONObject json){
        JSONObject result = new JSONObject();
        try{
            result.put("result", FAILURE);
            String url = StoreConf.getPaymentsURL() + "/storeapiunauth";
            json.put("action","ResumeSubscription");
            json.put("reason","ServiceRequest");
            Properties headers = new Properties();
			if(json.has("remoteuserip")){
				String remoteUserIp = json.getString("remoteuserip");
				headers.put("REMOTE_USER_IP", remoteUserIp);
            }
            // Builds the same form body as cancelAtEnd; getSecuritySign is called again for every
            // request.
            String params = String.format(STOREAPIUNAUTH_PARAMS, URLEncoder.encode(json.toString(), "UTF-8"), URLEncoder.encode(StoreIAMUtil.getSecuritySign(), "UTF-8"));
            String responseStr = Connection.post(url, params, headers);
            JSONObject responseJSON = new JSONObject(responseStr);
            String status = responseJSON.has("result") ? responseJSON.getString("result") : FAILURE;

            result.put("msg", responseJSON.has("msg") ? responseJSON.getString("msg") : null);
            result.put("profileid", responseJSON.has("profileid") ? responseJSON.getString("profileid") : null);
            result.put("zId", responseJSON.has("zId") ? responseJSON.getString("zId") : null);

            // The comparison ignores case, so SUCCESS or Success from the store also counts.
            if(status.equalsIgnoreCase(SUCCESS)){
                result.put("result", SUCCESS);
                result.put("provisioning", responseJSON.has("provisioning") ? responseJSON.getString("provisioning") : null);
            }
        }
        catch(Exception e){
            LOGGER.log(Level.SEVERE, "Exception while resumeSubsctiption():::: json : " + json + " , exception : " + e.getMessage(), e);
        }

        return result;
    }

    /**
     * Same flow as cancelAtEnd, with the action written as modifySubscription in lower camel case
     * unlike the other two; the caller's json gains action and reason.
     */
    public static JSONObject modifySubscription(JSONObject json){
        JSONObject result = new JSONObject();
        try{
            result.put("result",FAILURE);
            String url = StoreConf.getPaymentsURL() + "/storeapiunauth";
            json.put("action","modifySubscription");
            json.put("reason","ServiceRequest");
            Properties headers = new Properties();
			if(json.has("remoteuserip")){
				String remoteUserIp = json.getString("remoteuserip");
				headers.put("REMOTE_USER_IP", remoteUserIp);
            }
            String params = String.format(STOREAPIUNAUTH_PARAMS, URLEncoder.encode(json.toString(), "UTF-8"), URLEncoder.encode(StoreIAMUtil.getSecuritySign(), "UTF-8"));
            String responseStr = Connection.post(url, params, headers);
            JSONObject responseJSON = new JSONObject(responseStr);
            String status = responseJSON.has("result")? responseJSON.getString("result") : FAILURE;

            result.put("msg", responseJSON.has("msg") ? responseJSON.getString("msg") : null);
            result.put("profileid", responseJSON.has("profileid") ? responseJSON.getString("profileid") : null);
            result.put("zId", responseJSON.has("zId") ? responseJSON.getString("zId") : null);

            if(status.equalsIgnoreCase(SUCCESS)){
                result.put("result", SUCCESS);
                result.put("provisioning", responseJSON.has("provisioning") ? responseJSON.getString("provisioning") : null);
            }
        }
        catch(Exception e){
            LOGGER.log(Level.SEVERE, "Exception while modifySubscription():::: json : " + json + " , exception : " + e.getMessage(), e);
        }

        return result;
    }

}
