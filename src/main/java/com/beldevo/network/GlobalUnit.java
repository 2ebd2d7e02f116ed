/*
 * Static fields shared across the app: MainActivity sets the screen size and a fresh GlobalItem in
 * onCreate, the traversal address from the Intent, and the current server address when a login
 * succeeds. getTextView configures a new TextView, adds it to the given parent with the given
 * layout params and returns it.
 */
package com.beldevo.network;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * What the whole app shares: the saved recorders, the current recorder and the screen's size.
 */
public class GlobalUnit
{
	public static GlobalItem m_GlobalItem = null;
	public static String m_strServerAddress = null;
	public static String m_strTraversalAddress = "";
	public static int m_iScreenWidth = 0;
	public static int m_iScreenHeight = 0;
	public static int m_NormalTextSize = 14;
	public static int m_SmallTextSize = 10;

	public static TextView getTextView(Context context, int iId, String strText, int iColor, int iTextSize, int iGravity, View.OnClickListener pListener, ViewGroup pParent, ViewGroup.LayoutParams pLayoutParams)
	{
		TextView textView = new TextView(context);
		textView.setId(iId);
		textView.setText(strText);
		textView.setTextColor(iColor);
		textView.setTextSize(iTextSize);
		textView.setGravity(iGravity);
		textView.setOnClickListener(pListener);
		pParent.addView(textView, pLayoutParams);
		return textView;
	}
}
