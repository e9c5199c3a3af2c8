/*
 * Sends referral signups and referral-level updates to the payments service's mapreferral
 * endpoint, and reads referral details back. The synchronous methods build a JSON payload, sign it
 * with the current IAM ticket and a SecurityUtil signature, and post it through Connection. Their
 * result object starts as failure and changes to success only when the service replies with result
 * "success"; exceptions are logged and swallowed. mapReferralAsync puts the ticket, the signature
 * and the payload into one JSON, hands it to AsyncStoreCall, and returns nothing. getCookie
 * supplies the referral key from the PaymentsReferral cookie.
 */
package com.zoho.store.util;

import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.security.SecurityUtil;
import com.zoho.store.StoreConf;
import com.zoho.store.util.async.AsyncStoreCall;

import java.net.URLEncoder;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class ReferralAPI 
{
	private static final Logger LOGGER = Logger.getLogger(ReferralAPI.class.getName());
	public static final String SUCCESS = "success";
	public static final String FAILURE = "failure";
	public static final String FAILURE_MESSAGE = "Not able to Map";
	/**
	 * Action type sent for a first signup mapping. addReferralLevel sends a caller-supplied level
	 * in the same actiontype field.
	 */
	public static final long SIGNUP = 0;
	
	public static JSONObject mapReferral(String referredZSOID,long serviceid,  JSONObject userDetail)
	{
		JSONObject result = new JSONObject();
		JSONObject json = new JSONObject();
		
		LOGGER.log(Level.INFO,"mapReferralAsync :: method called :::referredZSOID::{0}",referredZSOID);
		
		try
		{
			// These preset failure values are what the caller gets on an early return, an
			// exception or a non-success reply.
			result.put("result", FAILURE);
			result.put("msg", FAILURE_MESSAGE);
			result.put("mappingid", "-");
			
			 String referralkey=userDetail!=null && userDetail.has("referralkey")?userDetail.getString("referralkey"):"";
			 String remoteUserIp="";
			 
			 // The cookie is read only when no referralkey was passed and a servlet request is
			 // stored under "httprequest". The value is cast directly, so any other object stored
			 // there throws and the method returns the failure result.
			 if(referralkey.equalsIgnoreCase("") && userDetail!=null && userDetail.has("httprequest"))
			 {
				 HttpServletRequest request = (HttpServletRequest) userDetail.get("httprequest");
				 referralkey=getCookie(request, "PaymentsReferral");
				 remoteUserIp=request.getRemoteAddr();
				 if(referralkey.equalsIgnoreCase("")) 
				 {
					 result.put("msg", "No Referral Key is Present");
					 return result;
				 } 
			 }	
			 
			 // When the cookie branch ran, the request's remote address is used. Otherwise the IP
			 // comes from userDetail, or stays empty and is still sent as the header.
			 if(remoteUserIp.equals("")) {
				 remoteUserIp=userDetail!=null && userDetail.has("remoteuserip")?userDetail.getString("remoteuserip"):"";
			 }
			 
			 json.put("zsoid", referredZSOID);
			 json.put("serviceid", serviceid);
			 json.put("referralkey", referralkey);
			 json.put("actiontype", SIGNUP);
			 
			 Properties headers = new Properties();
			 headers.put("REMOTE_USER_IP", remoteUserIp);
			 
			 String url=StoreConf.getPaymentsURL()+"/restapi/private/v1/json/mapreferral";
			 String queryString="scope=PaymentsAPI&JSONString="+URLEncoder.encode(json.toString(), "UTF-8")+"&ticket="+IAMUtil.getCurrentTicket()+"&iscsignature="+SecurityUtil.sign();
			 String responseStr=Connection.post(url, queryString, headers);
			 JSONObject responseJSON=new JSONObject(responseStr);
			 
			 if(responseJSON!=null)
			 {
				 // A reply without a result field counts as failure. For example,
				 // {"result":"SUCCESS","info":"mapped"} matches case-insensitively and yields msg
				 // "mapped" with an empty mappingid.
				 String status=responseJSON.has("result")?responseJSON.getString("result"):"failure";
				 String message=responseJSON.has("info")?responseJSON.getString("info") :"Not able to Map";
				 
				 if(status.equalsIgnoreCase(SUCCESS))
				 {
					 String mappingid=responseJSON.has("mappingid")?responseJSON.getString("mappingid"):"";
					 result.put("result", SUCCESS);
					 result.put("msg", message);
					 result.put("mappingid", mappingid);
				 }
			 }
		}
		catch (Exception e) 
		{
			LOGGER.log(Level.SEVERE,"Not able to update the sign up for , customid : "+referredZSOID+" , serviceid : "+serviceid+" , msg : "+e.getMessage(),e);
		}
		
		return result;
	}
	
	 /**
	  * Sends a GET with the zuid on the query string and returns the parsed reply unchanged. Any
	  * failure, including a body that is not JSON, is logged and yields null, so callers must
	  * check for null.
	  */
	 public static JSONObject getReferralDetails(long zuid, JSONObject params)
	 {
		try 
		{
			String url=StoreConf.getPaymentsURL()+"/restapi/private/v1/json/mapreferral";
			LOGGER.log(Level.INFO,"zuid::{0}",zuid);
			
			Properties headers = new Properties();
			if (params != null)
			{
				String remoteUserIp=params.has("remoteuserip")?params.getString("remoteuserip"):"";
				String signedremoteUserIp=params.has("signedremoteuserip")?params.getString("signedremoteuserip"):"";
				String userAgent = params.has("useragent")?params.getString("useragent"):"";
				if(!remoteUserIp.equals("")) {
					headers.put("REMOTE_USER_IP", remoteUserIp);
				}
				
				if(!signedremoteUserIp.equals("")) {
					headers.put("Z-SIGNED_REMOTE_USER_IP", signedremoteUserIp);
				}
				
				if(!userAgent.equals("")){
					headers.put("Z-UserAgent", userAgent);
				}
			}
			
			String queryStringUrl=url+"?scope=PaymentsAPI&zuid="+zuid+"&iscsignature="+SecurityUtil.sign();
			String responseStr=Connection.getData(queryStringUrl, headers);
			LOGGER.log(Level.INFO,"res::{0}",responseStr);
			return new JSONObject(responseStr);
		}
		catch (Exception e) 
		{
			LOGGER.log(Level.SEVERE,e.getMessage(), e);
		}
		return null;
	}
	
	 public static JSONObject addReferralLevel(String referredZSOID, long serviceid, JSONObject userDetail)
	 {
		 JSONObject result = new JSONObject();
		 JSONObject json = new JSONObject();
		 
		 try 
		 {
			result.put("result", FAILURE);
			result.put("msg", FAILURE_MESSAGE);
			String mappingid="";
			long level=0;
			
			// The level arrives as a string and is parsed, so "2" sends actiontype 2. A
			// non-numeric value throws NumberFormatException and leaves the failure result. If the
			// level is absent it stays 0, the same value as SIGNUP.
			if(userDetail!=null && userDetail.has("level")) {
				level=Long.parseLong(userDetail.getString("level"));
			}
			
			if(userDetail!=null && userDetail.has("mappingid")) {
				mappingid=userDetail.getString("mappingid");
			}
			json.put("zsoid", referredZSOID);
			json.put("serviceid", serviceid);
			json.put("actiontype", level);
			json.put("mappingid", mappingid);
			
			String remoteUserIp=userDetail!=null && userDetail.has("remoteuserip")?userDetail.getString("remoteuserip"):"";
			
			Properties headers = new Properties();
			headers.put("REMOTE_USER_IP", remoteUserIp);
			 
			String url=StoreConf.getPaymentsURL()+"/restapi/private/v1/json/mapreferral";
			String queryString="scope=PaymentsAPI&JSONString="+URLEncoder.encode(json.toString(), "UTF-8")+"&ticket="+IAMUtil.getCurrentTicket()+"&iscsignature="+SecurityUtil.sign();
			String responseStr=Connection.post(url, queryString, headers);
			JSONObject responseJSON=new JSONObject(responseStr);
			if(responseJSON!=null)
			{
				String status=responseJSON.has("result")?responseJSON.getString("result"):"failure";
				String message=responseJSON.has("info")?responseJSON.getString("info") :"Not able to Map";
				 
				if(status.equalsIgnoreCase(SUCCESS))
				{
					 result.put("result", SUCCESS);
					 result.put("msg", message);
				}
			}
		}
		catch (Exception e) 
		{
			LOGGER.log(Level.SEVERE,"Not able to update the sign up for , customid : "+referredZSOID+" , serviceid : "+serviceid+" , msg : "+e.getMessage(),e);
		}
		 
		return result;
	 }
	 
	
	/**
	 * Returns the value of the first cookie whose name matches exactly, or the empty string if
	 * none matches. A request without cookies gives a null array, which throws inside the try and
	 * also ends with the empty string.
	 */
	public static String getCookie(HttpServletRequest request, String cookieName) 
	{
	    try 
		{
	      Cookie[] cookies=request.getCookies();
	      for(int i = 0; i < cookies.length; i++) 
			{
				Cookie cookie = cookies[i];
				if(cookie.getName().equals(cookieName))
				{
					return cookie.getValue();
				}
			}
		} 
	    catch (Exception e) 
		{
			e.printStackTrace();
		}
		return "";
	  }
	
	
	/**
	 * Nothing is returned, so the caller does not learn whether the mapping succeeded once the
	 * payload reaches AsyncStoreCall.
	 */
	public static void mapReferralAsync(String referredZSOID,long serviceid, HttpServletRequest request, JSONObject userDetail,String referralcode,String ip_address) 
	{
		JSONObject json = new JSONObject();
		
		LOGGER.log(Level.INFO,"mapReferralAsync :: method called :::referredZSOID::{0}",referredZSOID);
		try 
		{
			String ticket = IAMUtil.getCurrentTicket();
			String zuid = null;
			
			// With no IAM ticket, only serviceid 2701 can go on, by sending referredZSOID as the
			// zuid. For any other service a missing ticket leaves zuid null, and the guard below
			// returns early.
			if(ticket == null && serviceid == 2701) {
				zuid = referredZSOID; 
			}
			
			if(request==null || ( ticket==null && zuid == null))
			{
				LOGGER.log(Level.INFO,"unable to find referrar");
				return;
			}
			
			String referralkey=getCookie(request, "PaymentsReferral");
			if(referralkey.equalsIgnoreCase("")) 
			{
				LOGGER.log(Level.INFO,"No Referral Key is Present");
				return;
			} 
			
			String remoteUserIp="";
			
			// An explicit remoteuserip takes precedence over the request's address. mapReferral
			// uses the opposite order when its cookie branch runs.
			if(userDetail!=null && userDetail.has("remoteuserip")) {
				remoteUserIp=userDetail.getString("remoteuserip");
			}
			else {
				remoteUserIp = request.getRemoteAddr();
			}
			
			 json.put("zsoid", referredZSOID);
			 json.put("zuid", zuid);
			 json.put("serviceid", serviceid);
			 json.put("referralkey", referralkey);
			 
			 // The optional referrer id and IP are added only when they are non-null, so the
			 // payload leaves out these keys rather than carrying nulls.
			 if(referralcode != null ) {
				 json.put("referrer_id",referralcode);
			 }
			 
			 if(ip_address != null ) {
				 json.put("ip_address",ip_address);
			 }
			 
			 json.put("actiontype", SIGNUP);
			 // The ticket, the signature and the client IP travel inside the JSON, because
			 // AsyncStoreCall receives only this one object.
			 json.put("iam_ticket", ticket);
			 json.put("sign", SecurityUtil.sign());
			 json.put("SIGNUP_REFERRAL", true);
			 json.put("REMOTE_USER_IP", remoteUserIp);
			 
			 AsyncStoreCall.execute(json);
		}
		catch (Exception e) 
		{
			// the request JSON holds the IAM ticket and signature, so only identifiers are logged
			LOGGER.log(Level.SEVERE,"Not able to update the sign up for:::{0}","zsoid : "+referredZSOID+" , serviceid : "+serviceid);
			LOGGER.log(Level.SEVERE,e.getMessage(), e);
		}
	}
}
