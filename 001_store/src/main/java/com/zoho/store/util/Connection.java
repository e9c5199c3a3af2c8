package com.zoho.store.util;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HttpsURLConnection;

/**
 * Static HTTP helpers. Each returns the body as text: the error body when the status is not 200,
 * "" when there is no body, and null when reading the response fails.
 */
public class Connection
{
	private static final Logger LOGGER = Logger.getLogger(Connection.class.getName());
	
	public static String post(String url, String data, Properties header) throws Exception
	{
		HttpURLConnection connection = (HttpURLConnection)new URL(url).openConnection();
		connection.setRequestMethod("POST");
		if (header != null)
		{
			Enumeration<Object> keys = header.keys();
			while (keys.hasMoreElements())
			{
				// Keys are cast to String, so a Properties entry with a non-String key throws
				// ClassCastException here.
				String key = (String)keys.nextElement();
				
				// signedremoteuserip and useragent are sent under their own header names below
				if(!key.equalsIgnoreCase("signedremoteuserip") && !key.equalsIgnoreCase("useragent")) {
					connection.setRequestProperty(key, header.getProperty(key));	
				}
			}
			
			// Sent only when the key is present and its value non-empty. An empty value adds no
			// header.
			if(header.containsKey("signedremoteuserip") && !header.getProperty("signedremoteuserip").equals("")) {
				connection.setRequestProperty("Z-SIGNED_REMOTE_USER_IP", header.getProperty("signedremoteuserip"));
			}
			
			if(header.containsKey("useragent") && !header.getProperty("useragent").equals("")) {
				connection.setRequestProperty("Z-UserAgent", header.getProperty("useragent"));
			}
		}
		connection.setDoInput(true);
		connection.setDoOutput(true);
		// Connecting may take up to 10 seconds, and reading the reply up to 600000 ms, i.e. 10
		// minutes.
		connection.setConnectTimeout(10000);
		connection.setReadTimeout(600000);
		
		// The body is always encoded as UTF-8, whatever Content-Type header the caller set.
		OutputStreamWriter out = new OutputStreamWriter(connection.getOutputStream(), "UTF-8");
		out.write(data);
		out.flush();
		connection.connect();
		
		String response = null;
		try
		{
			// Any status other than 200, including other 2xx codes, takes this path. The caller
			// still gets the error body back as an ordinary string.
			if (connection.getResponseCode() != 200)
			{
				// getErrorStream may return null when the server sent no body. convertToString
				// then yields "".
				InputStream is = connection.getErrorStream();
				response = convertToString(is);
				LOGGER.log(Level.SEVERE,":::: Exception in post(), :::: "+ response);
			}
			else
			{
				InputStream is = connection.getInputStream();
				response = convertToString(is);
			}
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE,":::: Exception while reading response - post(), :::: "
									 + " responseCode : "+ connection.getResponseCode()
									 + " , response : "+ e.getMessage(), e);
		}
		return response;
	}
	
	public static String getData(String url)throws Exception
	{
		return getData(url,null);
	}

	public static String getData(String url, Properties header) throws Exception
	{
		if (url != null && !url.equals(""))
		{
			String protocol = url.substring(0, url.indexOf("://"));
			if (protocol.equals("http"))
			{
				return getDataHTTP(url,header);
			}
			
			if (protocol.equals("https"))
			{
				return getDataHTTPS(url,header);
			}
		}
		return null;
	}
	
	private static String getDataHTTP(String url, Properties header) throws Exception
	{
		HttpURLConnection connection = (HttpURLConnection)new URL(url.trim()).openConnection();
		connection.setRequestMethod("GET");
		if(header!=null)
		{
			Enumeration<Object> keys = header.keys();
			while(keys.hasMoreElements())
			{
				String key = (String)keys.nextElement();
				// signedremoteuserip and useragent are sent under their own header names below
				if(!key.equalsIgnoreCase("signedremoteuserip") && !key.equalsIgnoreCase("useragent")) {
					connection.setRequestProperty(key, header.getProperty(key));
				}
			}
			
			 if(header.containsKey("signedremoteuserip") && !header.getProperty("signedremoteuserip").equals("")) {
					connection.setRequestProperty("Z-SIGNED_REMOTE_USER_IP", header.getProperty("signedremoteuserip"));
			 }
			 
			 if(header.containsKey("useragent") && !header.getProperty("useragent").equals("")) {
					connection.setRequestProperty("Z-UserAgent", header.getProperty("useragent"));
			 }
		}
		connection.setDoInput(true);
		connection.setDoOutput(true);
		connection.setConnectTimeout(10000);
		connection.setReadTimeout(600000);
		connection.connect();
		
		String response = null;
		try
		{
			if (connection.getResponseCode() != 200)
			{
				InputStream is = connection.getErrorStream();
				response = convertToString(is);
				LOGGER.log(Level.SEVERE,":::: Exception in getDataHTTP(), :::: "+ response);
			}
			else
			{
				InputStream is = connection.getInputStream();
				response = convertToString(is);
			}
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE,":::: Exception while reading response - getDataHTTP(), ::::"
									 +" responseCode : "+ connection.getResponseCode()
									 +" , response : "+ e.getMessage(), e);
		}
		return response;
	}
	
	private static String getDataHTTPS(String url, Properties header) throws Exception
	{
		HttpsURLConnection connection = (HttpsURLConnection)new URL(url.trim()).openConnection();
		connection.setRequestMethod("GET");
		if(header!=null)
		{
			Enumeration<Object> keys = header.keys();
			while(keys.hasMoreElements())
			{
				String key = (String)keys.nextElement();
				// signedremoteuserip and useragent are sent under their own header names below
				if(!key.equalsIgnoreCase("signedremoteuserip") && !key.equalsIgnoreCase("useragent")) {
					connection.setRequestProperty(key, header.getProperty(key));	
				}
			}
			
			 if(header.containsKey("signedremoteuserip") && !header.getProperty("signedremoteuserip").equals("")) {
					connection.setRequestProperty("Z-SIGNED_REMOTE_USER_IP", header.getProperty("signedremoteuserip"));
			 }
			 
			 if(header.containsKey("useragent") && !header.getProperty("useragent").equals("")) {
					connection.setRequestProperty("Z-UserAgent", header.getProperty("useragent"));
			 }
		}
		connection.setDoInput(true);
		connection.setDoOutput(true);
		connection.setConnectTimeout(10000);
		connection.setReadTimeout(600000);
		connection.connect();
		
		String response = null;
		try
		{
			if (connection.getResponseCode() != 200)
			{
				InputStream is = connection.getErrorStream();
				response = convertToString(is);
				LOGGER.log(Level.SEVERE,":::: Exception in getDataHTTPS(), ::::"+" responseCode : "+ connection.getResponseCode() +" , response : "+ response);
			}
			else
			{
				InputStream is = connection.getInputStream();
				response = convertToString(is);
			}
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE,":::: Exception while reading response - getDataHTTPS(), :::: "+ e.getMessage(), e);
		}
		return response;
	}
	
	/**
	 * Decodes UTF-8 one char at a time. A null stream gives "". A decoding failure is logged, and
	 * the text read before it is returned. The stream is closed in every case.
	 */
	private static String convertToString(InputStream inputStream) throws Exception 
	{
		StringBuilder textBuilder = new StringBuilder();
		if (inputStream != null)
		{
			try 
			{
				try (Reader reader =  new BufferedReader( new InputStreamReader(inputStream, Charset.forName(StandardCharsets.UTF_8.name()))))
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
		    	LOGGER.log(Level.SEVERE,":::: Exception while converting response : "+ e.getMessage(), e);
		    } 
			finally 
		    {
		    	inputStream.close();
		    }
		}
		return textBuilder.toString();
	}
}
