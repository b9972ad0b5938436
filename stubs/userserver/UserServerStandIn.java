package userserver;

import com.dranerel.koloniigo.websocket.Obfuscator;

import java.net.InetSocketAddress;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

/**
 * Stand-in for the game's user server, so that the game can be run and tested on this machine. It
 * listens on 127.0.0.1, gives a new account to every "auto register", and reports every other
 * message on one line: the account id, whether its token matches, and the command and param as
 * received. Accounts last only while it runs.
 */
public class UserServerStandIn extends WebSocketServer {
	private final Map<Integer, String> tokens = new HashMap<>();
	private final SecureRandom random = new SecureRandom();
	private final Consumer<String> out;

	public UserServerStandIn(int port, Consumer<String> out) {
		super(new InetSocketAddress("127.0.0.1", port));
		this.out = out;
	}

	@Override
	public synchronized void onMessage(WebSocket conn, String message) {
		// version, 0, "id,token", command, param
		String[] fields = Obfuscator.deobfuscate(message).split("\0", -1);
		if (fields[3].equals("auto register")) {
			int id = tokens.size() + 1;
			String token = Long.toHexString(random.nextLong());
			tokens.put(id, token);
			out.accept("registered account " + id);
			conn.send(Obfuscator.obfuscate("0\0" + "0\0" + "auto register\0" + id + "," + token));
		} else {
			String[] account = fields[2].split(",", -1);
			int id = Integer.parseInt(account[0]);
			out.accept("account " + id + (account[1].equals(tokens.get(id)) ? " token ok: " : " token wrong: ")
					+ fields[3] + " " + fields[4].replace("\n", "\\n"));
		}
	}

	@Override
	public void onOpen(WebSocket conn, ClientHandshake handshake) {
	}

	@Override
	public void onClose(WebSocket conn, int code, String reason, boolean remote) {
	}

	@Override
	public void onError(WebSocket conn, Exception ex) {
		out.accept("error: " + ex);
	}

	public static void main(String[] args) {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 9000;
		new UserServerStandIn(port, System.out::println).start();
		System.out.println("user server stand-in on 127.0.0.1:" + port);
	}
}
