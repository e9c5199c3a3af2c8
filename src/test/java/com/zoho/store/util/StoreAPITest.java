/*
 * Calls StoreAPI's static methods, plus getEmbargoedCountries on an instance, against
 * PaymentsServer. Each test scripts a reply, makes a synchronous call, then checks the method,
 * path, parameters and headers received and which reply fields the result keeps. STORE_REPLY
 * carries one value for every field any call might copy, so a test can show both what a call
 * copies and what it drops. Failure paths assert that nothing was sent, which holds because the
 * calls are synchronous and answer(...) cleared earlier requests. The ticket expected comes from
 * the iam.ticket property that PaymentsServer sets on first start.
 */
package com.zoho.store.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zoho.store.PaymentsServer;
import com.zoho.store.PaymentsServer.Request;

import org.json.JSONObject;
import org.junit.Test;

public class StoreAPITest {

    /**
     * msg and message hold different values, so a result shows which of the two store fields a
     * call reads into msg.
     */
    private static final String STORE_REPLY = "{\"result\":\"success\",\"msg\":\"m\",\"profileid\":\"p\",\"zId\":\"z\",\"provisioning\":\"pr\",\"planid\":\"pl\",\"expirydate\":99,\"message\":\"mm\",\"reason\":\"r\",\"id\":42,"
            + "\"supportedCurrencies\":[\"USD\"],\"partnerdetails\":{\"name\":\"n\"},\"companyname_result\":\"c\",\"primaryzuid_result\":\"pz\",\"adminzuid_result\":\"az\"}";

    private static JSONObject user() {
        // Supplies the client address, its signed form and the user agent, which calls forward as
        // headers. A fresh object each time lets tests add fields without affecting one another.
        return new JSONObject().put("remoteuserip", "1.2.3.4").put("signedremoteuserip", "S").put("useragent", "UA");
    }

    private static Request received(String method, String path) throws Exception {
        Request request = PaymentsServer.received();
        assertEquals(method, request.method);
        assertEquals("/payments" + path, request.path);
        return request;
    }

    private static void assertSigned(Request request) {
        // Only non-emptiness is checked, because the signature is computed by the code under test.
        assertFalse(request.params.get("iscsignature").isEmpty());
    }

    private static void assertClientHeaders(Request request) {
        assertEquals("1.2.3.4", request.headers.getFirst("REMOTE_USER_IP"));
        // The lower-case option names arrive as the renamed Z- headers.
        assertEquals("S", request.headers.getFirst("Z-SIGNED_REMOTE_USER_IP"));
        assertEquals("UA", request.headers.getFirst("Z-UserAgent"));
    }

    @Test
    public void enableTrialPostsTheTrialAndReadsTheStoreReply() throws Exception {
        PaymentsServer.answer(STORE_REPLY);
        JSONObject result = StoreAPI.enableTrial(user().put("serviceid", "7"));
        Request request = received("POST", "/storeapiunauth");
        // trialjson is a JSON form field, decoded by PaymentsServer and parsed again here.
        JSONObject trial = new JSONObject(request.params.get("trialjson"));
        assertEquals("NewTrial", trial.getString("action"));
        assertEquals("7", trial.getString("serviceid"));
        assertSigned(request);
        assertEquals("1.2.3.4", request.headers.getFirst("REMOTE_USER_IP"));
        assertEquals("success", result.getString("result"));
        assertEquals("z", result.getString("zId"));
        assertEquals("pl", result.getString("planid"));
        // expirydate comes back as a number, so getLong reads the reply's 99 unchanged.
        assertEquals(99L, result.getLong("expirydate"));
    }

    @Test
    public void callsThatNeedTheClientAddressSendNothingWithoutIt() throws Exception {
        PaymentsServer.answer(STORE_REPLY);
        // Each of these calls needs remoteuserip and answers failure before any request when it is
        // absent.
        assertEquals("failure", StoreAPI.enableTrial(new JSONObject()).getString("result"));
        assertEquals("failure", StoreAPI.populateSubscription(new JSONObject()).getString("result"));
        assertEquals("failure", StoreAPI.cancelTrial(new JSONObject()).getString("result"));
        assertEquals("failure", StoreAPI.addCustomer(new JSONObject()).getString("result"));
        assertEquals("failure", StoreAPI.dataErasure(new JSONObject()).getString("result"));
        assertTrue(PaymentsServer.nothingReceived());
    }

    @Test
    public void aReplyThatIsNotJsonLeavesTheFailureResult() throws Exception {
        PaymentsServer.answer("<html>down</html>");
        // A body that cannot be parsed leaves the default failure result. unbilledTransaction
        // instead reports code 500.
        assertEquals("failure", StoreAPI.enableTrial(user()).getString("result"));
        assertEquals("failure", StoreAPI.getLicense(user()).getString("result"));
        assertEquals(500, StoreAPI.unbilledTransaction(user()).getInt("code"));
    }

    @Test
    public void aStoreResultOtherThanSuccessIsAFailureThatKeepsTheStoreMessage() throws Exception {
        PaymentsServer.answer("{\"result\":\"failure\",\"msg\":\"no plan\",\"provisioning\":\"pr\"}");
        JSONObject result = StoreAPI.cancelTrial(user());
        assertEquals("failure", result.getString("result"));
        assertEquals("no plan", result.getString("msg"));
        // A store result other than success becomes failure: the store's msg is kept, but fields
        // such as provisioning are not copied.
        assertFalse(result.has("provisioning"));
    }

    @Test
    public void aNonOkReplyIsReadFromTheErrorBody() throws Exception {
        // A 503 status still yields its body, which is parsed like any other reply.
        PaymentsServer.answer(503, "{\"result\":\"failure\",\"msg\":\"busy\"}");
        JSONObject result = StoreAPI.placeOrder(user().put("source", "widget"));
        assertEquals("failure", result.getString("result"));
        assertEquals("busy", result.getString("msg"));
    }

    @Test
    public void getUserCreditsSendsTheTicketAndOptions() throws Exception {
        PaymentsServer.answer("{\"credits\":3}");
        JSONObject result = StoreAPI.getUserCredits(user().put("serviceid", "7").put("include_eligible_credits", true));
        Request request = received("GET", "/CreditsApi.do");
        assertEquals("getUserCredits", request.params.get("hidMode"));
        assertEquals("T1", request.params.get("ticket"));
        assertEquals("7", request.params.get("serviceid"));
        // The boolean option is sent as the text "true" in the query.
        assertEquals("true", request.params.get("include_eligible_credits"));
        assertClientHeaders(request);
        assertEquals(3, result.getInt("credits"));
    }

    /**
     * Suppresses the warning for the deprecated no-argument overload used below.
     */
    @SuppressWarnings("deprecation")
    @Test
    public void getUserCreditsWithoutParamsSendsOnlyTheTicket() throws Exception {
        PaymentsServer.answer("{\"credits\":4}");
        JSONObject result = StoreAPI.getUserCredits();
        Request request = received("GET", "/CreditsApi.do");
        assertEquals("T1", request.params.get("ticket"));
        // Without options, no serviceid parameter is sent.
        assertFalse(request.params.containsKey("serviceid"));
        assertEquals(4, result.getInt("credits"));
    }

    @Test
    public void populateSubscriptionSucceedsOnlyWithAPositiveId() throws Exception {
        PaymentsServer.answer(STORE_REPLY);
        JSONObject result = StoreAPI.populateSubscription(user().put("planid", "pl"));
        Request request = received("POST", "/storeapiunauth");
        assertEquals("getsubscriptionkey", request.params.get("action"));
        assertEquals("pl", new JSONObject(request.params.get("subscriptionjson")).getString("planid"));
        assertEquals("success", result.getString("result"));
        // A positive id, 42 in the reply, means success and is returned as the string "42".
        assertEquals("42", result.getString("id"));

        PaymentsServer.answer("{\"id\":0}");
        // An id of 0 counts as failure even though the reply parsed.
        assertEquals("failure", StoreAPI.populateSubscription(user()).getString("result"));
    }

    @Test
    public void extendTrialSendsNoClientHeaders() throws Exception {
        PaymentsServer.answer(STORE_REPLY);
        JSONObject result = StoreAPI.extendTrial(user());
        Request request = received("POST", "/storeapiunauth");
        assertEquals("extendtrial", new JSONObject(request.params.get("trialjson")).getString("action"));
        // extendTrial sends no client headers even though user() supplies them.
        assertNull(request.headers.getFirst("REMOTE_USER_IP"));
        assertEquals("success", result.getString("result"));
        assertEquals("pr", result.getString("provisioning"));
    }

    @Test
    public void cancelTrialSendsTheServiceReason() throws Exception {
        PaymentsServer.answer(STORE_REPLY);
        JSONObject result = StoreAPI.cancelTrial(user().put("reason", "mine"));
        JSONObject trial = new JSONObject(received("POST", "/storeapiunauth").params.get("trialjson"));
        assertEquals("CancelTrial", trial.getString("action"));
        // The caller's reason is replaced by ServiceRequest in the trial JSON, and planid is not
        // copied into the result.
        assertEquals("ServiceRequest", trial.getString("reason"));
        assertEquals("success", result.getString("result"));
        assertFalse(result.has("planid"));
    }

    @Test
    public void updateOrgDetailsJoinsTheAdmins() throws Exception {
        PaymentsServer.answer(STORE_REPLY);
        // The ampersand in the company name parses back only if the json form value is
        // URL-encoded. The admin array is sent joined with commas.
        JSONObject result = StoreAPI.updateOrgDetails("c1", "7", "11", "A & B", new String[]{"22", "33"});
        Request request = received("POST", "/storeapiunauth");
        assertEquals("setowner", request.params.get("action"));
        assertEquals("c1", request.params.get("customid"));
        assertEquals("T1", request.params.get("ticket"));
        JSONObject org = new JSONObject(request.params.get("json"));
        assertEquals("22,33", org.getString("admin_zuid"));
        assertEquals("11", org.getString("primary_zuid"));
        assertEquals("success", result.getString("result"));
        assertEquals("az", result.getString("adminzuid_result"));
    }

    @Test
    public void updateOrgDetailsTakesTheOrgAsJson() throws Exception {
        PaymentsServer.answer(STORE_REPLY);
        JSONObject org = new JSONObject().put("admin_zuid", new String[]{"22", "33"}).put("primary_zuid", "11");
        JSONObject result = StoreAPI.updateOrgDetails("c1", "7", org);
        // The admin array given inside the JSON is also sent as one comma-joined string.
        assertEquals("22,33", new JSONObject(received("POST", "/storeapiunauth").params.get("json")).getString("admin_zuid"));
        assertEquals("c", result.getString("companyname_result"));
    }

    @Test
    public void supportedCurrenciesReadsTheList() throws Exception {
        PaymentsServer.answer(STORE_REPLY);
        JSONObject result = StoreAPI.supportedCurrencies("c1", "7", 11L, "5.6.7.8");
        Request request = received("POST", "/storeapiunauth");
        assertEquals("supportedCurrencies", request.params.get("action"));
        // zuid is passed as a long and arrives as text, and the address is sent as the ipaddress
        // parameter.
        assertEquals("11", request.params.get("zuid"));
        assertEquals("5.6.7.8", request.params.get("ipaddress"));
        assertEquals("USD", result.getJSONArray("supportedCurrencies").getString(0));
        // msg here is read from the reply's message field ("mm"), not its msg field ("m").
        assertEquals("mm", result.getString("msg"));
    }

    @Test
    public void addCustomerSendsTheCustomerWithTheClientHeaders() throws Exception {
        PaymentsServer.answer(STORE_REPLY);
        JSONObject result = StoreAPI.addCustomer(user().put("email", "a+b@c.d"));
        Request request = received("POST", "/customerapi");
        assertEquals("addCustomer", new JSONObject(request.params.get("customerjson")).getString("action"));
        // The plus sign in the email survives only if the form value is encoded, since an
        // unencoded '+' would decode to a space.
        assertEquals("a+b@c.d", new JSONObject(request.params.get("customerjson")).getString("email"));
        assertEquals("T1", request.params.get("ticket"));
        assertClientHeaders(request);
        assertEquals("success", result.getString("result"));
        assertEquals("p", result.getString("profileid"));
    }

    @Test
    public void recruitMigrationSendsTheCustomId() throws Exception {
        PaymentsServer.answer(STORE_REPLY);
        JSONObject result = StoreAPI.recruitMigration("c1");
        Request request = received("POST", "/recruitmigration");
        assertEquals("c1", request.params.get("customid"));
        assertSigned(request);
        assertEquals("success", result.getString("result"));
        // reason is one of the reply fields this call copies into its result.
        assertEquals("r", result.getString("reason"));
    }

    @Test
    public void getWebUrlLooksTheServiceUpInIam() {
        // The property stays set for the rest of the JVM, and a service with no such property
        // gives null.
        System.setProperty("iam.service.Books", "http://books.localhost");
        assertEquals("http://books.localhost", StoreAPI.getWebUrl("Books"));
        assertNull(StoreAPI.getWebUrl("Nothing"));
    }

    @Test
    public void chargeOneTimeReturnsTheStoreReply() throws Exception {
        PaymentsServer.answer("{\"result\":\"success\",\"paid\":false}");
        JSONObject result = StoreAPI.chargeOneTime(new JSONObject().put("amount", 5));
        Request request = received("POST", "/storeapiunauth");
        assertEquals("onetimepayment", request.params.get("action"));
        assertEquals(5, new JSONObject(request.params.get("subscriptionjson")).getInt("amount"));
        // chargeOneTime returns the store reply as is, so paid false is read straight from it.
        assertFalse(result.getBoolean("paid"));
    }

    @Test
    public void syncPaymentsDataKeepsFailureOnAnEmptyReply() throws Exception {
        PaymentsServer.answer(STORE_REPLY);
        JSONObject result = StoreAPI.syncPaymentsData("c1", "7");
        assertEquals("synclicense", received("POST", "/storeapiunauth").params.get("action"));
        assertEquals("m", result.getString("msg"));

        PaymentsServer.answer("");
        // An empty reply body parses to nothing and leaves result at failure.
        assertEquals("failure", StoreAPI.syncPaymentsData("c1", "7").getString("result"));
    }

    @Test
    public void getLicenseSendsTheJsonInTheQuery() throws Exception {
        PaymentsServer.answer("{\"result\":\"success\",\"plan\":\"free\"}");
        JSONObject result = StoreAPI.getLicense(user().put("serviceid", "7"));
        // As a GET, the JSON travels URL-encoded in the query and is decoded by PaymentsServer.
        Request request = received("GET", "/restapi/private/v1/json/subscription");
        assertEquals("7", new JSONObject(request.params.get("JSONString")).getString("serviceid"));
        assertEquals("T1", request.params.get("ticket"));
        assertSigned(request);
        assertClientHeaders(request);
        assertEquals("free", result.getString("plan"));
    }

    @Test
    public void placeOrderFromTheApiTakesTheApiPath() throws Exception {
        PaymentsServer.answer("{\"result\":\"success\",\"paid\":false}");
        // With source "API", the order goes to the apisubscription path with the client headers.
        JSONObject result = StoreAPI.placeOrder(user().put("source", "API"));
        Request request = received("POST", "/restapi/private/v1/json/apisubscription");
        assertEquals("API", new JSONObject(request.params.get("JSONString")).getString("source"));
        assertClientHeaders(request);
        assertFalse(result.getBoolean("paid"));
    }

    @Test
    public void getEstimateSendsTheJsonInTheQuery() throws Exception {
        PaymentsServer.answer("{\"result\":\"success\",\"total\":10}");
        JSONObject result = StoreAPI.getEstimate(user().put("plan", "p"));
        Request request = received("GET", "/restapi/private/v1/json/estimate");
        assertEquals("p", new JSONObject(request.params.get("JSONString")).getString("plan"));
        assertClientHeaders(request);
        assertEquals(10, result.getInt("total"));
    }

    @Test
    public void storeApiHandlerGetSendsTheActionInTheQuery() throws Exception {
        PaymentsServer.answer("{\"result\":\"success\"}");
        // Lower-case "get" is accepted as GET. The whole options object, user agent included, goes
        // in the json query parameter.
        JSONObject result = StoreAPI.storeApiHandler("plans", "get", user());
        Request request = received("GET", "/api/v1/storehandler");
        assertEquals("plans", request.params.get("action"));
        assertEquals("UA", new JSONObject(request.params.get("json")).getString("useragent"));
        assertClientHeaders(request);
        assertEquals("success", result.getString("result"));
    }

    @Test
    public void storeApiHandlerPostSendsAJsonBody() throws Exception {
        PaymentsServer.answer("{\"result\":\"success\"}");
        StoreAPI.storeApiHandler("plans", "POST", user().put("k", "v"));
        Request request = received("POST", "/api/v1/storehandler");
        // The POST body is JSON, so PaymentsServer leaves it unparsed: the action and the nested
        // json are read from Request.body, and the ticket comes from the query.
        JSONObject body = new JSONObject(request.body);
        assertEquals("plans", body.getString("action"));
        assertEquals("v", body.getJSONObject("json").getString("k"));
        assertEquals("T1", request.params.get("ticket"));
        assertEquals("application/json", request.headers.getFirst("Content-Type"));
        assertClientHeaders(request);
    }

    @Test
    public void storeApiHandlerRefusesOtherMethods() throws Exception {
        PaymentsServer.answer("{\"result\":\"success\"}");
        // Methods other than GET and POST fail without sending anything.
        assertEquals("failure", StoreAPI.storeApiHandler("plans", "DELETE", user()).getString("result"));
        assertTrue(PaymentsServer.nothingReceived());
    }

    @Test
    public void razorPayDelayedCaptureChoosesThePathByMode() throws Exception {
        PaymentsServer.answer("{\"result\":\"success\",\"captured\":false}");
        // The mode string chooses the endpoint: each of the two modes maps to its own api path.
        JSONObject result = StoreAPI.razorPayDelayedCapture(user(), "razorpaydelayedcapture");
        assertClientHeaders(received("POST", "/restapi/private/v1/json/apirazorpaydelayedcapture"));
        assertFalse(result.getBoolean("captured"));
        StoreAPI.razorPayDelayedCapture(user(), "createrazorpaycustomer");
        received("POST", "/restapi/private/v1/json/apicreaterazorpaycustomer");
    }

    @Test
    public void changeOrgLeavesOutUnsetIds() throws Exception {
        PaymentsServer.answer("{\"result\":\"success\"}");
        // A new org id of "-1" is left out of the JSON rather than sent.
        JSONObject result = StoreAPI.changeOrg("o1", "-1", "7", user());
        Request request = received("POST", "/restapi/private/v1/json/changeorg");
        JSONObject org = new JSONObject(request.params.get("JSONString"));
        assertEquals("o1", org.getString("oldorgid"));
        assertFalse(org.has("neworgid"));
        assertClientHeaders(request);
        assertEquals("success", result.getString("result"));
    }

    @Test
    public void revertOrgsSendsTheTimesAsNumbers() throws Exception {
        PaymentsServer.answer("{\"result\":\"success\"}");
        // Time strings are sent as numbers: "100" becomes 100, an empty end time is left out, and
        // null options are accepted.
        StoreAPI.revertOrgs("100", "", "7", null);
        JSONObject revert = new JSONObject(received("POST", "/restapi/private/v1/json/revertorgs").params.get("JSONString"));
        assertEquals(100L, revert.getLong("start_time"));
        assertFalse(revert.has("end_time"));

        // A start time that is not numeric fails before any request.
        assertEquals("failure", StoreAPI.revertOrgs("soon", "", "7", null).getString("result"));
        assertTrue(PaymentsServer.nothingReceived());
    }

    @Test
    public void getEmbargoedCountriesSendsOnlyTheSignature() throws Exception {
        PaymentsServer.answer("{\"countries\":[\"XX\"]}");
        JSONObject result = new StoreAPI().getEmbargoedCountries();
        Request request = received("GET", "/restapi/private/v1/json/getembargo");
        // The single query parameter is the signature, so no ticket or JSON is sent.
        assertEquals(1, request.params.size());
        assertSigned(request);
        assertEquals("XX", result.getJSONArray("countries").getString(0));
    }

    @Test
    public void dataErasureSendsTheAction() throws Exception {
        PaymentsServer.answer(STORE_REPLY);
        JSONObject result = StoreAPI.dataErasure(user());
        // Here the action travels inside the json form field rather than as its own parameter.
        assertEquals("dataErasure", new JSONObject(received("POST", "/storeapiunauth").params.get("json")).getString("action"));
        assertEquals("success", result.getString("result"));
        assertEquals("m", result.getString("msg"));
    }

    @Test
    public void unbilledTransactionPostsTheJson() throws Exception {
        PaymentsServer.answer("{\"code\":200}");
        // The JSON is posted as JSONString, and only the client address is checked among the
        // headers.
        JSONObject result = StoreAPI.unbilledTransaction(user().put("amount", 5));
        Request request = received("POST", "/restapi/private/v1/json/unbilledtransactions");
        assertEquals(5, new JSONObject(request.params.get("JSONString")).getInt("amount"));
        assertEquals("1.2.3.4", request.headers.getFirst("REMOTE_USER_IP"));
        assertEquals(200, result.getInt("code"));
    }

    @Test
    public void cancelSubscriptionSendsTheProfileAction() throws Exception {
        PaymentsServer.answer(STORE_REPLY);
        // The boolean flag arrives as the text "true", and the third argument as requestserviceid.
        JSONObject result = StoreAPI.cancelSubscription("c1", "7", "8", true);
        Request request = received("POST", "/storeapiunauth");
        assertEquals("cancelprofile", request.params.get("action"));
        assertEquals("8", request.params.get("requestserviceid"));
        assertEquals("true", request.params.get("updatetoservice"));
        assertEquals("success", result.getString("result"));
    }

    @Test
    public void getPartnerReadsThePartnerDetails() throws Exception {
        PaymentsServer.answer(STORE_REPLY);
        JSONObject result = StoreAPI.getPartner("7");
        assertEquals("serviceOwnedPartner", received("POST", "/storeapiunauth").params.get("action"));
        // partnerdetails is copied from the reply as a nested object.
        assertEquals("n", result.getJSONObject("partnerdetails").getString("name"));
    }

    @Test
    public void getLicenseDetailsSendsTheJsonInTheQuery() throws Exception {
        PaymentsServer.answer("{\"result\":\"success\",\"users\":2}");
        JSONObject result = StoreAPI.getLicenseDetails(user());
        Request request = received("GET", "/restapi/private/v1/json/licensedetails");
        // remoteuserip from the options is sent both inside the query JSON and as the
        // REMOTE_USER_IP header.
        assertEquals("1.2.3.4", new JSONObject(request.params.get("JSONString")).getString("remoteuserip"));
        assertEquals("1.2.3.4", request.headers.getFirst("REMOTE_USER_IP"));
        assertEquals(2, result.getInt("users"));
    }
}
