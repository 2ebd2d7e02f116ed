/*
 * Connects to one server entry and keeps retrying until a login succeeds. The constructor calls
 * startConnect, which starts a Timer whose task first runs after 1 s and then every 60 s.
 * m_bConnectState works as a gate, so a new attempt starts only after the previous one has
 * reported back. startHttpConnect either goes to TraversalServer for dot-less IDs or asks
 * HttpEngine for the server type and ports, and then connectServer builds a ServerBase for that
 * type and calls createConnection. Results come back through onSocketInformation: code 0 stores
 * the login details in the global device list and stops the timer, and failure codes are passed to
 * ServerInterface when logging in a device.
 */
package com.beldevo.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.ReentrantLock;

public class Login  implements SocketInterface
{
	private ServerInterface m_ServerInterface = null;
	private ServerBase m_ServerClient = null;
	
	
	private String m_strServerName = null;
	private String m_strServerAddress = null;
	private String m_strUserName = null;
	private String m_strPassword = null;
	private int m_iServerDataPort = 0;
	private int m_iServerCmdPort = 0;
	private Timer m_Timer = null;
	private TimerTask m_TimerTask = null;
	/**
	 * When true, the first successful login adds the device as a new entry with a distinct name;
	 * after that the flag is cleared.
	 */
	private boolean m_bNeedAdd = false;
	
	/**
	 * When true, failures go to m_ServerInterface as codes; when false, they only reopen the gate
	 * so the timer retries.
	 */
	private boolean m_bLoginDevice = false;
	private int m_iDeviceType = 0;
	
	/**
	 * Set by the release methods and checked under m_ExitLock in connectServer, so no new client
	 * is built after a release.
	 */
	private boolean m_bExit = false;
	private ReentrantLock m_ExitLock = new ReentrantLock();
	
	/**
	 * Records whether the last attempt used traversal; onSocketInformation uses it to choose which
	 * address to compare.
	 */
	private boolean m_bTraversal = false;
	private String m_strLocalAddress = null;
	
	/**
	 * True means the timer task may start an attempt. The task clears it, and failure paths,
	 * onSocketInformation and ReleaseTimer set it back.
	 */
	boolean m_bConnectState = true;
	
	Object connectmutex = new Object();
	Object mutex= new Object();
	
	public Login(Context context, 
							 ServerInterface pServerInterface,
	            String strServerName,
	            String strServerAddress,
	            String strLocalAddress,
	            String strUserName,
	            String strPassword,
	            boolean bNeedAdd,
	            boolean bLoginDevice,
	            int iDeviceType)
	{
		m_ServerInterface = pServerInterface;
		m_strServerName = strServerName;
		m_strServerAddress = strServerAddress;
		m_strUserName = strUserName;
		m_strPassword = strPassword;
		m_bNeedAdd = bNeedAdd;
		
		m_bLoginDevice = bLoginDevice;
		m_strLocalAddress = strLocalAddress;
		m_iDeviceType = iDeviceType;
		
		// An empty string replaces null so the later equals("") checks need no null test.
		if(m_strLocalAddress == null)
		{
			m_strLocalAddress = "";
		}
		
		// The first attempt runs on the Timer thread about one second after construction.
		startConnect();
	}
	
	
	public void SetServerDelegate(ServerInterface pServerInterface) 
	{
		m_ServerInterface = pServerInterface;
	}
	
	public void startConnect()
	{
		synchronized(mutex)
		{
			// Cancels any existing timer first, so repeated calls never leave two retry timers
			// running.
			ReleaseTimer();
			
			m_bConnectState = true;
			m_bExit = false;
			// Retries the connection every minute while no attempt is in progress
			m_TimerTask = new TimerTask()
			{
				@Override
				public void run()
				{
					if(m_bConnectState == true)
					{
						m_bConnectState = false;
						startHttpConnect();						
					}
				}
			};
			
			m_Timer = new Timer();
			m_Timer.schedule(m_TimerTask,1000,60000);
		}
	}
	
	/**
	 * Marks exit and stops retries, then closes the client on a new thread so the caller is not
	 * blocked.
	 */
	public void ReleaseAllResource()
	{
		m_ExitLock.lock();
		m_bExit = true;
		m_ExitLock.unlock();
		
		ReleaseTimer();
		if(m_ServerClient!=null)
		{
			Thread thread = new Thread()
			{
				public void run()
				{
					super.run();
					m_ServerClient.CloseAllResource();
				}
			};
			
			thread.start();
		}
	}
	
	/**
	 * Same as ReleaseAllResource but leaves the client open.
	 */
	public void ReleaseTimerAndExit()
	{
		m_ExitLock.lock();
		m_bExit = true;
		m_ExitLock.unlock();
		
		ReleaseTimer();
	}
	
	
	public void ReleaseTimer()
	{
		if(m_Timer!=null)
		{
			m_Timer.cancel();
			m_Timer = null;
		}
		
		if(m_TimerTask!=null)
		{
			m_TimerTask.cancel();
			m_TimerTask = null;
		}
		
		// Reopens the gate, so the next timer started by startConnect can try at once.
		m_bConnectState = true;
	}
	
	private void startHttpConnect()
	{
		// Keeps attempts from overlapping when they come from different threads.
		synchronized(connectmutex)
		{
			// An address without a dot is a device ID reached through the traversal server
			if(m_strLocalAddress.equals("")&&!m_strServerAddress.equals("")&&m_strServerAddress.indexOf(".")==-1)
			{
				// Direct traversal happens only when no local address is set; with a local
				// address, HTTP on that address is tried first and traversal is only the fallback
				// below.
				m_bTraversal = true;
				TraversalServer();
				return;
			}
			
			String HTTP_HEADER = "http://";
			String strServerAddress = null;
			int iServerType;
			int iServerDataPort;
			int iServerCmdPort;
			
			if(m_strLocalAddress.equals(""))
			{
				strServerAddress = m_strServerAddress;
			}
			else
			{
				strServerAddress = m_strLocalAddress;
			}

			if (strServerAddress.indexOf(HTTP_HEADER)==-1) 
			{
				strServerAddress = HTTP_HEADER + strServerAddress;
			}
			
			HttpEngine pHttpEngine = new HttpEngine();
			// On success, the engine's getters give the server type and the two ports used to
			// build the connection.
			if(pHttpEngine.Download(strServerAddress, m_strUserName, m_strPassword))
			{
				m_bTraversal = false;
				iServerType = pHttpEngine.GetServerType();
				iServerCmdPort = pHttpEngine.GetServerCmdPort();
				iServerDataPort = pHttpEngine.GetServerDataPort();
				connectServer(iServerType,iServerCmdPort,iServerDataPort);
			}
			else
			{
				// Fallback when the HTTP lookup fails: if the server address is a dot-less ID,
				// such as when a local address was set but did not answer, try traversal.
				if(!m_strServerAddress.equals("")&&m_strServerAddress.indexOf(".")==-1)
				{
					m_bTraversal = true;
					TraversalServer();
					return;
				}
				else
				{
					if(m_bLoginDevice==true)
					{
						if(m_ServerInterface!=null)
						{
							// Code 101 reports a failed attempt; m_ServerClient may still be null
							// here.
							m_ServerInterface.onInformation(m_ServerClient,101);
						}
					}
					else
					{
						// A plain login only reopens the gate, so the next timer tick retries.
						m_bConnectState = true;
					}
				}
			}
		}
	}
	
	public String GetServerAddress()
	{
		return m_strServerAddress;
	}
	
	public void ConnectServer()
	{		
		startConnect();
	}
	
	void connectServer(int iServerType,int iServerCmdPort,int iServerDataPort)
	{
		// The lock covers the exit check and client creation, so a release either comes first and
		// this returns, or comes after the client exists.
		m_ExitLock.lock();
		if(m_bExit==true)
		{
			m_ExitLock.unlock();
			return;
		}
		
		// The client is built once and reused; the type matters only the first time. Types 6 and 9
		// both give ServerDVR3, and any other type leaves it null, which is reported below as 102.
		if(m_ServerClient==null)
		{
			if(iServerType==4)
			{
				m_ServerClient = new ServerNewCard(m_ServerInterface,
                                           this,
                                           m_strUserName,
                                           m_strPassword,
                                           m_bLoginDevice);
			}
			else if(iServerType==5)
			{
				m_ServerClient = new ServerDVRDVS(m_ServerInterface,
                        		      this,
                        		      m_strUserName,
                        		      m_strPassword,
                        		      m_bLoginDevice);
			}
			else if(iServerType==6)
			{
				m_ServerClient = new ServerDVR3(m_ServerInterface,
                                        this,
                                        m_strUserName,
                                        m_strPassword,
                                        m_bLoginDevice);
			}
			else if(iServerType==9)
			{

				m_ServerClient = new ServerDVR3(m_ServerInterface,
                                              	this,
                                              	m_strUserName,
                                              	m_strPassword,
                                              	m_bLoginDevice);
			}
			else if(iServerType==7)
			{
				m_ServerClient = new ServerIPCamera(m_ServerInterface,
                                              	this,
                                              	m_strUserName,
                                              	m_strPassword,
                                              	m_bLoginDevice);
			}
			else if(iServerType==8)
			{
				m_ServerClient = new ServerDVR4(m_ServerInterface,
                                              	this,
                                              	m_strUserName,
                                              	m_strPassword,
                                              	m_bLoginDevice);
			}	
		}
		
		m_ExitLock.unlock();
		
		m_iServerCmdPort = iServerCmdPort;
		m_iServerDataPort = iServerDataPort;
		String strAddress;

		if(m_strLocalAddress.equals(""))
		{
			strAddress = m_strServerAddress;
		}
		else
		{
			strAddress = m_strLocalAddress;
		}
		
		// The global login entry for this address gets the server type on its client, which may be
		// this object's own client.
		Login pLogin = GlobalUnit.m_GlobalItem.GetLoginItem(m_strServerAddress);
		if(pLogin!=null&&pLogin.m_ServerClient!=null)
		{
			pLogin.m_ServerClient.setServerType(iServerType);
		}
		
		if(m_ServerClient!=null)
		{
			// createConnection takes the data port before the command port, the reverse of this
			// method's parameter order.
			if(!m_ServerClient.createConnection(iServerType,strAddress,iServerDataPort,iServerCmdPort))
			{
				if(m_bLoginDevice==true)
				{
					if(m_ServerInterface!=null)
					{
						m_ServerInterface.onInformation(m_ServerClient, 101);
					}
				}
				else
				{
					m_bConnectState = true;
					// For plain logins, a failed connection is closed and the gate reopened for a
					// retry.
					m_ServerClient.CloseConnection();
				}
			}
		}
		else
		{
			if(m_bLoginDevice==true)
			{
				if(m_ServerInterface!=null)
				{
					m_ServerInterface.onInformation(m_ServerClient,102);
				}
			}
			else
			{
				m_bConnectState = true;
			}
		}
	}

	/**
	 * Every code reopens the gate first, so a further attempt can start until ReleaseTimer stops
	 * the timer.
	 */
	public void onSocketInformation(int iCode, DeviceItem pDeviceItem) 
	{	
		m_bConnectState = true;
		
		switch(iCode)
		{
			case 0:
			{
				String strAddress = m_strServerAddress;
				// The client is compared against the local address only when it was used directly;
				// after traversal, the server ID is compared.
				if(m_bTraversal==false&&!m_strLocalAddress.equals(""))
				{
					strAddress = m_strLocalAddress;
				}
				
				if(pDeviceItem.m_ServerClient.GetServerAddress().equals(strAddress))
				{
					pDeviceItem.m_strServerName = m_strServerName;
					pDeviceItem.m_strServerAddress = m_strServerAddress;
					pDeviceItem.m_strUserName = m_strUserName;
					pDeviceItem.m_strPassword = m_strPassword;
					pDeviceItem.m_iServerCmdPort = m_iServerCmdPort;
					pDeviceItem.m_iServerDataPort = m_iServerDataPort;
					pDeviceItem.m_bLoginState = true;
					pDeviceItem.m_strLocalAddress = m_strLocalAddress;
					pDeviceItem.m_iDeviceType = m_iDeviceType;
					
					if(m_bLoginDevice==true)
					{
						pDeviceItem.m_bLoginDevice = m_bLoginDevice;
						// Cleared after the first success, so later failure codes are no longer
						// passed to the interface.
						m_bLoginDevice = false;
					}
					
					if(m_bNeedAdd==true)
					{
						pDeviceItem.m_strServerName = GlobalUnit.m_GlobalItem.GetDistinctServerName(m_strServerName);
						GlobalUnit.m_GlobalItem.AddDeviceItem(pDeviceItem);
					}
					else
					{
						GlobalUnit.m_GlobalItem.setDeviceItem(this, pDeviceItem);
					}
					
					// The device list is saved after both adding and updating.
					GlobalUnit.m_GlobalItem.WriteDevice();
					
					m_bNeedAdd = false;
					// The client's address is set back to the server address even when the
					// connection used the local address.
					pDeviceItem.m_ServerClient.SetServerAddress(m_strServerAddress);
				}
				
				// Any success stops the retry timer, even when the address did not match.
				ReleaseTimer();
			}
			break;
			// Codes 1, 3 and 101 act only when logging in a device: they stop the retries, close
			// the client and pass the code on.
			case 1:
			{
				if(m_bLoginDevice==true)
				{
					ReleaseTimer();
					
					if(m_ServerClient!=null)
					{
						m_ServerClient.CloseAllResource();
					}
					
					if(m_ServerInterface!=null)
					{
						m_ServerInterface.onInformation(m_ServerClient,iCode);
					}
				}
			}
			break;
			case 3:
			{
				if(m_bLoginDevice==true)
				{
					ReleaseTimer();
					
					if(m_ServerClient!=null)
					{
						m_ServerClient.CloseAllResource();
					}
					
					if(m_ServerInterface!=null)
					{
						m_ServerInterface.onInformation(m_ServerClient,iCode);
					}
				}
			}
			break;
			case 101:
			{
				if(m_bLoginDevice==true)
				{
					ReleaseTimer();
					
					if(m_ServerClient!=null)
					{
						m_ServerClient.CloseAllResource();
					}
					
					if(m_ServerInterface!=null)
					{
						m_ServerInterface.onInformation(m_ServerClient,iCode);
					}
				}
			}
			default:
			{
				
			}
		}
	}
	
	/**
	 * Returns true as soon as any network reports CONNECTED, and false when the service or the
	 * list is missing.
	 */
	public boolean IsNetStateOK(Context context)
	{
		ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		
		if(connectivityManager==null)
		{
			return false;
		}
		
		NetworkInfo[] pNetworkInfo =  connectivityManager.getAllNetworkInfo();
		
		if(pNetworkInfo==null)
		{
			return false;
		}
		
		for(int i=0;i<pNetworkInfo.length;i++)
		{
			if(pNetworkInfo[i].getState()==NetworkInfo.State.CONNECTED)
			{
				return true;
			}
		}
		
		return false;
	}

	SocketEngine socket = null;
	int m_iServerType = 0;

	/**
	 * Only 64-byte packets are handled; they are read as device type info and a parse failure
	 * drops the packet. A packet is passed to the client only when the socket field is set.
	 */
	public void OnReceive(byte[] pData, int iLength) 
	{	
		NET_DEVICE_TYPE_INFO pDeviceTypeInfo;
		boolean bIsDVR4 = false;
		
		if(iLength == 64)
		{
			try 
			{
				pDeviceTypeInfo = NET_DEVICE_TYPE_INFO.deserialize(pData, 0);
				// Any non-zero reserved field marks a newer (DVR4) device
				for(int ii = 0; ii < pDeviceTypeInfo.ulReserve.length;ii++)
				{
					if(pDeviceTypeInfo.ulReserve[ii] != 0)
					{
						bIsDVR4 = true;
						break;
					}
				}
			} 
			catch (IOException e) 
			{
				return;
			}
			
			int iServerType;
			if(bIsDVR4)
			{
    			// Type 8 is the newer device and 6 the older one, matching the values
    			// connectServer maps to ServerDVR4 and ServerDVR3.
    			iServerType = 8;
			}
			else
			{
    			iServerType = 6;
			}

			if(m_ServerClient==null)
			{
				if(iServerType==6)
				{
					m_ServerClient = new ServerDVR3(m_ServerInterface,
                                            	    this,
                                            	    m_strUserName,
                                            	    m_strPassword,
                                            	    m_bLoginDevice);
				}
				else if(iServerType==8)
				{
					m_ServerClient = new ServerDVR4(m_ServerInterface,
                            	                    this,
                            	                    m_strUserName,
                            	                    m_strPassword,
                            	                    m_bLoginDevice);
				}
			}
			
			
			
			if(socket!=null&&m_ServerClient!=null)
			{
				try
				{
					m_ServerClient.onReceive(socket, pData, iLength);
				}
				catch(Exception e) 
				{
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Like ReleaseAllResource, but the connection is closed on the caller's thread and only the
	 * connection is closed.
	 */
	public void ReleaseConnect()
	{
		m_ExitLock.lock();
		m_bExit = true;
		m_ExitLock.unlock();
		
		ReleaseTimer();
		
		if(m_ServerClient!=null)
		{
			m_ServerClient.CloseConnection();
		}
	}
	
	public void TraversalServer()
	{
		// The ID is stored back in upper case, so later address comparisons use the upper-case
		// form.
		m_strServerAddress = m_strServerAddress.toUpperCase();
		
		if(m_iDeviceType == 0)//device type not known yet
		{
			NatTraveral nat = new NatTraveral();
			int iTraversalPort = 80;
			String strTraversalAddress;
			
			// The traversal setting may carry ":port", and the port defaults to 80; "host:8000"
			// splits into host and 8000.
			int iPosition = GlobalUnit.m_strTraversalAddress.indexOf(":");   
			if(iPosition!=-1)
			{
				strTraversalAddress = GlobalUnit.m_strTraversalAddress.substring(0, iPosition);
				iTraversalPort = Integer.parseInt(GlobalUnit.m_strTraversalAddress.substring(iPosition+":".length()));
			}
			else			
			{
				strTraversalAddress = GlobalUnit.m_strTraversalAddress;
			}
			
			m_iDeviceType = nat.GetVersionType(m_strServerAddress, strTraversalAddress, iTraversalPort);
			// A result of 0 from the lookup is treated as type 3.
			if(m_iDeviceType == 0)
				m_iDeviceType = 3;
			
			nat.Destroy();
		}
		
		if(m_ServerClient == null)
		{
			// Only device types 3 and 4 build a client, and m_iServerType is set only here, so a
			// client that already exists keeps the previous m_iServerType.
			switch(m_iDeviceType)
			{
				case 3:
					m_ServerClient = new ServerDVR3(m_ServerInterface,
                							 		        this,
                							 		        m_strUserName,
                							 		        m_strPassword,
                							 		        m_bLoginDevice);
					
					m_iServerType = 6;
				break;
				
				case 4:
					m_ServerClient = new ServerDVR4(m_ServerInterface,
                							 		        this,
                							 		        m_strUserName,
                							 		        m_strPassword,
                							 		        m_bLoginDevice);
					m_iServerType = 8;
				break;
			}
		}
		
		if(m_ServerClient==null)
		{
			if(m_bLoginDevice==true)
			{
				if(m_ServerInterface!=null)
				{
					m_ServerInterface.onInformation(m_ServerClient, 101);
				}
			}
			else
			{
				m_bConnectState = true;
			}
		}
		else
		{
			// Traversal uses the form of createConnection that takes the ID as the address and the
			// traversal server setting as a string, with 0 as the last argument.
			if(!m_ServerClient.createConnection(m_iServerType,m_strServerAddress,GlobalUnit.m_strTraversalAddress,0))
			{
				if(m_bLoginDevice==true)
				{
					if(m_ServerInterface!=null)
					{
						m_ServerInterface.onInformation(m_ServerClient, 101);
					}
				}
				else
				{
					m_bConnectState = true;
				}
			}
		}
	}

}
