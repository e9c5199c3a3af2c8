/*
 * Scheduled-cancel and revoke calls keyed by zId, returning JSON, for a configured event handler.
 */
package com.zoho.store.bean;

import org.json.JSONObject;

/**
 * Implemented by the class that StoreConf.getEventHandlerImpl() names.
 */
public interface EventHandler {

	public JSONObject scheduledCancel(String zId, JSONObject json) throws Exception;

	public JSONObject revokeScheduledCancel(String zId) throws Exception;

}
