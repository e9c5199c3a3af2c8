/*
 * Static helpers that turn store operations (trials, customers, subscriptions, orders, estimates,
 * credits, org ownership, data erasure and cancellations) into HTTP calls against the base URL
 * from StoreConf.getPaymentsURL(), then parse the reply into a JSONObject. Each call fills one of
 * the private query templates with String.format, always adding the signature from
 * StoreIAMUtil.getSecuritySign() and often the ticket from StoreIAMUtil.getCurrentTicket(), and
 * sends it with Connection.post or Connection.getData. Client IP, signed IP and user-agent values
 * found in the input JSON are copied into request headers. Methods returning JSONObject seed the
 * result as a failure, catch every exception and log it, so callers always get an object back.
 */
package com.zoho.store.util;

import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.Service;
import com.adventnet.iam.ServiceAPI;
import com.zoho.store.StoreConf;
import com.zoho.store.bean.MailIAMBean;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * All members are static except getEmbargoedCountries, which needs a StoreAPI instance; the class
 * keeps no mutable state, so the static methods can be called in any order.
 */
public class StoreAPI {


    /**
     * Query-string templates, one per endpoint, filled positionally by String.format, so the order
     * of the %s markers must match the argument order at each call site. String.format does no
     * escaping. Callers that URL-encode the JSON do it before formatting; the trial, plan,
     * one-time-payment, data-erasure, unbilled and org-details paths insert json.toString() as it
     * is.
     */
    private static final String TRIAL_PARAMS = "trialjson=%s&iscsignature=%s";//No I18N
    /**
     * The customer JSON put into this template is URL-encoded by addCustomer before formatting.
     */
    private static final String ADDCUSTOMER_PARAMS = "customerjson=%s&ticket=%s&iscsignature=%s";//No I18N
    /**
     * Used by both updateOrgDetails overloads; the json slot gets the org JSON without URL
     * encoding, although companyname inside it is encoded first.
     */
    private static final String UPDATEORGDETAILS_PARAMS = "action=setowner&customid=%s&serviceid=%s&json=%s&ticket=%s&iscsignature=%s";//No I18N
    /**
     * zuid is a long and fills a %s slot, so String.format renders it in decimal, e.g. 12345
     * becomes "zuid=12345".
     */
    private static final String SUPPORTEDCURRENCIES_PARAMS = "action=supportedCurrencies&customid=%s&serviceid=%s&zuid=%s&ipaddress=%s&ticket=%s&iscsignature=%s";//No I18N
    /**
     * Shared by syncPaymentsData; customid and serviceid are inserted as the caller passes them.
     */
    private static final String SYNCLICENSE_PARAMS = "action=synclicense&customid=%s&serviceid=%s&ticket=%s&iscsignature=%s";//No I18N
    /**
     * The only template with just a custom id and a signature and no ticket.
     */
    private static final String RECRUITMIGRATION_PARAMS = "customid=%s&iscsignature=%s";//No I18N
    /**
     * Used by populateSubscription; success for this endpoint is judged from a numeric id in the
     * reply, not from a result field.
     */
    private static final String PLANSELECT_PARAMS = "action=getsubscriptionkey&subscriptionjson=%s&iscsignature=%s";//No I18N
    /**
     * Used by chargeOneTime, whose reply is returned unchanged to the caller.
     */
    private static final String OTP_PARAMS = "action=onetimepayment&subscriptionjson=%s&iscsignature=%s";//No I18N
    /**
     * Several REST templates share this JSONString/ticket/signature shape; they are kept as
     * separate constants per endpoint.
     */
    private static final String GET_LICENSE_PARAMS = "JSONString=%s&ticket=%s&iscsignature=%s";//No I18N
    private static final String PURCHASE_PARAMS = "JSONString=%s&ticket=%s&iscsignature=%s";//No I18N
    private static final String GET_ESTIMATE_PARAMS = "JSONString=%s&ticket=%s&iscsignature=%s";//No I18N
    private static final String RAZORPAY_PARAMS = "JSONString=%s&ticket=%s&iscsignature=%s";//No I18N
    private static final String CHANGE_ORG_PARAMS = "JSONString=%s&ticket=%s&iscsignature=%s";//No I18N
    private static final String REVERT_ORG_PARAMS = "JSONString=%s&ticket=%s&iscsignature=%s";//No I18N
    /**
     * Carries only a signature; getEmbargoedCountries appends it to the URL for a GET.
     */
    private static final String EMBARGO_COUNTRY = "iscsignature=%s";//No I18N
    /**
     * Used by dataErasure; the caller's JSON goes in the json slot after an action key is added to
     * it.
     */
    private static final String DATAERASURE_PARAMS = "json=%s&iscsignature=%s";//No I18N
    /**
     * Unlike most REST templates this one carries no ticket, only the JSON and the signature.
     */
    private static final String UNBILLED_TRANSACTION_UPDATE_PARAMS = "JSONString=%s&iscsignature=%s";//No I18N
    /**
     * updatetoservice is a boolean in cancelSubscription, so String.format renders it as "true" or
     * "false".
     */
    private static final String CANCELPROFILEDETAILS_PARAMS = "action=cancelprofile&customid=%s&serviceid=%s&requestserviceid=%s&updatetoservice=%s&ticket=%s&iscsignature=%s";   //No I18N
    /**
     * Used by getPartner with a service id and a signature, no ticket.
     */
    private static final String GETPARTNER_PARAMS = "action=serviceOwnedPartner&serviceid=%s&iscsignature=%s";//No I18N
    /**
     * Template of the deprecated no-argument getUserCredits; it sends only the ticket.
     */
    private static final String GETCREDITS_PARAMS = "hidMode=getUserCredits&ticket=%s";//No I18N
    /**
     * include_eligible_credits is formatted from a boolean, so it reads "true" or "false";
     * serviceid falls back to "-1" when the caller gives none.
     */
    private static final String GETCREDITS_EXTRAPARAMS = "hidMode=getUserCredits&ticket=%s&serviceid=%s&include_eligible_credits=%s";//No I18N
    private static final String GET_LICENSEDETAILS_PARAMS = "JSONString=%s&ticket=%s&iscsignature=%s";//No I18N
    /**
     * Used by storeApiHandler for POST, where only ticket and signature go in the URL and the
     * payload goes in the request body.
     */
    private static final String AUTHENTICATION_PARAMS = "ticket=%s&iscsignature=%s";   //No I18N
    /**
     * Used by storeApiHandler for GET, where the action and the URL-encoded JSON both travel in
     * the query string.
     */
    private static final String STOREAPIHANDLER_GET_PARAMS = "action=%s&json=%s&ticket=%s&iscsignature=%s";//No I18N
    
    /**
     * Key lists handed to StoreIAMUtil.maskSecretParams when a JSON is written to the log, and in
     * enableTrial to StoreIAMUtil.removeSecretParams before sending; each method picks the list
     * matching the fields its endpoint carries.
     */
    public static final String[] CHARGEONETIME_SECRET_PARAMS = new String[]{"zuid","reason"}; //No I18N
    /**
     * Applied to the storeApiHandler result before logging; it names response fields such as
     * pricing, rendering and gateway data.
     */
    public static final String[] STOREAPIHANDLER_SECRET_PARAMS = new String[]{"ccDetails","pricing","i18n","renderingJSON","plansJSON","errorConfig","taxConfig","taxFieldsJSON","gatewayMapping","paymentGatewayJSON","countryJSON","statesJSON","rsa","tpwidget_api_key","conversionFactor","securityKey","currencyJSON","tax_rates","customPriceJson","serviceJSON"}; //No I18N
    /**
     * Covers both response fields and the client IP and user-agent fields; getLicense applies it
     * to the request JSON and to the result.
     */
    public static final String[] GETLICENSE_SECRET_PARAMS = new String[]{"pricing","i18n","renderingJSON","plansJSON","errorConfig","taxConfig","taxFieldsJSON","gatewayMapping","paymentGatewayJSON","countryJSON","statesJSON","rsa","tpwidget_api_key","conversionFactor","securityKey","currencyJSON","tax_rates","customPriceJson","serviceJSON","signedremoteuserip","remoteuserip","useragent"}; //No I18N
    public static final String[] GETESTIMATE_SECRET_PARAMS = new String[]{"signedremoteuserip","remoteuserip","useragent"}; //No I18N
    public static final String[] RAZORPAY_SECRET_PARAMS = new String[]{}; //No I18N
    public static final String[] PLACEORDER_SECRET_PARAMS = new String[]{"ccDetails","signedremoteuserip","remoteuserip","useragent"}; //No I18N
    /**
     * Used when addCustomer logs a failure; it lists contact and address fields of the customer
     * JSON.
     */
    public static final String[] ADDCUSTOMER_SECRET_PARAMS = new String[]{"email","company","street","address","phone","fax","zipcode","signedremoteuserip"};    //No I18N
    /**
     * The default list used by most methods when logging the request JSON; addCustomer also passes
     * it to removeSecretParams.
     */
    public static final String[] SECRET_PARAMS = new String[]{"signedremoteuserip","remoteuserip","emailid","useragent","zuid"}; //No I18N
    /**
     * Names the three keys that the methods copy from JSON into request headers; enableTrial
     * passes it to removeSecretParams after the IP has been read.
     */
    public static final String[] HEADER_SECRET_PARAMS = new String[]{"signedremoteuserip","remoteuserip","useragent"}; //No I18N
    public static final String[] GETLICENSEDETAILS_SECRET_PARAMS = new String[]{}; //No I18N
    
    private static final Logger LOGGER = Logger.getLogger(StoreAPI.class.getName());

    /**
     * Value of the "result" field; replies are compared with equalsIgnoreCase, so "Success" or
     * "SUCCESS" also count as success.
     */
    public static final String SUCCESS = "success";//No I18N
    public static final String FAILURE = "failure";//No I18N
    /**
     * Compared with the input JSON's "source" in placeOrder; only SOURCE_API changes the endpoint,
     * so SOURCE_WIDGET or any other value keeps the default path.
     */
    public static final String SOURCE_WIDGET = "widget";//No I18N
    public static final String SOURCE_API = "api";//No I18N
    /**
     * Key read from the JSON returned by the configured MailIAMBean in getWebUrl.
     */
    public static final String WEBURL = "weburl";//No I18N
    
    /**
     * Placed in the "code" field of the default unbilledTransaction result, which is the only
     * method here that reports failure through a code and message instead of "result".
     */
    private static final int FAILURECODE = 500;

    /**
     * Starts a trial by posting the caller's JSON, with action set to NewTrial, to the
     * unauthenticated store endpoint. The result always has result, and on success may also carry
     * provisioning, planid and expirydate copied from the reply. The caller's JSONObject is
     * changed in place by the added action key.
     */
    public static JSONObject enableTrial(JSONObject json) {

        JSONObject result = new JSONObject();
        try {

            // Seeded first so that any exception below leaves a failure result.
            result.put("result", FAILURE);
            String url = StoreConf.getPaymentsURL()+"/storeapiunauth";
            // Adds the key to the caller's own object, so the caller sees action=NewTrial
            // afterwards.
            json.put("action", "NewTrial");//No I18N
            // org.json getString throws when the key is missing, so a JSON without remoteuserip
            // ends in the catch block and returns only result=failure, without any request.
            String remoteUserIp = json.getString("remoteuserip");

            Properties headers = new Properties();
            headers.put("REMOTE_USER_IP", remoteUserIp);
            // Runs after remoteuserip has been read into the header; with the order swapped, the
            // getString above would not find the key.
            StoreIAMUtil.removeSecretParams(json, HEADER_SECRET_PARAMS);
            // The JSON is inserted without URL encoding; the signature is taken fresh for each
            // call.
            String trialParams = String.format(TRIAL_PARAMS, json.toString(), StoreIAMUtil.getSecuritySign());

            if(headers.containsKey("signedremoteuserip")){//No I18N
                headers.remove("signedremoteuserip");//No I18N
            }
            if(headers.containsKey("useragent")){//No I18N
                headers.remove("useragent");//No I18N
            }
            
            LOGGER.log(Level.INFO,"\nRequest made to store : url : {0}", new Object[]{url});
            String responseStr = Connection.post(url, trialParams, headers);
            LOGGER.log(Level.INFO,"\nResponse string received from store : {0}",new Object[]{responseStr});

            JSONObject responseJSON = new JSONObject(responseStr);
            // A reply without a result field is treated as a failure, but msg, profileid and zId
            // are still copied below.
            String status = (responseJSON.has("result")) ? responseJSON.getString("result") : FAILURE;//No I18N

            // Putting null through org.json removes or skips the key, so an absent msg leaves no
            // msg key in the result instead of a null value.
            result.put("msg", (responseJSON.has("msg")) ? responseJSON.getString("msg") : null);//No I18N
            result.put("profileid", (responseJSON.has("profileid")) ? responseJSON.getString("profileid") : null);//No I18N
            result.put("zId", (responseJSON.has("zId")) ? responseJSON.getString("zId") : null);//No I18N

            // Case-insensitive match; e.g. a reply {"result":"SUCCESS","planid":"p1"} gives
            // result=success and planid=p1, and provisioning and expirydate are left out when the
            // reply lacks them.
            if (status.equalsIgnoreCase(SUCCESS)) {
                result.put("result", SUCCESS);//No I18N
                result.put("provisioning", (responseJSON.has("provisioning")) ? responseJSON.getString("provisioning") : null);//No I18N
                result.put("planid", (responseJSON.has("planid")) ? responseJSON.getString("planid") : null);//No I18N
                // expirydate is read as a long, so a non-numeric value throws, is caught, and
                // discards the whole call; the result already holds msg and the other copied
                // fields, with result still failure.
                result.put("expirydate", (responseJSON.has("expirydate")) ? responseJSON.getLong("expirydate") : null);//No I18N
            }

        } catch (Exception e) {
            // A parse failure of a non-JSON reply lands here as well, after the request has
            // already been sent.
            LOGGER.log(Level.SEVERE, "Exception while pushing trial to Payments enableTrial()::::::::" + e.getMessage(), e);
        }
        return result;
    }

    /**
     * @deprecated use getUserCredits(JSONObject params)
     */
    @Deprecated
    public static JSONObject getUserCredits() {
        // Deprecated form: sends only the current ticket and passes null as headers, so no client
        // IP or user agent is forwarded.
        JSONObject result = new JSONObject();
        try {
            result.put("result", FAILURE);
            String url = StoreConf.getPaymentsURL()+"/CreditsApi.do";
            String getCreditParams = String.format(GETCREDITS_PARAMS, StoreIAMUtil.getCurrentTicket());
            String responseStr = Connection.getData(url+"?"+getCreditParams, null);
            // The reply replaces the seeded object entirely; if parsing fails, the caller keeps
            // the failure seed.
            result = new JSONObject(responseStr);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while getUserCredits()::::::::" + e.getMessage(), e);
        }
        return result;
    }
    /**
     * Fetches the current user's credits with a GET whose query carries ticket, service id and the
     * eligible-credits flag, forwarding client details from params as headers. params may be null,
     * in which case serviceid is "-1", the flag is false and no headers are set.
     */
    public static JSONObject getUserCredits(JSONObject params) {
        
        JSONObject result = new JSONObject();
        try {
            result.put("result", FAILURE);// No I18N
            String url = StoreConf.getPaymentsURL()+"/CreditsApi.do";
            // Default "-1" is used both for a null params and for a params without serviceid.
            String serviceId = params != null && params.has("serviceid")?params.getString("serviceid"):"-1";// No I18N
            // getBoolean accepts a boolean or the strings "true"/"false"; any other value throws
            // and the method returns the failure seed.
            boolean include_eligible_credits = params != null && params.has("include_eligible_credits")?params.getBoolean("include_eligible_credits"):false;// No I18N
            Properties headers = new Properties();

            // Each header is added only when its value is non-empty, so an empty string in params
            // is the same as leaving the key out.
            if (params != null) {
                String remoteUserIp = (params.has("remoteuserip")) ? params.getString("remoteuserip") : "";// No I18N;
                String signedremoteUserIp = (params.has("signedremoteuserip")) ? params.getString("signedremoteuserip") : "";// No I18N;
                String userAgent = (params.has("useragent")) ? params.getString("useragent") : "";// No I18N;
                if (!remoteUserIp.equals("")) {
                    headers.put("REMOTE_USER_IP", remoteUserIp);
                }
                if (!signedremoteUserIp.equals("")) {
                    headers.put("Z-SIGNED_REMOTE_USER_IP", signedremoteUserIp);
                }
                if (!userAgent.equals("")) {
                    headers.put("Z-UserAgent", userAgent);
                }
            }
            // e.g. params {"serviceid":"42"} yields serviceid=42&include_eligible_credits=false
            // after the ticket.
            String getCreditParams = String.format(GETCREDITS_EXTRAPARAMS, StoreIAMUtil.getCurrentTicket(),serviceId,include_eligible_credits);
            String responseStr = Connection.getData(url + "?" + getCreditParams, headers);// No i18N
            // The parsed reply is returned as is, so its fields depend on the endpoint and not on
            // the seed.
            result = new JSONObject(responseStr);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while getUserCredits()::::::::" + e.getMessage(), e);
        }
        return result;
    }

    
    /**
     * Asks the store for a subscription key for the caller's subscription JSON. remoteuserip is
     * required; without it getString throws before any request and the failure seed is returned.
     */
    public static JSONObject populateSubscription(JSONObject json) {
        JSONObject result = new JSONObject();
        try {
            result.put("result", FAILURE);
            String url = StoreConf.getPaymentsURL()+"/storeapiunauth";
            String remoteUserIp = json.getString("remoteuserip");
            Properties headers = new Properties();
            headers.put("REMOTE_USER_IP", remoteUserIp);
            // Unlike enableTrial, nothing is removed from the JSON first, so client fields in json
            // go into the body as well as the header.
            String planSelectParams = String.format(PLANSELECT_PARAMS, json.toString(), StoreIAMUtil.getSecuritySign());
            String responseStr = Connection.post(url, planSelectParams, headers);

            JSONObject responseJSON = new JSONObject(responseStr);
            LOGGER.log(Level.INFO, "responseJSON :::::: {0}", new Object[]{responseJSON});
            // Success is decided from the id alone: a reply {"id":17} counts as success, while
            // {"id":0}, {"id":-3} or a reply without id count as failure; a result field in the
            // reply is not consulted.
            String status = (responseJSON.has("id")) ? (responseJSON.getLong("id") > 0) ? SUCCESS : FAILURE : FAILURE;

            if (status.equalsIgnoreCase(SUCCESS)) {
                result.put("result", SUCCESS);//No I18N
                // The id is returned as a string, e.g. 17 becomes "17"; the "-1" branch cannot be
                // reached here because success already required an id.
                result.put("id", (responseJSON.has("id")) ? String.valueOf(responseJSON.getLong("id")) : "-1");//No I18N
            }
        } catch (Exception e) {
            // The JSON is passed through maskSecretParams before it is written to the log.
            LOGGER.log(Level.SEVERE, "Exception while populate subscription in Store populateSubscription()::::" + StoreIAMUtil.maskSecretParams(json, SECRET_PARAMS) + "::::" + e.getMessage(), e);
        }
        return result;
    }

    /**
     * Extends a trial with action extendtrial. The headers object stays empty, so no client IP is
     * forwarded and remoteuserip is not required, unlike enableTrial and cancelTrial.
     */
    public static JSONObject extendTrial(JSONObject json) {
        JSONObject result = new JSONObject();

        try {
            result.put("result", FAILURE);
            String url = StoreConf.getPaymentsURL()+"/storeapiunauth";
            json.put("action", "extendtrial");//No I18N
            Properties headers = new Properties();
            // Reuses the trial template, so the endpoint tells the actions apart only by the
            // action key added just above.
            String trialParams = String.format(TRIAL_PARAMS, json.toString(), StoreIAMUtil.getSecuritySign());

            String responseStr = Connection.post(url, trialParams, headers);
            JSONObject responseJSON = new JSONObject(responseStr);

            // The same result handling as enableTrial: msg, profileid and zId are copied whatever
            // the status, and the rest only on success.
            String status = (responseJSON.has("result")) ? responseJSON.getString("result") : FAILURE;//No I18N

            result.put("msg", (responseJSON.has("msg")) ? responseJSON.getString("msg") : null);//No I18N
            result.put("profileid", (responseJSON.has("profileid")) ? responseJSON.getString("profileid") : null);//No I18N
            result.put("zId", (responseJSON.has("zId")) ? responseJSON.getString("zId") : null);//No I18N

            if (status.equalsIgnoreCase(SUCCESS)) {
                result.put("result", SUCCESS);//No I18N
                result.put("provisioning", (responseJSON.has("provisioning")) ? responseJSON.getString("provisioning") : null);//No I18N
                result.put("planid", (responseJSON.has("planid")) ? responseJSON.getString("planid") : null);//No I18N
                result.put("expirydate", (responseJSON.has("expirydate")) ? responseJSON.getLong("expirydate") : null);//No I18N
            }

        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while pushing trial to Payments enableTrial()::::" + StoreIAMUtil.maskSecretParams(json, SECRET_PARAMS) + "::::" + e.getMessage(), e);
        }
        return result;
    }

    /**
     * Cancels a trial by adding action CancelTrial and reason ServiceRequest to the caller's JSON;
     * a reason supplied by the caller is overwritten. remoteuserip must be present or the call
     * fails before sending.
     */
    public static JSONObject cancelTrial(JSONObject json) {
        JSONObject result = new JSONObject();

        try {
            result.put("result", FAILURE);
            String url = StoreConf.getPaymentsURL()+"/storeapiunauth";
            json.put("action", "CancelTrial");//No I18N
            json.put("reason", "ServiceRequest");//No I18N
            String remoteUserIp = json.getString("remoteuserip");
            Properties headers = new Properties();
            headers.put("REMOTE_USER_IP", remoteUserIp);
            String trialParams = String.format(TRIAL_PARAMS, json.toString(), StoreIAMUtil.getSecuritySign());

            String responseStr = Connection.post(url, trialParams, headers);
            JSONObject responseJSON = new JSONObject(responseStr);

            String status = (responseJSON.has("result")) ? responseJSON.getString("result") : FAILURE;//No I18N

            result.put("msg", (responseJSON.has("msg")) ? responseJSON.getString("msg") : null);//No I18N
            result.put("profileid", (responseJSON.has("profileid")) ? responseJSON.getString("profileid") : null);//No I18N
            result.put("zId", (responseJSON.has("zId")) ? responseJSON.getString("zId") : null);//No I18N

            // On success only provisioning is added; planid and expirydate are not copied for a
            // cancellation.
            if (status.equalsIgnoreCase(SUCCESS)) {
                result.put("result", SUCCESS);//No I18N
                result.put("provisioning", (responseJSON.has("provisioning")) ? responseJSON.getString("provisioning") : null);//No I18N
            }

        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while cancelling trial to Payments via cancelTrial()::::" + StoreIAMUtil.maskSecretParams(json, SECRET_PARAMS) + "::::" + e.getMessage(), e);
        }
        return result;
    }

    /**
     * Sets the owner of a custom id for a service from separate values; companyname and admin_zuid
     * are optional, primary_zuid is always sent.
     */
    public static JSONObject updateOrgDetails(String customid, String serviceid, String primary_zuid, String companyname, String[] admin_zuid) {
        JSONObject result = new JSONObject();
        JSONObject json = new JSONObject();

        try {
            result.put("result", FAILURE);
            String url = StoreConf.getPaymentsURL()+"/storeapiunauth";
            // Joins the admin ids with commas; a null array gives null and the admin_zuid key is
            // then omitted.
            String admins = convertStringArrtoString(admin_zuid);
            if (companyname != null) {
                // The company name is URL-encoded inside the JSON, while the JSON itself goes into
                // the query unencoded.
                json.put("companyname", URLEncoder.encode(companyname, "UTF-8"));//No I18N
            }
            // org.json drops a null value, so a null primary_zuid means the key is absent from the
            // sent JSON.
            json.put("primary_zuid", primary_zuid);//No I18N
            if (admins != null) {
                json.put("admin_zuid", admins);//No I18N
            }
            String updateOrgDetParams = String.format(UPDATEORGDETAILS_PARAMS, customid, serviceid, json.toString(), StoreIAMUtil.getCurrentTicket(), StoreIAMUtil.getSecuritySign());

            // No headers are sent; this endpoint gets the ticket and signature in the body only.
            String responseStr = Connection.post(url, updateOrgDetParams, null);
            JSONObject responseJSON = new JSONObject(responseStr);

            // Unlike the trial methods, the reply's status is copied as it is, so a value other
            // than success or failure reaches the caller unchanged.
            String status = (responseJSON.has("result")) ? responseJSON.getString("result") : FAILURE;//No I18N
            result.put("result", status);//No I18N
            result.put("msg", (responseJSON.has("msg")) ? responseJSON.getString("msg") : null);//No I18N
            result.put("profileid", (responseJSON.has("profileid")) ? responseJSON.getString("profileid") : null);//No I18N
            result.put("companyname_result", (responseJSON.has("companyname_result")) ? responseJSON.getString("companyname_result") : null);//No I18N
            result.put("primaryzuid_result", (responseJSON.has("primaryzuid_result")) ? responseJSON.getString("primaryzuid_result") : null);//No I18N
            result.put("adminzuid_result", (responseJSON.has("adminzuid_result")) ? responseJSON.getString("adminzuid_result") : null);//No I18N

        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "update org details to Payments updateOrgDetails()::::, customid : " + customid + " , serviceid : " + serviceid + " , msg : " + e.getMessage(), e);
        }
        // Logged on every path, including failures, after the catch block.
        LOGGER.log(Level.INFO, "update org details result:::: {0}", new Object[]{result});
        return result;
    }

    /**
     * Asks the store which currencies apply to a custom id, service, user and IP address. The
     * reply's message field is stored as msg in the result, and supportedCurrencies is read as a
     * JSON array.
     */
    public static JSONObject supportedCurrencies(String customid, String serviceid, long zuid, String ipAddress) {

        JSONObject result = new JSONObject();
        JSONObject json = new JSONObject();
        try {
            result.put("result", FAILURE);
            String url = StoreConf.getPaymentsURL()+"/storeapiunauth";
            String params = String.format(SUPPORTEDCURRENCIES_PARAMS, customid, serviceid, zuid, ipAddress, StoreIAMUtil.getCurrentTicket(), StoreIAMUtil.getSecuritySign());

            String responseStr = Connection.post(url, params, null);
            JSONObject responseJSON = new JSONObject(responseStr);

            String status = (responseJSON.has("result")) ? responseJSON.getString("result") : FAILURE;//No I18N
            result.put("result", status);//No I18N
            result.put("msg", (responseJSON.has("message")) ? responseJSON.getString("message") : null);//No I18N
            // getJSONArray throws if supportedCurrencies is not an array; the exception is caught
            // and the result keeps result and msg already set just above.
            result.put("supportedCurrencies", (responseJSON.has("supportedCurrencies")) ? responseJSON.getJSONArray("supportedCurrencies") : null);//No I18N

        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "supportedCurrencies()::::, customid : " + customid + " , serviceid : " + serviceid + " , msg : " + e.getMessage(), e);
        }
        LOGGER.log(Level.INFO, "supportedCurrencies result:::: {0}", new Object[]{result});
        return result;
    }

    /**
     * Registers a customer through the customer API. Client IP, signed IP and user agent are moved
     * from the JSON into headers, and the JSON is then sent URL-encoded with ticket and signature;
     * remoteuserip is required.
     */
    public static JSONObject addCustomer(JSONObject json) {
        JSONObject result = new JSONObject();

        try {
            result.put("result", FAILURE);
            String url = StoreConf.getPaymentsURL()+"/customerapi";
            json.put("action", "addCustomer");//No I18N
            String remoteUserIp = json.getString("remoteuserip");

            Properties headers = new Properties();
            headers.put("REMOTE_USER_IP", remoteUserIp);
            // Read before removeSecretParams runs below, which is why header extraction has to
            // come first.
            String signedremoteUserIp = json.has("signedremoteuserip")?json.getString("signedremoteuserip"):""; // No I18N
            String userAgent = json.has("useragent")?json.getString("useragent"):"";                             // No I18N
            if(!signedremoteUserIp.equals("")) {    // No I18N
                headers.put("Z-SIGNED_REMOTE_USER_IP",signedremoteUserIp);  // No I18N
            }
            if(!userAgent.equals("")) {
                headers.put("Z-UserAgent",userAgent);   // No I18N
            }
            // Called with SECRET_PARAMS, the same key list used when other methods log their
            // request JSON.
            StoreIAMUtil.removeSecretParams(json, SECRET_PARAMS);
            String customerParams = String.format(ADDCUSTOMER_PARAMS, URLEncoder.encode(json.toString(), "UTF-8"), StoreIAMUtil.getCurrentTicket(), StoreIAMUtil.getSecuritySign());

            String responseStr = Connection.post(url, customerParams, headers);

            JSONObject responseJSON = new JSONObject(responseStr);

            String status = (responseJSON.has("result")) ? responseJSON.getString("result") : FAILURE;//No I18N

            result.put("msg", (responseJSON.has("msg")) ? responseJSON.getString("msg") : null);//No I18N
            // profileid is copied whether or not the status is success.
            result.put("profileid", (responseJSON.has("profileid")) ? responseJSON.getString("profileid") : null);//No I18N

            if (status.equalsIgnoreCase(SUCCESS)) {
                result.put("result", SUCCESS);//No I18N
            }

        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while pushing addcustomer to Payments ()::::" + StoreIAMUtil.maskSecretParams(json, ADDCUSTOMER_SECRET_PARAMS) + "::::" + e.getMessage(), e);
        }
        return result;
    }

    /**
     * Triggers a migration for one custom id, signed but without a ticket or headers. Only a
     * reason field is copied from the reply, plus result=success when the store reports it.
     */
    public static JSONObject recruitMigration(String customId) {
        JSONObject result = new JSONObject();

        try {
            result.put("result", FAILURE);
            String url = StoreConf.getPaymentsURL()+"/recruitmigration";
            String recruitParams = String.format(RECRUITMIGRATION_PARAMS, customId, StoreIAMUtil.getSecuritySign());

            String responseStr = Connection.post(url, recruitParams, null);
            JSONObject responseJSON = new JSONObject(responseStr);

            String status = (responseJSON.has("result")) ? responseJSON.getString("result") : FAILURE;//No I18N

            result.put("reason", (responseJSON.has("reason")) ? responseJSON.getString("reason") : null);//No I18N

            if (status.equalsIgnoreCase(SUCCESS)) {
                result.put("result", SUCCESS);//No I18N
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while pushing recruitMigration to Payments ()::::" + customId + "::::" + e.getMessage(), e);
        }
        return result;
    }

    /**
     * Joins array elements with commas without trimming or de-duplicating: ["11","22"] becomes
     * "11,22", an empty array becomes "" (not null), and a null element is appended as "null".
     * Only a null array yields null.
     */
    private static String convertStringArrtoString(String[] values) {
        if (values != null) {

            StringBuilder sb = new StringBuilder();
            for (String val : values) {
                // The comma is added before every element except the first, which avoids a
                // trailing separator.
                if (sb.length() > 0) {
                    sb.append(',');
                }
                sb.append(val);
            }
            return sb.toString();
        }
        return null;
    }

    /**
     * Looks up the web URL of a service by name. It returns "" on any exception and when the
     * configured bean's reply lacks weburl, but null when the IAM service list has no service of
     * that name.
     */
    public static String getWebUrl(String serviceName) {
        try {
            // When a MailIAMBean class name is configured, that path is used exclusively and the
            // IAM service list is never consulted.
            if(StoreConf.getMailIAMImpl() != null){
                // A new instance is created by reflection on every call through its no-argument
                // constructor; a missing class or a class not implementing MailIAMBean throws and
                // ends in the catch, returning "".
                MailIAMBean mailiamBean = (MailIAMBean) Class.forName(StoreConf.getMailIAMImpl()).newInstance();
                JSONObject serviceObj = mailiamBean.getWebUrl(serviceName);
                return serviceObj.has(WEBURL) ? serviceObj.getString(WEBURL) :"";
            }
            // The whole service list is copied into a map on each call; if two services share a
            // name, the later one in list order wins.
            HashMap<String, String> hMap = new HashMap<>();
            ServiceAPI serapi = IAMProxy.getInstance().getServiceAPI();
            ArrayList<Service> services = serapi.getAllServicesByOrder();
            for (Service service : services) {
                hMap.put(service.getServiceName(), service.getWebUrl());
            }
            return hMap.get(serviceName);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while fetching payments URL ::::" + serviceName + "::::" + e.getMessage(), e);
            return "";
        }
    }

    /**
     * Requests a one-time payment for the caller's subscription JSON and returns the store's reply
     * unchanged. No headers and no ticket are sent.
     */
    public static JSONObject chargeOneTime(JSONObject json) {
        JSONObject result = new JSONObject();

        try {
            result.put("result", FAILURE);
            String url = StoreConf.getPaymentsURL()+"/storeapiunauth";
            String otpParams = String.format(OTP_PARAMS, json.toString(), StoreIAMUtil.getSecuritySign());

            String responseStr = Connection.post(url, otpParams, null);

            // The seeded failure object is replaced by the parsed reply, so success detection is
            // left to the caller.
            result = new JSONObject(responseStr);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while pushing trial to Payments enableTrial()::::" + StoreIAMUtil.maskSecretParams(json, CHARGEONETIME_SECRET_PARAMS) + "::::" + e.getMessage(), e);
        }
        return result;
    }

    /**
     * Asks the store to sync license data for a custom id and service. An empty or null reply is
     * not parsed, so the result then stays result=failure without msg.
     */
    public static JSONObject syncPaymentsData( String customid,String serviceid) {
        JSONObject result = new JSONObject();
        try {
            result.put("result", FAILURE);//No I18N
            String url = StoreConf.getPaymentsURL()+"/storeapiunauth";
            String params = String.format(SYNCLICENSE_PARAMS, customid,serviceid,StoreIAMUtil.getCurrentTicket(), StoreIAMUtil.getSecuritySign());

            String responseStr = Connection.post(url, params, null);

            // Guards the JSONObject constructor, which would throw on an empty string; this path
            // returns failure without an exception log.
            if (responseStr != null && !(responseStr.equals(""))) {
                JSONObject responseJSON = new JSONObject(responseStr);
                String status = (responseJSON.has("result")) ? responseJSON.getString("result") : FAILURE;//No I18N
                result.put("result", status);//No I18N
                result.put("msg", (responseJSON.has("msg")) ? responseJSON.getString("msg") : null);//No I18N
            }

        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "syncPaymentsData(), customid : " + customid + " , serviceid : " + serviceid + " , exception : " + e.getMessage(), e);
        }
        LOGGER.log(Level.INFO, "syncPaymentsData(), result:::: {0}", new Object[]{result});
        return result;
    }


    /**
     * Reads subscription or license data with a GET to the subscription REST path; the URL-encoded
     * JSON, ticket and signature all go in the query string. Client IP, signed IP and user agent
     * are sent as headers when present.
     */
    public static JSONObject getLicense(JSONObject json) {
        JSONObject result = new JSONObject();
        try {

            result.put("result", FAILURE);
            String url = StoreConf.getPaymentsURL()+"/restapi/private/v1/json/subscription";
            // Encoded because the JSON is placed in a URL query; with raw braces, quotes or
            // ampersands the query would not parse as intended.
            String encodedJSON = URLEncoder.encode(json.toString(), "UTF-8");           //No I18N
            String getLicenseParams = String.format(GET_LICENSE_PARAMS, encodedJSON, StoreIAMUtil.getCurrentTicket(), StoreIAMUtil.getSecuritySign());

            LOGGER.log(Level.INFO, ":::: getLicense()::::, url : {0}, json : {1}", new Object[]{url, StoreIAMUtil.maskSecretParams(json, GETLICENSE_SECRET_PARAMS)});

            Properties headers = new Properties();

            // remoteuserip is optional here, unlike the trial methods, which require it.
            if (json.has("remoteuserip")) { //No I18N
                String remoteUserIp = json.getString("remoteuserip");
                headers.put("REMOTE_USER_IP", remoteUserIp);
            }
            // An empty string is treated the same as an absent key, and in either case no header
            // is added.
            String signedremoteUserIp = json.has("signedremoteuserip")?json.getString("signedremoteuserip"):""; // No I18N
            String userAgent = json.has("useragent")?json.getString("useragent"):"";                            // No I18N
            if(!signedremoteUserIp.equals("")) {    // No I18N
                headers.put("Z-SIGNED_REMOTE_USER_IP",signedremoteUserIp);  // No I18N
            }
            if(!userAgent.equals("")) {
                headers.put("Z-UserAgent",userAgent);   // No I18N
            }

            String responseStr = Connection.getData(url+"?"+getLicenseParams, headers);
            result = new JSONObject(responseStr);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, ":::: getLicense()::::, json : " + StoreIAMUtil.maskSecretParams(json, GETLICENSE_SECRET_PARAMS) + " , exception : " + e.getMessage(), e);
        }
        // The result is masked with the same list as the request, since the reply may carry
        // pricing or gateway configuration.
        LOGGER.log(Level.INFO, "getLicense:::: {0}", new Object[]{StoreIAMUtil.maskSecretParams(result, GETLICENSE_SECRET_PARAMS)});
        return result;
    }

    /**
     * Places an order through the subscription REST path with a POST, or through the API
     * subscription path when the JSON's source is "api". The json must contain source; without it
     * getString throws and the failure seed is returned.
     */
    public static JSONObject placeOrder(JSONObject json) {
        JSONObject result = new JSONObject();
        try {
            result.put("result", FAILURE);
            String actionURL = "/restapi/private/v1/json/subscription"; //No I18N
            // Case-insensitive, so "API" also selects the API path; every other source, including
            // widget, keeps the default path.
            if(json.getString("source").equalsIgnoreCase(SOURCE_API))   //No I18N
                actionURL = "/restapi/private/v1/json/apisubscription"; //No I18N
            String url = StoreConf.getPaymentsURL()+actionURL;
            String encodedJSON = URLEncoder.encode(json.toString(), "UTF-8"); //No I18N
            String purchaseParams = String.format(PURCHASE_PARAMS, encodedJSON, StoreIAMUtil.getCurrentTicket(), StoreIAMUtil.getSecuritySign());
            LOGGER.log(Level.INFO, ":::: placeOrder()::::, url : {0}, json {1}", new Object[]{url, StoreIAMUtil.maskSecretParams(json, PLACEORDER_SECRET_PARAMS)});
            Properties headers = new Properties();
            if (json.has("remoteuserip")) {     //No I18N
                String remoteUserIp = json.getString("remoteuserip");
                headers.put("REMOTE_USER_IP", remoteUserIp);
            }
            String signedremoteUserIp = json.has("signedremoteuserip")?json.getString("signedremoteuserip"):""; // No I18N
            String userAgent = json.has("useragent")?json.getString("useragent"):"";                            // No I18N
            if(!signedremoteUserIp.equals("")) {    // No I18N
                headers.put("Z-SIGNED_REMOTE_USER_IP",signedremoteUserIp);  // No I18N
            }
            if(!userAgent.equals("")) {
                headers.put("Z-UserAgent",userAgent);   // No I18N
            }

            // The whole reply is returned as parsed; placeOrder does not read any field of it.
            String responseStr = Connection.post(url, purchaseParams, headers);
            result = new JSONObject(responseStr);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "purchase users for widget :: placeOrder()::::, json : " + StoreIAMUtil.maskSecretParams(json, PLACEORDER_SECRET_PARAMS) + " , exception : " + e.getMessage(), e);
        }
        // This log line writes the result without masking, unlike getLicense and getEstimate.
        LOGGER.log(Level.INFO, "placeOrder():::: {0}", new Object[]{result});
        return result;
    }

    /**
     * Fetches a price estimate with a GET carrying the URL-encoded JSON, ticket and signature,
     * forwarding client details as headers when present.
     */
    public static JSONObject getEstimate(JSONObject json) {
        JSONObject result = new JSONObject();
        try {
            result.put("result", FAILURE);//No I18N
            String url = StoreConf.getPaymentsURL()+"/restapi/private/v1/json/estimate";
            String encodedJSON = URLEncoder.encode(json.toString(), "UTF-8"); //No I18N
            String getEstimateParams = String.format(GET_ESTIMATE_PARAMS, encodedJSON, StoreIAMUtil.getCurrentTicket(), StoreIAMUtil.getSecuritySign());
            LOGGER.log(Level.INFO, ":::: getEstimate()::::, url : {0}, json : {1}", new Object[]{url, StoreIAMUtil.maskSecretParams(json, GETESTIMATE_SECRET_PARAMS)});

            Properties headers = new Properties();
            if (json.has("remoteuserip")) {     //No I18N
                String remoteUserIp = json.getString("remoteuserip");
                headers.put("REMOTE_USER_IP", remoteUserIp);
            }
            String signedremoteUserIp = json.has("signedremoteuserip")?json.getString("signedremoteuserip"):""; // No I18N
            String userAgent = json.has("useragent")?json.getString("useragent"):"";                            // No I18N
            if(!signedremoteUserIp.equals("")) {    // No I18N
                headers.put("Z-SIGNED_REMOTE_USER_IP",signedremoteUserIp);  // No I18N
            }
            if(!userAgent.equals("")) {
                headers.put("Z-UserAgent",userAgent);   // No I18N
            }
            String responseStr = Connection.getData(url+"?"+getEstimateParams, headers);
            result = new JSONObject(responseStr);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, ":::: getEstimate()::::, json : " + StoreIAMUtil.maskSecretParams(json, GETESTIMATE_SECRET_PARAMS) + " , exception : " + e.getMessage(), e);
        }
        LOGGER.log(Level.INFO, "getEstimate:::: {0}", new Object[]{StoreIAMUtil.maskSecretParams(result, GETESTIMATE_SECRET_PARAMS)});
        return result;
    }

    /**
     * Generic gateway to the store handler endpoint for an action name. With GET the action and
     * the encoded JSON go in the query. With POST the ticket and signature go in the query and
     * {"action":...,"json":...} is sent as a JSON body. Any other method logs and returns the
     * failure seed at once.
     */
    public static JSONObject storeApiHandler(String action, String httpMethod, JSONObject json) {
        JSONObject result = new JSONObject();
        try {
            result.put("result", FAILURE);//No I18N
            // Only the POST branch uses qryParams after building it; the GET branch builds its
            // query inline.
            String qryParams=null; 
            String params=null;
            
            String actionURL = "/api/v1/storehandler"; //No I18N
            String url = StoreConf.getPaymentsURL()+actionURL;
            
            Properties headers = new Properties();
            if (json.has("remoteuserip")) {     //No I18N
                String remoteUserIp = json.getString("remoteuserip");
                headers.put("REMOTE_USER_IP", remoteUserIp);
            }
            String signedremoteUserIp = json.has("signedremoteuserip")?json.getString("signedremoteuserip"):""; // No I18N
            String userAgent = json.has("useragent")?json.getString("useragent"):"";                            // No I18N
            if(!signedremoteUserIp.equals("")) {    // No I18N
                headers.put("Z-SIGNED_REMOTE_USER_IP",signedremoteUserIp);  // No I18N
            }
            if(!userAgent.equals("")) {
                headers.put("Z-UserAgent",userAgent);   // No I18N
            }
            
            LOGGER.log(Level.INFO, ":::: storeApiHandler()::::, action : {0} , url : {1} , httpMethod : {2}", new Object[]{action,url,httpMethod});
            // equalsIgnoreCase, so "get" and "Get" match; a null httpMethod throws here and is
            // caught as a failure.
            if (httpMethod.equalsIgnoreCase("GET")) {
                
               String encodedJSON = URLEncoder.encode(json.toString(), "UTF-8"); //No I18N
               // The action is inserted without encoding, so an action containing & or = would
               // change the query.
               qryParams =  String.format(STOREAPIHANDLER_GET_PARAMS, action, encodedJSON, StoreIAMUtil.getCurrentTicket(), StoreIAMUtil.getSecuritySign());            
               String responseStr = Connection.getData(url+"?"+qryParams, headers);
               result = new JSONObject(responseStr);               
            } 
            else if (httpMethod.equalsIgnoreCase("POST")) {   
                qryParams = String.format(AUTHENTICATION_PARAMS, StoreIAMUtil.getCurrentTicket(), StoreIAMUtil.getSecuritySign());
                // headers is always non-null at this point; the line leaves it unchanged and only
                // guarantees an object for the Content-Type put.
                headers = (headers != null ) ? headers : new Properties();
                // Sets the content type for the JSON body; the body here is raw JSON, not form
                // data.
                headers.put("Content-Type", "application/json");       //No I18N
                if (qryParams!= null && !qryParams.equals("")){
                    url = url + "?" + qryParams;
                }                             
                // Wraps the caller's JSON under the "json" key with the action beside it, e.g.
                // action "renew" gives {"action":"renew","json":{...}}.
                JSONObject data = new JSONObject().put("action", action).put("json", json);                
                String responseStr = Connection.post(url, data.toString(), headers);
                result = new JSONObject(responseStr);
            }
            else
            {
                LOGGER.log(Level.INFO, ":::: storeApiHandler()::::, action : {0}, url : {1} , httpMethod not supported : {2}", new Object[]{action,url,httpMethod});
                // Returning here skips the final result log below.
                return  result;
            }

            
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, ":::: storeApiHandler()::::, action : " + action+ ", httpMethod : "+httpMethod + " , exception : " + e.getMessage(), e);
        }
        // Reached after GET, POST or an exception; the result is masked because handler replies
        // may contain the keys listed in STOREAPIHANDLER_SECRET_PARAMS.
        LOGGER.log(Level.INFO, "storeApiHandler result :::: {0}", StoreIAMUtil.maskSecretParams(result, STOREAPIHANDLER_SECRET_PARAMS));
        return result;
    }
    
    /**
     * Posts to the delayed-capture path by default, or to the create-customer path when mode is
     * exactly "createrazorpaycustomer" (case-sensitive). The JSON is URL-encoded with ticket and
     * signature, and client details go into headers.
     */
    public static JSONObject razorPayDelayedCapture(JSONObject json,String mode)
    {
        JSONObject result=new JSONObject();

        try {
            result.put("result", FAILURE);
            String actionURL = "/restapi/private/v1/json/apirazorpaydelayedcapture";
            // A null mode throws here and is caught, returning the failure seed without sending
            // anything.
            if(mode.equals("createrazorpaycustomer")){
                actionURL = "/restapi/private/v1/json/apicreaterazorpaycustomer";
            }

            String url = StoreConf.getPaymentsURL()+actionURL;
            String encodedJSON = URLEncoder.encode(json.toString(), "UTF-8"); //No I18N
            String params = String.format(RAZORPAY_PARAMS, encodedJSON, StoreIAMUtil.getCurrentTicket(), StoreIAMUtil.getSecuritySign());
            LOGGER.log(Level.INFO, ":::: razorPayDelayedCapture()::::, mode : {0}, url : {1}, json : {2}", new Object[]{mode, url, StoreIAMUtil.maskSecretParams(json, SECRET_PARAMS)});

            Properties headers = new Properties();
            if (json.has("remoteuserip")) {     //No I18N
                String remoteUserIp = json.getString("remoteuserip");
                headers.put("REMOTE_USER_IP", remoteUserIp);
            }
            String signedremoteUserIp = json.has("signedremoteuserip")?json.getString("signedremoteuserip"):""; // No I18N
            String userAgent = json.has("useragent")?json.getString("useragent"):"";                            // No I18N
            if(!signedremoteUserIp.equals("")) {    // No I18N
                headers.put("Z-SIGNED_REMOTE_USER_IP",signedremoteUserIp);  // No I18N
            }
            if(!userAgent.equals("")) {
                headers.put("Z-UserAgent",userAgent);   // No I18N
            }
            String responseStr = Connection.post(url, params, headers);
            result = new JSONObject(responseStr);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, ":::: razorPayDelayedCapture()::::, json : " + StoreIAMUtil.maskSecretParams(json, SECRET_PARAMS) + " , exception : " + e.getMessage(), e);
        }
        // The result is logged masked with SECRET_PARAMS, the same list used for the request.
        LOGGER.log(Level.INFO, "razorPayDelayedCapture:::: {0}", new Object[]{StoreIAMUtil.maskSecretParams(result, SECRET_PARAMS)});
        return result;
    }

    /*
     * To do the Orgchange in Payments.
     */

    public static JSONObject changeOrg(String old_zsoid, String new_zsoid, String serviceid,JSONObject params) {
        // Builds a small JSON describing an org change and posts it. Each id is included only when
        // it is non-null, non-empty and not "-1". For example, changeOrg("-1","555","7",null)
        // sends {"neworgid":"555","serviceid":"7"}, and if all three ids are skipped an empty {}
        // is still sent.
        JSONObject result = new JSONObject();
        try {
            result.put("result", FAILURE);
            JSONObject changeOrgObject = new JSONObject();
            if (old_zsoid != null && !old_zsoid.equals("") && !old_zsoid.equals("-1")) {
                changeOrgObject.put("oldorgid", old_zsoid);
            }

            if (new_zsoid != null && !new_zsoid.equals("") && !new_zsoid.equals("-1")) {
                changeOrgObject.put("neworgid", new_zsoid);
            }
            if (serviceid != null && !serviceid.equals("") && !serviceid.equals("-1")) {
                changeOrgObject.put("serviceid", serviceid);
            }
            String apiURL = "/restapi/private/v1/json/changeorg";
            String paymentService = StoreConf.getPaymentsURL();
            String masterURL = paymentService + apiURL;
            Properties headers = new Properties();
            // params may be null, in which case the request goes out with no client headers.
            if (params != null) {
                String remoteUserIp = (params.has("remoteuserip")) ? params.getString("remoteuserip") : "";//No I18N
                String signedremoteUserIp = (params.has("signedremoteuserip")) ? params.getString("signedremoteuserip") : "";//No I18N
                String userAgent = (params.has("useragent")) ? params.getString("useragent") : "";//No I18N
                if (!remoteUserIp.equals("")) {
                    headers.put("REMOTE_USER_IP", remoteUserIp);
                }
                if (!signedremoteUserIp.equals("")) {
                    headers.put("Z-SIGNED_REMOTE_USER_IP", signedremoteUserIp);
                }
                if (!userAgent.equals("")) {
                    headers.put("Z-UserAgent", userAgent);
                }
            }
            String encodedJSON = URLEncoder.encode(changeOrgObject.toString(), "UTF-8"); //No I18N
            String changeOrgParams = String.format(CHANGE_ORG_PARAMS, encodedJSON, StoreIAMUtil.getCurrentTicket(), StoreIAMUtil.getSecuritySign());
            // The encoded JSON is logged in full here because it contains only org and service
            // ids.
            LOGGER.log(Level.INFO, ":::: changeOrg()::::, url : " + masterURL + " , json : " + encodedJSON);
            String responseStr = Connection.post(masterURL, changeOrgParams, headers);
            result = new JSONObject(responseStr);
            LOGGER.log(Level.INFO," the changeorg response came is::::::::"+responseStr);            
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE,"Exception in changeorg :::::::"+e.getMessage(), e);
        }
        return result;
    }
    
    /**
     * Asks the store to revert org changes within a time window for a service. Times are given as
     * numeric strings and skipped when null, empty or "-1"; a non-numeric time throws
     * NumberFormatException before any request, and the failure seed is returned.
     */
    public static JSONObject revertOrgs(String start_time, String end_time,String serviceid,JSONObject params){
        JSONObject result = new JSONObject();
        try {
            result.put("result", FAILURE);//No I18N
            JSONObject revertOrgObje = new JSONObject();
            if(start_time!= null && !start_time.equals("") && !start_time.equals("-1")){//No I18N
                // Sent as a JSON number, e.g. "1700000000000" becomes 1700000000000 in the body,
                // not a quoted string.
                revertOrgObje.put("start_time", Long.parseLong(start_time));
            }
            if(end_time != null && !end_time.equals("") && !end_time.equals("-1")){//No I18N
                revertOrgObje.put("end_time", Long.parseLong(end_time));
            }
            if(serviceid != null && !serviceid.equals("") && !serviceid.equals("-1")){//No I18N
                revertOrgObje.put("serviceid", serviceid);
            }
            String apiURL = "/restapi/private/v1/json/revertorgs";
            String paymentService = StoreConf.getPaymentsURL();//No I18N
            String masterURL = paymentService + apiURL;
            Properties headers = new Properties();
            if (params != null) {
                String remoteUserIp = (params.has("remoteuserip")) ? params.getString("remoteuserip") : "";//No I18N
                String signedremoteUserIp = (params.has("signedremoteuserip")) ? params.getString("signedremoteuserip") : "";//No I18N
                String userAgent = (params.has("useragent")) ? params.getString("useragent") : "";//No I18N
                if (!remoteUserIp.equals("")) {
                    headers.put("REMOTE_USER_IP", remoteUserIp);
                }
                if (!signedremoteUserIp.equals("")) {
                    headers.put("Z-SIGNED_REMOTE_USER_IP", signedremoteUserIp);
                }
                if (!userAgent.equals("")) {
                    headers.put("Z-UserAgent", userAgent);
                }
            }
            String encodedJSON = URLEncoder.encode(revertOrgObje.toString(), "UTF-8"); //No I18N
            String revertOrgParams = String.format(REVERT_ORG_PARAMS, encodedJSON, StoreIAMUtil.getCurrentTicket(), StoreIAMUtil.getSecuritySign());
            String responseStr = Connection.post(masterURL, revertOrgParams, headers);
            result = new JSONObject(responseStr);
            LOGGER.log(Level.INFO," the  revertorgs response came is::::::::"+responseStr);            
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE,"Exception in revertorgs :::::::::"+e.getMessage(), e);
        }
        return result;
    }


    /**
     * Reads the embargoed country list with a signed GET and no ticket; this overload of
     * Connection.getData takes only the URL, so no headers are sent. Being an instance method, it
     * needs a StoreAPI object.
     */
    public JSONObject getEmbargoedCountries()  {
        JSONObject result = new JSONObject();
        try {
            result.put("result", FAILURE);//No I18N
            String apiURL = "/restapi/private/v1/json/getembargo";
            String paymentService = StoreConf.getPaymentsURL();//No I18N
            String masterURL = paymentService + apiURL;
            String getEmbargoedParm = String.format(EMBARGO_COUNTRY, StoreIAMUtil.getSecuritySign());
            String responseStr = Connection.getData(masterURL+"?"+getEmbargoedParm);
            result = new JSONObject(responseStr);
            // Logs through a logger looked up by class name on each call rather than through the
            // shared LOGGER field.
            Logger.getLogger(getClass().getName()).log(Level.INFO," the changeorg response came is::::::::"+responseStr);            
        } catch (Exception e) {
            Logger.getLogger(getClass().getName()).log(Level.SEVERE,"Exception in changeorg :::::::"+e.getMessage(), e);
        }
        return result;
    }
    /**
     * Requests data erasure by adding action dataErasure to the caller's JSON and posting it with
     * the client IP header. remoteuserip is required, and only msg and the success flag are copied
     * back.
     */
    public static JSONObject dataErasure(JSONObject json){
        JSONObject result = new JSONObject();
        try{
            result.put("result", FAILURE);//No I18N
            String url = StoreConf.getPaymentsURL()+"/storeapiunauth";
            json.put("action", "dataErasure");//No I18N
            String remoteUserIp = json.getString("remoteuserip");
            Properties headers = new Properties();
            headers.put("REMOTE_USER_IP", remoteUserIp);
            String deleteSubsParams = String.format(DATAERASURE_PARAMS, json.toString(), StoreIAMUtil.getSecuritySign());
            String responseStr = Connection.post(url, deleteSubsParams, headers);
            
            JSONObject responseJSON = new JSONObject(responseStr);
            String status = (responseJSON.has("result")) ? responseJSON.getString("result") : FAILURE;//No I18N
            result.put("msg", (responseJSON.has("msg")) ? responseJSON.getString("msg") : null);//No I18N
            if (status.equalsIgnoreCase(SUCCESS)) {
                result.put("result", SUCCESS);//No I18N
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while deleting subscription to Payments deleteSubscription()::::" + StoreIAMUtil.maskSecretParams(json, SECRET_PARAMS) + "::::" + e.getMessage(), e);
        }
        return result;
    }
    
    /**
     * Posts unbilled transactions and returns the store's reply unchanged. The default result
     * differs from the other methods: code 500 plus a message, with no "result" key, so callers
     * must read code on failure.
     */
    public static JSONObject unbilledTransaction(JSONObject json){
        JSONObject result = new JSONObject();
        try{
            // put(String,int) stores a number, so the caller sees code 500 as an integer, not the
            // string "500".
            result.put("code", FAILURECODE);//No I18N
            result.put("message", "Call to payments failed or no response from store");//No I18N
            String url = StoreConf.getPaymentsURL()+"/restapi/private/v1/json/unbilledtransactions";
            String unbillTransParams = String.format(UNBILLED_TRANSACTION_UPDATE_PARAMS, json.toString(), StoreIAMUtil.getSecuritySign());
            LOGGER.log(Level.INFO, ":::: unbilledTransactions()::::, url : {0}, json : {1}", new Object[]{url, StoreIAMUtil.maskSecretParams(json, SECRET_PARAMS)});

            Properties headers = new Properties();
            if (json.has("remoteuserip")) {     //No I18N
                String remoteUserIp = json.getString("remoteuserip");
                headers.put("REMOTE_USER_IP", remoteUserIp);
            }

            String responseStr = Connection.post(url, unbillTransParams, headers);
            // Replaces the default code and message entirely; a reply without code reaches the
            // caller without one.
            result = new JSONObject(responseStr);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, ":::: unbilledTransactions()::::, json : " + StoreIAMUtil.maskSecretParams(json, SECRET_PARAMS) + " , exception : " + e.getMessage(), e);
        }
        LOGGER.log(Level.INFO, "unbilledTransactions:::: {0}", new Object[]{result});
        return result;
    }
    /**
     * Cancels a profile for a custom id and service on behalf of requestserviceid, with a flag
     * telling whether to update the service. No headers are sent, and an empty reply leaves
     * result=failure.
     */
    public static JSONObject cancelSubscription(String customid,String serviceid,String requestserviceid,boolean updatetoservice) {
        JSONObject result = new JSONObject();
        try{
            result.put("result", FAILURE);//No I18N

            String url = StoreConf.getPaymentsURL()+"/storeapiunauth";

            String params = String.format(CANCELPROFILEDETAILS_PARAMS, customid,serviceid,requestserviceid,updatetoservice,StoreIAMUtil.getCurrentTicket(), StoreIAMUtil.getSecuritySign());
            String responseStr = Connection.post(url, params, null);
            if(responseStr != null && !(responseStr.equals(""))) {
                JSONObject responseJSON = new JSONObject(responseStr);
                String status = (responseJSON.has("result")) ? responseJSON.getString("result") : FAILURE;//No I18N
                result.put("result", status);//No I18N
                result.put("msg", (responseJSON.has("msg")) ? responseJSON.getString("msg") : null);//No I18N
            }

        }catch(Exception e){
            LOGGER.log(Level.SEVERE,"cancelSubscription(), customid : " + customid + " , serviceid : " + serviceid + " , updatetoservice  : "+updatetoservice + " , requestserviceid  : "+requestserviceid+" , exception : " + e.getMessage(),e);
        }
        LOGGER.log(Level.INFO, "cancelSubscription(), result:::: {0}", new Object[]{result});
        return result;
    }

    /**
     * Variant of updateOrgDetails that takes the org fields as a JSON. companyname is URL-encoded
     * in place and admin_zuid is flattened to a comma list in place, so the caller's object is
     * changed. orgdetails must be non-null, since toString is called on it unconditionally.
     */
    public static JSONObject updateOrgDetails(String customid, String serviceid, JSONObject orgdetails) {

        JSONObject result = new JSONObject();

        try {
            result.put("result", FAILURE);
            String url = StoreConf.getPaymentsURL()+"/storeapiunauth";

            if(orgdetails !=null && orgdetails.has("companyname")){
                orgdetails.put("companyname", URLEncoder.encode(orgdetails.getString("companyname"), "UTF-8"));            //No I18N
            }
            if(orgdetails != null && orgdetails.has("admin_zuid")) {
                // The cast needs admin_zuid to hold an actual String[] inside the JSONObject; a
                // JSONArray or string there throws ClassCastException, which is caught and ends
                // the call with result=failure.
                String admins = convertStringArrtoString((String[]) orgdetails.get("admin_zuid"));
                orgdetails.put("admin_zuid", admins);//No I18N
            }
            // A null orgdetails passes the guards above and throws here; the catch logs it and the
            // failure seed is returned.
            String updateOrgDetParams = String.format(UPDATEORGDETAILS_PARAMS, customid, serviceid, orgdetails.toString(), StoreIAMUtil.getCurrentTicket(), StoreIAMUtil.getSecuritySign());
            String responseStr = Connection.post(url, updateOrgDetParams, null);
            JSONObject responseJSON = new JSONObject(responseStr);

            String status = (responseJSON.has("result")) ? responseJSON.getString("result") : FAILURE;//No I18N
            result.put("result", status);//No I18N
            result.put("msg", (responseJSON.has("msg")) ? responseJSON.getString("msg") : null);//No I18N
            result.put("profileid", (responseJSON.has("profileid")) ? responseJSON.getString("profileid") : null);//No I18N
            result.put("companyname_result", (responseJSON.has("companyname_result")) ? responseJSON.getString("companyname_result") : null);//No I18N
            result.put("primaryzuid_result", (responseJSON.has("primaryzuid_result")) ? responseJSON.getString("primaryzuid_result") : null);//No I18N
            result.put("adminzuid_result", (responseJSON.has("adminzuid_result")) ? responseJSON.getString("adminzuid_result") : null);//No I18N

        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "update org details to Payments updateOrgDetails()::::, customid : " + customid + " , serviceid : " + serviceid + " , msg : " + e.getMessage(), e);
        }
        LOGGER.log(Level.INFO, "update org details result:::: {0}", new Object[]{result});
        return result;
    }
    
    /**
     * Looks up the partner that owns a service with a signed, ticketless POST. On a non-empty
     * reply the result gets the reply's status and its partnerdetails object, omitted when absent.
     */
    public static JSONObject getPartner(String serviceid) {
        JSONObject result = new JSONObject();
        try {

            result.put("result", FAILURE); //No I18N
            String url = StoreConf.getPaymentsURL()+"/storeapiunauth";
            String params = String.format(GETPARTNER_PARAMS, serviceid, StoreIAMUtil.getSecuritySign());
            String responseStr = Connection.post(url, params, null);
            if (responseStr != null && !(responseStr.equals(""))) {
                JSONObject responseJSON = new JSONObject(responseStr);
                String status = (responseJSON.has("result")) ? responseJSON.getString("result") : FAILURE; //No I18N
                result.put("result", status); //No I18N
                // getJSONObject throws if partnerdetails is not an object; after the catch the
                // result holds the status copied just above.
                result.put("partnerdetails", (responseJSON.has("partnerdetails")) ? responseJSON.getJSONObject("partnerdetails") : null); //No I18N
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "getPartner(), serviceid : " + serviceid , e);
        }
        LOGGER.log(Level.INFO, "getPartner(), result::::{0}",result);
        return result;
    }
    
    /**
     * Reads license details with a GET carrying the URL-encoded JSON, ticket and signature. Only
     * remoteuserip is forwarded as a header; signed IP and user agent are not read.
     */
    public static JSONObject getLicenseDetails(JSONObject json) {

        JSONObject result = new JSONObject();
        try {

            result.put("result", FAILURE);//No I18N
            String url = StoreConf.getPaymentsURL()+"/restapi/private/v1/json/licensedetails";//No I18N
            String encodedJSON = URLEncoder.encode(json.toString(), "UTF-8");
            String getLicenseDetailsParams = String.format(GET_LICENSEDETAILS_PARAMS, encodedJSON, StoreIAMUtil.getCurrentTicket(), StoreIAMUtil.getSecuritySign());
            
            // Stays null when remoteuserip is absent, so Connection.getData then receives null
            // headers, as in the deprecated getUserCredits.
            Properties headers = null;
            if (json.has("remoteuserip")) {
                String remoteUserIp = json.getString("remoteuserip");
                headers = new Properties();
                headers.put("REMOTE_USER_IP", remoteUserIp);
            }

            String responseStr = Connection.getData(url + "?" + getLicenseDetailsParams, headers);
            result = new JSONObject(responseStr);
        } catch (Exception e) {
            // Only the failure path logs here; a successful call writes no log line.
            LOGGER.log(Level.SEVERE, ":::: getLicenseDetails()::::, json : " + StoreIAMUtil.maskSecretParams(json, SECRET_PARAMS) + " , exception : " + e.getMessage(), e);
        }
        return result;
    }

}
