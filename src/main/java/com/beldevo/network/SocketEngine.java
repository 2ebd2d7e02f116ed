/*
 * Connect opens the socket with a 5-second timeout and only on success starts a reader thread,
 * which blocks until exactly 64 bytes have arrived and passes them to OnReceive. Send writes on
 * the caller's thread and reports failure as false.
 */
package com.beldevo.network;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * One TCP connection; a reader thread hands each 64-byte packet to the SocketInterface. A
 * connection that the peer ends is reported as 101.
 */
public class SocketEngine
{
	private SocketInterface m_SocketInterface;
	private Socket m_Socket = new Socket();
	/**
	 * Volatile because Close may run on a thread other than the reader's; it is set before the
	 * socket closes, so the reader's resulting IOException is not reported as 101.
	 */
	private volatile boolean m_bClosed = false;

	public SocketEngine(SocketInterface pSocketInterface)
	{
		m_SocketInterface = pSocketInterface;
	}

	public boolean Connect(String strHost, int iPort)
	{
		try
		{
			m_Socket.connect(new InetSocketAddress(strHost, iPort), 5000);
		}
		catch(IOException e)
		{
			return false;
		}

		new Thread()
		{
			public void run()
			{
				// One buffer is reused for every packet, so OnReceive must copy anything it keeps
				// before returning.
				byte[] pData = new byte[64];
				try
				{
					DataInputStream input = new DataInputStream(m_Socket.getInputStream());
					while(true)
					{
						input.readFully(pData);
						m_SocketInterface.OnReceive(pData, pData.length);
					}
				}
				catch(IOException e)
				{
					if(!m_bClosed)
					{
						Close();
						m_SocketInterface.onSocketInformation(101, null);
					}
				}
			}
		}.start();
		return true;
	}

	public boolean Send(byte[] pData)
	{
		try
		{
			m_Socket.getOutputStream().write(pData);
			return true;
		}
		catch(IOException e)
		{
			return false;
		}
	}

	public void Close()
	{
		m_bClosed = true;
		try
		{
			m_Socket.close();
		}
		catch(IOException e)
		{
		}
	}
}
