/*
 * Drives Subscription.service through each mode with a Mockito request and response and reads back
 * the JSON it writes. Modes handled by the application must answer with its method name and the
 * arguments it was handed. assertHanded compares those against what the parameters should turn
 * into, which pins both argument order and type (a string "5" versus a number 7). Modes that reach
 * the payments service go through PaymentsServer instead, and assertPaid checks the forwarded
 * client headers and the path.
 */
package com.zoho.store.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.zoho.store.PaymentsServer;
import com.zoho.store.PaymentsServer.Request;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** Each mode through Subscription.service, with the application stand-in that the test settings name. */
public class SubscriptionTest {

    private static final String JSON = "{\"a\":1}";
    private static final String ARRAY = "[{\"a\":1}]";

    /**
     * Kept static so a test can verify calls on the response of the most recent serve. Each serve
     * replaces it.
     */
    private static HttpServletResponse response;

    /** The JSON that the servlet writes for these parameter names and values ("" when it writes nothing). */
    private static String serve(String... params) throws Exception {
        HttpServletRequest request = mock(HttpServletRequest.class);
        // Parameters come as name, value pairs, so the array must have even length. Names that are
        // not mocked return Mockito's default of null, which the servlet sees as an absent
        // parameter.
        for (int i = 0; i < params.length; i += 2) {
            when(request.getParameter(params[i])).thenReturn(params[i + 1]);
        }
        // Fixed client address and user agent, which assertPaid expects to find in the forwarded
        // headers.
        when(request.getRemoteAddr()).thenReturn("1.2.3.4");
        when(request.getHeader("User-Agent")).thenReturn("UA");
        response = mock(HttpServletResponse.class);
        StringWriter body = new StringWriter();
        // PrintWriter over a Writer adds no buffer of its own, so whatever the servlet prints is
        // in body even if it never flushes.
        when(response.getWriter()).thenReturn(new PrintWriter(body));
        new Subscription().service(request, response);
        return body.toString();
    }

    private static JSONObject call(String... params) throws Exception {
        return new JSONObject(serve(params));
    }

    /** Asserts that the application was handed these arguments, in order, and answered success. */
    private static void assertHanded(JSONObject answer, String method, Object... arguments) {
        assertEquals("success", answer.getString("result"));
        assertEquals(method, answer.getString("method"));
        // similar compares element by element, so a mode that hands the string "7" where the
        // number 7 is expected fails here.
        JSONArray expected = new JSONArray(Arrays.asList(arguments));
        assertTrue(answer.getJSONArray("arguments") + " handed", expected.similar(answer.getJSONArray("arguments")));
    }

    private static void assertZIdAndJson(String mode) throws Exception {
        // zId stays a string while json is parsed into an object, giving arguments ["5", {a:1}].
        assertHanded(call("mode", mode, "zId", "5", "json", JSON), mode, "5", new JSONObject(JSON));
    }

    private static void assertArray(String mode) throws Exception {
        assertHanded(call("mode", mode, "json", ARRAY), mode, new JSONArray(ARRAY));
    }

    private static void assertJson(String mode) throws Exception {
        assertHanded(call("mode", mode, "json", JSON), mode, new JSONObject(JSON));
    }

    /** Calls a mode that goes on to the payments service; returns what that service received. */
    private static Request assertPaid(String path, String... params) throws Exception {
        // The reply carries paid false so that reading it back proves the servlet relayed the
        // payments answer rather than building its own.
        PaymentsServer.answer("{\"result\":\"success\",\"paid\":false}");
        JSONObject answer = call(params);
        assertEquals("success", answer.getString("result"));
        assertFalse(answer.getBoolean("paid"));
        Request request = PaymentsServer.received();
        // The payments URL in the test settings points under /payments on PaymentsServer, so every
        // forwarded path carries that prefix.
        assertEquals("/payments" + path, request.path);
        assertEquals("1.2.3.4", request.headers.getFirst("REMOTE_USER_IP"));
        assertEquals("UA", request.headers.getFirst("Z-UserAgent"));
        // Only non-emptiness is checked, since the signed address is computed by the code under
        // test.
        assertFalse(request.headers.getFirst("Z-SIGNED_REMOTE_USER_IP").isEmpty());
        return request;
    }

    @Test
    public void getServiceSubscriptionInfoByServiceOrByParams() throws Exception {
        // With only zId and serviceid, serviceid is converted to a number: arguments ["5", 7].
        // Adding params switches to handing the parsed params object alone.
        assertHanded(call("mode", "getServiceSubscriptionInfo", "zId", "5", "serviceid", "7"), "getServiceSubscriptionInfo", "5", 7);
        // Checked on the first call's response before the next call replaces the static response.
        verify(response).setContentType("application/json; charset=UTF-8");
        assertHanded(call("mode", "getServiceSubscriptionInfo", "zId", "5", "serviceid", "7", "params", JSON), "getServiceSubscriptionInfo", new JSONObject(JSON));
    }

    @Test
    public void renewSubscription() throws Exception {
        assertArray("renewSubscription");
    }

    @Test
    public void cancelTrialInquiry() throws Exception {
        assertArray("cancelTrialInquiry");
    }

    @Test
    public void addSubscription() throws Exception {
        assertZIdAndJson("addSubscription");
    }

    @Test
    public void modifySubscription() throws Exception {
        assertZIdAndJson("modifySubscription");
    }

    @Test
    public void cancelSubscription() throws Exception {
        assertZIdAndJson("cancelSubscription");
    }

    @Test
    public void userPrivilegeWithAndWithoutEmail() throws Exception {
        // Without emailid, zuid and serviceid are handed as the numbers 3 and 7. With emailid, all
        // three are packed into one JSON object instead.
        assertHanded(call("mode", "userPrivilege", "zuid", "3", "serviceid", "7"), "userPrivilege", 3, 7);
        JSONObject json = new JSONObject().put("zuid", 3).put("serviceid", 7).put("emailid", "a@b.c");
        assertHanded(call("mode", "userPrivilege", "zuid", "3", "serviceid", "7", "emailid", "a@b.c"), "userPrivilege", json);
    }

    @Test
    public void extendTrialDuration() throws Exception {
        assertZIdAndJson("extendTrialDuration");
    }

    @Test
    public void setTrial() throws Exception {
        assertZIdAndJson("setTrial");
    }

    @Test
    public void subscriptionFromIntegService() throws Exception {
        assertArray("subscriptionFromIntegService");
    }

    @Test
    public void propagationSuccess() throws Exception {
        assertJson("propagationSuccess");
    }

    @Test
    public void cancelTrial() throws Exception {
        assertZIdAndJson("cancelTrial");
    }

    @Test
    public void changeProfileId() throws Exception {
        assertArray("changeProfileId");
    }

    @Test
    public void addUserToService() throws Exception {
        assertJson("addUserToService");
    }

    @Test
    public void checkPortalNameWithAndWithoutJson() throws Exception {
        // A missing json parameter is handed on as an empty object, not null.
        assertHanded(call("mode", "checkPortalName", "portalName", "p"), "checkPortalName", "p", new JSONObject());
        assertHanded(call("mode", "checkPortalName", "portalName", "p", "json", JSON), "checkPortalName", "p", new JSONObject(JSON));
    }

    @Test
    public void addUserToBundleWithABundleOrg() throws Exception {
        JSONObject json = new JSONObject().put("bundleorgid", 9);
        assertHanded(call("mode", "addUserToBundle", "json", json.toString()), "addUserToBundle", json);
    }

    @Test
    public void addUserToBundleWithoutABundleOrgAddsTheUserToTheServiceFirst() throws Exception {
        // Without bundleorgid, the zId from the json is copied in as bundleorgid before the
        // handler is called.
        JSONObject answer = call("mode", "addUserToBundle", "json", "{\"zId\":9}");
        assertHanded(answer, "addUserToBundle", new JSONObject().put("zId", 9).put("bundleorgid", 9));

        // With neither bundleorgid nor zId, the servlet answers failure itself.
        answer = call("mode", "addUserToBundle", "json", JSON);
        assertEquals("failure", answer.getString("result"));
        assertEquals("Invalid Bundle Org Id", answer.getString("errormsg"));
    }

    @Test
    public void getLicense() throws Exception {
        // getLicense is sent as a GET, so its JSONString arrives in the query string.
        Request request = assertPaid("/restapi/private/v1/json/subscription", "mode", "getLicense", "json", "{\"serviceid\":\"7\"}");
        assertEquals("GET", request.method);
        assertEquals("7", new JSONObject(request.params.get("JSONString")).getString("serviceid"));
    }

    @Test
    public void placeOrder() throws Exception {
        Request request = assertPaid("/restapi/private/v1/json/apisubscription", "mode", "placeOrder", "json", "{\"source\":\"api\"}");
        // The servlet adds the client address to the order JSON under remoteuserip.
        assertEquals("1.2.3.4", new JSONObject(request.params.get("JSONString")).getString("remoteuserip"));
    }

    @Test
    public void getEstimate() throws Exception {
        assertEquals("GET", assertPaid("/restapi/private/v1/json/estimate", "mode", "getEstimate", "json", JSON).method);
    }

    @Test
    public void storeApiHandler() throws Exception {
        Request request = assertPaid("/api/v1/storehandler", "mode", "storeApiHandler", "action", "plans", "httpMethod", "POST", "json", JSON);
        // For POST, storeApiHandler sends a JSON body, so the action is read from Request.body
        // rather than from params.
        assertEquals("plans", new JSONObject(request.body).getString("action"));
    }

    @Test
    public void razorpayModes() throws Exception {
        assertPaid("/restapi/private/v1/json/apirazorpaydelayedcapture", "mode", "razorpaydelayedcapture", "json", JSON);
        assertPaid("/restapi/private/v1/json/apicreaterazorpaycustomer", "mode", "createrazorpaycustomer", "json", JSON);
    }

    @Test
    public void redeemReferrer() throws Exception {
        assertArray("redeemReferrer");
    }

    @Test
    public void scheduledCancel() throws Exception {
        assertZIdAndJson("scheduledCancel");
    }

    @Test
    public void revokeScheduledCancel() throws Exception {
        assertHanded(call("mode", "revokeScheduledCancel", "zId", "5"), "revokeScheduledCancel", "5");
    }

    @Test
    public void getMeteredAddon() throws Exception {
        assertHanded(call("mode", "getMeteredAddon", "zId", "5", "serviceid", "7", "json", JSON), "getMeteredAddon", "5", 7, new JSONObject(JSON));
    }

    @Test
    public void oneTimePaymentStatus() throws Exception {
        assertHanded(call("mode", "oneTimePaymentStatus", "zId", "5", "serviceid", "7", "json", JSON), "oneTimePaymentStatus", "5", 7, new JSONObject(JSON));
    }

    @Test
    public void addPrivilege() throws Exception {
        assertJson("addPrivilege");
    }

    @Test
    public void revokePrivilege() throws Exception {
        assertJson("revokePrivilege");
    }

    @Test
    public void addApp() throws Exception {
        assertJson("addApp");
    }

    @Test
    public void aBadJsonParameterIsAFailure() throws Exception {
        // Unparsable json gives result failure.
        assertEquals("failure", call("mode", "addSubscription", "zId", "5", "json", "{oops").getString("result"));
        // Here the json parses but is an object where renewSubscription needs an array, and the
        // failure is reported under connection rather than result.
        assertEquals("failure", call("mode", "renewSubscription", "json", JSON).getString("connection"));
    }

    @Test
    public void aMissingZuidOrServiceidIsAFailure() throws Exception {
        // A missing zuid or serviceid fails before any handler is called. For
        // getServiceSubscriptionInfo, a missing serviceid fails as well.
        assertEquals("failure", call("mode", "userPrivilege", "serviceid", "7").getString("result"));
        assertEquals("failure", call("mode", "userPrivilege", "zuid", "3").getString("result"));
        assertEquals("failure", call("mode", "getServiceSubscriptionInfo", "zId", "5").getString("result"));
    }

    @Test
    public void anUnknownModeWritesNothing() throws Exception {
        // serve is used directly because call would fail to parse an empty body.
        assertEquals("", serve("mode", "nothing"));
    }
}
