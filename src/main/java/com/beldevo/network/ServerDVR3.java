/*
 * Adds nothing to ServerBase; the type-packet test expects this client when the first reserved
 * field is 0.
 */
package com.beldevo.network;

public class ServerDVR3 extends ServerBase
{
	public ServerDVR3(ServerInterface pServerInterface, Login pLogin, String strUserName, String strPassword, boolean bLoginDevice)
	{
		super(pServerInterface, pLogin, strUserName, strPassword, bLoginDevice);
	}
}
