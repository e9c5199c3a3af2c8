/*
 * Privilege grant and revoke calls, JSON in and JSON out, for a configured handler.
 */
package com.zoho.store.bean;

import org.json.JSONObject;

/**
 * Implemented by the class that StoreConf.getCommonImpl() names.
 */
public interface CommonHandler {

	public JSONObject addPrivilege(JSONObject json) throws Exception;

	public JSONObject revokePrivilege(JSONObject json) throws Exception;

}
