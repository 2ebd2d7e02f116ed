/*
 * Adds nothing to ServerBase: the constructor passes all five arguments up, so login and answers
 * are handled there.
 */
package com.beldevo.network;

public class ServerIPCamera extends ServerBase
{
	public ServerIPCamera(ServerInterface pServerInterface, Login pLogin, String strUserName, String strPassword, boolean bLoginDevice)
	{
		super(pServerInterface, pLogin, strUserName, strPassword, bLoginDevice);
	}
}
