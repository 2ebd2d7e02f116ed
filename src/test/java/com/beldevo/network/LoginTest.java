/*
 * Runs MainActivity against a recorder process started from stubs/Recorder.java, which serves the
 * HTTP probe, the command port and the traversal server on loopback and prints "login" and
 * "closed" lines that the tests count. Logins finish on other threads, so each test starts
 * activities through Intent extras and polls with WaitFor until the title or the shown view
 * changes. tearDown releases every Login and kills the process so neither outlives the test.
 */
package com.beldevo.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.ViewGroup;


import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class LoginTest
{
	private Process m_Recorder = null;
	private StringBuffer m_strOutput = new StringBuffer();
	private String m_strHttpAddress;
	private String m_strTraversalAddress;

	@After
	public void tearDown()
	{
		// m_GlobalItem is static and stays null only until the first activity in this JVM is
		// created.
		if(GlobalUnit.m_GlobalItem != null)
		{
			for(Login pLogin : GlobalUnit.m_GlobalItem.m_LoginList)
			{
				pLogin.ReleaseAllResource();
			}
		}
		if(m_Recorder != null)
		{
			m_Recorder.destroy();
		}
	}

	private void StartRecorder(int iServerType) throws Exception
	{
		if(m_Recorder != null)
		{
			m_Recorder.destroy();
		}
		m_strOutput.setLength(0);
		// Ports of 0 make the process take free ones; the other arguments set the server type,
		// device ID abc123, user admin, password 1234 and 4 channels.
		m_Recorder = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/Recorder.java", "0", "0", "0", String.valueOf(iServerType), "abc123", "admin", "1234", "4").redirectErrorStream(true).start();
		BufferedReader reader = new BufferedReader(new InputStreamReader(m_Recorder.getInputStream()));
		// The first line is "ready <http> <command> <traversal>", so indexes 1 and 3 give the HTTP
		// and traversal ports; later lines go to m_strOutput on a thread of their own.
		String[] pPorts = reader.readLine().split(" ");
		m_strHttpAddress = "127.0.0.1:" + pPorts[1];
		m_strTraversalAddress = "127.0.0.1:" + pPorts[3];
		new Thread(() ->
		{
			try
			{
				for(String strLine; (strLine = reader.readLine()) != null; )
				{
					m_strOutput.append(strLine).append('\n');
				}
			}
			catch(IOException e)
			{
			}
		}).start();
	}

	private static String ClosedAddress() throws IOException
	{
		// Binds a free port and releases it at once, giving an address where a connection is
		// normally refused.
		ServerSocket server = new ServerSocket(0);
		server.close();
		return "127.0.0.1:" + server.getLocalPort();
	}

	private static ActivityController<MainActivity> Start(String... pExtras)
	{
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
		for(int i = 0; i < pExtras.length; i += 2)
		{
			intent.putExtra(pExtras[i], pExtras[i + 1]);
		}
		return Robolectric.buildActivity(MainActivity.class, intent).setup();
	}

	private static void WaitFor(BooleanSupplier condition) throws InterruptedException
	{
		// Polls at most 200 times at 50 ms, about 10 s, idling the main looper each round so work
		// posted by runOnUiThread runs; the final assert fails the test on timeout.
		for(int i = 0; i < 200 && !condition.getAsBoolean(); i++)
		{
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
		assertTrue(condition.getAsBoolean());
	}

	private static Object Shown(MainActivity activity)
	{
		return ((ViewGroup)activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	private static boolean Failed(MainActivity activity, int iCode)
	{
		return activity.getTitle().toString().equals("Login failed: " + iCode);
	}

	private static int Count(String strText, String strLine)
	{
		// With -1 the empty ends are kept, so the number of pieces minus one counts occurrences:
		// "login\nclosed\nlogin\n" split on "login\n" gives three pieces, so 2.
		return strText.split(strLine + "\n", -1).length - 1;
	}

	private static Login NewLogin(ServerInterface pServerInterface)
	{
		// ReleaseTimerAndExit keeps the Login from logging in on its own, as the end of
		// releaseClosesAndConnectServerStartsAgain expects, so only the OnReceive calls drive it.
		Login pLogin = new Login(RuntimeEnvironment.getApplication(), pServerInterface, "x", "abc123", null, "admin", "1234", true, true, 0);
		pLogin.ReleaseTimerAndExit();
		pLogin.socket = new SocketEngine(pLogin);
		return pLogin;
	}

	private static byte[] TypePacket(int iResult, int iReserve)
	{
		// Laid out as NET_DEVICE_TYPE_INFO reads it: the result, a channel count of 4, the first
		// reserved field, then zeros.
		return ByteBuffer.allocate(64).putInt(iResult).putInt(4).putInt(iReserve).array();
	}

	@Test
	public void loginByAddressSavesAndShowsTheRecorder() throws Exception
	{
		StartRecorder(6);
		MainActivity activity = Start("address", m_strHttpAddress, "user", "admin", "password", "1234", "name", "Hall").get();
		WaitFor(() -> Shown(activity) instanceof LivePlaybackView);
		String strSaved = new String(Files.readAllBytes(new File(activity.getFilesDir(), "device.txt").toPath()));
		// No "local" extra was given, yet the saved line holds an empty local address between two
		// tabs.
		assertTrue(strSaved, strSaved.startsWith("Hall\t" + m_strHttpAddress + "\t\tadmin\t1234\t"));

		MainActivity again = Start("address", m_strHttpAddress, "user", "admin", "password", "1234", "name", "Hall").get();
		WaitFor(() -> Shown(again) instanceof LivePlaybackView);
		// The new activity's GlobalItem reloads "Hall" from the file, so the second recorder with
		// that name is saved as "Hall(1)".
		assertEquals("Hall(1)", GlobalUnit.m_GlobalItem.m_DeviceList.get(1).m_strServerName);
	}

	@Test
	public void failedLoginsTellWhy() throws Exception
	{
		StartRecorder(6);
		// The recorder checks the user before the password and answers 1 and 3; a closed port is
		// expected to end in 101.
		MainActivity wrongUser = Start("address", m_strHttpAddress, "user", "guest", "password", "1234").get();
		MainActivity wrongPassword = Start("address", m_strHttpAddress, "user", "admin", "password", "0000").get();
		MainActivity nothing = Start("address", ClosedAddress(), "user", "admin", "password", "1234").get();
		WaitFor(() -> Failed(wrongUser, 1) && Failed(wrongPassword, 3) && Failed(nothing, 101));

		StartRecorder(10);
		MainActivity unknownType = Start("address", m_strHttpAddress, "user", "admin", "password", "1234").get();
		WaitFor(() -> Failed(unknownType, 102));
	}

	@Test
	public void releaseClosesAndConnectServerStartsAgain() throws Exception
	{
		StartRecorder(6);
		MainActivity activity = Start("address", m_strHttpAddress, "user", "admin", "password", "1234").get();
		WaitFor(() -> Shown(activity) instanceof LivePlaybackView);
		Object first = Shown(activity);
		Login pLogin = GlobalUnit.m_GlobalItem.GetLoginItem(m_strHttpAddress);

		// ReleaseConnect closes the recorder connection, ConnectServer logs in again and replaces
		// the shown view, and ReleaseAllResource closes the connection once more.
		pLogin.ReleaseConnect();
		WaitFor(() -> Count(m_strOutput.toString(), "closed") == 1);
		pLogin.ConnectServer();
		WaitFor(() -> Shown(activity) != first && Count(m_strOutput.toString(), "login") == 2);
		pLogin.ReleaseAllResource();
		WaitFor(() -> Count(m_strOutput.toString(), "closed") == 2);

		pLogin.ConnectServer();
		// Stopped right after ConnectServer, the Login must make no third login within 1.5 s.
		pLogin.ReleaseTimerAndExit();
		Thread.sleep(1500);
		assertEquals(2, Count(m_strOutput.toString(), "login"));
	}

	@Test
	public void loginByDeviceIdGoesThroughTheTraversalServer() throws Exception
	{
		StartRecorder(6);
		MainActivity dvr3 = Start("address", "abc123", "traversal", m_strTraversalAddress, "user", "admin", "password", "1234").get();
		WaitFor(() -> Shown(dvr3) instanceof LivePlaybackView);
		// The Login for "abc123" is found under "ABC123"; a type-6 recorder answers 3 to the type
		// query, and the test expects a ServerDVR3.
		assertTrue(GlobalUnit.m_GlobalItem.getDeviceItem("ABC123").m_ServerClient instanceof ServerDVR3);
		MainActivity unknown = Start("address", "zzz999", "traversal", m_strTraversalAddress, "user", "admin", "password", "1234").get();
		MainActivity noServer = Start("address", "abc123", "traversal", ClosedAddress(), "user", "admin", "password", "1234").get();
		// An unknown device ID and a closed traversal port are both expected to fail with 101.
		WaitFor(() -> Failed(unknown, 101) && Failed(noServer, 101));

		StartRecorder(8);
		MainActivity dvr4 = Start("address", "abc123", "traversal", m_strTraversalAddress, "user", "admin", "password", "1234").get();
		WaitFor(() -> Shown(dvr4) instanceof LivePlaybackView);
		// A type-8 recorder answers 4 to the type query and sets the first reserved field to 1;
		// the second saved entry is expected to get a ServerDVR4.
		assertTrue(GlobalUnit.m_GlobalItem.m_DeviceList.get(1).m_ServerClient instanceof ServerDVR4);
	}

	@Test
	public void deviceTypePacketPicksTheClient()
	{
		ArrayList<ServerBase> pServers = new ArrayList<ServerBase>();
		ServerInterface recorder = (pServer, iCode) -> pServers.add(pServer);

		NewLogin(recorder).OnReceive(TypePacket(1, 1), 64);
		NewLogin(recorder).OnReceive(TypePacket(1, 0), 64);
		// Reserved 1 gives a ServerDVR4 and reserved 0 a ServerDVR3; the 63-byte call reports no
		// server at all.
		NewLogin(recorder).OnReceive(TypePacket(1, 0), 63);

		assertEquals(2, pServers.size());
		assertTrue(pServers.get(0) instanceof ServerDVR4);
		assertTrue(pServers.get(1) instanceof ServerDVR3);
	}

	@Test
	public void savedRecordersReconnectAtStart() throws Exception
	{
		StartRecorder(6);
		ActivityController<MainActivity> first = Start("address", m_strHttpAddress, "user", "admin", "password", "1234");
		WaitFor(() -> Shown(first.get()) instanceof LivePlaybackView);
		// Destroying the first activity releases its Logins in onDestroy before the second
		// activity reloads the saved recorder and logs in again.
		first.pause().stop().destroy();

		MainActivity activity = Start().get();
		WaitFor(() -> Shown(activity) instanceof LivePlaybackView);
		assertEquals(1, GlobalUnit.m_GlobalItem.m_DeviceList.size());
		assertEquals(2, Count(m_strOutput.toString(), "login"));
	}

	@Test
	public void netStateFollowsTheConnectivityManager()
	{
		Context context = RuntimeEnvironment.getApplication();
		Login pLogin = NewLogin(null);
		// Robolectric's default network counts as usable; once both mobile and Wi-Fi are set to
		// DISCONNECTED, it no longer does.
		assertTrue(pLogin.IsNetStateOK(context));
		for(int iType : new int[] {ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI})
		{
			shadowOf((ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(iType, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, iType, 0, true, NetworkInfo.State.DISCONNECTED));
		}
		assertFalse(pLogin.IsNetStateOK(context));
	}
}
