/*
 * Checks that StoreAPIUtil sends each call to the payments server in the expected form and hands
 * back what the server answered. Each test first primes a reply with PaymentsServer.answer, then
 * makes one StoreAPIUtil call, then reads the captured request with PaymentsServer.received, so
 * answer must come before the call. The store actions share one envelope, which unauthCall checks.
 * The unbilled-transactions call is instead a GET that authenticates with a token.
 */
package com.zoho.store.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.zoho.store.PaymentsServer;
import com.zoho.store.PaymentsServer.Request;

import org.json.JSONObject;
import org.junit.Test;

public class StoreAPIUtilTest {

    /**
     * A success reply carrying the fields the store actions pass on, so a test can check that
     * result, profileid or provisioning reach the caller.
     */
    private static final String STORE_REPLY = "{\"result\":\"success\",\"msg\":\"m\",\"profileid\":\"p\",\"zId\":\"z\",\"provisioning\":\"pr\"}";

    private static JSONObject unauthCall(String action) throws Exception {
        Request request = PaymentsServer.received();
        assertEquals("/payments/storeapiunauth", request.path);
        // Only the signature's presence is checked, not its value.
        assertFalse(request.params.get("iscsignature").isEmpty());
        assertEquals("1.2.3.4", request.headers.getFirst("REMOTE_USER_IP"));
        JSONObject json = new JSONObject(request.params.get("json"));
        assertEquals(action, json.getString("action"));
        assertEquals("ServiceRequest", json.getString("reason"));
        return json;
    }

    @Test
    public void unbilledTransactionSendsTheAccessToken() throws Exception {
        PaymentsServer.answer("{\"code\":200}");
        JSONObject json = new JSONObject().put("remoteuserip", "1.2.3.4").put("useragent", "UA").put("amount", 5);
        JSONObject result = StoreAPIUtil.unbilledTransaction(json, "tok");
        Request request = PaymentsServer.received();
        // For a GET the JSON travels as a query parameter rather than a body.
        assertEquals("GET", request.method);
        assertEquals("/payments/restapi/private/v1/json/unbilledtransactions", request.path);
        // The input travels as the JSONString parameter, not json. Its useragent UA is expected as
        // the Z-UserAgent header.
        assertEquals(5, new JSONObject(request.params.get("JSONString")).getInt("amount"));
        // The bare token tok is expected with the Zoho-oauthtoken prefix.
        assertEquals("Zoho-oauthtoken tok", request.headers.getFirst("Authorization"));
        assertEquals("UA", request.headers.getFirst("Z-UserAgent"));
        // The server's answer is expected back as the result unchanged.
        assertEquals(200, result.getInt("code"));
    }

    @Test
    public void cancelAtEndAsksTheStore() throws Exception {
        PaymentsServer.answer(STORE_REPLY);
        // A note holding & and % checks that form encoding carries such characters back unchanged.
        JSONObject result = StoreAPIUtil.cancelAtEnd(new JSONObject().put("remoteuserip", "1.2.3.4").put("note", "A & B, 100%"));
        assertEquals("A & B, 100%", unauthCall("CancelAtEnd").getString("note"));
        assertEquals("success", result.getString("result"));
        assertEquals("pr", result.getString("provisioning"));
    }

    @Test
    public void resumeSubsctiptionAsksTheStore() throws Exception {
        PaymentsServer.answer(STORE_REPLY);
        JSONObject result = StoreAPIUtil.resumeSubsctiption(new JSONObject().put("remoteuserip", "1.2.3.4").put("email", "a+b@c.d"));
        assertEquals("a+b@c.d", unauthCall("ResumeSubscription").getString("email"));
        assertEquals("success", result.getString("result"));
        assertEquals("p", result.getString("profileid"));
    }

    @Test
    public void modifySubscriptionFailsWhenTheStoreRefuses() throws Exception {
        PaymentsServer.answer("{\"result\":\"failure\",\"msg\":\"no\",\"provisioning\":\"pr\"}");
        // The action name is matched case-sensitively: modifySubscription starts lower-case,
        // unlike CancelAtEnd and ResumeSubscription.
        JSONObject result = StoreAPIUtil.modifySubscription(new JSONObject().put("remoteuserip", "1.2.3.4").put("plan", "Gold+"));
        assertEquals("Gold+", unauthCall("modifySubscription").getString("plan"));
        assertEquals("failure", result.getString("result"));
        assertEquals("no", result.getString("msg"));
        // The reply carries provisioning, yet on failure it is expected to be dropped, so the
        // result keeps only selected fields of the answer.
        assertFalse(result.has("provisioning"));
    }
}
