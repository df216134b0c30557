// Stands in for the app's chat server (the talk host): Apache Vysper on 127.0.0.1 with STARTTLS (a key store made
// at start), its users the Backend's accounts, who log in with the password the app sends ("!!ec2Ay!!" and an SSO
// token of the wallet system), MUC at conference.<talk host>, offline messages kept until the user is back. The
// app's own server parts are small handlers here: the room list pushed after the resource is bound (iq id "YANG",
// <room> items), the my:iq:msgFeedback receipts both ways, and the pings to offlinemessage.<talk host>. The group
// rooms are kept here too (name, owner, members), for what Vysper's MUC leaves out: the creation status 201, the
// owner's form, the member lists, the rooms' names in their info and the room list.
package standin;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.filterchain.DefaultIoFilterChainBuilder;
import org.apache.mina.core.filterchain.IoFilterAdapter;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.codec.ProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.apache.mina.filter.codec.ProtocolEncoder;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;
import org.apache.vysper.charset.CharsetUtil;
import org.apache.vysper.mina.StanzaLoggingFilter;
import org.apache.vysper.mina.XmppIoHandlerAdapter;
import org.apache.vysper.mina.codec.StanzaBuilderFactory;
import org.apache.vysper.mina.codec.StanzaWriterProtocolEncoder;
import org.apache.vysper.mina.codec.XMPPProtocolCodecFactory;
import org.apache.vysper.storage.OpenStorageProviderRegistry;
import org.apache.vysper.xml.decoder.XMPPDecoder;
import org.apache.vysper.xml.fragment.XMLElement;
import org.apache.vysper.xml.fragment.XMLFragment;
import org.apache.vysper.xmpp.addressing.Entity;
import org.apache.vysper.xmpp.addressing.EntityImpl;
import org.apache.vysper.xmpp.authorization.AccountManagement;
import org.apache.vysper.xmpp.authorization.Plain;
import org.apache.vysper.xmpp.authorization.SASLMechanism;
import org.apache.vysper.xmpp.authorization.UserAuthorization;
import org.apache.vysper.xmpp.cryptography.BogusTrustManagerFactory;
import org.apache.vysper.xmpp.cryptography.InputStreamBasedTLSContextFactory;
import org.apache.vysper.xmpp.delivery.StanzaRelay;
import org.apache.vysper.xmpp.delivery.StanzaRelayBroker;
import org.apache.vysper.xmpp.delivery.failure.IgnoreFailureStrategy;
import org.apache.vysper.xmpp.delivery.inbound.DeliveringExternalInboundStanzaRelay;
import org.apache.vysper.xmpp.delivery.inbound.DeliveringInternalInboundStanzaRelay;
import org.apache.vysper.xmpp.modules.core.bind.handler.BindIQHandler;
import org.apache.vysper.xmpp.modules.extension.xep0045_muc.MUCModule;
import org.apache.vysper.xmpp.modules.extension.xep0045_muc.stanzas.Status;
import org.apache.vysper.xmpp.modules.extension.xep0160_offline_storage.MemoryOfflineStorageProvider;
import org.apache.vysper.xmpp.modules.extension.xep0160_offline_storage.OfflineStorageProvider;
import org.apache.vysper.xmpp.modules.roster.RosterModule;
import org.apache.vysper.xmpp.modules.roster.persistence.MemoryRosterManager;
import org.apache.vysper.xmpp.modules.servicediscovery.ServiceDiscoveryModule;
import org.apache.vysper.xmpp.protocol.HandlerDictionary;
import org.apache.vysper.xmpp.protocol.NamespaceHandlerDictionary;
import org.apache.vysper.xmpp.protocol.NamespaceURIs;
import org.apache.vysper.xmpp.protocol.ResponseStanzaContainer;
import org.apache.vysper.xmpp.protocol.ResponseStanzaContainerImpl;
import org.apache.vysper.xmpp.protocol.SessionStateHolder;
import org.apache.vysper.xmpp.protocol.StanzaHandler;
import org.apache.vysper.xmpp.server.DefaultServerRuntimeContext;
import org.apache.vysper.xmpp.server.ServerFeatures;
import org.apache.vysper.xmpp.server.ServerRuntimeContext;
import org.apache.vysper.xmpp.server.SessionContext;
import org.apache.vysper.xmpp.stanza.IQStanzaType;
import org.apache.vysper.xmpp.stanza.Stanza;
import org.apache.vysper.xmpp.stanza.StanzaBuilder;
import org.apache.vysper.xmpp.state.resourcebinding.ResourceRegistry;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;

public class ChatServer implements Backend.Area {

	private static final String PASSWORD = "changeit";

	private final Backend backend;
	private final String domain = "127.0.0.1";
	private final File keyStore;
	private final DefaultServerRuntimeContext context;
	private final NioSocketAcceptor acceptor = new NioSocketAcceptor();
	public final int port;
	/** The ids of the messages whose receipt the receivers sent back to offlinemessage.<talk host>. */
	public final List<String> receipts = Collections.synchronizedList(new ArrayList<>());
	/** The ids of the messages whose receipt (my:iq:msgFeedback) the server sent their sender, by the sender's account. */
	public final java.util.Map<String, List<String>> acknowledged = new java.util.concurrent.ConcurrentHashMap<>();
	/** While set, the server holds its answers to changes of a room (an iq set: handing it on, leaving) until it opens. */
	public volatile java.util.concurrent.CountDownLatch roomChanges;
	/** The rooms made on the server (room jid → its name and the affiliations of its people), past Vysper's temporary rooms. */
	public final java.util.Map<String, Group> groups = new java.util.concurrent.ConcurrentHashMap<>();

	ChatServer(Backend backend) throws Exception {
		this.backend = backend;
		keyStore = Files.createTempFile("chat", ".jks").toFile();
		keyStore.delete();
		keyStore.deleteOnExit();
		// the talk host's key, signed by the CA whose certificate the app trusts (res/raw/talk_ca.bks)
		String ca = "stubs/server/standin/chat-ca.jks";
		File request = new File(keyStore.getPath() + ".csr"), signed = new File(keyStore.getPath() + ".crt");
		request.deleteOnExit();
		signed.deleteOnExit();
		keytool("-genkeypair", "-alias", "chat", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=" + domain, "-keystore",
				keyStore.getPath(), "-keypass", PASSWORD);
		keytool("-certreq", "-alias", "chat", "-keystore", keyStore.getPath(), "-file", request.getPath());
		keytool("-gencert", "-alias", "ca", "-keystore", ca, "-infile", request.getPath(), "-outfile", signed.getPath(), "-ext",
				"san=ip:" + domain, "-validity", "3650");
		keytool("-exportcert", "-alias", "ca", "-keystore", ca, "-file", request.getPath());
		keytool("-importcert", "-noprompt", "-alias", "ca", "-keystore", keyStore.getPath(), "-file", request.getPath());
		keytool("-importcert", "-alias", "chat", "-keystore", keyStore.getPath(), "-file", signed.getPath());
		InputStreamBasedTLSContextFactory tls = new InputStreamBasedTLSContextFactory(new FileInputStream(keyStore));
		tls.setPassword(PASSWORD);
		tls.setTrustManagerFactory(new BogusTrustManagerFactory());

		OpenStorageProviderRegistry storage = new OpenStorageProviderRegistry();
		storage.add(new Users());
		storage.add(new MemoryRosterManager());
		storage.add(new MemoryOfflineStorageProvider());

		// the app's own handlers come first, so that they answer before Vysper's core ones
		List<HandlerDictionary> dictionaries = new ArrayList<>();
		dictionaries.add(new NamespaceHandlerDictionary(NamespaceURIs.URN_IETF_PARAMS_XML_NS_XMPP_BIND, new RoomListBind()));
		dictionaries.add(new NamespaceHandlerDictionary("my:iq:msgFeedback", new Receipt()));
		dictionaries.add(new NamespaceHandlerDictionary("urn:xmpp:ping", new Ping()));
		dictionaries.add(new NamespaceHandlerDictionary(NamespaceURIs.XEP0045_MUC_OWNER, new Rooms()));
		dictionaries.add(new NamespaceHandlerDictionary(NamespaceURIs.XEP0045_MUC_ADMIN, new Rooms()));
		dictionaries.add(new NamespaceHandlerDictionary(NamespaceURIs.XEP0030_SERVICE_DISCOVERY_INFO, new Rooms()));
		dictionaries.add(new org.apache.vysper.xmpp.modules.core.base.BaseStreamStanzaDictionary());
		dictionaries.add(new org.apache.vysper.xmpp.modules.core.starttls.StartTLSStanzaDictionary());
		dictionaries.add(new org.apache.vysper.xmpp.modules.core.sasl.SASLStanzaDictionary());
		dictionaries.add(new org.apache.vysper.xmpp.modules.core.bind.BindResourceDictionary());
		dictionaries.add(new org.apache.vysper.xmpp.modules.core.session.SessionStanzaDictionary());

		ResourceRegistry resources = new ResourceRegistry();
		EntityImpl server = new EntityImpl(null, domain, null);
		DeliveringInternalInboundStanzaRelay internal = new DeliveringInternalInboundStanzaRelay(server, resources,
				(AccountManagement) storage.retrieve(AccountManagement.class),
				(OfflineStorageProvider) storage.retrieve(OfflineStorageProvider.class));
		DeliveringExternalInboundStanzaRelay external = new DeliveringExternalInboundStanzaRelay();
		StanzaRelayBroker broker = new StanzaRelayBroker();
		broker.setInternalRelay(internal);
		broker.setExternalRelay(external);
		ServerFeatures features = new ServerFeatures();
		List<SASLMechanism> mechanisms = new ArrayList<>();
		mechanisms.add(new Plain());
		features.setAuthenticationMethods(mechanisms);
		context = new DefaultServerRuntimeContext(server, new FeedbackRelay(new RoomRelay(broker)), features, dictionaries, resources);
		context.setStorageProviderRegistry(storage);
		context.setTlsContextFactory(tls);
		context.addModule(new ServiceDiscoveryModule());
		context.addModule(new RosterModule());
		context.addModule(new MUCModule("conference"));
		broker.setServerRuntimeContext(context);
		internal.setServerRuntimeContext(context);
		external.setServerRuntimeContext(context);

		DefaultIoFilterChainBuilder filters = new DefaultIoFilterChainBuilder();
		// a client that closes its stream gets the server's closing tag and the stream ends, as a server answers (RFC 6120
		// 4.4); Vysper leaves it unanswered until the socket closes, so each disconnect of the app waited out its reply
		// timeout (10 s) with the account offline, a reconnect's as well (after the TLS filter, which Vysper puts first)
		filters.addLast("streamEnd", new IoFilterAdapter() {
			@Override
			public void messageReceived(NextFilter next, IoSession session, Object message) throws Exception {
				byte[] read = new byte[message instanceof IoBuffer ? ((IoBuffer) message).remaining() : 0];
				if (message instanceof IoBuffer) {
					((IoBuffer) message).duplicate().get(read);
				}
				next.messageReceived(session, message);
				if (new String(read, java.nio.charset.StandardCharsets.UTF_8).contains("</stream:stream>")) {
					session.write(IoBuffer.wrap("</stream:stream>".getBytes(java.nio.charset.StandardCharsets.UTF_8)));
					session.close(false);
				}
			}
		});
		// Vysper reads and writes every session with one CharsetDecoder and one CharsetEncoder (CharsetUtil), which keep
		// state: two phones' streams read at once on two threads broke one ("Current state = RESET, new state =
		// CODING_END") and the server closed it, so each write has its own encoder and the reads take turns
		filters.addLast("xmppCodec", new ProtocolCodecFilter(new XMPPProtocolCodecFactory() {
			@Override
			public ProtocolEncoder getEncoder(IoSession session) {
				return new StanzaWriterProtocolEncoder() {
					@Override
					public CharsetEncoder getSessionEncoder() {
						return StandardCharsets.UTF_8.newEncoder();
					}
				};
			}

			@Override
			public ProtocolDecoder getDecoder(IoSession session) {
				return new XMPPDecoder(new StanzaBuilderFactory()) {
					@Override
					protected boolean doDecode(IoSession session, IoBuffer in, ProtocolDecoderOutput out) throws Exception {
						synchronized (CharsetUtil.UTF8_DECODER) {
							return super.doDecode(session, in, out);
						}
					}
				};
			}
		}));
		filters.addLast("loggingFilter", new StanzaLoggingFilter());
		acceptor.setFilterChainBuilder(filters);
		XmppIoHandlerAdapter adapter = new XmppIoHandlerAdapter();
		adapter.setServerRuntimeContext(context);
		acceptor.setHandler(adapter);
		acceptor.setReuseAddress(true);
		acceptor.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
		port = acceptor.getLocalAddress().getPort();
	}

	private static void keytool(String... args) throws Exception {
		List<String> command = new ArrayList<>();
		command.add(System.getProperty("java.home") + "/bin/keytool");
		Collections.addAll(command, args);
		Collections.addAll(command, "-storetype", "JKS", "-storepass", PASSWORD);
		Process keytool = new ProcessBuilder(command).redirectErrorStream(true).start();
		String output = new String(keytool.getInputStream().readAllBytes());
		if (keytool.waitFor() != 0) {
			throw new IllegalStateException("keytool " + args[0] + ": " + output);
		}
	}

	/** Ends every session (the phones of the last run are gone) and forgets the receipts and offline messages. */
	@Override
	public void reset() {
		for (org.apache.mina.core.session.IoSession session : acceptor.getManagedSessions().values()) {
			session.close(true);
		}
		receipts.clear();
		acknowledged.clear();
		roomChanges = null;
		groups.clear();
	}

	@Override
	public boolean handle(String call, java.util.Map<String, String> p, org.json.JSONObject in, java.util.Map<String, String> session,
			com.sun.net.httpserver.HttpExchange exchange) {
		return false;
	}

	/** Whether the account is online on the chat server (logged in, and its available presence sent). */
	public boolean online(String account) {
		Entity user = EntityImpl.parseUnchecked(account + "@" + domain);
		return !context.getResourceRegistry().getSessions(user).isEmpty()
				&& !context.getResourceRegistry().getAvailableResources(user).isEmpty();
	}

	/**
	 * Another phone of the account logging in to the chat (plain Smack, as the app's connection is): it takes an SSO
	 * token of the wallet system from the Backend as the app does.
	 */
	public XMPPTCPConnection connect(String account) throws Exception {
		java.security.KeyStore trusted = java.security.KeyStore.getInstance("JKS");
		try (FileInputStream in = new FileInputStream(keyStore)) {
			trusted.load(in, PASSWORD.toCharArray());
		}
		TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trust.init(trusted);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(null, trust.getTrustManagers(), null);
		XMPPTCPConnection connection = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder().setXmppDomain(org.jxmpp.jid.impl.JidCreate.domainBareFrom(domain))
				.setHost(domain).setPort(port).setUsernameAndPassword(account, "!!ec2Ay!!" + backend.chatToken(account))
				.setSecurityMode(ConnectionConfiguration.SecurityMode.required).setCustomSSLContext(ssl)
				.setEnabledSSLProtocols(new String[] { "TLSv1.2" }).setHostnameVerifier((host, session) -> true).setResource("Phone").build());
		connection.connect().login();
		return connection;
	}

	/**
	 * The account logging in on another phone: that phone's connection, after the server sent the account's other
	 * sessions a conflict stream error (they close).
	 */
	public XMPPTCPConnection loginElsewhere(String account) throws Exception {
		XMPPTCPConnection elsewhere = connect(account);
		ResourceRegistry registry = context.getResourceRegistry();
		for (SessionContext older : registry.getSessions(EntityImpl.parseUnchecked(account + "@" + domain))) {
			if (!registry.getResourcesForSession(older).contains(elsewhere.getUser().getResourceOrNull().toString())) {
				older.getResponseWriter().write(org.apache.vysper.xmpp.server.response.ServerErrorResponses.getStreamError(
						org.apache.vysper.xmpp.protocol.StreamErrorCondition.CONFLICT, older.getXMLLang(), "logged in elsewhere", null));
			}
		}
		return elsewhere;
	}

	/** The users: the Backend's accounts; the password is "!!ec2Ay!!" and a wallet token the Backend gave that account. */
	private class Users implements UserAuthorization, AccountManagement {

		public boolean verifyCredentials(Entity jid, String password, Object credentials) {
			return verifyCredentials(jid.getFullQualifiedName(), password, credentials);
		}

		public boolean verifyCredentials(String username, String password, Object credentials) {
			String account = username.substring(0, username.indexOf('@'));
			return password.startsWith("!!ec2Ay!!") && account.equals(backend.chatLogin(password.substring(9)));
		}

		public void addUser(Entity username, String password) {
			throw new UnsupportedOperationException("accounts are opened on the Backend");
		}

		public void changePassword(Entity username, String password) {
			throw new UnsupportedOperationException("accounts are opened on the Backend");
		}

		public boolean verifyAccountExists(Entity jid) {
			return backend.hasAccount(jid.getNode());
		}
	}

	/** Binds the resource as Vysper does, then pushes the user's room list (iq "YANG") that the app waits for. */
	private class RoomListBind extends BindIQHandler {
		@Override
		protected Stanza handleSet(org.apache.vysper.xmpp.stanza.IQStanza stanza, ServerRuntimeContext serverRuntimeContext,
				SessionContext sessionContext) {
			Stanza bound = super.handleSet(stanza, serverRuntimeContext, sessionContext);
			sessionContext.getResponseWriter().write(bound);
			StanzaBuilder rooms = StanzaBuilder.createIQStanza(null, null, IQStanzaType.RESULT, "YANG").startInnerElement("query",
					"my:iq:rooms");
			rooms(rooms, sessionContext.getInitiatingEntity().getBareJID().getFullQualifiedName());
			sessionContext.getResponseWriter().write(rooms.endInnerElement().build());
			return null;
		}
	}

	/**
	 * A receiver's my:iq:msgFeedback receipt of a message (an iq with no id, sent to offlinemessage.<talk host>); the
	 * server's receipts to senders pass here too, on their way in.
	 */
	private class Receipt implements StanzaHandler {
		public String getName() {
			return "recv";
		}

		public boolean verify(Stanza stanza) {
			return stanza.getName().equals("iq");
		}

		public boolean isSessionRequired() {
			return true;
		}

		public ResponseStanzaContainer execute(Stanza stanza, ServerRuntimeContext serverRuntimeContext, boolean isOutboundStanza,
				SessionContext sessionContext, SessionStateHolder sessionStateHolder) {
			if (isOutboundStanza) {
				receipts.add(stanza.getFirstInnerElement().getInnerText().getText());
			} else {
				// the server's own receipt to a sender, on its way in
				sessionContext.getResponseWriter().write(stanza);
			}
			return null;
		}
	}

	/** Answers the app's pings (to offlinemessage.<talk host>). */
	private class Ping implements StanzaHandler {
		public String getName() {
			return "ping";
		}

		public boolean verify(Stanza stanza) {
			return stanza.getName().equals("iq");
		}

		public boolean isSessionRequired() {
			return true;
		}

		public ResponseStanzaContainer execute(Stanza stanza, ServerRuntimeContext serverRuntimeContext, boolean isOutboundStanza,
				SessionContext sessionContext, SessionStateHolder sessionStateHolder) {
			return new ResponseStanzaContainerImpl(StanzaBuilder.createIQStanza(stanza.getTo(), null, IQStanzaType.RESULT,
					stanza.getAttributeValue("id")).build());
		}
	}

	/** Relays as Vysper does, and tells the sender of a chat message that the server has it (my:iq:msgFeedback). */
	private class FeedbackRelay implements StanzaRelay {
		private final StanzaRelay relay;

		FeedbackRelay(StanzaRelay relay) {
			this.relay = relay;
		}

		public void relay(Entity receiver, Stanza stanza, org.apache.vysper.xmpp.delivery.failure.DeliveryFailureStrategy failure)
				throws org.apache.vysper.xmpp.delivery.failure.DeliveryException {
			relay.relay(receiver, stanza, failure);
			String id = stanza.getAttributeValue("id");
			if (stanza.getName().equals("message") && id != null && stanza.getFrom() != null && domain.equals(stanza.getFrom().getDomain())
					&& !"error".equals(stanza.getAttributeValue("type"))) {
				acknowledged.computeIfAbsent(stanza.getFrom().getNode(), account -> new java.util.concurrent.CopyOnWriteArrayList<>()).add(id);
				relay.relay(stanza.getFrom(), StanzaBuilder.createIQStanza(null, stanza.getFrom(), IQStanzaType.RESULT, id)
						.startInnerElement("recv", "my:iq:msgFeedback").addText(id).endInnerElement().build(), new IgnoreFailureStrategy());
			}
		}
	}

	/** A room: its name and who is in it (bare jid → owner or member). */
	public static class Group {
		public volatile String name;
		public final java.util.Map<String, String> affiliations = new java.util.concurrent.ConcurrentHashMap<>();

		Group(String name) {
			this.name = name;
		}
	}

	/** The user's rooms in the room list (iq "YANG"): <room naturalName=.. owner=[..]>room jid</room>. */
	private void rooms(StanzaBuilder list, String user) {
		groups.forEach((jid, group) -> {
			if (group.affiliations.containsKey(user)) {
				String owner = group.affiliations.entrySet().stream().filter(a -> a.getValue().equals("owner")).map(a -> a.getKey()).findFirst().orElse("");
				list.startInnerElement("room").addAttribute("naturalName", group.name).addAttribute("owner", "[" + owner + "]").addText(jid).endInnerElement();
			}
		});
	}

	/**
	 * Relays as Vysper does, and keeps who enters a room: the first one made it (its own presence tells so with status
	 * 201, which Vysper leaves out) and owns it; the others are its members.
	 */
	private class RoomRelay implements StanzaRelay {
		private final StanzaRelay relay;

		RoomRelay(StanzaRelay relay) {
			this.relay = relay;
		}

		public void relay(Entity receiver, Stanza stanza, org.apache.vysper.xmpp.delivery.failure.DeliveryFailureStrategy failure)
				throws org.apache.vysper.xmpp.delivery.failure.DeliveryException {
			XMLElement x = stanza.getName().equals("presence") && stanza.getAttributeValue("type") == null
					? stanza.getInnerElementsNamed("x", NamespaceURIs.XEP0045_MUC_USER).stream().findFirst().orElse(null) : null;
			if (x != null && x.getInnerElementsNamed("status").stream().anyMatch(status -> "110".equals(status.getAttributeValue("code")))) {
				String room = stanza.getFrom().getBareJID().getFullQualifiedName(), user = receiver.getBareJID().getFullQualifiedName();
				if (!groups.containsKey(room)) {
					groups.put(room, new Group(stanza.getFrom().getNode()));
					// For a room not kept yet, whoever's self-presence (status 110) comes first
					// becomes its only owner; everyone later is a member.
					groups.get(room).affiliations.put(user, "owner");
					List<XMLFragment> status = new ArrayList<>(x.getInnerFragments());
					status.add(new Status(Status.StatusCode.ROOM_CREATED));
					List<XMLFragment> inner = new ArrayList<>(stanza.getInnerFragments());
					// XEP-0045 tells a room's creator so with status 201 beside 110; this adds 201
					// to the x element of that first self-presence.
					inner.set(inner.indexOf(x), new XMLElement(x.getNamespaceURI(), "x", null, x.getAttributes(), status));
					stanza = new Stanza(stanza.getNamespaceURI(), "presence", null, stanza.getAttributes(), inner);
				}
				groups.get(room).affiliations.putIfAbsent(user, "member");
			}
			relay.relay(receiver, stanza, failure);
		}
	}

	/**
	 * The rooms' own IQs, which Vysper's MUC doesn't answer: the owner's form (the room's name; not persistent deletes
	 * it), affiliations set and listed (muc#admin), and the room's info with its name (disco#info).
	 */
	private class Rooms implements StanzaHandler {
		public String getName() {
			return "query";
		}

		public boolean verify(Stanza stanza) {
			return stanza.getName().equals("iq") && stanza.getTo() != null && groups.containsKey(stanza.getTo().getBareJID().getFullQualifiedName());
		}

		public boolean isSessionRequired() {
			return true;
		}

		public ResponseStanzaContainer execute(Stanza stanza, ServerRuntimeContext serverRuntimeContext, boolean isOutboundStanza,
				SessionContext sessionContext, SessionStateHolder sessionStateHolder) {
			java.util.concurrent.CountDownLatch answers = roomChanges;
			if (answers != null && "set".equals(stanza.getAttributeValue("type"))) {
				try {
					// The answer waits until the latch opens or 20 s pass; after the timeout it
					// goes out as if the latch had opened.
					answers.await(20, java.util.concurrent.TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
			String room = stanza.getTo().getBareJID().getFullQualifiedName();
			Group group = groups.get(room);
			XMLElement query = stanza.getFirstInnerElement();
			StanzaBuilder result = StanzaBuilder.createIQStanza(stanza.getTo(), sessionContext.getInitiatingEntity(), IQStanzaType.RESULT,
					stanza.getAttributeValue("id")).startInnerElement("query", query.getNamespaceURI());
			if (query.getNamespaceURI().equals(NamespaceURIs.XEP0030_SERVICE_DISCOVERY_INFO)) {
				// A MUC room under XEP-0045 also lists its features in disco#info; this answer
				// gives only the identity.
				result.startInnerElement("identity").addAttribute("category", "conference").addAttribute("type", "text")
						.addAttribute("name", group.name).endInnerElement();
			}
			for (XMLElement field : query.getInnerElementsNamed("x").stream().flatMap(x -> x.getInnerElementsNamed("field").stream())
					.collect(java.util.stream.Collectors.toList())) {
				String value = field.getInnerElementsNamed("value").get(0).getInnerText().getText();
				if (field.getAttributeValue("var").equals("muc#roomconfig_roomname")) {
					group.name = value;
				} else if (field.getAttributeValue("var").equals("muc#roomconfig_persistentroom") && value.equals("0")) {
					// This drops the room from the groups at once, where XEP-0045 destroys a room
					// that is not persistent only when its last occupant leaves.
					groups.remove(room);
				}
			}
			for (XMLElement item : query.getInnerElementsNamed("item")) {
				String affiliation = item.getAttributeValue("affiliation"), jid = item.getAttributeValue("jid");
				// A get lists everyone with the item's affiliation and ignores its jid. A set is
				// taken from any sender, where XEP-0045 lets only owners and admins change
				// affiliations.
				if (stanza.getAttributeValue("type").equals("get")) {
					group.affiliations.forEach((user, held) -> {
						if (held.equals(affiliation)) {
							result.startInnerElement("item").addAttribute("affiliation", held).addAttribute("jid", user).endInnerElement();
						}
					});
				} else if (affiliation.equals("none")) {
					group.affiliations.remove(jid);
				} else {
					group.affiliations.put(jid, affiliation);
				}
			}
			return new ResponseStanzaContainerImpl(result.endInnerElement().build());
		}
	}
}
