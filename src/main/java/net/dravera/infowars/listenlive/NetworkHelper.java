package net.dravera.infowars.listenlive;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import org.apache.commons.io.IOUtils;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class NetworkHelper {

	MergeMain activity;
	
	public NetworkHelper(MergeMain activity)
	{
		this.activity = activity;
	}
	
	/**
	 * Reads a web address and returns its content as text, or null
	 * if the address could not be read.
	 * 
	 * @param  address The address to read
	 */
	protected String readUrl(String address)
	{
		// Resets the shared counter that the watchdog raises; reading below only happens while it
		// is still 0.
		activity.pendingCount = 0;
		
		String urlContent = null;
		
		try
		{
			//Open the connection with short timeouts
			URL url = new URL(address);
			
			HttpURLConnection connection = (HttpURLConnection)url.openConnection();
			// Connect and read each give up after 1.5 seconds, so one attempt cannot hang the
			// background task for long.
			connection.setConnectTimeout(1500);
			connection.setReadTimeout(1500);
			
			BufferedInputStream bis = new BufferedInputStream(connection.getInputStream());
			
			//Watch for a pending connection that takes too long
			Thread connectionWatchdog = new Thread(new ConnectionWatchdog(Thread.currentThread(), connection, activity));
			connectionWatchdog.start();
			
			//Read the content only while pendingCount is still 0
			if (activity.pendingCount == 0)
			{
				urlContent = IOUtils.toString(bis, "UTF-8");
				connection.disconnect();				
			}
		}
		catch (MalformedURLException e)
		{
			e.printStackTrace();
			Log.w("URLRead", "MalformedURLException");
			Log.w("URLRead", e);
		}
		catch (IOException e)
		{
			// Network failures return null without logging, which callers treat as a reason to
			// retry or fall back.
			return null;
		}
		catch (Exception e)
		{
			e.printStackTrace();	
			Log.w("URLRead", "Exception");
			Log.w("URLRead", e);
		}
		
		return urlContent;
	}
	

	/**
	 * Gets whether the device has any type of network connectivity.	
	 * @return Returns true if device has active network operations.
	 */
	public boolean isNetworkAvailable()
	{
		
		 boolean connected = false;
			
		 ConnectivityManager cm =
			 (ConnectivityManager)activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		 NetworkInfo netInfo = cm.getActiveNetworkInfo();
		 // With no active network, getActiveNetworkInfo returns null, and that counts as not
		 // connected.
		 if (netInfo != null && netInfo.isConnected())
			 connected = true;
		 
		 if (connected)
			 Log.d("URLRead", "Active Network Type : " + netInfo.getTypeName());
	
		 return connected;
	}
}
