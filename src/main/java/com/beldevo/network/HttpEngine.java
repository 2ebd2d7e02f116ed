/*
 * Download makes one request with HTTP Basic credentials, reads the body as Java properties and
 * parses ServerType, CmdPort and DataPort into fields that the getters return. Any exception,
 * including a missing key, makes it return false, and the getters then hold values set before the
 * failure, or 0.
 */
package com.beldevo.network;

import android.util.Base64;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Properties;

/**
 * Probes a recorder's HTTP address; the answer holds lines ServerType=, CmdPort= and DataPort=.
 */
public class HttpEngine
{
	private int m_iServerType = 0;
	private int m_iServerCmdPort = 0;
	private int m_iServerDataPort = 0;

	public boolean Download(String strUrl, String strUserName, String strPassword)
	{
		try
		{
			HttpURLConnection connection = (HttpURLConnection)new URL(strUrl).openConnection();
			connection.setConnectTimeout(5000);
			connection.setReadTimeout(5000);
			// Basic credentials are "user:password" in Base64; NO_WRAP keeps the encoder from
			// adding a line break inside the header value.
			connection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString((strUserName + ":" + strPassword).getBytes(), Base64.NO_WRAP));
			Properties answer = new Properties();
			answer.load(connection.getInputStream());
			connection.disconnect();
			m_iServerType = Integer.parseInt(answer.getProperty("ServerType"));
			m_iServerCmdPort = Integer.parseInt(answer.getProperty("CmdPort"));
			m_iServerDataPort = Integer.parseInt(answer.getProperty("DataPort"));
			return true;
		}
		catch(Exception e)
		{
			// Nothing answers, or a value is missing.
			return false;
		}
	}

	public int GetServerType()
	{
		return m_iServerType;
	}

	public int GetServerCmdPort()
	{
		return m_iServerCmdPort;
	}

	public int GetServerDataPort()
	{
		return m_iServerDataPort;
	}
}
