/*
 * Routes each HTTP request by its "mode" parameter to one private handler, which builds a JSON
 * reply and writes it as the whole response body. Most handlers load a class named in StoreConf by
 * reflection, making a fresh instance per request. They then parse the "json" parameter into a
 * JSONObject or JSONArray, make one call, and on any exception mark the reply with a failure flag.
 * The licence, order, estimate, store-API and Razorpay handlers instead add the caller's user
 * agent and IP data to the JSON and call StoreAPI statically. Each handler swaps a null reply for
 * a failure object before writing, so the body is always a JSON object once a handler runs.
 */
package com.zoho.store.action;

import com.zoho.store.StoreConf;
import com.zoho.store.bean.CommonHandler;
import com.zoho.store.bean.EventHandler;
import com.zoho.store.bean.ReferralBean;
import com.zoho.store.bean.SubscriptionBean;
import com.zoho.store.util.StoreAPI;
import com.zoho.store.util.StoreIAMUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class Subscription extends HttpServlet {

	private static final Logger LOGGER = Logger.getLogger(Subscription.class.getName());
	/**
	 * RESULT is the key and SUCCESS or FAILURE its value in most replies; SUCCESS is only read
	 * back in addUserToBundle.
	 */
	private static final String SUCCESS = "success";
	private static final String FAILURE = "failure";
	private static final String RESULT = "result";
	private static final String ERRORMSG = "errormsg";
	/**
	 * Used as the failure key in place of RESULT by renewSubscription and cancelTrialInquiry, so
	 * their callers must check this key.
	 */
	private static final String CONNECTION = "connection";
	/**
	 * Only oneTimePaymentStatus uses this constant; the other handlers pass the same text as a
	 * literal.
	 */
	private static final String JSON_CONTENT_TYPE = "application/json; charset=UTF-8";
	
	/**
	 * Overriding service instead of doGet or doPost sends every HTTP method, GET or POST alike,
	 * through this same dispatch.
	 */
	public void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		try {
			// Modes are matched by exact, case-sensitive equals. A missing, empty or unknown mode
			// matches no branch, so nothing is written and the container sends its default status
			// with an empty body.
			String mode	=	request.getParameter("mode");
			if(mode != null && mode.equals("getServiceSubscriptionInfo")) {
				getServiceSubscriptionInfo(request,response);
			}
			else if(mode != null && mode.equals("renewSubscription")) {
				renewSubscription(request,response);
			}
			else if(mode != null && mode.equals("cancelTrialInquiry")) {
				cancelTrialInquiry(request,response);
			}
			else if(mode != null && mode.equals("addSubscription")) {
				addSubscription(request,response);
			}
			else if(mode != null && mode.equals("modifySubscription")) {
				modifySubscription(request,response);
			}
			else if(mode != null && mode.equals("cancelSubscription")) {
				cancelSubscription(request,response);
			}
			else if(mode != null && mode.equals("userPrivilege")) {
				userPrivilege(request,response);
			}
			else if(mode != null && mode.equals("extendTrialDuration")) {
				extendTrialDuration(request,response);
			}
			else if(mode != null && mode.equals("setTrial")) {
				setTrial(request,response);
			}
			else if(mode != null && mode.equals("subscriptionFromIntegService")) {
				subscriptionFromIntegService(request,response);
			}
			else if(mode != null && mode.equals("propagationSuccess")) {
				propagationSuccess(request,response);
			}
			else if(mode != null && mode.equals("cancelTrial")) {
				cancelTrial(request,response);
				
			}
			else if(mode != null && mode.equals("changeProfileId")) {
				changeProfileId(request,response);
			}
			else if(mode != null && mode.equals("addUserToService")) {
				addUserToService(request,response);
			}
			else if(mode != null && mode.equals("checkPortalName")) {
				checkPortalName(request,response);
			}
			else if(mode != null && mode.equals("addUserToBundle")) {
				addUserToBundle(request,response);
			}
			else if(mode != null && mode.equals("getLicense")) {
				getLicense(request,response);
			}
			else if(mode != null && mode.equals("placeOrder")) {
				placeOrder(request,response);
			}
			else if(mode != null && mode.equals("getEstimate")) {
				getEstimate(request,response);
			}
			else if(mode != null && mode.equals("storeApiHandler")) {
				storeApiHandler(request,response);
			}
			else if(mode != null && mode.equals("razorpaydelayedcapture")) {
				// Both Razorpay modes reach one handler; the mode string is passed along so the
				// StoreAPI call receives which of the two was requested.
				razorPayDelayedCapture(request,response,mode);
			}
			else if(mode != null && mode.equals("createrazorpaycustomer")) {
				razorPayDelayedCapture(request,response,mode);
			}
			else if(mode != null && mode.equals("redeemReferrer")) {
				redeemReferrer(request,response);
			}
			else if(mode != null && mode.equals("scheduledCancel")) {
				scheduledCancel(request,response);
			}
			else if(mode != null && mode.equals("revokeScheduledCancel")) {
				revokeScheduledCancel(request,response);
			}
			else if(mode != null && mode.equals("getMeteredAddon")) {
				getMeteredAddon(request,response);
			}
			else if(mode != null && mode.equals("addPrivilege")) {
				addPrivilege(request,response);
			}
			else if(mode != null && mode.equals("revokePrivilege")) {
				revokePrivilege(request,response);
			}
			else if(mode != null && mode.equals("oneTimePaymentStatus")) {
				oneTimePaymentStatus(request,response);
			}
			else if(mode != null && mode.equals("addApp")) {
				addApp(request,response);
			}
		} catch (Exception ex) {
			// Only exceptions from a handler's writing stage reach this point, because each
			// handler catches errors from its own bean call. They are logged, no error status is
			// set, and the client gets whatever was already written.
			LOGGER.log(Level.WARNING, "service()  :::::"+ex.getMessage(),ex);
		}
	}

	/**
	 * Unlike the SubscriptionBean handlers, this first checks that commonimpl is set. If it is
	 * not, the reply stays the empty object from the start, so the body is "{}" rather than a
	 * failure flag.
	 */
	private void addPrivilege(HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		JSONObject commonDetails	=	new JSONObject();
		try {
			if(StoreConf.getCommonImpl() != null) {
				// A new handler instance per request, built through its public no-argument
				// constructor. A class that can't be found, built or cast to CommonHandler lands
				// in the catch below.
				CommonHandler commonBean	=	(CommonHandler)Class.forName(StoreConf.getCommonImpl()).newInstance();
				String jsonString=request.getParameter("json");
				
				// A missing json parameter gives null here, and parsing it throws, so the reply
				// becomes {"result":"failure"}.
				JSONObject json=new JSONObject(jsonString);
				commonDetails = commonBean.addPrivilege(json);
			
			}
		}catch (Exception ex) {
			LOGGER.log(Level.WARNING, "addPrivilege()  :::::"+ex.getMessage(),ex);
			// Any exception is thrown before commonDetails is reassigned, so this still writes
			// into the empty object from the start.
			commonDetails.put(RESULT, FAILURE);
		}
		response.setContentType("application/json; charset=UTF-8");
		PrintWriter out	=	response.getWriter();
		// The handler may return null; a fresh failure object keeps the body valid JSON.
		if(commonDetails == null) {
			commonDetails = new JSONObject();
			commonDetails.put(RESULT, FAILURE);
		}
		// The full reply is logged at WARNING on every call, successful ones included.
		LOGGER.log(Level.WARNING, "addPrivilege()  :::::"+commonDetails);	
		out.write(commonDetails.toString());
		// Closing the writer commits the response, so nothing can be added to the body after this
		// line.
		out.close();
		
	}
	
	/**
	 * Same flow as addPrivilege but calls revokePrivilege: "{}" when commonimpl is unset,
	 * {"result":"failure"} on any exception or null reply.
	 */
	private void revokePrivilege(HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		JSONObject commonDetails	=	new JSONObject();
		try {
			if(StoreConf.getCommonImpl() != null) {
				CommonHandler commonBean	=	(CommonHandler)Class.forName(StoreConf.getCommonImpl()).newInstance();
				String jsonString=request.getParameter("json");
				JSONObject json=new JSONObject(jsonString);
				 commonDetails = commonBean.revokePrivilege(json);
			}
		}catch (Exception ex) {
			LOGGER.log(Level.WARNING, "revokePrivilege()  :::::"+ex.getMessage(),ex);
			commonDetails.put(RESULT, FAILURE);
		}
		response.setContentType("application/json; charset=UTF-8");
		PrintWriter out	=	response.getWriter();
		if(commonDetails == null) {
			commonDetails = new JSONObject();
			commonDetails.put("result", FAILURE);
		}
		LOGGER.log(Level.WARNING, "revokePrivilege()  :::::"+commonDetails);	
		out.write(commonDetails.toString());
		out.close();
		
	
	}

	
	/**
	 * There is no null check on subscriptionimpl. If it is unset, Class.forName receives null and
	 * throws, and the reply is {"result":"failure"}.
	 */
	private void getMeteredAddon(HttpServletRequest request, HttpServletResponse response) throws Exception {
		JSONObject meteredAddonDetails	=	new JSONObject();
		try {
			SubscriptionBean subBean	=	(SubscriptionBean)Class.forName(StoreConf.getSubscriptionImpl()).newInstance();
			String zId 			= 	request.getParameter("zId");
			// A missing or non-numeric serviceid makes Long.valueOf throw a NumberFormatException.
			// For example, serviceid=abc gives {"result":"failure"} before the handler is ever
			// called.
			long serviceid 		= 	Long.valueOf(request.getParameter("serviceid"));
			String jsonString	=	request.getParameter("json");
			// An absent or empty json passes null to the handler instead of throwing, so json is
			// optional here.
			JSONObject json=(jsonString != null && !jsonString.equals(""))?new JSONObject(jsonString):null;
			meteredAddonDetails = subBean.getMeteredAddon(zId,serviceid,json);
		}
		catch (Exception e) {
			LOGGER.log(Level.WARNING, "getMeteredAddon()  :::::"+e.getMessage(),e);
			meteredAddonDetails.put(RESULT, FAILURE);
		}
		response.setContentType("application/json; charset=UTF-8");
		PrintWriter out	=	response.getWriter();
		if(meteredAddonDetails == null) {
			meteredAddonDetails = new JSONObject();
			meteredAddonDetails.put(RESULT, FAILURE);
		}
		LOGGER.log(Level.WARNING, "getMeteredAddon()  :::::"+meteredAddonDetails);	
		out.write(meteredAddonDetails.toString());
		out.close();
	}
	
	/**
	 * Takes the same zId, serviceid and optional json inputs as getMeteredAddon and has the same
	 * failure cases.
	 */
	private void oneTimePaymentStatus(HttpServletRequest request, HttpServletResponse response) throws Exception {
		JSONObject oneTimePaymentStatus	=	new JSONObject();
		try {
			SubscriptionBean subBean	=	(SubscriptionBean)Class.forName(StoreConf.getSubscriptionImpl()).newInstance();
			String zId 			= 	request.getParameter("zId");
			long serviceid 		= 	Long.valueOf(request.getParameter("serviceid"));
			String jsonString	=	request.getParameter("json");
			JSONObject json=(jsonString != null && !jsonString.equals(""))?new JSONObject(jsonString):null;
			oneTimePaymentStatus = subBean.oneTimePaymentStatus(zId,serviceid,json);
		}
		catch (Exception e) {
			LOGGER.log(Level.WARNING, "oneTimePaymentStatus()  :::::"+e.getMessage(),e);
			oneTimePaymentStatus.put(RESULT, FAILURE);
		}
		response.setContentType(JSON_CONTENT_TYPE);
		PrintWriter out	=	response.getWriter();
		if(oneTimePaymentStatus == null) {
			oneTimePaymentStatus = new JSONObject();
			oneTimePaymentStatus.put(RESULT, FAILURE);
		}
		// Logged at FINE through a {0} parameter, so the reply is only formatted into text when
		// FINE logging is enabled.
		LOGGER.log(Level.FINE, "oneTimePaymentStatus()  :::::{0}",oneTimePaymentStatus);	
		out.write(oneTimePaymentStatus.toString());
		out.close();
	}

	/**
	 * zId and serviceid are parsed before params is inspected, so serviceid must be numeric even
	 * when params is used. For example, params={"a":1} with no serviceid throws here, gives
	 * {"result":"failure"}, and the params overload never runs.
	 */
	private void getServiceSubscriptionInfo(HttpServletRequest request, HttpServletResponse response) throws Exception {
		JSONObject subscriptionDetails	=	new JSONObject();
		try {
			SubscriptionBean subBean	=	(SubscriptionBean)Class.forName(StoreConf.getSubscriptionImpl()).newInstance();
			String zId 			= 	request.getParameter("zId");
			long serviceid 		= 	Long.valueOf(request.getParameter("serviceid"));
			JSONObject params=(request.getParameter("params") != null && !request.getParameter("params").equals(""))?new JSONObject(request.getParameter("params")):new JSONObject();
			
			// Only a params object with at least one key selects the JSON overload; an absent
			// value, an empty string or "{}" falls back to the (zId, serviceid) call.
			if(params.length() > 0){
				subscriptionDetails=subBean.getServiceSubscriptionInfo(params);
			}else{
				subscriptionDetails = subBean.getServiceSubscriptionInfo(zId,serviceid);
			}
			
		}
		catch (Exception e) {
			LOGGER.log(Level.WARNING, "getServiceSubscriptionInfo()  :::::"+e.getMessage(),e);
			subscriptionDetails.put(RESULT, FAILURE);
		}
		response.setContentType("application/json; charset=UTF-8");
		PrintWriter out	=	response.getWriter();
		if(subscriptionDetails == null) {
			subscriptionDetails = new JSONObject();
			subscriptionDetails.put(RESULT, FAILURE);
		}
		LOGGER.log(Level.WARNING, "getServiceSubscriptionInfo()  :::::"+subscriptionDetails);	
		out.write(subscriptionDetails.toString());
		out.close();
	}

	/**
	 * The json parameter must hold a JSON array. For example, json="{}" makes the JSONArray
	 * constructor throw, and the reply is {"connection":"failure"}, not a RESULT key.
	 */
	private void renewSubscription(HttpServletRequest request, HttpServletResponse response) throws Exception {
		JSONObject renewSubscription	=	new JSONObject();
		try {
			SubscriptionBean subBean	=	(SubscriptionBean)Class.forName(StoreConf.getSubscriptionImpl()).newInstance();
			String jsonStr=request.getParameter("json");
			JSONArray json=new JSONArray(jsonStr);
			renewSubscription =subBean.renewSubscription(json);
		}
		catch (Exception e) {
			LOGGER.log(Level.WARNING, "renewSubscription()  :::::"+e.getMessage(),e);
			renewSubscription.put(CONNECTION, FAILURE);
		}
		response.setContentType("application/json; charset=UTF-8");
		PrintWriter out	=	response.getWriter();
		if(renewSubscription == null) {
			renewSubscription = new JSONObject();
			// The null fallback also uses the CONNECTION key, so this endpoint never reports its
			// failures under "result".
			renewSubscription.put(CONNECTION, FAILURE);
		}
		LOGGER.log(Level.WARNING, "renewSubscription()  :::::"+renewSubscription);	
		out.write(renewSubscription.toString());
		out.close();
	}

	/**
	 * Expects a JSON array like renewSubscription and also reports failure as
	 * {"connection":"failure"}.
	 */
	private void cancelTrialInquiry(HttpServletRequest request, HttpServletResponse response) throws Exception {
		JSONObject cancelTrialInquiry	=	new JSONObject();
		try {
			SubscriptionBean subBean	=	(SubscriptionBean)Class.forName(StoreConf.getSubscriptionImpl()).newInstance();
			String jsonStr=request.getParameter("json");
			JSONArray json=new JSONArray(jsonStr);
			cancelTrialInquiry = subBean.cancelTrialInquiry(json);
		}
		catch (Exception e) {
			LOGGER.log(Level.WARNING, "cancelTrialInquiry()  :::::"+e.getMessage(),e);
			cancelTrialInquiry.put(CONNECTION, FAILURE);
		}
		response.setContentType("application/json; charset=UTF-8");
		PrintWriter out	=	response.getWriter();
		if(cancelTrialInquiry == null) {
			cancelTrialInquiry = new JSONObject();
			cancelTrialInquiry.put(CONNECTION, FAILURE);
		}
		LOGGER.log(Level.WARNING, "cancelTrialInquiry()  :::::"+cancelTrialInquiry);	
		out.write(cancelTrialInquiry.toString());
		out.close();
	}

	/**
	 * zId is optional here and is passed on as null when absent. json must be a JSON object; a
	 * missing or malformed value gives {"result":"failure"}.
	 */
	private void addSubscription(HttpServletRequest request, HttpServletResponse response) throws Exception {
		JSONObject addSubscription 	=	new JSONObject();
		try {
			SubscriptionBean subBean	=	(SubscriptionBean)Class.forName(StoreConf.getSubscriptionImpl()).newInstance();
			String zId 			= 	request.getParameter("zId");
			String jsonStr=request.getParameter("json");
		
			JSONObject json=new JSONObject(jsonStr);
			addSubscription = subBean.addSubscription(zId,json);
		}
		catch (Exception e) {
			LOGGER.log(Level.WARNING, "addSubscription()  :::::"+e.getMessage(),e);
			addSubscription.put(RESULT, FAILURE);
		}
		response.setContentType("application/json; charset=UTF-8");
		PrintWriter out	=	response.getWriter();
		if(addSubscription == null) {
			addSubscription = new JSONObject();
			addSubscription.put(RESULT, FAILURE);
		}
		LOGGER.log(Level.WARNING, "addSubscription()  :::::"+addSubscription);	
		out.write(addSubscription.toString());
		out.close();
	}

	/**
	 * Same inputs and failure handling as addSubscription, with the call going to
	 * modifySubscription.
	 */
	private void modifySubscription(HttpServletRequest request, HttpServletResponse response) throws Exception {
		JSONObject modifySubscription	=	new JSONObject();
		try {
			SubscriptionBean subBean	=	(SubscriptionBean)Class.forName(StoreConf.getSubscriptionImpl()).newInstance();
			String zId 			= 	request.getParameter("zId");
			String jsonStr=request.getParameter("json");
			JSONObject json=new JSONObject(jsonStr);
			modifySubscription = subBean.modifySubscription(zId, json);
		}
		catch (Exception e) {
			LOGGER.log(Level.WARNING, "modifySubscription()  :::::"+e.getMessage(),e);
			modifySubscription.put(RESULT, FAILURE);
		}
		response.setContentType("application/json; charset=UTF-8");
		PrintWriter out	=	response.getWriter();
		if(modifySubscription == null) {
			modifySubscription = new JSONObject();
			modifySubscription.put(RESULT, FAILURE);
		}
		LOGGER.log(Level.WARNING, "modifySubscription()  :::::"+modifySubscription);	
		out.write(modifySubscription.toString());
		out.close();
	}

	/**
	 * Same inputs and failure handling as addSubscription, with the call going to
	 * cancelSubscription.
	 */
	private void cancelSubscription(HttpServletRequest request, HttpServletResponse response) throws Exception {
		JSONObject cancelSubscription	=	new JSONObject();
		try {
			SubscriptionBean subBean	=	(SubscriptionBean)Class.forName(StoreConf.getSubscriptionImpl()).newInstance();
			String zId 			= 	request.getParameter("zId");
			String jsonStr=request.getParameter("json");
			JSONObject json=new JSONObject(jsonStr);
			cancelSubscription = subBean.cancelSubscription(zId,json);
		}
		catch (Exception e) {
			LOGGER.log(Level.WARNING, "cancelSubscription()  :::::"+e.getMessage(),e);
			cancelSubscription.put(RESULT, FAILURE);
		}
		response.setContentType("application/json; charset=UTF-8");
		PrintWriter out	=	response.getWriter();
		if(cancelSubscription == null) {
			cancelSubscription = new JSONObject();
			cancelSubscription.put(RESULT, FAILURE);
		}
		LOGGER.log(Level.WARNING, "cancelSubscription()  :::::"+cancelSubscription);	
		out.write(cancelSubscription.toString());
		out.close();
	}

	/**
	 * Three outcomes depend on zuid and emailid, and serviceid must parse in all of them. With
	 * zuid=5, serviceid=7 and an emailid, the JSON overload gets all three values. With zuid=5 and
	 * no emailid, the (zuid, serviceid) overload runs.
	 */
	private void userPrivilege(HttpServletRequest request, HttpServletResponse response) throws Exception {
		JSONObject userPrivilege	=	new JSONObject();
		try {
			long zuid 			= 	-1;
			SubscriptionBean subBean	=	(SubscriptionBean)Class.forName(StoreConf.getSubscriptionImpl()).newInstance();
			// Long.valueOf throws when zuid is absent or non-numeric, so the -1 start value only
			// survives when the caller sends zuid=-1. That case reaches the branch that replies
			// {"result":"failure"}.
			zuid = Long.valueOf(request.getParameter("zuid"));
			long serviceid 		= 	Long.valueOf(request.getParameter("serviceid"));
			String emailid 		= 	request.getParameter("emailid");
			if(emailid != null && !emailid.equals("") && zuid != -1) {
				JSONObject json = new JSONObject();
				json.put("zuid", zuid);
				json.put("serviceid", serviceid);
				json.put("emailid", emailid);
				userPrivilege = subBean.userPrivilege(json);
			}
			else if(zuid != -1) {
				userPrivilege = subBean.userPrivilege(zuid,serviceid);
			}
			else {
				userPrivilege.put(RESULT, FAILURE);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			LOGGER.log(Level.WARNING, "userPrivilege()  :::::"+e.getMessage(),e);
			userPrivilege.put(RESULT, FAILURE);
		}
		response.setContentType("application/json; charset=UTF-8");
		PrintWriter out	=	response.getWriter();
		if(userPrivilege == null) {
			userPrivilege = new JSONObject();
			userPrivilege.put(RESULT, FAILURE);
		}
		LOGGER.log(Level.WARNING, "userPrivilege()  :::::"+userPrivilege);	
		out.write(userPrivilege.toString());
		out.close();
	}

	/**
	 * The json parameter is required and zId is optional; both go to extendTrialDuration, and any
	 * parse or handler error gives {"result":"failure"}.
	 */
	private void extendTrialDuration(HttpServletRequest request, HttpServletResponse response) throws Exception {
		JSONObject extendTrialDuration	=	new JSONObject();
		try {
			SubscriptionBean subBean	=	(SubscriptionBean)Class.forName(StoreConf.getSubscriptionImpl()).newInstance();
			String jsonStr=request.getParameter("json");
			String zId 			= 	request.getParameter("zId");
			JSONObject json=new JSONObject(jsonStr);
			extendTrialDuration = subBean.extendTrialDuration(zId,json);
		}
		catch (Exception e) {
			LOGGER.log(Level.WARNING, "extendTrialDuration()  :::::"+e.getMessage(),e);
			extendTrialDuration.put(RESULT, FAILURE);
		}
		response.setContentType("application/json; charset=UTF-8");
		PrintWriter out	=	response.getWriter();
		if(extendTrialDuration == null) {
			extendTrialDuration = new JSONObject();
			extendTrialDuration.put(RESULT, FAILURE);
		}
		LOGGER.log(Level.WARNING, "extendTrialDuration()  :::::"+extendTrialDuration);	
		out.write(extendTrialDuration.toString());
		out.close();
	}

	/**
	 * Same inputs and failure handling as extendTrialDuration, calling setTrial.
	 */
	private void setTrial(HttpServletRequest request, HttpServletResponse response) throws Exception {
		JSONObject setTrial	=	new JSONObject();
		try {
			SubscriptionBean subBean	=	(SubscriptionBean)Class.forName(StoreConf.getSubscriptionImpl()).newInstance();
			String jsonStr=request.getParameter("json");
			String zId 			= 	request.getParameter("zId");
			JSONObject json=new JSONObject(jsonStr);
			setTrial = subBean.setTrial(zId,json);
		}
		catch (Exception e) {
			LOGGER.log(Level.WARNING, "setTrial()  :::::"+e.getMessage(),e);
			setTrial.put(RESULT, FAILURE);
		}
		response.setContentType("application/json; charset=UTF-8");
		PrintWriter out	=	response.getWriter();
		if(setTrial == null) {
			setTrial = new JSONObject();
			setTrial.put(RESULT, FAILURE);
		}
		LOGGER.log(Level.WARNING, "setTrial()  :::::"+setTrial);	
		out.write(setTrial.toString());
		out.close();
	}

	/**
	 * Expects a JSON array like renewSubscription, but reports failure under "result" instead of
	 * "connection".
	 */
	private void subscriptionFromIntegService(HttpServletRequest request, HttpServletResponse response) throws Exception {
		JSONObject subscriptionFromIntegService	=	new JSONObject();
		try {
			SubscriptionBean subBean	=	(SubscriptionBean)Class.forName(StoreConf.getSubscriptionImpl()).newInstance();
			String jsonStr=request.getParameter("json");
			JSONArray json=new JSONArray(jsonStr);
			subscriptionFromIntegService = subBean.subscriptionFromIntegService(json);
		}
		catch (Exception e) {
			LOGGER.log(Level.WARNING, "subscriptionFromIntegService()  :::::"+e.getMessage(),e);
			subscriptionFromIntegService.put(RESULT, FAILURE);
		}
		response.setContentType("application/json; charset=UTF-8");
		PrintWriter out	=	response.getWriter();
		if(subscriptionFromIntegService == null) {
			subscriptionFromIntegService = new JSONObject();
			subscriptionFromIntegService.put(RESULT, FAILURE);
		}
		LOGGER.log(Level.WARNING, "subscriptionFromIntegService()  :::::"+subscriptionFromIntegService);	
		out.write(subscriptionFromIntegService.toString());
		out.close();
	}

	/**
	 * Takes only a JSON object; no zId is read.
	 */
	private void propagationSuccess(HttpServletRequest request, HttpServletResponse response) throws Exception {
		JSONObject propagationSuccess	=	new JSONObject();
		try {
			SubscriptionBean subBean	=	(SubscriptionBean)Class.forName(StoreConf.getSubscriptionImpl()).newInstance();
			String jsonStr=request.getParameter("json");
			JSONObject json=new JSONObject(jsonStr);
			propagationSuccess = subBean.propagationSuccess(json);
		}
		catch (Exception e) {
			LOGGER.log(Level.WARNING, "propagationSuccess()  :::::"+e.getMessage(),e);
			propagationSuccess.put(RESULT, FAILURE);
		}
		response.setContentType("application/json; charset=UTF-8");
		PrintWriter out	=	response.getWriter();
		if(propagationSuccess == null) {
			propagationSuccess = new JSONObject();
			propagationSuccess.put(RESULT, FAILURE);
		}
		LOGGER.log(Level.WARNING, "propagationSuccess()  :::::"+propagationSuccess);	
		out.write(propagationSuccess.toString());
		out.close();
	}

	/**
	 * Same inputs as cancelSubscription: optional zId and a required json object.
	 */
	private void cancelTrial(HttpServletRequest request, HttpServletResponse response) throws Exception {
		JSONObject cancelTrial	=	new JSONObject();
		try {
			SubscriptionBean subBean	=	(SubscriptionBean)Class.forName(StoreConf.getSubscriptionImpl()).newInstance();
			String zId 			= 	request.getParameter("zId");
			String jsonStr=request.getParameter("json");
			JSONObject json=new JSONObject(jsonStr);
			cancelTrial = subBean.cancelTrial(zId,json);
		}
		catch (Exception e) {
			LOGGER.log(Level.WARNING, "cancelTrial()  :::::"+e.getMessage(),e);
			cancelTrial.put(RESULT, FAILURE);
		}
		response.setContentType("application/json; charset=UTF-8");
		PrintWriter out	=	response.getWriter();
		if(cancelTrial == null) {
			cancelTrial = new JSONObject();
			cancelTrial.put(RESULT, FAILURE);
		}
		LOGGER.log(Level.WARNING, "cancelTrial()  :::::"+cancelTrial);	
		out.write(cancelTrial.toString());	
		out.close();
	}

	/**
	 * Expects a JSON array; failures are reported under "result".
	 */
	private void changeProfileId(HttpServletRequest request, HttpServletResponse response) throws Exception {
		JSONObject changeProfileId	=	new JSONObject();
		try {
			SubscriptionBean subBean	=	(SubscriptionBean)Class.forName(StoreConf.getSubscriptionImpl()).newInstance();
			String jsonStr=request.getParameter("json");
			JSONArray json=new JSONArray(jsonStr);
			changeProfileId = subBean.changeProfileId(json);
		}
		catch (Exception e) {
			LOGGER.log(Level.WARNING, "changeProfileId()  :::::"+e.getMessage(),e);
			changeProfileId.put(RESULT, FAILURE);
		}
		response.setContentType("application/json; charset=UTF-8");
		PrintWriter out	=	response.getWriter();
		if(changeProfileId == null) {
			changeProfileId = new JSONObject();
			changeProfileId.put(RESULT, FAILURE);
		}
		LOGGER.log(Level.WARNING, "changeProfileId()  :::::"+changeProfileId );	
		out.write(changeProfileId.toString());
		out.close();
	}

	/**
	 * Takes only a JSON object. addUserToBundle also calls the same handler method to obtain a
	 * bundle org id.
	 */
	private void addUserToService(HttpServletRequest request, HttpServletResponse response) throws Exception {
		JSONObject addUserToService	=	new JSONObject();
		try {
			SubscriptionBean subBean	=	(SubscriptionBean)Class.forName(StoreConf.getSubscriptionImpl()).newInstance();
			String jsonStr=request.getParameter("json");
			JSONObject json=new JSONObject(jsonStr);
			addUserToService = subBean.addUserToService(json);
		}
		catch (Exception e) {
			LOGGER.log(Level.WARNING, "addUserToService()  :::::"+e.getMessage(),e);
			addUserToService.put(RESULT, FAILURE);
		}
		response.setContentType("application/json; charset=UTF-8");
		PrintWriter out	=	response.getWriter();
		if(addUserToService == null) {
			addUserToService = new JSONObject();
			addUserToService.put(RESULT, FAILURE);
		}
		LOGGER.log(Level.WARNING, "addUserToService()  :::::"+addUserToService);	
		out.write(addUserToService.toString());
		out.close();
	}

	/**
	 * Only portalName comes from its own parameter, and it may be null. A missing or empty json
	 * becomes an empty object rather than an error.
	 */
	private void checkPortalName(HttpServletRequest request, HttpServletResponse response) throws Exception {
		JSONObject checkPortalName	=	new JSONObject();
		try {
			SubscriptionBean subBean	=	(SubscriptionBean)Class.forName(StoreConf.getSubscriptionImpl()).newInstance();
			String portalName 			= 	request.getParameter("portalName");
			String jsonStr=request.getParameter("json");
			JSONObject json=(jsonStr != null && !jsonStr.equals(""))?new JSONObject(jsonStr):new JSONObject();
			checkPortalName = subBean.checkPortalName(portalName,json);
		}
		catch (Exception e) {
			LOGGER.log(Level.WARNING, "checkPortalName()  :::::"+e.getMessage(),e);
			checkPortalName.put(RESULT, FAILURE);
		}
		response.setContentType("application/json; charset=UTF-8");
		PrintWriter out	=	response.getWriter();
		if(checkPortalName == null) {
			checkPortalName = new JSONObject();
			checkPortalName.put(RESULT, FAILURE);
		}
		LOGGER.log(Level.WARNING, "checkPortalName()  :::::"+checkPortalName);	
		out.write(checkPortalName.toString());
		out.close();
	}

	/**
	 * When the request has no bundleorgid, this first adds the user to the service with the same
	 * json and takes the org id from that reply. For example, {"result":"success","zId":42} adds
	 * bundleorgid 42 before addUserToBundle is called.
	 */
	private void addUserToBundle(HttpServletRequest request, HttpServletResponse response) throws Exception {
		JSONObject addUserToBundle	=	new JSONObject();
		try {
			SubscriptionBean subBean	=	(SubscriptionBean)Class.forName(StoreConf.getSubscriptionImpl()).newInstance();
			String jsonStr=request.getParameter("json");
			JSONObject json=new JSONObject(jsonStr);
			if( !json.has("bundleorgid")) {
				JSONObject addUserToService = subBean.addUserToService(json);
				// The reply must have result "success" and a zId other than -1. A zId that isn't
				// numeric makes getLong throw, which is caught below as {"result":"failure"}.
				if(addUserToService != null && addUserToService.has(RESULT) && addUserToService.getString(RESULT).equals(SUCCESS) && addUserToService.has("zId") && addUserToService.getLong("zId") != -1) {
					// This changes the parsed request, so addUserToBundle sees bundleorgid
					// alongside the caller's fields.
					json.put("bundleorgid", addUserToService.getLong("zId"));
				}
			}
			if(json.has("bundleorgid")) {
				addUserToBundle = subBean.addUserToBundle(json);
			}
			else {
				// Reached when no bundleorgid was sent and the service add didn't supply one. The
				// reply is {"result":"failure","errormsg":"Invalid Bundle Org Id"}.
				addUserToBundle.put(RESULT, FAILURE);
				addUserToBundle.put(ERRORMSG, "Invalid Bundle Org Id");
			}
		}
		catch (Exception e) {
			LOGGER.log(Level.WARNING, "addUserToBundle() : " + e.getMessage(),e );
			addUserToBundle.put(RESULT, FAILURE);
		}
		response.setContentType("application/json; charset=UTF-8");
		PrintWriter out	=	response.getWriter();
		if(addUserToBundle == null) {
			addUserToBundle = new JSONObject();
			addUserToBundle.put(RESULT, FAILURE);
		}
		LOGGER.log(Level.WARNING, "addUserToBundle() : " + addUserToBundle);	
		out.write(addUserToBundle.toString());
		out.close();
	}

	/**
	 * No configured class is used; StoreAPI is called statically. A parse failure only logs and
	 * leaves the reply as the empty starting object. For example, a missing json parameter gives
	 * the body "{}", and a null reply from StoreAPI is the only way to get a failure flag.
	 */
	private void getLicense(final HttpServletRequest request, final HttpServletResponse response) throws Exception {
		JSONObject licensedetails	=	new JSONObject();
		try {
			JSONObject json=new JSONObject(request.getParameter("json"));
			// put replaces existing keys, so any useragent, remoteuserip or signedremoteuserip the
			// client sent is overwritten with values taken from the request. The same three keys
			// are set by every StoreAPI handler below.
			json.put("useragent", StoreIAMUtil.getUserAgent(request));
			json.put("remoteuserip", StoreIAMUtil.getRemoteUserIPAddress(request));
			json.put("signedremoteuserip", StoreIAMUtil.generateRemoteUserIPSignature(request));
			licensedetails = StoreAPI.getLicense(json);
		}
		catch (Exception e) {
			LOGGER.log(Level.WARNING, "getLicense()  :::::"+e.getMessage(),e);
		}
		response.setContentType("application/json; charset=UTF-8");
		PrintWriter out	=	response.getWriter();
		if(licensedetails == null) {
			licensedetails = new JSONObject();
			licensedetails.put(RESULT, FAILURE);
		}
		// Logged at INFO after passing the reply through StoreIAMUtil.maskSecretParams with the
		// getLicense key list.
		LOGGER.log(Level.INFO, "getLicense()  ::::: {0}",StoreIAMUtil.maskSecretParams(licensedetails, StoreAPI.GETLICENSE_SECRET_PARAMS));	
		out.write(licensedetails.toString());
		out.close();
	}

	/**
	 * Same enrichment and failure handling as getLicense: "{}" on a parse or call exception, a
	 * failure flag only for a null reply.
	 */
	private void placeOrder(final HttpServletRequest request, final HttpServletResponse response) throws Exception {
		JSONObject placeOrder = new JSONObject();
		try {
			JSONObject json=new JSONObject(request.getParameter("json"));
			json.put("useragent", StoreIAMUtil.getUserAgent(request));
			json.put("remoteuserip", StoreIAMUtil.getRemoteUserIPAddress(request));
			json.put("signedremoteuserip", StoreIAMUtil.generateRemoteUserIPSignature(request));
			placeOrder = StoreAPI.placeOrder(json);
		}
		catch (Exception e) {
			LOGGER.log(Level.WARNING, "placeOrder()  :::::"+e.getMessage(),e);
		}
		response.setContentType("application/json; charset=UTF-8");
		PrintWriter out	=	response.getWriter();
		if(placeOrder == null) {
			placeOrder = new JSONObject();
			placeOrder.put(RESULT, FAILURE);
		}
		// Unlike getLicense, getEstimate and storeApiHandler, this log line writes the reply as it
		// is, without the maskSecretParams call.
		LOGGER.log(Level.INFO, "placeOrder()  :::::"+placeOrder);	
		out.write(placeOrder.toString());
		out.close();
	}

	/**
	 * Same flow as getLicense, calling getEstimate and logging with its own key list.
	 */
	private void getEstimate(final HttpServletRequest request, final HttpServletResponse response) throws Exception {
		JSONObject estimateDetails	=	new JSONObject();
		try {
			JSONObject json=new JSONObject(request.getParameter("json"));
			json.put("useragent", StoreIAMUtil.getUserAgent(request));
			json.put("remoteuserip", StoreIAMUtil.getRemoteUserIPAddress(request));
			json.put("signedremoteuserip", StoreIAMUtil.generateRemoteUserIPSignature(request));
			estimateDetails = StoreAPI.getEstimate(json);
		}
		catch (Exception e) {
			LOGGER.log(Level.WARNING, "getEstimate()  :::::"+e.getMessage(),e);
		}
		response.setContentType("application/json; charset=UTF-8");
		PrintWriter out	=	response.getWriter();
		if(estimateDetails == null) {
			estimateDetails = new JSONObject();
			estimateDetails.put(RESULT, FAILURE);
		}
		LOGGER.log(Level.INFO, "getEstimate()  ::::: {0}",StoreIAMUtil.maskSecretParams(estimateDetails, StoreAPI.GETESTIMATE_SECRET_PARAMS));
		out.write(estimateDetails.toString());
		out.close();
	}

	/**
	 * action and httpMethod are passed to StoreAPI exactly as received, including null when
	 * absent. Only json is parsed, and a parse failure gives the body "{}".
	 */
	private void storeApiHandler(final HttpServletRequest request, final HttpServletResponse response) throws Exception {
		JSONObject result =	new JSONObject();
		try {
			String action = request.getParameter("action");
			String httpMethod = request.getParameter("httpMethod");
			JSONObject json=new JSONObject(request.getParameter("json"));
			json.put("useragent", StoreIAMUtil.getUserAgent(request));
			json.put("remoteuserip", StoreIAMUtil.getRemoteUserIPAddress(request));
			json.put("signedremoteuserip", StoreIAMUtil.generateRemoteUserIPSignature(request));
			result = StoreAPI.storeApiHandler(action, httpMethod,json);
		}
		catch (Exception e) {
			LOGGER.log(Level.WARNING, "storeApiHandler()  :::::"+e.getMessage(),e);
		}
		response.setContentType("application/json; charset=UTF-8");
		PrintWriter out	=	response.getWriter();
		if(result == null) {
			result = new JSONObject();
			result.put(RESULT, FAILURE);
		}
		LOGGER.log(Level.INFO, "storeApiHandler()  ::::: {0}",StoreIAMUtil.maskSecretParams(result, StoreAPI.STOREAPIHANDLER_SECRET_PARAMS));
		out.write(result.toString());
		out.close();
	}
	
	/**
	 * Serves both Razorpay modes. mode is one of the two strings matched in service and goes
	 * straight to StoreAPI with the enriched json.
	 */
	private void razorPayDelayedCapture(final HttpServletRequest request, final HttpServletResponse response, String mode) throws Exception {
		JSONObject details	=	new JSONObject();
		try {
			JSONObject json=new JSONObject(request.getParameter("json"));
			json.put("useragent", StoreIAMUtil.getUserAgent(request));
			json.put("remoteuserip", StoreIAMUtil.getRemoteUserIPAddress(request));
			json.put("signedremoteuserip", StoreIAMUtil.generateRemoteUserIPSignature(request));
			details = StoreAPI.razorPayDelayedCapture(json,mode);
		}
		catch (Exception e) {
			LOGGER.log(Level.WARNING, "razorPayDelayedCapture()  :::::"+e.getMessage(),e);
		}
		response.setContentType("application/json; charset=UTF-8");
		PrintWriter out	=	response.getWriter();
		if(details == null) {
			details = new JSONObject();
			details.put(RESULT, FAILURE);
		}
		LOGGER.log(Level.INFO, "razorPayDelayedCapture()  ::::: {0}",StoreIAMUtil.maskSecretParams(details, StoreAPI.RAZORPAY_SECRET_PARAMS));
		out.write(details.toString());
		out.close();
	}

	/**
	 * Loads the class named by referralimpl. If it is unset, Class.forName gets null and throws,
	 * giving {"result":"failure"}. The json parameter must be a JSON array.
	 */
	private void redeemReferrer(HttpServletRequest request, HttpServletResponse response) throws Exception {
		JSONObject redeemReferrer	=	new JSONObject();
		try {
			ReferralBean referralBean	=	(ReferralBean)Class.forName(StoreConf.getReferralImpl()).newInstance();
			String jsonStr	=	request.getParameter("json");
			JSONArray json	=	new JSONArray(jsonStr);
			redeemReferrer 	= 	referralBean.redeemReferrer(json);
		}
		catch (Exception e) {
			LOGGER.log(Level.WARNING, "redeemReferrer()  :::::"+e.getMessage(),e);
			redeemReferrer.put(RESULT, FAILURE);
		}
		response.setContentType("application/json; charset=UTF-8");
		PrintWriter out	=	response.getWriter();
		if(redeemReferrer == null) {
			redeemReferrer = new JSONObject();
			redeemReferrer.put(RESULT, FAILURE);
		}
		LOGGER.log(Level.WARNING, "redeemReferrer()  :::::"+redeemReferrer);	
		out.write(redeemReferrer.toString());
		out.close();
		
	}

	/**
	 * Loads the class named by eventhandlerimpl and passes the optional zId together with a
	 * required json object.
	 */
	private void scheduledCancel(HttpServletRequest request, HttpServletResponse response) throws Exception {
		JSONObject scheduledCancel 	=	new JSONObject();
		try {
			EventHandler eventHandler	=	(EventHandler)Class.forName(StoreConf.getEventHandlerImpl()).newInstance();
			String zId 			= 	request.getParameter("zId");
			String jsonStr=request.getParameter("json");
			JSONObject json=new JSONObject(jsonStr);
			scheduledCancel = eventHandler.scheduledCancel(zId,json);
		}
		catch (Exception e) {
			LOGGER.log(Level.WARNING, "scheduledCancel()  :::::"+e.getMessage(),e);
			scheduledCancel.put(RESULT, FAILURE);
		}
		response.setContentType("application/json; charset=UTF-8");
		PrintWriter out	=	response.getWriter();
		if(scheduledCancel == null) {
			scheduledCancel = new JSONObject();
			scheduledCancel.put(RESULT, FAILURE);
		}
		LOGGER.log(Level.WARNING, "scheduledCancel()  :::::"+scheduledCancel);	
		out.write(scheduledCancel.toString());
		out.close();
		
	}

	/**
	 * Reads only zId, so no json parameter is needed. Its log lines carry the label
	 * "scheduledCancel()", so log searches for this endpoint must use that label.
	 */
	private void revokeScheduledCancel(HttpServletRequest request, HttpServletResponse response) throws Exception {
		JSONObject revokeScheduledCancel 	=	new JSONObject();
		try {
			EventHandler eventHandler	=	(EventHandler)Class.forName(StoreConf.getEventHandlerImpl()).newInstance();
			String zId 			= 	request.getParameter("zId");
			revokeScheduledCancel = eventHandler.revokeScheduledCancel(zId);
		}
		catch (Exception e) {
			LOGGER.log(Level.WARNING, "scheduledCancel()  :::::"+e.getMessage(),e);
			revokeScheduledCancel.put(RESULT, FAILURE);
		}
		response.setContentType("application/json; charset=UTF-8");
		PrintWriter out	=	response.getWriter();
		if(revokeScheduledCancel == null) {
			revokeScheduledCancel = new JSONObject();
			revokeScheduledCancel.put(RESULT, FAILURE);
		}
		LOGGER.log(Level.WARNING, "scheduledCancel()  :::::"+revokeScheduledCancel);	
		out.write(revokeScheduledCancel.toString());
		out.close();
		
	}
	
	/**
	 * The json parameter must be a JSON object. The reply is logged at WARNING through a {0}
	 * parameter instead of string concatenation.
	 */
	private void addApp(HttpServletRequest request, HttpServletResponse response) throws Exception {
		JSONObject addApp 	=	new JSONObject();
		try {
			SubscriptionBean subBean	=	(SubscriptionBean)Class.forName(StoreConf.getSubscriptionImpl()).newInstance();
			String jsonStr=request.getParameter("json");
			JSONObject json=new JSONObject(jsonStr);
			addApp = subBean.addApp(json);
		}
		catch (Exception e) {
			LOGGER.log(Level.WARNING, "addApp()  :::::"+e.getMessage(),e);
			addApp.put(RESULT, FAILURE);
		}
		response.setContentType("application/json; charset=UTF-8");
		PrintWriter out	=	response.getWriter();
		if(addApp == null) {
			addApp = new JSONObject();
			addApp.put(RESULT, FAILURE);
		}
		LOGGER.log(Level.WARNING, "addApp()  :::::{0}",addApp);	
		out.write(addApp.toString());
		out.close();
	}

}
