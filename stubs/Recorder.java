// Stand-in, not the real thing: plays a recorder (DVR, DVS, IP camera) and the traversal server,
// which this machine does not have, speaking the protocol of the app's own client code
// (HttpEngine, ServerBase, NatTraveral). Run as it is:
//   java stubs/Recorder.java <http port> <command port> <traversal port> <server type> <device ID> <user> <password> <channels>
// A port of 0 takes a free one. It prints "ready <http port> <command port> <traversal port>",
// then "login" for each login request and "closed" each time a recorder connection ends.

import com.sun.net.httpserver.HttpServer;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;

public class Recorder
{
	static int m_iServerType;
	static int m_iChannelCount;
	static String m_strDeviceID;
	static String m_strUserName;
	static String m_strPassword;

	public static void main(String[] args) throws IOException
	{
		m_iServerType = Integer.parseInt(args[3]);
		m_strDeviceID = args[4];
		m_strUserName = args[5];
		m_strPassword = args[6];
		m_iChannelCount = Integer.parseInt(args[7]);

		InetAddress loopback = InetAddress.getLoopbackAddress();
		ServerSocket cmdServer = new ServerSocket(Integer.parseInt(args[1]), 50, loopback);
		ServerSocket traversalServer = new ServerSocket(Integer.parseInt(args[2]), 50, loopback);
		HttpServer httpServer = HttpServer.create(new InetSocketAddress(loopback, Integer.parseInt(args[0])), 0);
		// One port serves commands and data.
		byte[] pAnswer = ("ServerType=" + m_iServerType + "\nCmdPort=" + cmdServer.getLocalPort() + "\nDataPort=" + cmdServer.getLocalPort() + "\n").getBytes();
		httpServer.createContext("/", exchange ->
		{
			exchange.sendResponseHeaders(200, pAnswer.length);
			exchange.getResponseBody().write(pAnswer);
			exchange.close();
		});
		httpServer.start();
		new Thread(() -> Accept(cmdServer, true)).start();
		new Thread(() -> Accept(traversalServer, false)).start();
		System.out.println("ready " + httpServer.getAddress().getPort() + " " + cmdServer.getLocalPort() + " " + traversalServer.getLocalPort());
	}

	static void Accept(ServerSocket server, boolean bRecorder)
	{
		try
		{
			while(true)
			{
				Socket socket = server.accept();
				new Thread(() -> Serve(socket, bRecorder)).start();
			}
		}
		catch(IOException e)
		{
		}
	}

	static String Field(byte[] pData, int iOffset)
	{
		int iEnd = iOffset;
		while(iEnd < iOffset + 30 && pData[iEnd] != 0)
		{
			iEnd++;
		}
		return new String(pData, iOffset, iEnd - iOffset);
	}

	// Requests are 64 bytes: a command (1 login, 2 link to a device, 3 ask a device's type) and two
	// strings of up to 30 bytes. The answer to a login is a result, the channel count and reserved
	// fields that a type-8 recorder sets.
	static void Serve(Socket socket, boolean bRecorder)
	{
		try
		{
			DataInputStream input = new DataInputStream(socket.getInputStream());
			OutputStream output = socket.getOutputStream();
			byte[] pData = new byte[64];
			while(true)
			{
				input.readFully(pData);
				int iCommand = ByteBuffer.wrap(pData).getInt();
				String strFirst = Field(pData, 4);
				ByteBuffer answer = ByteBuffer.allocate(64);
				if(bRecorder && iCommand == 1)
				{
					System.out.println("login");
					int iResult = !strFirst.equals(m_strUserName) ? 1 : !Field(pData, 34).equals(m_strPassword) ? 3 : 0;
					output.write(answer.putInt(iResult).putInt(m_iChannelCount).putInt(m_iServerType == 8 ? 1 : 0).array());
				}
				else if(!bRecorder && iCommand == 3)
				{
					output.write(answer.putInt(!strFirst.equalsIgnoreCase(m_strDeviceID) ? 0 : m_iServerType == 8 ? 4 : 3).array());
				}
				else if(!bRecorder && iCommand == 2 && strFirst.equalsIgnoreCase(m_strDeviceID))
				{
					bRecorder = true;
				}
				else
				{
					break;
				}
			}
		}
		catch(IOException e)
		{
		}
		try
		{
			socket.close();
		}
		catch(IOException e)
		{
		}
		if(bRecorder)
		{
			System.out.println("closed");
		}
	}
}
