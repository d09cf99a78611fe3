import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;

/**
 * Stand-in for the game server's client API, which cannot be had here. It publishes the client jar
 * it is given on 127.0.0.1: GET /client/ExaltedLauncher.jar serves the jar's bytes, and
 * GET /client/manifest.json a manifest computed from the jar (its sha256 and size) with the
 * version and minimumUpdater it is told. It holds no Exalted private key, so its signature is
 * empty and the updater refuses the client it publishes.
 *
 * java stubs/ClientApi.java JAR [minimumUpdater [version]]   (port: -Dexalted.clientApiPort, 8282)
 */
public class ClientApi
{
	public static void main(String[] args) throws IOException
	{
		int minimumUpdater = args.length > 1 ? Integer.parseInt(args[1]) : 3;
		String version = args.length > 2 ? args[2] : "stand-in";
		HttpServer server = serve(Path.of(args[0]), minimumUpdater, version, Integer.getInteger("exalted.clientApiPort", 8282));
		System.out.println("[client api] publishing " + args[0] + " at http://127.0.0.1:" + server.getAddress().getPort() + "/client/");
	}

	/** Starts serving the jar on this port (0 for any free one); stop the server when done. */
	static HttpServer serve(Path jar, int minimumUpdater, String version, int port) throws IOException
	{
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/client/ExaltedLauncher.jar", exchange -> reply(exchange, Files.readAllBytes(jar)));
		server.createContext("/client/manifest.json", exchange ->
		{
			byte[] bytes = Files.readAllBytes(jar);
			String sha256;
			try
			{
				sha256 = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
			}
			catch (Exception e)
			{
				throw new IOException(e);
			}
			reply(exchange, ("{\"minimumUpdater\": " + minimumUpdater + ", \"version\": \"" + version +
				"\", \"sha256\": \"" + sha256 + "\", \"size\": " + bytes.length + ", \"signature\": \"\"}")
				.getBytes(StandardCharsets.UTF_8));
		});
		server.start();
		return server;
	}

	private static void reply(HttpExchange exchange, byte[] body) throws IOException
	{
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(body);
		}
	}
}
