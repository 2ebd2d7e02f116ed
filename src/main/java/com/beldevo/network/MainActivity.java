/*
 * Sets the shared screen size and a fresh GlobalItem, then starts one Login per recorder: the one
 * named in the Intent extras, or else each saved one. Logins report through onInformation, which
 * switches to the UI thread and either shows the failure code in the title or makes the reporting
 * server current and shows a LivePlaybackView over the top half of the screen; times touched on
 * that view come back to OnGpsTimeTouched as seconds of the day.
 */
package com.beldevo.network;

import android.app.Activity;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.widget.AbsoluteLayout;

import com.supertd.network.R;

/**
 * The start: logs in to the recorder given by the Intent extras, or reconnects the saved ones, and
 * shows the time line of a recorder that logged in.
 */
public class MainActivity extends Activity implements ServerInterface, GpsSearchView.GpsTimeTouched
{
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		DisplayMetrics metrics = getResources().getDisplayMetrics();
		GlobalUnit.m_iScreenWidth = metrics.widthPixels;
		GlobalUnit.m_iScreenHeight = metrics.heightPixels;
		GlobalUnit.m_GlobalItem = new GlobalItem(this);

		Bundle extras = getIntent().getExtras();
		// Without extras an empty Bundle is used, so the lookups below return their defaults and
		// the saved recorders are reconnected.
		if(extras == null)
		{
			extras = new Bundle();
		}
		GlobalUnit.m_strTraversalAddress = extras.getString("traversal", "");

		String strAddress = extras.getString("address");
		if(strAddress != null)
		{
			// The name defaults to the address, and user and password to empty strings;
			// bLoginDevice is true here and false for saved recorders, and fills two Login
			// arguments.
			AddLogin(extras.getString("name", strAddress), strAddress, extras.getString("local"), extras.getString("user", ""), extras.getString("password", ""), true, 0);
		}
		else
		{
			for(DeviceItem item : GlobalUnit.m_GlobalItem.m_DeviceList)
			{
				AddLogin(item.m_strServerName, item.m_strServerAddress, item.m_strLocalAddress, item.m_strUserName, item.m_strPassword, false, item.m_iDeviceType);
			}
		}
	}

	private void AddLogin(String strServerName, String strServerAddress, String strLocalAddress, String strUserName, String strPassword, boolean bLoginDevice, int iDeviceType)
	{
		GlobalUnit.m_GlobalItem.AddLoginItem(new Login(this, this, strServerName, strServerAddress, strLocalAddress, strUserName, strPassword, bLoginDevice, bLoginDevice, iDeviceType));
	}

	protected void onDestroy()
	{
		for(Login pLogin : GlobalUnit.m_GlobalItem.m_LoginList)
		{
			pLogin.ReleaseAllResource();
		}
		super.onDestroy();
	}

	public void onInformation(final ServerBase pServer, final int iCode)
	{
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				if(iCode != 0)
				{
					setTitle(getString(R.string.login_failed, iCode));
					return;
				}

				GlobalUnit.m_strServerAddress = pServer.GetServerAddress();
				LivePlaybackView view = new LivePlaybackView(MainActivity.this);
				view.setLayoutParams(new AbsoluteLayout.LayoutParams(GlobalUnit.m_iScreenWidth, GlobalUnit.m_iScreenHeight / 2, 0, 0));
				view.SetupLayout();
				view.setGpsTimeTouched(MainActivity.this);
				setContentView(view);
			}
		});
	}

	public void OnGpsTimeTouched(int iSeconds)
	{
		// For 28485 s: 28485/3600 = 7, 28485/60%60 = 54 and 28485%60 = 45, giving "07:54:45".
		setTitle(String.format("%02d:%02d:%02d", iSeconds / 3600, iSeconds / 60 % 60, iSeconds % 60));
	}
}
