/*
 * Sends HTTP POST and GET requests and returns the response body as text. Callers pass extra
 * headers as Properties, and every method copies them onto the request. The signedremoteuserip and
 * useragent keys are the exception: they are renamed to Z-SIGNED_REMOTE_USER_IP and Z-UserAgent,
 * and dropped when empty. getData picks the plain or TLS connection type from the URL scheme, and
 * all requests use a 10 second connect timeout and a 10 minute read timeout. A non-200 status does
 * not throw: the error body is logged and returned, so callers must parse the text to learn the
 * outcome.
 */
package com.zoho.store.util;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HttpsURLConnection;

/**
 * Connection Utils Class.
 * 
 */
public class Connection
{
	/** Logger Object */
	private static final Logger LOGGER = Logger.getLogger(Connection.class.getName());

	/**
	 * Writes post_params as the UTF-8 request body, so the caller must already have form-encoded
	 * it. Returns the body for any status, or null if reading the response throws. Failures before
	 * that point, such as connecting or writing, propagate to the caller.
	 */
	public static String post(String url_string, String post_params, Properties add_headers) throws Exception
	{
		URL url = new URL(url_string);

        HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
        httpURLConnection.setRequestMethod("POST");

		//Add Headers
		if (add_headers != null) 
		{
	        // Reserved keys are skipped here and handled below, so their raw names never reach the
	        // wire. Keys are cast to String, so a non-String key in the Properties throws
	        // ClassCastException.
	        for (Enumeration<Object> keys = add_headers.keys(); keys.hasMoreElements();)
	        {
	            String param_name = (String) keys.nextElement();
	     
				if(param_name.equalsIgnoreCase("signedremoteuserip") || param_name.equalsIgnoreCase("useragent"))
					continue;
	            httpURLConnection.setRequestProperty(param_name, add_headers.getProperty(param_name));
	        }
	        // An empty value sends no header at all rather than a blank one.
	        if(add_headers.containsKey("signedremoteuserip") && !add_headers.getProperty("signedremoteuserip").equals("")){
				httpURLConnection.setRequestProperty("Z-SIGNED_REMOTE_USER_IP", add_headers.getProperty("signedremoteuserip"));
			}
			if(add_headers.containsKey("useragent") && !add_headers.getProperty("useragent").equals("")){
				httpURLConnection.setRequestProperty("Z-UserAgent", add_headers.getProperty("useragent"));
			}
		}

        httpURLConnection.setDoInput(true);
        httpURLConnection.setDoOutput(true);

        httpURLConnection.setConnectTimeout(10000);
        // Timeouts are in milliseconds: 600000 is 10 minutes to read, against 10000, or 10
        // seconds, to connect.
        httpURLConnection.setReadTimeout(600000);

        // Getting the output stream opens the connection, so all headers must be set before this
        // line.
        OutputStreamWriter out = new OutputStreamWriter(httpURLConnection.getOutputStream(), "UTF-8");
        out.write(post_params);
        out.flush();

        httpURLConnection.connect();

        String response = null;

		try
		{
			// getResponseCode performs the exchange. For a non-200 code the body comes from the
			// error stream, which may be null and then becomes an empty string.
			if ((httpURLConnection.getResponseCode()) != HttpURLConnection.HTTP_OK) 
			{
				InputStream is = httpURLConnection.getErrorStream();
				response = convertToString(is);

				LOGGER.log(Level.SEVERE,":::: Exception in post(), :::: "+ response);
			}
			else 
			{
				InputStream is = httpURLConnection.getInputStream();
				response = convertToString(is);
			}
		}
		catch (Exception e) {
			LOGGER.log(Level.SEVERE,":::: Exception while reading response - post(), ::::  responseCode : "+httpURLConnection.getResponseCode()+" , response : "+e.getMessage(),e);
		}
		return response;
	}
	public static String getData(String get_url) throws Exception{
		return getData(get_url, null);
	}
	public static String getData(String get_url, Properties add_headers) throws Exception
	{
		if ((get_url != null) && (!get_url.equals("")))
		{
			String protocol = get_url.substring(0, get_url.indexOf("://"));
			if (protocol.equals("http")){
				return getDataHTTP(get_url, add_headers);
			}
			if (protocol.equals("https")){
				return getDataHTTPS(get_url, add_headers);
			}
		}
		return null;
	}
	private static String getDataHTTP(String get_url, Properties add_headers) throws Exception
	{
		// Trimming happens only after the scheme check, so a URL with leading spaces already
		// failed the protocol match in getData and never reaches here.
		URL url = new URL(get_url.trim());
        HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
        httpURLConnection.setRequestMethod("GET");

		//Add Headers
	if (add_headers != null) 
		{
	        for (Enumeration<Object> keys = add_headers.keys(); keys.hasMoreElements();)
	        {
	            String param_name = (String) keys.nextElement();
				if(param_name.equalsIgnoreCase("signedremoteuserip") || param_name.equalsIgnoreCase("useragent"))
					continue;
	            httpURLConnection.setRequestProperty(param_name, add_headers.getProperty(param_name));
	        }
	        if(add_headers.containsKey("signedremoteuserip") && !add_headers.getProperty("signedremoteuserip").equals("")){
				httpURLConnection.setRequestProperty("Z-SIGNED_REMOTE_USER_IP", add_headers.getProperty("signedremoteuserip"));
			}
			if(add_headers.containsKey("useragent") && !add_headers.getProperty("useragent").equals("")){
				httpURLConnection.setRequestProperty("Z-UserAgent", add_headers.getProperty("useragent"));
			}
		}
        httpURLConnection.setDoInput(true);
        httpURLConnection.setDoOutput(true);

        httpURLConnection.setConnectTimeout(10000);
        httpURLConnection.setReadTimeout(600000);

        httpURLConnection.connect();

        String response = null;

		try
		{
			if ((httpURLConnection.getResponseCode()) != HttpURLConnection.HTTP_OK) 
			{
				InputStream is = httpURLConnection.getErrorStream();
				response = convertToString(is);

				LOGGER.log(Level.SEVERE,":::: Exception in getDataHTTP(), :::: "+ response);
			}
			else 
			{
				InputStream is = httpURLConnection.getInputStream();
				response = convertToString(is);
			}
		}
		catch (Exception e) {
			LOGGER.log(Level.SEVERE,":::: Exception while reading response - getDataHTTP(), :::: responseCode : "+httpURLConnection.getResponseCode()+" , response : "+e.getMessage(),e);
		}
		return response;
	}

	private static String getDataHTTPS(String get_url, Properties add_headers) throws Exception
	{
		URL url = new URL(get_url.trim());
        // The cast needs an https URL, which getData guarantees before calling this.
        HttpsURLConnection httpsURLConnection = (HttpsURLConnection) url.openConnection();
        httpsURLConnection.setRequestMethod("GET");

		//Add Headers
	if (add_headers != null) 
		{
	        for (Enumeration<Object> keys = add_headers.keys(); keys.hasMoreElements();)
	        {
	            String param_name = (String) keys.nextElement();
	     
	            if(param_name.equalsIgnoreCase("signedremoteuserip") || param_name.equalsIgnoreCase("useragent"))
					continue;
                httpsURLConnection.setRequestProperty(param_name, add_headers.getProperty(param_name));
	        }
	        if(add_headers.containsKey("signedremoteuserip") && !add_headers.getProperty("signedremoteuserip").equals("")){
				httpsURLConnection.setRequestProperty("Z-SIGNED_REMOTE_USER_IP", add_headers.getProperty("signedremoteuserip"));
			}
			if(add_headers.containsKey("useragent") && !add_headers.getProperty("useragent").equals("")){
				httpsURLConnection.setRequestProperty("Z-UserAgent", add_headers.getProperty("useragent"));
			}
		}
        httpsURLConnection.setDoInput(true);
        httpsURLConnection.setDoOutput(true);

        httpsURLConnection.setConnectTimeout(10000);
        httpsURLConnection.setReadTimeout(600000);

        httpsURLConnection.connect();

        String response = null;

		try
		{
			if ((httpsURLConnection.getResponseCode()) != HttpsURLConnection.HTTP_OK) 
			{
				InputStream is = httpsURLConnection.getErrorStream();
				response = convertToString(is);

				LOGGER.log(Level.SEVERE,":::: Exception in getDataHTTPS(), :::: responseCode : "+httpsURLConnection.getResponseCode()+" , response : "+response);
			}
			else 
			{
				InputStream is = httpsURLConnection.getInputStream();
				response = convertToString(is);
			}
		}
		catch (Exception e) {
			LOGGER.log(Level.SEVERE,":::: Exception while reading response - getDataHTTPS(), :::: "+e.getMessage(),e);
		}
		return response;
	}

	/**
	 * Reads the stream to its end one UTF-8 character at a time. A null stream gives an empty
	 * string. A read failure is logged, and the method returns the text read up to that point.
	 */
	private static String convertToString(InputStream inputStream) throws Exception
	{
		StringBuilder textBuilder = new StringBuilder();
		
		if (inputStream != null) 
		{
			try
			{
				try (Reader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8))) 
				{
					int c = 0;
					while ((c = reader.read()) != -1) 
					{
						textBuilder.append((char) c);
					}
				}
			}
			catch (Exception e) 
			{
				LOGGER.log(Level.SEVERE,":::: Exception while converting response : "+e.getMessage(),e);
			}
			finally
			{
				// This close runs even when reading failed; an exception thrown here propagates
				// out of the method.
				inputStream.close();
			}
		}

		return textBuilder.toString();
	}
}
