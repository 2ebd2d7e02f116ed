package com.beldevo.network;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Asks the traversal server which type of recorder a device ID is: 3 or 4, 0 when unknown.
 */
public class NatTraveral
{
	private Socket m_Socket = new Socket();

	public int GetVersionType(String strDeviceID, String strHost, int iPort)
	{
		try
		{
			m_Socket.connect(new InetSocketAddress(strHost, iPort), 5000);
			m_Socket.getOutputStream().write(ServerBase.Packet(ServerBase.QUERY_TYPE, strDeviceID, ""));
			return new DataInputStream(m_Socket.getInputStream()).readInt();
		}
		catch(IOException e)
		{
			return 0;
		}
	}

	public void Destroy()
	{
		try
		{
			m_Socket.close();
		}
		catch(IOException e)
		{
		}
	}
}
