package com.beldevo.network;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * What every recorder client shares: the login over the command port, made directly or linked
 * through the traversal server, and the recorder's answer. Requests are 64-byte packets: a command,
 * then two strings of up to 30 bytes.
 */
public abstract class ServerBase
{
	static final int LOGIN = 1;
	static final int LINK = 2;
	static final int QUERY_TYPE = 3;

	protected ServerInterface m_ServerInterface;
	protected Login m_Login;
	protected String m_strUserName;
	protected String m_strPassword;
	protected int m_iServerType = 0;
	protected String m_strServerAddress = null;
	protected SocketEngine m_Socket = null;

	public ServerBase(ServerInterface pServerInterface, Login pLogin, String strUserName, String strPassword, boolean bLoginDevice)
	{
		m_ServerInterface = pServerInterface;
		m_Login = pLogin;
		m_strUserName = strUserName;
		m_strPassword = strPassword;
	}

	static byte[] Packet(int iCommand, String strFirst, String strSecond)
	{
		ByteBuffer buffer = ByteBuffer.allocate(64);
		byte[] pFirst = strFirst.getBytes();
		byte[] pSecond = strSecond.getBytes();
		buffer.putInt(iCommand);
		buffer.put(pFirst, 0, Math.min(pFirst.length, 30));
		buffer.position(34);
		buffer.put(pSecond, 0, Math.min(pSecond.length, 30));
		return buffer.array();
	}

	/**
	 * The address is kept as given, with its HTTP port if it has one; the host is its part before ':'.
	 */
	public boolean createConnection(int iServerType, String strServerAddress, int iServerDataPort, int iServerCmdPort)
	{
		int iPosition = strServerAddress.indexOf(":");
		return Connect(iServerType, strServerAddress, iPosition == -1 ? strServerAddress : strServerAddress.substring(0, iPosition), iServerCmdPort, null);
	}

	/**
	 * Connects to the traversal server ("host:port", port 80 by default) and asks to be linked to
	 * the device before the login.
	 */
	public boolean createConnection(int iServerType, String strDeviceID, String strTraversalAddress, int iServerCmdPort)
	{
		int iPosition = strTraversalAddress.indexOf(":");
		if(iPosition == -1)
		{
			return Connect(iServerType, strDeviceID, strTraversalAddress, 80, strDeviceID);
		}
		return Connect(iServerType, strDeviceID, strTraversalAddress.substring(0, iPosition), Integer.parseInt(strTraversalAddress.substring(iPosition + 1)), strDeviceID);
	}

	private boolean Connect(int iServerType, String strServerAddress, String strHost, int iPort, String strDeviceID)
	{
		m_iServerType = iServerType;
		m_strServerAddress = strServerAddress;
		CloseConnection();
		m_Socket = new SocketEngine(m_Login);
		m_Login.socket = m_Socket;
		if(!m_Socket.Connect(strHost, iPort))
		{
			return false;
		}
		if(strDeviceID != null)
		{
			m_Socket.Send(Packet(LINK, strDeviceID, ""));
		}
		return m_Socket.Send(Packet(LOGIN, m_strUserName, m_strPassword));
	}

	public void onReceive(SocketEngine pSocket, byte[] pData, int iLength) throws IOException
	{
		NET_DEVICE_TYPE_INFO info = NET_DEVICE_TYPE_INFO.deserialize(pData, 0);
		if(info.iResult != 0)
		{
			m_Login.onSocketInformation(info.iResult, null);
			return;
		}

		DeviceItem item = new DeviceItem();
		item.m_ServerClient = this;
		item.m_iTotalChannelCount = info.iChannelCount;
		m_Login.onSocketInformation(0, item);
		if(m_ServerInterface != null)
		{
			m_ServerInterface.onInformation(this, 0);
		}
	}

	public String GetServerAddress()
	{
		return m_strServerAddress;
	}

	public void SetServerAddress(String strServerAddress)
	{
		m_strServerAddress = strServerAddress;
	}

	public void setServerType(int iServerType)
	{
		m_iServerType = iServerType;
	}

	public void CloseConnection()
	{
		if(m_Socket != null)
		{
			m_Socket.Close();
		}
	}

	public void CloseAllResource()
	{
		CloseConnection();
	}
}
