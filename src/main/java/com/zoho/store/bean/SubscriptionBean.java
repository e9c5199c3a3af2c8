/*
 * Declares the contract a store backend implements for subscription work: lookup, add, modify,
 * renew and cancel, trial setup and cancellation, user privileges, and portal-name checks. Every
 * operation takes and returns org.json objects. Each implementation must supply the abstract
 * methods. The default methods return a fresh empty JSONObject, so an implementation that does not
 * override one answers with {} instead of failing.
 */
package com.zoho.store.bean;

import org.json.JSONArray;
import org.json.JSONObject;

public interface SubscriptionBean {
	
	public JSONObject getServiceSubscriptionInfo(String servicename, long zuid) throws Exception;
	/**
	 * Overload of the abstract name-and-zuid lookup. An implementer that overrides only the
	 * abstract form leaves this one returning an empty object.
	 */
	default public JSONObject getServiceSubscriptionInfo(JSONObject json) throws Exception{
		return new JSONObject();
	}
	
	public JSONObject renewSubscription(JSONArray transactionids) throws Exception;
	
	public JSONObject addSubscription(String sourceapp,JSONObject transactions) throws Exception;
	
	public JSONObject modifySubscription(String sourceapp,JSONObject subscriptiondetails) throws Exception;
	
	public JSONObject cancelSubscription(String sourceapp,JSONObject subscriptiondetails) throws Exception;
	
	public JSONObject userPrivilege(long zuid,long serviceid) throws Exception;

	public JSONObject extendTrialDuration(String sourceapp,JSONObject json) throws Exception;
	
	public JSONObject setTrial(String sourceapp,JSONObject json) throws Exception;
	
	public JSONObject subscriptionFromIntegService(JSONArray transactions) throws Exception;
	
	public JSONObject propagationSuccess(JSONObject transactions) throws Exception;
	
	public JSONObject cancelTrial(String sourceapp,JSONObject transactions) throws Exception;

	public JSONObject cancelTrialInquiry(JSONArray customerdetails) throws Exception;
	
	/**
	 * Unlike the other operations, this one declares no checked exception, so implementations must
	 * deal with failures inside the method.
	 */
	public JSONObject changeProfileId(JSONArray transactions);
	
	public JSONObject addUserToService(JSONObject json) throws Exception;
	
	/**
	 * Overload of the abstract zuid and serviceid form. Callers of this JSON form get {} unless
	 * the implementation overrides it.
	 */
	default public JSONObject userPrivilege(JSONObject json) throws Exception{
		return new JSONObject();
	}
	
	default public JSONObject addUserToBundle(JSONObject json) throws Exception{
		return new JSONObject();
	}
	
	public JSONObject checkPortalName(String zId,JSONObject json) throws Exception;
	
	default public JSONObject getMeteredAddon(String consoleparentzgid, long serviceid, JSONObject meteredaddonjson) throws Exception{
		return new JSONObject();
	}
	
	default public JSONObject oneTimePaymentStatus(String serviceName, long serviceId, JSONObject params) throws Exception
	{
		return new JSONObject();
	}
	
	default public JSONObject addApp(JSONObject json) throws Exception {
		return new JSONObject();
	}

}
