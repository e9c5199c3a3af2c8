/*
 * Exercises ReferralAPI against PaymentsServer: mapping a referral on signup, looking up referral
 * details, adding a referral level and reading the referral cookie. mapping(ip) checks the shared
 * shape of every mapreferral POST (scope, ticket, a non-empty signature and the client address
 * header) and returns the posted mapping for field checks. Cases that must not reach the service
 * assert nothingReceived(), which is reliable because those calls are synchronous. The
 * asynchronous call is checked by waiting on received().
 */
package com.zoho.store.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.zoho.store.PaymentsServer;
import com.zoho.store.PaymentsServer.Request;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;
import org.junit.Test;

public class ReferralAPITest {

    private static final String MAPPED = "{\"result\":\"success\",\"info\":\"mapped\",\"mappingid\":\"m1\"}";

    private static HttpServletRequest request(Cookie... cookies) {
        HttpServletRequest request = mock(HttpServletRequest.class);
        // The mocked remote address differs from the one put in options, so a test can tell which
        // source the code used.
        when(request.getCookies()).thenReturn(cookies);
        when(request.getRemoteAddr()).thenReturn("9.9.9.9");
        return request;
    }

    private static JSONObject mapping(String ip) throws Exception {
        // Blocks for up to two seconds, so it also covers the background call. A missing request
        // returns null, and the next line then fails.
        Request request = PaymentsServer.received();
        assertEquals("POST", request.method);
        assertEquals("/payments/restapi/private/v1/json/mapreferral", request.path);
        assertEquals("PaymentsAPI", request.params.get("scope"));
        // This value comes from the iam.ticket property set when PaymentsServer first starts.
        assertEquals("T1", request.params.get("ticket"));
        assertFalse(request.params.get("iscsignature").isEmpty());
        assertEquals(ip, request.headers.getFirst("REMOTE_USER_IP"));
        return new JSONObject(request.params.get("JSONString"));
    }

    @Test
    public void mapReferralPostsTheMapping() throws Exception {
        PaymentsServer.answer(MAPPED);
        JSONObject result = ReferralAPI.mapReferral("o1", 7, new JSONObject().put("referralkey", "K").put("remoteuserip", "1.2.3.4"));
        JSONObject mapping = mapping("1.2.3.4");
        assertEquals("o1", mapping.getString("zsoid"));
        // serviceid is sent as a number and actiontype is the SIGNUP constant.
        assertEquals(7, mapping.getLong("serviceid"));
        assertEquals("K", mapping.getString("referralkey"));
        assertEquals(ReferralAPI.SIGNUP, mapping.getLong("actiontype"));
        assertEquals("success", result.getString("result"));
        // The store's info field comes back renamed to msg, and mappingid is passed through.
        assertEquals("mapped", result.getString("msg"));
        assertEquals("m1", result.getString("mappingid"));
    }

    @Test
    public void mapReferralTakesTheKeyFromTheRequestCookie() throws Exception {
        PaymentsServer.answer(MAPPED);
        // With only an httprequest in the options, the key is taken from the PaymentsReferral
        // cookie and the client address from the request's remote address.
        ReferralAPI.mapReferral("o1", 7, new JSONObject().put("httprequest", request(new Cookie("PaymentsReferral", "C"))));
        assertEquals("C", mapping("9.9.9.9").getString("referralkey"));

        // No cookie means no key: the call answers with a message and posts nothing.
        JSONObject result = ReferralAPI.mapReferral("o1", 7, new JSONObject().put("httprequest", request()));
        assertEquals("No Referral Key is Present", result.getString("msg"));
        assertTrue(PaymentsServer.nothingReceived());
    }

    @Test
    public void mapReferralFailsWhenTheStoreRefuses() throws Exception {
        PaymentsServer.answer("{\"result\":\"failure\",\"info\":\"unknown key\"}");
        JSONObject result = ReferralAPI.mapReferral("o1", 7, new JSONObject().put("referralkey", "K"));
        assertEquals("failure", result.getString("result"));
        // On a refused mapping, mappingid is filled with a dash.
        assertEquals("-", result.getString("mappingid"));
    }

    @Test
    public void getReferralDetailsAsksByZuid() throws Exception {
        PaymentsServer.answer("{\"referrals\":2}");
        // zuid travels in the query of a GET, and the useragent option becomes the Z-UserAgent
        // header.
        JSONObject result = ReferralAPI.getReferralDetails(11, new JSONObject().put("remoteuserip", "1.2.3.4").put("useragent", "UA"));
        Request request = PaymentsServer.received();
        assertEquals("GET", request.method);
        assertEquals("11", request.params.get("zuid"));
        assertEquals("UA", request.headers.getFirst("Z-UserAgent"));
        assertEquals(2, result.getInt("referrals"));

        PaymentsServer.answer("not json");
        // A reply that is not JSON gives null. Null options are accepted.
        assertNull(ReferralAPI.getReferralDetails(11, null));
    }

    @Test
    public void addReferralLevelSendsTheLevelAsAction() throws Exception {
        PaymentsServer.answer(MAPPED);
        JSONObject result = ReferralAPI.addReferralLevel("o1", 7, new JSONObject().put("level", "2").put("mappingid", "m1").put("remoteuserip", "1.2.3.4"));
        JSONObject mapping = mapping("1.2.3.4");
        // The level string "2" is parsed into the number 2 and sent as actiontype.
        assertEquals(2, mapping.getLong("actiontype"));
        assertEquals("m1", mapping.getString("mappingid"));
        assertEquals("success", result.getString("result"));

        // A level that is not numeric fails before any request is sent.
        assertEquals("failure", ReferralAPI.addReferralLevel("o1", 7, new JSONObject().put("level", "high")).getString("result"));
        assertTrue(PaymentsServer.nothingReceived());
    }

    @Test
    public void getCookieFindsTheNamedCookie() {
        assertEquals("C", ReferralAPI.getCookie(request(new Cookie("a", "x"), new Cookie("PaymentsReferral", "C")), "PaymentsReferral"));
        // A request with no cookies at all gives an empty string, not null.
        assertEquals("", ReferralAPI.getCookie(request((Cookie[]) null), "PaymentsReferral"));
    }

    @Test
    public void mapReferralAsyncMapsTheSignUpInTheBackground() throws Exception {
        PaymentsServer.answer(MAPPED);
        // The address in the mapping header comes from the request's remote address, while the
        // separate ip_address argument travels inside the mapping.
        ReferralAPI.mapReferralAsync("o1", 7, request(new Cookie("PaymentsReferral", "C")), null, "R1", "5.6.7.8");
        JSONObject mapping = mapping("9.9.9.9");
        assertEquals("o1", mapping.getString("zsoid"));
        assertEquals("C", mapping.getString("referralkey"));
        assertEquals("R1", mapping.getString("referrer_id"));
        assertEquals("5.6.7.8", mapping.getString("ip_address"));
        assertEquals(ReferralAPI.SIGNUP, mapping.getLong("actiontype"));
        // The ticket goes as the ticket form parameter, never as a field of the mapping.
        assertFalse(mapping.has("iam_ticket"));

        // With no request there is no referral key, so nothing is posted. received() waits the
        // full two seconds before returning null.
        ReferralAPI.mapReferralAsync("o1", 7, null, null, "R1", null);
        assertNull(PaymentsServer.received());
    }
}
