/*
 * Checks where StoreIAMUtil gets sign-in values. By default they come from the IAM calls on the
 * request. Once the mailiamimpl setting names a MailIAMBean class, they come from that bean's JSON
 * answers reduced to strings, and a missing key gives an empty string. It also checks that the
 * secret-parameter helpers remove or mask keys in a new JSONObject and leave the input unchanged.
 * The bean test writes into StoreConf's shared static PROPERTIES and removes the key in finally,
 * so later tests see the default path again.
 */
package com.zoho.store.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.zoho.store.PaymentsServer;
import com.zoho.store.StoreConf;
import com.zoho.store.bean.MailIAMBean;

import java.lang.reflect.Field;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;
import org.junit.Test;

public class StoreIAMUtilTest {

    /**
     * Only the remote address and the User-Agent header are stubbed, the two request values the
     * IAM calls read. Every other getter of the mock returns null.
     */
    private static HttpServletRequest request(String address) {
        HttpServletRequest request = mock(HttpServletRequest.class);
        when(request.getRemoteAddr()).thenReturn(address);
        when(request.getHeader("User-Agent")).thenReturn("UA");
        return request;
    }

    @Test
    public void withoutAMailIAMBeanEachValueComesFromIam() throws Exception {
        PaymentsServer.answer("{}");
        assertEquals("T1", StoreIAMUtil.getCurrentTicket());
        // Only non-emptiness is checked, not the value.
        assertFalse(StoreIAMUtil.getSecuritySign().isEmpty());
        assertEquals("UA", StoreIAMUtil.getUserAgent(request("1.2.3.4")));
        assertEquals("1.2.3.4", StoreIAMUtil.getRemoteUserIPAddress(request("1.2.3.4")));
        String signature = StoreIAMUtil.generateRemoteUserIPSignature(request("1.2.3.4"));
        assertEquals(signature, StoreIAMUtil.generateRemoteUserIPSignature(request("1.2.3.4")));
        assertNotEquals(signature, StoreIAMUtil.generateRemoteUserIPSignature(request("5.6.7.8")));
    }

    /** A MailIAMBean that answers only a ticket and a web URL. */
    public static class Mail implements MailIAMBean {
        public JSONObject getWebUrl(String url) { return new JSONObject().put("weburl", "http://mail/" + url); }
        public JSONObject getCurrentTicket() { return new JSONObject().put("ticket", "mail-ticket"); }
        /**
         * These empty answers have no key at all. The test expects an empty string from the
         * methods built on them, not null or an exception.
         */
        public JSONObject getSecuritySign() { return new JSONObject(); }
        public JSONObject getUserAgent(HttpServletRequest request) { return new JSONObject(); }
        public JSONObject getRemoteUserIPAddress(HttpServletRequest request) { return new JSONObject(); }
        public JSONObject generateRemoteUserIPSignature(HttpServletRequest request) { return new JSONObject(); }
    }

    @Test
    public void aMailIAMBeanThatTheSettingsNameAnswersInsteadOfIam() throws Exception {
        // PROPERTIES is private and static, so reflection reaches it. The same Properties object
        // serves every later read.
        Field field = StoreConf.class.getDeclaredField("PROPERTIES");
        field.setAccessible(true);
        Properties settings = (Properties) field.get(null);
        settings.setProperty("mailiamimpl", Mail.class.getName());
        try {
            assertEquals("mail-ticket", StoreIAMUtil.getCurrentTicket());
            assertEquals("", StoreIAMUtil.getSecuritySign());
            assertEquals("", StoreIAMUtil.generateRemoteUserIPSignature(request("1.2.3.4")));
            // StoreAPI.getWebUrl goes through the same bean as StoreIAMUtil.
            assertEquals("http://mail/Books", StoreAPI.getWebUrl("Books"));
        } finally {
            settings.remove("mailiamimpl");
        }
    }

    @Test
    public void removeSecretParamsReturnsACopyWithoutTheKeys() {
        JSONObject json = new JSONObject().put("a", 1).put("signedremoteuserip", "x");
        JSONObject result = StoreIAMUtil.removeSecretParams(json, StoreAPIUtil.SECRET_PARAMS);
        // Only a remains, because signedremoteuserip is one of SECRET_PARAMS.
        assertEquals("{\"a\":1}", result.toString());
        // The input still holds the removed key, so the result is a separate copy.
        assertEquals("x", json.getString("signedremoteuserip"));
        assertNull(StoreIAMUtil.removeSecretParams(null, StoreAPIUtil.SECRET_PARAMS));
    }

    @Test
    public void maskSecretParamsHidesOnlyPresentKeys() {
        JSONObject json = new JSONObject().put("a", 1).put("remoteuserip", "1.2.3.4");
        JSONObject result = StoreIAMUtil.maskSecretParams(json, StoreAPI.HEADER_SECRET_PARAMS);
        // A listed key that is present keeps its name, and its value becomes ***.
        assertEquals("***", result.getString("remoteuserip"));
        // useragent was not in the input, so it must not appear in the result, not even masked.
        assertFalse(result.has("useragent"));
        // The input keeps its real value, so masking works on a copy.
        assertEquals("1.2.3.4", json.getString("remoteuserip"));
    }
}
