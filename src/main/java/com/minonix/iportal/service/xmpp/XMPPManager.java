/*
 * Keeps one XMPP connection for the signed-in user and carries JSON commands over it. connect and
 * every send are queued on one single-thread executor, so a send made just after connect waits for
 * the login attempt. The connection field is touched only on that thread. Outgoing commands,
 * replies and pushes are JsonIQ elements in the iportal:command namespace, parsed back by the
 * providers registered at class load. Results and failures reach the IQResponseHandler on the main
 * thread, while pushed chats are saved, maybe notified, and posted to the event bus.
 */
package com.minonix.iportal.service.xmpp;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.minonix.iportal.broadcast.Command;
import com.minonix.iportal.db.msg.Message;
import com.minonix.iportal.events.BusProvider;
import com.minonix.iportal.events.ReceiveChatMsgEvent;
import com.minonix.iportal.events.ReceivePushMsgEvent;
import com.minonix.iportal.util.MessageSaveUtil;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.Urls;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ExceptionCallback;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.iqrequest.AbstractIqRequestHandler;
import org.jivesoftware.smack.iqrequest.IQRequestHandler;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The app's connection to the IM server (XMPP). Commands go out as IQs whose child element carries
 * JSON; the JSON of the reply reaches the IQResponseHandler, if one is given, on the main thread.
 */
public class XMPPManager {

	static final String NAMESPACE = "iportal:command";
	static final String SERVICE_NAME = "iportal";

	private static final XMPPManager INSTANCE = new XMPPManager();

	/** Connecting and sending run one after another on this thread. */
	private final ExecutorService executor = Executors.newSingleThreadExecutor();
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	/**
	 * Null before the first successful login and after a failed one, and replaced on each connect.
	 */
	private XMPPTCPConnection connection;

	static {
		// Without these, reply and push IQs would not parse to JsonIQ, and the casts to JsonIQ
		// below would fail.
		ProviderManager.addIQProvider("response", NAMESPACE, new JsonIQProvider("response"));
		ProviderManager.addIQProvider("push", NAMESPACE, new JsonIQProvider("push"));
	}

	public static XMPPManager getInstance() {
		return INSTANCE;
	}

	/**
	 * Signs in to the IM server as the signed-in user, with the session of the portal sign-in. A
	 * message the server pushes is saved and posted as a ReceiveChatMsgEvent, then a
	 * ReceivePushMsgEvent, on the main thread, and notified when its conversation is not open.
	 */
	public void connect(Context context) {
		// The application context is kept because the push handler outlives the caller.
		final Context appContext = context.getApplicationContext();
		final String host = Uri.parse(Urls.SERVER).getHost();
		// The port is read as text and parsed later on the executor, so it must hold a decimal
		// number.
		final String port = SeuMobileUtil.getStringFromSharedPreferences(context, "im_port");
		final long userId = SeuMobileUtil.getLoginUserId(context);
		final String session = SeuMobileUtil.getStringFromSharedPreferences(context, "login_session");
		executor.execute(new Runnable() {
			@Override
			public void run() {
				// An earlier connection is closed first, so two sessions are not left open.
				if (connection != null) {
					connection.disconnect();
				}
				XMPPTCPConnection newConnection = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
						.setUsernameAndPassword(String.valueOf(userId), session).setServiceName(SERVICE_NAME)
						.setHost(host).setPort(Integer.parseInt(port))
						.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled).setSendPresence(false).build());
				// Registered before connect, so a push that arrives right after login has a
				// handler.
				newConnection.registerIQRequestHandler(new AbstractIqRequestHandler("push", NAMESPACE, IQ.Type.set,
						IQRequestHandler.Mode.async) {
					@Override
					public IQ handleIQRequest(IQ iq) {
						try {
							final ReceiveChatMsgEvent event = MessageSaveUtil.saveReceivedChat(appContext,
									new JSONObject(((JsonIQ) iq).json));
							// Skips the notification when that conversation is already on screen.
							if (!MessageSaveUtil.isCurrentConversation(event.chat.getMyId(), event.chat.getChatterId())) {
								MNotification.notify(appContext, event.chat);
							}
							// The two events go out in this order on the main thread, after the
							// chat is saved.
							mainHandler.post(new Runnable() {
								@Override
								public void run() {
									BusProvider.getInstance().post(event);
									BusProvider.getInstance().post(new ReceivePushMsgEvent());
								}
							});
						} catch (Exception e) {
							SeuLogUtil.error(XMPPManager.class.getName(), "push", e);
						}
						// A result IQ is returned even when handling failed, so the server always
						// gets an answer to the push.
						return IQ.createResultIQ(iq);
					}
				});
				try {
					newConnection.connect();
					newConnection.login();
					// Stored only after login succeeds, so a later send sees either a logged-in
					// connection or null.
					connection = newConnection;
				} catch (Exception e) {
					connection = null;
					SeuLogUtil.error(XMPPManager.class.getName(), "connect", e);
				}
			}
		});
	}

	public void sendCommand(Command command, IQResponseHandler handler) {
		try {
			// Builds {"method":m,"params":{...}}. A null value becomes JSON null so its key stays:
			// {a=1, b=null} gives "params":{"a":1,"b":null}, where put with plain null would drop
			// b.
			JSONObject json = new JSONObject().put("method", command.getMethod());
			JSONObject params = new JSONObject();
			for (Map.Entry<String, Object> param : command.getParams().entrySet()) {
				params.put(param.getKey(), param.getValue() == null ? JSONObject.NULL : param.getValue());
			}
			send(new JsonIQ("command", json.put("params", params).toString()), handler);
		} catch (JSONException e) {
			// Errors while building the JSON are reported like send errors, with code -1.
			failure(handler, -1, e.getMessage());
		}
	}

	/** Sends a message; the reply carries its id at the server and time, or why it was refused. */
	public void sendMessage(Message message, IQResponseHandler handler) {
		try {
			send(new JsonIQ("command", new JSONObject().put("method", "sendMessage").put("params", message.toJson())
					.toString()), handler);
		} catch (JSONException e) {
			failure(handler, -1, e.getMessage());
		}
	}

	private void send(final JsonIQ iq, final IQResponseHandler handler) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				// A failed or still-missing login reports code -1 without sending.
				if (connection == null || !connection.isAuthenticated()) {
					failure(handler, -1, "未连接到消息服务器");
					return;
				}
				iq.setType(IQ.Type.set);
				iq.setTo(SERVICE_NAME);
				try {
					// The reply can be cast to JsonIQ because the response provider parsed it.
					connection.sendIqWithResponseCallback(iq, new StanzaListener() {
						@Override
						public void processPacket(Stanza packet) {
							final String content = ((JsonIQ) packet).json;
							// With no handler the reply is dropped, though the command was still
							// sent.
							if (handler == null) {
								return;
							}
							mainHandler.post(new Runnable() {
								@Override
								public void run() {
									// Both callbacks get the same JSON, in this order.
									handler.onRecieveResponse(content);
									handler.success(content);
								}
							});
						}
					}, new ExceptionCallback() {
						@Override
						public void processException(Exception exception) {
							// Code -2 marks a failure Smack reports after sending, such as an
							// error reply, while -1 marks one before or during sending.
							failure(handler, -2, String.valueOf(exception.getMessage()));
						}
					});
				} catch (Exception e) {
					failure(handler, -1, String.valueOf(e.getMessage()));
				}
			}
		});
	}

	/**
	 * Every failure path goes through here, so handlers always hear of it on the main thread, and
	 * a null handler is skipped.
	 */
	private void failure(final IQResponseHandler handler, final int code, final String message) {
		if (handler == null) {
			return;
		}
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				handler.failure(code, message);
			}
		});
	}

	/** An IQ whose child element holds JSON text. */
	static class JsonIQ extends IQ {
		final String json;

		JsonIQ(String element, String json) {
			super(element, NAMESPACE);
			this.json = json;
		}

		@Override
		protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
			// Closes the opening tag, then writes the JSON as escaped text, giving <command
			// xmlns="iportal:command">{...}</command>.
			xml.rightAngleBracket();
			xml.escape(json);
			return xml;
		}
	}

	static class JsonIQProvider extends IQProvider<JsonIQ> {
		private final String element;

		JsonIQProvider(String element) {
			this.element = element;
		}

		@Override
		public JsonIQ parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException {
			// The element's text is the JSON, and the registered name is reused so the parsed IQ
			// keeps the element it came from.
			return new JsonIQ(element, parser.nextText());
		}
	}
}
