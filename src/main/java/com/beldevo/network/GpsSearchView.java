package com.beldevo.network;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.AbsoluteLayout;

/**
 * The parts of the time line search that LivePlaybackView uses: the listener for a touched time,
 * and the arrow that follows the touch.
 */
public class GpsSearchView extends AbsoluteLayout
{
	public interface GpsTimeTouched
	{
		void OnGpsTimeTouched(int iSeconds);
	}

	public GpsSearchView(Context context)
	{
		super(context);
	}

	public class TimeLineView extends View
	{
		public TimeLineView(Context context)
		{
			super(context);
		}
	}

	/**
	 * Draws its bitmap centred on the x that autoMouse gives, kept inside its width. It handles no
	 * touches, so they reach the time line under it.
	 */
	public class MoveImageView extends View
	{
		private Bitmap m_Bitmap = null;
		private float m_fX = 0;

		public MoveImageView(Context context)
		{
			super(context);
		}

		public void setBitmap(Bitmap bitmap)
		{
			m_Bitmap = bitmap;
			invalidate();
		}

		public void autoMouse(float fX)
		{
			m_fX = fX;
			invalidate();
		}

		protected void onDraw(Canvas canvas)
		{
			super.onDraw(canvas);
			if(m_Bitmap != null)
			{
				float fLeft = Math.max(0, Math.min(m_fX - m_Bitmap.getWidth() / 2f, getWidth() - m_Bitmap.getWidth()));
				canvas.drawBitmap(m_Bitmap, fLeft, 0, null);
			}
		}
	}
}
