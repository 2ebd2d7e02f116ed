/*
 * Builds a 24-hour recording timeline with one row per channel of the current server's device.
 * SetupLayout lays out a gray hour ruler, a dark drawing area split into equal channel rows, black
 * separator lines, and a stretched arrow image over the area. setData turns a channel's start and
 * end seconds into x pixels and queues the span, and the inner LiveTimeLine draws every queued
 * span as a blue rectangle in its row. Pressing or dragging moves the arrow, and releasing
 * converts x back to seconds for the GpsTimeTouched listener. SetupLayout must run before setData,
 * because setData invalidates the view SetupLayout creates.
 */
package com.beldevo.network;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;

import com.supertd.network.R;

import java.util.ArrayList;

public class LivePlaybackView extends AbsoluteLayout
{
	private LiveTimeLine iLiveTimeView;
	
	private GpsSearchView.TimeLineView m_pTimeLineView;
	
	private GpsSearchView.MoveImageView m_pTimeArrow;
	
	/**
	 * Spans drawn by LiveTimeLine.onDraw; setData appends to this list and clearData empties it.
	 */
	private ArrayList<LiveRecTime> iDataContent = new ArrayList<LiveRecTime>();
	
	private ArrayList<LiveRecTime> iDataList = new ArrayList<LiveRecTime>();
	
	private int m_iWidth, m_iHeight;

	/**
	 * Offset from SetLeft; half of it is added to the touch x before the x is converted to
	 * seconds.
	 */
	private int iParentLeft;
	private DeviceItem m_DeviceItem = null;

	private Paint iPaint;
	private GpsSearchView.GpsTimeTouched iGpsTimeTouched;
	
	public LivePlaybackView(Context context)
	{
		super(context);
		
		iPaint = new Paint();
		iPaint.setAntiAlias(true);
		iPaint.setStyle(Paint.Style.FILL);
		iPaint.setColor(Color.BLUE);
		
		// The device is looked up by the global server address, and its m_iTotalChannelCount sets
		// the number of rows in SetupLayout and onDraw.
		m_DeviceItem = GlobalUnit.m_GlobalItem.getDeviceItem(GlobalUnit.m_strServerAddress);
	}
	
	public void SetupLayout()
	{
		m_iWidth = this.getLayoutParams().width;
		m_iHeight = this.getLayoutParams().height;
		
		// Heights scale against a 320-pixel reference height, so a 640-pixel screen gives a
		// 40-pixel ruler.
		int iTimeViewHeight = GlobalUnit.m_iScreenHeight * 20 / 320;
		
		int iTimeWidth = m_iWidth;
		// One column per hour with integer division, so a width of 500 gives 20-pixel hours, and
		// the last 20 pixels get no tick.
		int iLineSpan = iTimeWidth / 24;
		
		// Round the arrow height down so every channel row gets the same height
		int iArrowHeight = GlobalUnit.m_iScreenHeight*100/320;
		// Example: a 640-pixel screen gives 200, and with 3 channels 200 % 3 = 2 is removed,
		// leaving 198, which is 3 rows of 66.
		iArrowHeight = iArrowHeight-iArrowHeight%m_DeviceItem.m_iTotalChannelCount;
		
		int iPos = 0;
		AbsoluteLayout iTopLayout = new AbsoluteLayout(getContext());
		AbsoluteLayout.LayoutParams tlp = new AbsoluteLayout.LayoutParams(m_iWidth,iTimeViewHeight,0,iPos); 
		iTopLayout.setLayoutParams(tlp);
		iTopLayout.setBackgroundColor(Color.GRAY);
		addView(iTopLayout);
		
		// Hour ticks, labelled every four hours
		for(int ii = 0; ii <= 24; ii++)
		{
			GlobalUnit.getTextView(getContext(), 0, "|", Color.WHITE, GlobalUnit.m_NormalTextSize, Gravity.LEFT|Gravity.CENTER_VERTICAL, null, iTopLayout, new AbsoluteLayout.LayoutParams(iLineSpan,iTimeViewHeight/2,ii*iLineSpan,0));
			
			if((ii%4) == 0)
			{
				// The "24" label starts at 23.25 hour columns instead of 24, so its two-column box
				// stays mostly inside the ruler.
				if(ii==24)
					GlobalUnit.getTextView(getContext(), 0, String.valueOf(ii), Color.WHITE, GlobalUnit.m_SmallTextSize, Gravity.CENTER_VERTICAL, null, iTopLayout, new AbsoluteLayout.LayoutParams(iLineSpan*2,iTimeViewHeight/2,iLineSpan*23+iLineSpan/4,iTimeViewHeight/2));
				else
					GlobalUnit.getTextView(getContext(), 0, String.valueOf(ii), Color.WHITE, GlobalUnit.m_SmallTextSize, Gravity.CENTER_VERTICAL, null, iTopLayout, new AbsoluteLayout.LayoutParams(iLineSpan*2,iTimeViewHeight/2,ii*iLineSpan,iTimeViewHeight/2));
			}
		}
		
		// The drawing area starts below the ruler, after a gap of 2/320 of the screen height.
		iPos += iTimeViewHeight+GlobalUnit.m_iScreenHeight*2/320;
		
		iLiveTimeView = new LiveTimeLine(this.getContext());  
		AbsoluteLayout.LayoutParams clp = new AbsoluteLayout.LayoutParams(iTimeWidth,iArrowHeight,0,iPos);
		iLiveTimeView.setLayoutParams(clp);
		iLiveTimeView.setChannelID(0);
		// CreateView reads the height from the layout params set just above, so it must come after
		// setLayoutParams; onDraw divides that height among the channel rows.
		iLiveTimeView.CreateView();
		iLiveTimeView.setBackgroundColor(Color.DKGRAY);
		addView(iLiveTimeView);
		
		// Separator lines between channel rows
		for(int ii = 0; ii < m_DeviceItem.m_iTotalChannelCount; ii++)
		{
			ImageView iBottomLine = new ImageView(getContext());  
			iBottomLine.setBackgroundColor(Color.BLACK);
			// Line ii sits at the top of row ii, so a 198-pixel area with 3 channels gets lines at
			// offsets 0, 66 and 132 below iPos.
			AbsoluteLayout.LayoutParams blp = new AbsoluteLayout.LayoutParams(iTimeWidth,2,0,iPos+ii*iArrowHeight/m_DeviceItem.m_iTotalChannelCount); 
			iBottomLine.setLayoutParams(blp);
			addView(iBottomLine);
		}
		
		Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.timearrow);
		Matrix matrix = new Matrix();
		// Only the vertical axis is scaled, so the arrow spans all channel rows and keeps its own
		// width.
		float ratioY = (float)iArrowHeight/bitmap.getHeight();
		matrix.setScale(1, ratioY);
		bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(),matrix, true);
		
		// MoveImageView is an inner class of GpsSearchView and needs an enclosing instance, so a
		// separate GpsSearchView is built here just to create it.
		m_pTimeArrow = (new GpsSearchView(getContext())).new MoveImageView(getContext());
		AbsoluteLayout.LayoutParams abp = new AbsoluteLayout.LayoutParams(iTimeWidth,iArrowHeight,0,iPos);
		m_pTimeArrow.setLayoutParams(abp);
		m_pTimeArrow.setBitmap(bitmap);
		addView(m_pTimeArrow);
	}
	
	/**
	 * Falls back to the layout params when SetupLayout has not set the size yet. Spans are
	 * appended and never replaced, so adding the same span twice draws it twice.
	 */
	public void setData(int channel,int iStartTime, int iEndTime)
	{
		if(m_iWidth == 0)
			m_iWidth = this.getLayoutParams().width;
		if(m_iHeight == 0)
			m_iHeight = this.getLayoutParams().height;
		
		
		LiveRecTime iRecTime = new LiveRecTime();
		iRecTime.channel = channel;
		iRecTime.iStartPosition = SecondsToPosition(iStartTime);
		iRecTime.iEndPosition = SecondsToPosition(iEndTime);
		iDataContent.add(iRecTime);
		
		iLiveTimeView.invalidate();
	}
	
	// Maps seconds of the day to an x position on the time line
	private float SecondsToPosition(int iSeconds)
	{
		if(iSeconds < 0)
			iSeconds = 0;
		
	   // Float division keeps fractions: with a width of 480, noon (43200 s) maps to 240.0.
	   // Negative input is clamped to 0, but values above 86400 are not clamped.
	   return  m_iWidth*iSeconds/86400.0f;
	}
	
	// Maps an x position on the time line back to seconds of the day
	private int PositionToSeconds(float iPosition)
	{
		// Clamps x to 0..width, so touches outside the view map to the start or the end of the
		// day.
		if(iPosition < 0)
			iPosition = 0;
		
		if(iPosition > m_iWidth)
			iPosition = m_iWidth;
		
		int iSeconds = (int)(86400*iPosition/m_iWidth);
		// The right edge would give 86400, so it is pulled back to 86399 to keep the result inside
		// one day; with a width of 480, x = 240 gives 43200.
		if(iPosition == m_iWidth)
			iSeconds = iSeconds - 1;
		
	   return  iSeconds;
	}
	
	public void SetLeft(int iLeft)
	{
		iParentLeft = iLeft;
	}

	public void setGpsTimeTouched(GpsSearchView.GpsTimeTouched iTouchListener)
	{
		iGpsTimeTouched = iTouchListener;
	}
	
	public void clearData()
	{
		if(iDataList != null)
			iDataList.clear();
		if(iDataContent != null)
			iDataContent.clear();
	}
	
	/**
	 * Draws the queued spans and handles touches, using the outer view's data list, arrow,
	 * listener and device.
	 */
	class LiveTimeLine extends View 
	{
		private int iChannel;
		private int iHeight;
		
		public LiveTimeLine(Context context)
		{
			super(context);
		}

		public void CreateView()
		{
			iHeight = getLayoutParams().height;
			invalidate();
		}
		
		public void setChannelID(int iChannelID)
		{
			iChannel = iChannelID;
		}
		
		protected void onDraw(Canvas canvas)
		{
			super.onDraw(canvas);
			for(int ii = 0 ; ii < iDataContent.size();ii++)
			{
				LiveRecTime iRecTime = iDataContent.get(ii);
				// Row bounds use integer division: with a height of 198 and 3 channels, channel 2
				// fills y from 132 to 198, so channel numbers start at 0.
				canvas.drawRect(iRecTime.iStartPosition, iRecTime.channel*iHeight/m_DeviceItem.m_iTotalChannelCount, iRecTime.iEndPosition, iRecTime.channel*iHeight/m_DeviceItem.m_iTotalChannelCount+iHeight/m_DeviceItem.m_iTotalChannelCount, iPaint);
			}
		}
		
		/**
		 * Returns true for every event, so the view keeps receiving the move and up events that
		 * follow a press.
		 */
		public boolean onTouchEvent(MotionEvent event) 
		{
			switch (event.getAction()) 
			{
				case MotionEvent.ACTION_UP: 
				{
					if(iGpsTimeTouched != null)
						iGpsTimeTouched.OnGpsTimeTouched(PositionToSeconds(event.getX()+0.5f+iParentLeft/2));
										
					break;
				}
				case  MotionEvent.ACTION_DOWN:
				{
					m_pTimeArrow.autoMouse(event.getX());
				}
				break;
				case  MotionEvent.ACTION_MOVE:
				{
					m_pTimeArrow.autoMouse(event.getX());
				}
				break;
			}
			return true;
		}
	}
	
	// A recorded span of a channel as x positions in pixels
	class LiveRecTime 
	{
		int channel;
		float iStartPosition;
		float iEndPosition;
	}
}
