/*
 * Loads the saved recorders from device.txt in the app's files directory once, in the constructor,
 * then holds them and the started Logins in two lists that the synchronized methods search, add to
 * and replace by server address. Changes made through AddDeviceItem or setDeviceItem reach the
 * file only when WriteDevice rewrites it whole, one tab-separated line per recorder in the field
 * order the constructor reads.
 */
package com.beldevo.network;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The saved recorders, kept in a plain file of the app (one line a recorder, its fields split by
 * tabs), and the Logins the app has started.
 */
public class GlobalItem
{
	public ArrayList<DeviceItem> m_DeviceList = new ArrayList<DeviceItem>();
	public ArrayList<Login> m_LoginList = new ArrayList<Login>();
	private File m_DeviceFile;

	public GlobalItem(Context context)
	{
		m_DeviceFile = new File(context.getFilesDir(), "device.txt");
		try
		{
			// When the file does not exist yet, FileReader throws FileNotFoundException, an
			// IOException, so the catch leaves the list empty.
			BufferedReader reader = new BufferedReader(new FileReader(m_DeviceFile));
			String strLine;
			while((strLine = reader.readLine()) != null)
			{
				// The limit -1 keeps empty fields even at the end of a line, so an empty field
				// never shifts the indexes read below; a line written by WriteDevice has nine.
				String[] pFields = strLine.split("\t", -1);
				DeviceItem item = new DeviceItem();
				item.m_strServerName = pFields[0];
				item.m_strServerAddress = pFields[1];
				item.m_strLocalAddress = pFields[2];
				item.m_strUserName = pFields[3];
				item.m_strPassword = pFields[4];
				item.m_iServerCmdPort = Integer.parseInt(pFields[5]);
				item.m_iServerDataPort = Integer.parseInt(pFields[6]);
				item.m_iDeviceType = Integer.parseInt(pFields[7]);
				item.m_iTotalChannelCount = Integer.parseInt(pFields[8]);
				m_DeviceList.add(item);
			}
			reader.close();
		}
		catch(IOException e)
		{
			// No file yet: nothing saved.
		}
	}

	public synchronized DeviceItem getDeviceItem(String strServerAddress)
	{
		for(DeviceItem item : m_DeviceList)
		{
			if(item.m_strServerAddress.equals(strServerAddress))
			{
				return item;
			}
		}
		return null;
	}

	public synchronized void AddDeviceItem(DeviceItem pDeviceItem)
	{
		m_DeviceList.add(pDeviceItem);
	}

	/**
	 * Replaces every entry whose address equals the login's address; when none matches, the list
	 * is left unchanged rather than extended.
	 */
	public synchronized void setDeviceItem(Login pLogin, DeviceItem pDeviceItem)
	{
		for(int i = 0; i < m_DeviceList.size(); i++)
		{
			if(m_DeviceList.get(i).m_strServerAddress.equals(pLogin.GetServerAddress()))
			{
				m_DeviceList.set(i, pDeviceItem);
			}
		}
	}

	/**
	 * Appends (1), (2) and so on to the original name until no saved recorder has it: with "Hall"
	 * and "Hall(1)" saved, "Hall" becomes "Hall(2)", never "Hall(1)(1)".
	 */
	public synchronized String GetDistinctServerName(String strServerName)
	{
		String strName = strServerName;
		for(int i = 1; HasServerName(strName); i++)
		{
			strName = strServerName + "(" + i + ")";
		}
		return strName;
	}

	private boolean HasServerName(String strServerName)
	{
		for(DeviceItem item : m_DeviceList)
		{
			if(item.m_strServerName.equals(strServerName))
			{
				return true;
			}
		}
		return false;
	}

	public synchronized Login GetLoginItem(String strServerAddress)
	{
		for(Login pLogin : m_LoginList)
		{
			if(pLogin.GetServerAddress().equals(strServerAddress))
			{
				return pLogin;
			}
		}
		return null;
	}

	public synchronized void AddLoginItem(Login pLogin)
	{
		m_LoginList.add(pLogin);
	}

	/**
	 * The file is truncated and rewritten from the list; m_ServerClient and the two login flags
	 * are not saved, so they start at their defaults after the next load.
	 */
	public synchronized void WriteDevice()
	{
		try
		{
			FileWriter writer = new FileWriter(m_DeviceFile);
			for(DeviceItem item : m_DeviceList)
			{
				writer.write(item.m_strServerName + "\t" + item.m_strServerAddress + "\t" + item.m_strLocalAddress + "\t" + item.m_strUserName + "\t" + item.m_strPassword + "\t"
				             + item.m_iServerCmdPort + "\t" + item.m_iServerDataPort + "\t" + item.m_iDeviceType + "\t" + item.m_iTotalChannelCount + "\n");
			}
			writer.close();
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
	}
}
