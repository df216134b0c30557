/*
 * Subclasses Smack's XMPPTCPConnection with three constructors that pass their arguments straight
 * to the matching superclass constructors and add no behaviour of their own. The two string-based
 * forms propagate XmppStringprepException when the given address cannot be prepared.
 */
package com.elvitor.easylife.model.messaging;

import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;

import org.jxmpp.stringprep.XmppStringprepException;

public class XmppConnection extends XMPPTCPConnection{
	
	public XmppConnection(CharSequence jid, String password)throws XmppStringprepException {
		super(jid, password);

	}
	
	public XmppConnection(CharSequence username, String password,
			String serviceName)throws XmppStringprepException {
		super(username, password, serviceName);

	}
	
	public XmppConnection(XMPPTCPConnectionConfiguration config){
		super(config);
	}
}
