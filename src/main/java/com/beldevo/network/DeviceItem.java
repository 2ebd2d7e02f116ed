package com.beldevo.network;

/**
 * One recorder: what a login learned of it and what is saved of it.
 */
public class DeviceItem
{
	public ServerBase m_ServerClient = null;
	public String m_strServerName = null;
	public String m_strServerAddress = null;
	public String m_strLocalAddress = null;
	public String m_strUserName = null;
	public String m_strPassword = null;
	public int m_iServerCmdPort = 0;
	public int m_iServerDataPort = 0;
	public int m_iDeviceType = 0;
	public int m_iTotalChannelCount = 0;
	public boolean m_bLoginState = false;
	public boolean m_bLoginDevice = false;
}
