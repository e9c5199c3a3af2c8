/*
 * Stand-in for the payments (billing) service, which is not to be had here. It answers every path
 * that StoreAPI, StoreAPIUtil, ReferralAPI and AsyncStoreCall call with JSON built from what it
 * received: result success with the fields those callers read, ids from a counter, and an echo
 * of the parameters and client headers. A call that must be signed and is not gets result
 * failure. Nothing is ever paid: licences carry no paid plan, and orders, captures and one-time
 * charges come back unpaid.
 */
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

@WebServlet("/payments/*")
public class PaymentsServlet extends HttpServlet {

    private static final String[] ECHOED_HEADERS = {"REMOTE_USER_IP", "Z-SIGNED_REMOTE_USER_IP", "Z-UserAgent", "Authorization"};

    private static final AtomicLong IDS = new AtomicLong();

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String path = request.getPathInfo() == null ? "/" : request.getPathInfo();
        JSONObject params = new JSONObject();
        for (Map.Entry<String, String[]> param : request.getParameterMap().entrySet()) {
            params.put(param.getKey(), param.getValue()[0]);
        }
        JSONObject headers = new JSONObject();
        for (String name : ECHOED_HEADERS) {
            headers.put(name, request.getHeader(name));
        }
        JSONObject answer = new JSONObject().put("path", path).put("method", request.getMethod()).put("params", params).put("headers", headers);
        if (request.getContentType() != null && request.getContentType().startsWith("application/json")) {
            StringBuilder body = new StringBuilder();
            BufferedReader reader = request.getReader();
            for (String line; (line = reader.readLine()) != null; ) {
                body.append(line);
            }
            answer.put("body", new JSONObject(body.toString()));
        }

        // Credits and the unbilled-transactions call with an OAuth token are not signed.
        boolean signed = path.equals("/CreditsApi.do") || request.getHeader("Authorization") != null;
        if (!signed && params.optString("iscsignature").isEmpty()) {
            answer.put("result", "failure").put("msg", "iscsignature is missing").put("message", "iscsignature is missing");
        }
        else {
            long id = IDS.incrementAndGet();
            answer.put("result", "success")
                    .put("msg", "done").put("info", "done").put("message", "done").put("reason", "done")
                    .put("id", id).put("zId", String.valueOf(id)).put("profileid", "P" + id).put("mappingid", "M" + id)
                    .put("provisioning", "done").put("planid", "free")
                    .put("expirydate", System.currentTimeMillis() + TimeUnit.DAYS.toMillis(15))
                    .put("companyname_result", "success").put("primaryzuid_result", "success").put("adminzuid_result", "success")
                    .put("supportedCurrencies", new JSONArray().put("USD"))
                    .put("partnerdetails", new JSONObject())
                    .put("plan", "free").put("paid", false).put("paymentstatus", "unpaid");
        }
        response.setContentType("application/json; charset=UTF-8");
        response.getWriter().write(answer.toString());
    }
}
