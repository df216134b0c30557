package com.elvitor.easylife.model.messaging;

import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;

import j.e.b.c_2;

/**
 * Thin subclass of the Smack TCP connection that only passes its arguments through to the parent
 * constructors.
 */
public class XmppConnection extends XMPPTCPConnection{
	
	/**
	 * The two credential constructors declare the same checked exception type as the parent
	 * constructors.
	 */
	public XmppConnection(CharSequence jid, String password)throws c_2 {
		super(jid, password);

	}
	
	public XmppConnection(CharSequence username, String password,
			String serviceName)throws c_2 {
		super(username, password, serviceName);

	}
	
	public XmppConnection(XMPPTCPConnectionConfiguration config){
		super(config);
	}
}
