/*
 * A single referrer-redemption call that takes a JSON array and returns a JSON object.
 */
package com.zoho.store.bean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implemented by the class that StoreConf.getReferralImpl() names.
 */
public interface ReferralBean {

	public JSONObject redeemReferrer(JSONArray json) throws Exception;

}
