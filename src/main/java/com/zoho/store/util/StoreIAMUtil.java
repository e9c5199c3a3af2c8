/*
 * Resolves identity values: the security signature, the current ticket, the user agent, and the
 * remote IP and its signature. It uses a pluggable MailIAMBean named by StoreConf or, when none is
 * configured, IAMUtil and SecurityUtil directly. Each getter creates a fresh bean by reflection on
 * every call, reads one key from its JSON, and turns a missing key or any exception into an empty
 * string. Helpers copy a JSONObject and remove or mask listed keys, for logging.
 */
package com.zoho.store.util;

import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.security.SecurityUtil;
import com.zoho.store.StoreConf;
import com.zoho.store.bean.MailIAMBean;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

/**
 * Class Invoke IAM API .
 */
public class StoreIAMUtil{
    
    private static final Logger LOGGER = Logger.getLogger(StoreAPI.class.getName());

    private static final String SECURITYSIGN = "securitysign";
    private static final String TICKET = "ticket";
    private static final String USERAGENT = "useragent";
    private static final String REMOTE_IP = "remoteuserip";
    private static final String SIGNED_REMOTE_IP = "signedremoteuserip";
	
    
	/**
	 * Returns the bean's securitysign value or SecurityUtil.sign(). Failures are logged and yield
	 * "", which callers still URL-encode and send.
	 */
	public static String getSecuritySign(){
        try{
            if(StoreConf.getMailIAMImpl() != null){    
                // The configured class must be a MailIAMBean with an accessible no-argument
                // constructor; otherwise the exception path returns an empty string.
                MailIAMBean mailiamBean = (MailIAMBean) (Class.forName(StoreConf.getMailIAMImpl()).newInstance());
                JSONObject serviceObj = mailiamBean.getSecuritySign();
                return serviceObj.has(SECURITYSIGN) ? serviceObj.getString(SECURITYSIGN) : "";
            }
            else{
                return SecurityUtil.sign();
            }
        }
        catch(Exception e){
            LOGGER.log(Level.SEVERE, "Exception while fetching security sign ::::" + e.getMessage(), e);
            return "";
        }
    }    

    /**
     * Returns a copy without the listed keys and leaves the input untouched. null gives null, and
     * an empty object gives a new empty object. A null or empty key list gives a plain copy made
     * by serializing and reparsing.
     */
    public static JSONObject removeSecretParams(JSONObject json,String[] secretParams)
	{
		JSONObject resultJSON = null;
			
		try{

			if (json != null){
				resultJSON = new JSONObject();
				if (json.length() > 0){
					resultJSON = new JSONObject(json.toString());

					if (secretParams!=null && secretParams.length > 0)
					{
						for(String sec_param : secretParams){
							if( resultJSON.has(sec_param)){
								resultJSON.remove(sec_param);
							}
						}
					}
				}
			}
		}
		catch(Exception e){
			LOGGER.log(Level.SEVERE,"Problem while :: removeSecretParams() :::::"+ e.getMessage(), e);
		}
		
		return resultJSON;
    }
	
	/**
	 * Like removeSecretParams, but keeps each listed key and replaces its value with "***". For
	 * example, {"signedremoteuserip":"abc","a":1} with SECRET_PARAMS becomes
	 * {"signedremoteuserip":"***","a":1}. Keys absent from the input are not added.
	 */
	public static JSONObject maskSecretParams(JSONObject json,String[] secretParams)
	{
		JSONObject resultJSON = null;

		try{
			if (json != null){
				resultJSON = new JSONObject();
				if (json.length() > 0){
					resultJSON = new JSONObject(json.toString());

					if (secretParams!=null && secretParams.length > 0)
					{
						for(String sec_param : secretParams){
							if( resultJSON.has(sec_param)){
								resultJSON.put(sec_param,"***");
							}
						}
					}
				}
			}
		}
		catch(Exception e){
			LOGGER.log(Level.SEVERE,"Problem while :: maskSecretParams() :::::"+ e.getMessage(), e);
		}
		
		return resultJSON;
	}

    /**
     * Same bean-or-library choice as getSecuritySign, reading the ticket key.
     */
    public static String getCurrentTicket(){
        try{
            if(StoreConf.getMailIAMImpl() != null){    
                MailIAMBean mailiamBean = (MailIAMBean) (Class.forName(StoreConf.getMailIAMImpl()).newInstance());
                JSONObject serviceObj = mailiamBean.getCurrentTicket();
                return serviceObj.has(TICKET) ? serviceObj.getString(TICKET) : "";
            }
            else{
                return IAMUtil.getCurrentTicket();
            }
        }
        catch(Exception e){
            LOGGER.log(Level.SEVERE, "Exception while fetching currentTicket ::::" + e.getMessage(), e);
            return "";
        }
    }
    /**
     * request is handed unchanged to the bean or to IAMUtil; the result is the useragent value or
     * "".
     */
    public static String getUserAgent(HttpServletRequest request){
        try{
            if(StoreConf.getMailIAMImpl() != null){    
                MailIAMBean mailiamBean = (MailIAMBean) (Class.forName(StoreConf.getMailIAMImpl()).newInstance());
                JSONObject serviceObj = mailiamBean.getUserAgent(request);
                return serviceObj.has(USERAGENT) ? serviceObj.getString(USERAGENT) : "";
            }
            else{
                return IAMUtil.getUserAgent(request);
            }
        }
        catch(Exception e){
            LOGGER.log(Level.SEVERE, "Exception while fetching getUserAgent ::::" + e.getMessage(), e);
            return "";
        }
    }
    /**
     * Reads remoteuserip from the bean, or else asks IAMUtil; any failure returns "".
     */
    public static String getRemoteUserIPAddress(HttpServletRequest request){
        try{
            if(StoreConf.getMailIAMImpl() != null){    
                MailIAMBean mailiamBean = (MailIAMBean) (Class.forName(StoreConf.getMailIAMImpl()).newInstance());
                JSONObject serviceObj = mailiamBean.getRemoteUserIPAddress(request);
                return serviceObj.has(REMOTE_IP) ? serviceObj.getString(REMOTE_IP) : "";
            }
            else{
                return IAMUtil.getRemoteUserIPAddress(request);
            }
        }
        catch(Exception e){
            LOGGER.log(Level.SEVERE, "Exception while fetching getRemoteUserIPAddress ::::" + e.getMessage(), e);
            return "";
        }
    }       
    /**
     * Reads signedremoteuserip from the bean, or else from IAMUtil. An empty result means
     * Connection sends no Z-SIGNED_REMOTE_USER_IP header when the value is passed under
     * signedremoteuserip.
     */
    public static String generateRemoteUserIPSignature(HttpServletRequest request){
        try{
            if(StoreConf.getMailIAMImpl() != null){    
                MailIAMBean mailiamBean = (MailIAMBean) (Class.forName(StoreConf.getMailIAMImpl()).newInstance());
                JSONObject serviceObj = mailiamBean.generateRemoteUserIPSignature(request);
                return serviceObj.has(SIGNED_REMOTE_IP) ? serviceObj.getString(SIGNED_REMOTE_IP) : "";
            }
            else{
                return IAMUtil.generateRemoteUserIPSignature(request);
            }
        }
        catch(Exception e){
            LOGGER.log(Level.SEVERE, "Exception while fetching generateRemoteUserIPSignature ::::" + e.getMessage(), e);
            return "";
        }
    }

}
