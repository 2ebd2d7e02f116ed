package com.beldevo.network;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * The recorder's 64-byte answer to a login: result code, channel count and reserved fields, which
 * a DVR4 sets.
 */
public class NET_DEVICE_TYPE_INFO
{
	public int iResult;
	public int iChannelCount;
	public int[] ulReserve = new int[14];

	public static NET_DEVICE_TYPE_INFO deserialize(byte[] pData, int iOffset) throws IOException
	{
		DataInputStream input = new DataInputStream(new ByteArrayInputStream(pData, iOffset, 64));
		NET_DEVICE_TYPE_INFO info = new NET_DEVICE_TYPE_INFO();
		info.iResult = input.readInt();
		info.iChannelCount = input.readInt();
		for(int i = 0; i < info.ulReserve.length; i++)
		{
			info.ulReserve[i] = input.readInt();
		}
		return info;
	}
}
