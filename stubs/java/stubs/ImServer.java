/*
 * Stand-in for the portal's IM server, which cannot be had here: a small XMPP server on loopback
 * that speaks the few stanzas Smack needs (SASL PLAIN without TLS, resource binding) and answers the
 * app's commands, IQs whose child element carries JSON. A user signs in with the id and the session
 * of the portal sign-in.
 */
package stubs;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

class ImServer {

	static final String NAMESPACE = "iportal:command";
	static final String DOMAIN = "iportal";

	/** One command of the IM side: the signed-in user and the command's params in, the reply out. */
	interface Command {
		JSONObject handle(JSONObject user, JSONObject params) throws JSONException;
	}

	final Map<String, Command> commands = new HashMap<String, Command>();
	private final Map<Long, Writer> online = new ConcurrentHashMap<Long, Writer>();
	private final Set<Socket> clients = ConcurrentHashMap.newKeySet();
	private final PortalServer portal;
	private final ServerSocket serverSocket;
	private int pushCount;

	ImServer(PortalServer portal, int port) throws IOException {
		this.portal = portal;
		serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		Thread acceptor = new Thread(this::accept, "im-stand-in");
		acceptor.setDaemon(true);
		acceptor.start();
	}

	int getPort() {
		return serverSocket.getLocalPort();
	}

	/** Stops taking connections and closes the ones open, as a server going down would. */
	void stop() throws IOException {
		serverSocket.close();
		for (Socket client : clients) {
			client.close();
		}
	}

	boolean isOnline(long userId) {
		return online.containsKey(userId);
	}

	/** Sends the JSON to the user's connection, if the user is online. */
	void push(long userId, JSONObject json) {
		Writer out = online.get(userId);
		if (out != null) {
			write(out, "<iq type='set' id='push" + (++pushCount) + "' from='" + DOMAIN + "' to='" + userId + "@" + DOMAIN
					+ "/app'><push xmlns='" + NAMESPACE + "'>" + escape(json.toString()) + "</push></iq>");
		}
	}

	private void accept() {
		while (!serverSocket.isClosed()) {
			try {
				final Socket socket = serverSocket.accept();
				Thread client = new Thread(() -> serve(socket), "im-client");
				client.setDaemon(true);
				client.start();
			} catch (IOException e) {
				return;
			}
		}
	}

	private void serve(Socket socket) {
		long userId = 0;
		clients.add(socket);
		try (Socket s = socket) {
			Writer out = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8);
			XMLStreamReader in = openStream(s, out, "<mechanisms xmlns='urn:ietf:params:xml:ns:xmpp-sasl'>"
					+ "<mechanism>PLAIN</mechanism></mechanisms>");
			nextStart(in);
			String[] plain = new String(Base64.getDecoder().decode(in.getElementText().trim()),
					StandardCharsets.UTF_8).split("\0");
			Long sessionUser = portal.sessionUserId(plain[2]);
			if (sessionUser == null || !String.valueOf(sessionUser).equals(plain[1])) {
				write(out, "<failure xmlns='urn:ietf:params:xml:ns:xmpp-sasl'><not-authorized/></failure></stream:stream>");
				return;
			}
			userId = sessionUser;
			write(out, "<success xmlns='urn:ietf:params:xml:ns:xmpp-sasl'/>");
			in = openStream(s, out, "<bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'/>");
			String jid = userId + "@" + DOMAIN + "/app";
			while (nextStart(in)) {
				if (!in.getLocalName().equals("iq")) {
					skip(in);
					continue;
				}
				String id = in.getAttributeValue(null, "id");
				String type = in.getAttributeValue(null, "type");
				if (!nextChild(in)) {
					continue;
				}
				String child = in.getLocalName();
				if (child.equals("bind")) {
					skip(in);
					online.put(userId, out);
					write(out, "<iq type='result' id='" + id + "'><bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'><jid>"
							+ jid + "</jid></bind></iq>");
				} else if (NAMESPACE.equals(in.getNamespaceURI()) && child.equals("command")) {
					String reply = command(userId, in.getElementText());
					write(out, "<iq type='result' id='" + id + "' from='" + DOMAIN + "' to='" + jid + "'><response xmlns='"
							+ NAMESPACE + "'>" + escape(reply) + "</response></iq>");
				} else {
					skip(in);
					if (type.equals("get") || type.equals("set")) {
						write(out, "<iq type='result' id='" + id + "' from='" + DOMAIN + "' to='" + jid + "'/>");
					}
				}
			}
		} catch (IOException | XMLStreamException | RuntimeException e) {
			// the client went away
		} finally {
			online.remove(userId);
			clients.remove(socket);
		}
	}

	private String command(long userId, String json) {
		try {
			JSONObject request = new JSONObject(json);
			if (!commands.containsKey(request.getString("method"))) {
				return PortalServer.fail("unknownmethod").toString();
			}
			return portal.command(userId, request.getString("method"), request.getJSONObject("params")).toString();
		} catch (JSONException e) {
			return PortalServer.fail(e.getMessage()).toString();
		}
	}

	/** Reads the client's stream header and answers with the server's header and features. */
	private static XMLStreamReader openStream(Socket s, Writer out, String features)
			throws IOException, XMLStreamException {
		XMLStreamReader in = XMLInputFactory.newInstance().createXMLStreamReader(s.getInputStream(), "UTF-8");
		nextStart(in);
		write(out, "<?xml version='1.0'?><stream:stream xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams'"
				+ " from='" + DOMAIN + "' id='" + System.nanoTime() + "' version='1.0'><stream:features>" + features
				+ "</stream:features>");
		return in;
	}

	/** Moves to the next start tag; false at the end of the stream. */
	private static boolean nextStart(XMLStreamReader in) throws XMLStreamException {
		while (in.hasNext()) {
			int event = in.next();
			if (event == XMLStreamConstants.START_ELEMENT) {
				return true;
			}
			if (event == XMLStreamConstants.END_ELEMENT && in.getLocalName().equals("stream")) {
				return false;
			}
		}
		return false;
	}

	/** Moves to the first child of the current element; false when it has none. */
	private static boolean nextChild(XMLStreamReader in) throws XMLStreamException {
		while (in.hasNext()) {
			int event = in.next();
			if (event == XMLStreamConstants.START_ELEMENT) {
				return true;
			}
			if (event == XMLStreamConstants.END_ELEMENT) {
				return false;
			}
		}
		return false;
	}

	/** Moves past the end of the current element. */
	private static void skip(XMLStreamReader in) throws XMLStreamException {
		for (int depth = in.isStartElement() ? 1 : 0; depth > 0 && in.hasNext();) {
			int event = in.next();
			depth += event == XMLStreamConstants.START_ELEMENT ? 1 : event == XMLStreamConstants.END_ELEMENT ? -1 : 0;
		}
	}

	private static void write(Writer out, String xml) {
		synchronized (out) {
			try {
				out.write(xml);
				out.flush();
			} catch (IOException e) {
				// the client went away
			}
		}
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
