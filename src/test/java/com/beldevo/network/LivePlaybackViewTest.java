/*
 * Builds MainActivity, saves a 4-channel recorder "rec", reports a successful login for it from a
 * ServerDVR3, and takes the LivePlaybackView that then fills the content frame. The tests count
 * its tick labels and channel rows, draw it into a bitmap to read colours at chosen points, and
 * send touch events to check the title and the arrow.
 */
package com.beldevo.network;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LivePlaybackViewTest
{
	private MainActivity m_Activity;
	private LivePlaybackView m_View;

	// The start shows the time line of a 4-channel recorder that logged in.
	@Before
	public void setUp()
	{
		m_Activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		DeviceItem item = new DeviceItem();
		item.m_strServerName = "rec";
		item.m_strServerAddress = "rec";
		item.m_iTotalChannelCount = 4;
		GlobalUnit.m_GlobalItem.AddDeviceItem(item);
		// A null Login is enough because onInformation is called directly and the server is never
		// connected.
		ServerBase pServer = new ServerDVR3(m_Activity, null, "admin", "1234", false);
		pServer.SetServerAddress("rec");
		m_Activity.onInformation(pServer, 0);
		// Runs the work posted to the main looper so the view is in place before it is looked up.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		m_View = (LivePlaybackView)((ViewGroup)m_Activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	/**
	 * Renders the view at its current size into an ARGB bitmap and reads one pixel, truncating the
	 * coordinates.
	 */
	private static int Pixel(View view, float fX, float fY)
	{
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap.getPixel((int)fX, (int)fY);
	}

	private void Touch(int iAction, float fX, float fY)
	{
		long lTime = SystemClock.uptimeMillis();
		m_View.dispatchTouchEvent(MotionEvent.obtain(lTime, lTime, iAction, fX, fY, 0));
	}

	@Test
	public void showsRowsTicksAndRecordedSpans()
	{
		ViewGroup ticks = (ViewGroup)m_View.getChildAt(0);
		int iTicks = 0;
		for(int i = 0; i < ticks.getChildCount(); i++)
		{
			iTicks += ((TextView)ticks.getChildAt(i)).getText().equals("|") ? 1 : 0;
		}
		// Twenty-five ticks mark hours 0 through 24 inclusive, and the last label is "24".
		assertEquals(25, iTicks);
		assertEquals("24", ((TextView)ticks.getChildAt(ticks.getChildCount() - 1)).getText());
		int iRows = 0;
		for(int i = 0; i < m_View.getChildCount(); i++)
		{
			iRows += m_View.getChildAt(i) instanceof ImageView ? 1 : 0;
		}
		assertEquals(4, iRows);

		View timeLine = m_View.getChildAt(1);
		float fHour = timeLine.getWidth() / 24f;
		float fRow = timeLine.getHeight() / 4f;
		// Rows count from 0, each hour is 1/24 of the width and each row a quarter of the height.
		// Channel 1 is filled from 1:00 to 2:00 and channel 3 from 10:00 to 11:00, so the middle
		// of hour 1 is blue only in row 1, and hour 2 stays dark grey.
		m_View.setData(1, 3600, 7200);
		m_View.setData(3, 36000, 39600);
		assertEquals(Color.BLUE, Pixel(timeLine, fHour * 1.5f, fRow * 1.5f));
		assertEquals(Color.BLUE, Pixel(timeLine, fHour * 10.5f, fRow * 3.5f));
		assertEquals(Color.DKGRAY, Pixel(timeLine, fHour * 1.5f, fRow * 0.5f));
		assertEquals(Color.DKGRAY, Pixel(timeLine, fHour * 2.5f, fRow * 1.5f));

		m_View.clearData();
		assertEquals(Color.DKGRAY, Pixel(timeLine, fHour * 1.5f, fRow * 1.5f));
	}

	@Test
	public void releasingTheArrowReportsTheTimeOfDay()
	{
		View timeLine = m_View.getChildAt(1);
		View arrow = m_View.getChildAt(m_View.getChildCount() - 1);
		float fY = timeLine.getTop() + 10;
		m_View.SetLeft(10);
		Touch(MotionEvent.ACTION_DOWN, 40, fY);
		Touch(MotionEvent.ACTION_MOVE, 100, fY);
		Touch(MotionEvent.ACTION_UP, 100, fY);
		shadowOf(Looper.getMainLooper()).idle();

		// x 100 plus half the offset on a 320 px line: 86400 * 105.5 / 320 = 28485 s.
		assertEquals("07:54:45", m_Activity.getTitle().toString());
		// A transparent pixel where the touch began and a red one at 100 show that the arrow
		// followed the move.
		assertEquals(0, Pixel(arrow, 40, 10));
		assertEquals(Color.rgb(220, 30, 30), Pixel(arrow, 100, 10));
	}
}
