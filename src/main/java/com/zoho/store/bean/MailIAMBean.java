/*
 * Contract for a pluggable identity provider: each method returns a JSONObject, and StoreIAMUtil
 * reads one named key from it, treating a missing key as an empty string.
 */
package com.zoho.store.bean;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public interface MailIAMBean {

    JSONObject getWebUrl(String url) throws Exception;

    JSONObject getCurrentTicket() throws Exception;

    JSONObject getSecuritySign() throws Exception;

    JSONObject getUserAgent(HttpServletRequest request) throws Exception;

    JSONObject getRemoteUserIPAddress(HttpServletRequest request) throws Exception;

    JSONObject generateRemoteUserIPSignature(HttpServletRequest request) throws Exception;
    
}
