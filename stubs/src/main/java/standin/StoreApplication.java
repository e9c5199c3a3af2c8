/*
 * Stand-in for the host application (not to be had here), which store.properties names as the
 * class that the servlet Subscription hands its modes to. Each method answers result success
 * with its own name and the arguments it was handed, so a caller sees what reached the
 * application. Its MailIAMBean methods answer the keys that StoreIAMUtil reads, from IAM.
 */
package standin;

import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.Service;
import com.adventnet.iam.security.SecurityUtil;
import com.zoho.store.bean.CommonHandler;
import com.zoho.store.bean.EventHandler;
import com.zoho.store.bean.MailIAMBean;
import com.zoho.store.bean.ReferralBean;
import com.zoho.store.bean.SubscriptionBean;
import com.zoho.store.util.StoreAPI;

import java.util.Arrays;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class StoreApplication implements SubscriptionBean, CommonHandler, EventHandler, ReferralBean, MailIAMBean {

    private static JSONObject answer(String method, Object... arguments) {
        return new JSONObject().put("result", "success").put("method", method).put("arguments", new JSONArray(Arrays.asList(arguments)));
    }

    public JSONObject getServiceSubscriptionInfo(String servicename, long zuid) {
        return answer("getServiceSubscriptionInfo", servicename, zuid);
    }

    public JSONObject getServiceSubscriptionInfo(JSONObject json) {
        return answer("getServiceSubscriptionInfo", json);
    }

    public JSONObject renewSubscription(JSONArray transactionids) {
        return answer("renewSubscription", transactionids);
    }

    public JSONObject addSubscription(String sourceapp, JSONObject transactions) {
        return answer("addSubscription", sourceapp, transactions);
    }

    public JSONObject modifySubscription(String sourceapp, JSONObject subscriptiondetails) {
        return answer("modifySubscription", sourceapp, subscriptiondetails);
    }

    public JSONObject cancelSubscription(String sourceapp, JSONObject subscriptiondetails) {
        return answer("cancelSubscription", sourceapp, subscriptiondetails);
    }

    public JSONObject userPrivilege(long zuid, long serviceid) {
        return answer("userPrivilege", zuid, serviceid);
    }

    public JSONObject userPrivilege(JSONObject json) {
        return answer("userPrivilege", json);
    }

    public JSONObject extendTrialDuration(String sourceapp, JSONObject json) {
        return answer("extendTrialDuration", sourceapp, json);
    }

    public JSONObject setTrial(String sourceapp, JSONObject json) {
        return answer("setTrial", sourceapp, json);
    }

    public JSONObject subscriptionFromIntegService(JSONArray transactions) {
        return answer("subscriptionFromIntegService", transactions);
    }

    public JSONObject propagationSuccess(JSONObject transactions) {
        return answer("propagationSuccess", transactions);
    }

    public JSONObject cancelTrial(String sourceapp, JSONObject transactions) {
        return answer("cancelTrial", sourceapp, transactions);
    }

    public JSONObject cancelTrialInquiry(JSONArray customerdetails) {
        return answer("cancelTrialInquiry", customerdetails);
    }

    public JSONObject changeProfileId(JSONArray transactions) {
        return answer("changeProfileId", transactions);
    }

    /** Also answers the user's org as zId, -1 when the input names none. */
    public JSONObject addUserToService(JSONObject json) {
        return answer("addUserToService", json).put("zId", json.optLong("zId", -1));
    }

    public JSONObject addUserToBundle(JSONObject json) {
        return answer("addUserToBundle", json);
    }

    public JSONObject checkPortalName(String zId, JSONObject json) {
        return answer("checkPortalName", zId, json);
    }

    public JSONObject getMeteredAddon(String consoleparentzgid, long serviceid, JSONObject meteredaddonjson) {
        return answer("getMeteredAddon", consoleparentzgid, serviceid, meteredaddonjson);
    }

    public JSONObject oneTimePaymentStatus(String serviceName, long serviceId, JSONObject params) {
        return answer("oneTimePaymentStatus", serviceName, serviceId, params);
    }

    public JSONObject addApp(JSONObject json) {
        return answer("addApp", json);
    }

    public JSONObject addPrivilege(JSONObject json) {
        return answer("addPrivilege", json);
    }

    public JSONObject revokePrivilege(JSONObject json) {
        return answer("revokePrivilege", json);
    }

    public JSONObject scheduledCancel(String zId, JSONObject json) {
        return answer("scheduledCancel", zId, json);
    }

    public JSONObject revokeScheduledCancel(String zId) {
        return answer("revokeScheduledCancel", zId);
    }

    public JSONObject redeemReferrer(JSONArray json) {
        return answer("redeemReferrer", json);
    }

    public JSONObject getWebUrl(String url) {
        JSONObject answer = answer("getWebUrl", url);
        for (Service service : IAMProxy.getInstance().getServiceAPI().getAllServicesByOrder()) {
            if (service.getServiceName().equals(url)) {
                answer.put(StoreAPI.WEBURL, service.getWebUrl());
            }
        }
        return answer;
    }

    public JSONObject getCurrentTicket() {
        return answer("getCurrentTicket").put("ticket", IAMUtil.getCurrentTicket());
    }

    public JSONObject getSecuritySign() {
        return answer("getSecuritySign").put("securitysign", SecurityUtil.sign());
    }

    public JSONObject getUserAgent(HttpServletRequest request) {
        return answer("getUserAgent").put("useragent", IAMUtil.getUserAgent(request));
    }

    public JSONObject getRemoteUserIPAddress(HttpServletRequest request) {
        return answer("getRemoteUserIPAddress").put("remoteuserip", IAMUtil.getRemoteUserIPAddress(request));
    }

    public JSONObject generateRemoteUserIPSignature(HttpServletRequest request) {
        return answer("generateRemoteUserIPSignature").put("signedremoteuserip", IAMUtil.generateRemoteUserIPSignature(request));
    }
}
