/*
 * Gets a server's login outcome; MainActivity reads code 0 as success and any other code as
 * failure.
 */
package com.beldevo.network;

public interface ServerInterface
{
	void onInformation(ServerBase pServer, int iCode);
}
