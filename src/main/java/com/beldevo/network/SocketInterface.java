/*
 * SocketEngine's callbacks: each 64-byte packet goes to OnReceive, and 101 goes to
 * onSocketInformation when the peer ends the connection.
 */
package com.beldevo.network;

public interface SocketInterface
{
	void onSocketInformation(int iCode, DeviceItem pDeviceItem);

	void OnReceive(byte[] pData, int iLength);
}
