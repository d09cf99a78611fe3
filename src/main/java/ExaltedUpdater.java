import java.awt.Desktop;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.X509EncodedKeySpec;
import java.time.Duration;
import java.util.Base64;
import java.util.HexFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JOptionPane;

/**
 * The Exalted updater. It keeps the Exalted client current and starts it.
 *
 * Every launch it reads the server's signed manifest, downloads the client jar when the installed
 * one differs, checks the signature and sha256, and keeps the jar in ~/.exalted/updater. When the
 * server cannot be reached, an intact installed jar is started instead.
 *
 * The jar is installed at ~/.exalted/updater/ExaltedLauncher.jar, next to an
 * ExaltedLauncher.jar.sha256 line, and opened. If anything it needs fails it tells the player,
 * then quits; the updater never opens a client it cannot verify.
 */
public class ExaltedUpdater
{
	/** This updater's version, checked against the manifest's minimumUpdater. */
	static final int UPDATER_VERSION = 3;

	/** The game server's address unless --host names another. */
	static final String DEFAULT_HOST = "203.0.113.10";

	/** The client api port on the game server. */
	static final int CLIENT_API_PORT = Integer.getInteger("exalted.clientApiPort", 8282);

	/** Where the Exalted client is published. */
	static final String DOWNLOAD_URL = "https://download.example/Exalted.jar";

	/** The Exalted download page: where a player gets a current launcher when theirs is out of date. */
	static final String DOWNLOAD_PAGE = "https://download.example";

	/** The Ed25519 public key the Exalted client is signed with. */
	static final String PUBLIC_KEY =
		"MCowBQYDK2VwAyEAbfuz9Qo98ytWmjIk6AMNjyVEmE9lVlriH308sWLHR1E=";

	/** All of the launcher's files, kept apart from RuneLite's own. */
	static final Path UPDATER_DIRECTORY = Path.of(System.getProperty("user.home"), ".exalted", "updater");

	/** The Exalted jar the updater installs and opens for the game. */
	static final Path LAUNCHER_JAR = UPDATER_DIRECTORY.resolve("ExaltedLauncher.jar");

	/** A checksum line the updater records alongside the jar. */
	static final Path LAUNCHER_SHA = UPDATER_DIRECTORY.resolve("ExaltedLauncher.jar.sha256");

	static final String SERVER_OFFLINE =
		"The Exalted server is updating or offline right now.\n" +
		"Please try again in a few minutes.";

	/** How long a client download may run before it is cut off as stalled. */
	static final long DOWNLOAD_MILLIS =
		1_000L * Long.getLong("exalted.downloadSeconds", 120);

	/** The main class the downloaded jar exposes. */
	static final String LAUNCHER_MAIN = "ExaltedLauncher";

	/** A console line from the client meaning it is up; the window is dismissed then. */
	static final String CLIENT_STARTED = "Starting RuneLite";

	/** A console line from the client meaning it is downloading; shown as updating. */
	static final String LAUNCHER_DOWNLOADING = "Downloading ";

	private ExaltedWindow window;

	private final HttpClient http = HttpClient.newBuilder()
		.followRedirects(HttpClient.Redirect.NORMAL)
		.connectTimeout(Duration.ofSeconds(10))
		.build();

	public static void main(String[] args)
	{
		ExaltedLog.start("updater " + UPDATER_VERSION, args);

		ExaltedUpdater updater = new ExaltedUpdater();
		// The window is set before the update thread starts, so run and LineWatcher never see it
		// null.
		updater.window = ExaltedWindow.open();

		// the update runs on its own thread so the window stays responsive
		new Thread(() -> updater.run(args), "exalted-updater").start();
	}

	private void run(String[] args)
	{
		String host = DEFAULT_HOST;

		// --host points the updater at another server
		for (int i = 0; i + 1 < args.length; i++)
		{
			if (args[i].equals("--host"))
			{
				host = args[i + 1];
			}
		}

		// The trailing slash matters: manifest.json and ExaltedLauncher.jar are appended straight
		// to it.
		String clientDistributionUrl = "http://" + host + ":" + CLIENT_API_PORT + "/client/";
		removeStalePartials();

		try
		{
			update(clientDistributionUrl);
		}
		catch (UpdaterOutOfDate e)
		{
			// Not a fault: explain the block, never a stack trace.
			blockOutOfDate();
			return;
		}
		catch (Throwable e)
		{
			e.printStackTrace();

			// Any failure except an out-of-date launcher still starts the installed jar if it
			// checks out.
			if (!installedIntact())
			{
				if (e instanceof ManifestUnavailable)
				{
					// No intact install to run offline and the server can't be reached: say so plainly.
					window.close();
					window.notice(SERVER_OFFLINE);
					ExaltedLog.exit(1);
					return;
				}
				// This is reached for failures after the manifest was read, such as a bad
				// signature or a failed download, when there is no intact install.
				fail("The latest client could not be downloaded right now (the server may be updating).\n" +
					"Please try again in a few minutes.");
				return;
			}

			// the installed client checks out, so it runs without the update
		}

		try
		{
			setStatus("Starting Exalted...", -1);
			launch(args);
		}
		catch (Throwable e)
		{
			(e instanceof InvocationTargetException ? e.getCause() : e).printStackTrace();
			fail("Unable to start Exalted. Please try again later.");
		}
	}

	/** The server could not be reached to check for a client. Carries the cause; the signal itself is the type. */
	private static final class ManifestUnavailable extends IOException
	{
		ManifestUnavailable(Throwable e)
		{
			super(e);
		}
	}

	/** The signal that this launcher is older than the server allows. Not a fault: shown as a notice. */
	private static final class UpdaterOutOfDate extends IOException
	{
		UpdaterOutOfDate(String message)
		{
			super(message);
		}
	}

	private void update(String clientDistributionUrl) throws Exception
	{
		// the manifest is plain json; a flat line of fields is all there is to read
		String manifest;
		int minimumUpdater;
		String version, sha256, signature;
		long size;

		try
		{
			// A missing field or a non-numeric size or minimumUpdater also becomes
			// ManifestUnavailable, which lets run fall back to the installed jar.
			manifest = new String(get(clientDistributionUrl + "manifest.json"), StandardCharsets.UTF_8);
			minimumUpdater = Integer.parseInt(field(manifest, "minimumUpdater"));
			version = field(manifest, "version");
			sha256 = field(manifest, "sha256");
			size = Long.parseLong(field(manifest, "size"));
			signature = field(manifest, "signature");
		}
		catch (IOException | InterruptedException | NumberFormatException e)
		{
			// the server is unreachable or its manifest unreadable
			throw new ManifestUnavailable(e);
		}

		// This is checked before the signature, so a launcher that is too old gets the out-of-date
		// notice whatever the rest of the manifest says.
		if (UPDATER_VERSION < minimumUpdater)
		{
			throw new UpdaterOutOfDate("This launcher (" + UPDATER_VERSION + ") is older than the server's minimum (" + minimumUpdater + ").");
		}

		// trust is the signature alone: sha256 only proves the download arrived whole, not that it is
		// an Exalted jar and not something an attacker put between the server and this machine
		if (!signed(sha256, signature))
		{
			throw new SecurityException("The client update is not signed by Exalted, so it was not installed.");
		}

		// a jar with the manifest's own sha256 is current: keep it, launch it, download nothing
		if (Files.exists(LAUNCHER_JAR) && sha256.equals(sha256(Files.readAllBytes(LAUNCHER_JAR))))
		{
			System.out.println("[updater] client " + version + " is current");
			// The record is refreshed even when nothing is downloaded, so a current jar without a
			// .sha256 line gets one.
			rememberSha(sha256);
			return;
		}

		System.out.println("[updater] updating the client to " + version);
		setStatus("Updating...", 0);

		byte[] bytes = download(clientDistributionUrl + "ExaltedLauncher.jar", size);

		// A size mismatch is rejected even when the hash would match.
		if (bytes.length != size || !sha256.equals(sha256(bytes)))
		{
			throw new SecurityException("The downloaded client did not match its signature, so it was not installed. Please try again.");
		}

		Files.createDirectories(UPDATER_DIRECTORY);

		// whole or not at all: a killed update never leaves a half jar behind
		Path temp = Files.createTempFile(UPDATER_DIRECTORY, "ExaltedLauncher", ".part");
		Files.write(temp, bytes);
		// The temp file sits in the same directory, so the move can replace the jar in one step.
		// If the move fails, run falls back to an intact installed jar.
		Files.move(temp, LAUNCHER_JAR, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
		rememberSha(sha256);
	}

	private static void rememberSha(String sha)
	{
		// record each verified install so an offline launch can check the jar
		try
		{
			Path temp = Files.createTempFile(UPDATER_DIRECTORY, "ExaltedLauncher.jar.sha256", ".part");
			Files.writeString(temp, sha + "\n");
			Files.move(temp, LAUNCHER_SHA, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
		}
		catch (IOException | RuntimeException e)
		{
			// A missing record makes installedIntact answer yes, so failing to write one only
			// logs.
			System.out.println("[updater] not recording the client's sha256 (" + e + ")");
		}
	}

	/**
	 * Whether the installed jar can be run without the server: its sha256 against the one recorded at
	 * install. No recorded line means we can't tell, so it says yes; a line that mismatches means
	 * damage, and damage says no.
	 */
	static boolean installedIntact()
	{
		if (!Files.exists(LAUNCHER_JAR))
		{
			return false;
		}
		try
		{
			if (!Files.exists(LAUNCHER_SHA))
			{
				return true;
			}
			String recorded = Files.readString(LAUNCHER_SHA).trim();
			String actual = sha256(Files.readAllBytes(LAUNCHER_JAR));
			if (recorded.equals(actual))
			{
				return true;
			}
			System.out.println("[updater] the installed client is damaged (sha256 " + actual +
				", installed as " + recorded + "); not starting it");
		}
		catch (Exception e)
		{
			System.out.println("[updater] the installed client cannot be checked (" + e + "); not starting it");
		}
		return false;
	}

	/** Drop partial downloads older than an hour that a crash or kill left behind. */
	private static void removeStalePartials()
	{
		// Only .part files untouched for over an hour are removed; newer ones are left alone.
		long hourAgo = System.currentTimeMillis() - (60 * 60 * 1000);
		try (var stream = Files.list(UPDATER_DIRECTORY))
		{
			// Casting stream::iterator to Iterable lets the stream be walked with a for-each loop.
			for (Path file : (Iterable<Path>) stream::iterator)
			{
				if (!file.getFileName().toString().endsWith(".part"))
				{
					continue;
				}
				if (Files.getLastModifiedTime(file).toMillis() >= hourAgo)
				{
					continue;
				}
				Files.deleteIfExists(file);
				System.out.println("[updater] removed the old partial download " + file.getFileName());
			}
		}
		catch (IOException | RuntimeException ignored)
		{
			// no directory yet, or no rights: the cleanup is never worth a failed launch
		}
	}

	private void launch(String[] args) throws Exception
	{
		PrintStream console = System.out;
		// This must be in place before the client's main runs, so every line it prints goes
		// through LineWatcher. Autoflush is on so output still reaches the console promptly.
		System.setOut(new PrintStream(new LineWatcher(console), true, StandardCharsets.UTF_8));

		URLClassLoader loader = new URLClassLoader(
			new URL[]{LAUNCHER_JAR.toUri().toURL()},
			ExaltedUpdater.class.getClassLoader());

		Class<?> launcher = loader.loadClass(LAUNCHER_MAIN);
		// The (Object) cast passes args as one String[] argument rather than spreading it as
		// varargs. The call blocks until the client's main returns, and exit(0) follows only then.
		launcher.getMethod("main", String[].class).invoke(null, (Object) args);
		ExaltedLog.exit(0);
	}

	/** Passes the client's console through while watching it for the lines worth showing. */
	private final class LineWatcher extends OutputStream
	{
		private final PrintStream console;
		private final StringBuilder line = new StringBuilder();

		LineWatcher(PrintStream console)
		{
			this.console = console;
		}

		@Override
		public void write(int b)
		{
			console.write(b);

			if (b != '\n')
			{
				// Each byte becomes one char, so multi-byte text is split. The checks below only
				// compare ASCII prefixes.
				line.append((char) b);
				return;
			}

			// Only a leading "[exalted] " tag is removed, so tagged and untagged lines match the
			// same prefixes.
			String text = line.toString().replaceFirst("^\\[exalted] ", "");
			line.setLength(0);

			if (text.startsWith(LAUNCHER_DOWNLOADING))
			{
				setStatus("Updating...", -1);
			}
			if (text.startsWith(CLIENT_STARTED))
			{
				// the client can show the game at any moment after this, so the window is finished with
				window.close();
			}
		}
	}

	/**
	 * Ed25519 signature check against the baked-in public key: no one without the private key can
	 * produce a jar this will install.
	 */
	private boolean signed(String data, String signature) throws Exception
	{
		PublicKey key = KeyFactory.getInstance("Ed25519")
			.generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(PUBLIC_KEY)));

		Signature verifier = Signature.getInstance("Ed25519");
		verifier.initVerify(key);
		// The signed data is the manifest's sha256 hex text, not the jar bytes. The jar is bound
		// to it only by the hash comparison after the download.
		verifier.update(data.getBytes(StandardCharsets.US_ASCII));

		try
		{
			// A signature that isn't valid base64 makes decode throw IllegalArgumentException,
			// which counts as unsigned rather than as an error.
			return verifier.verify(Base64.getDecoder().decode(signature));
		}
		catch (IllegalArgumentException | SignatureException e)
		{
			return false;
		}
	}

	private byte[] get(String url) throws IOException, InterruptedException
	{
		HttpResponse<byte[]> response = http.send(request(url), HttpResponse.BodyHandlers.ofByteArray());
		if (response.statusCode() != 200)
		{
			throw new IOException(url + " returned " + response.statusCode());
		}
		return response.body();
	}

	/** Streams the download into memory so the window can show how far along it is. */
	private byte[] download(String url, long size) throws IOException, InterruptedException
	{
		HttpResponse<InputStream> response = http.send(request(url), HttpResponse.BodyHandlers.ofInputStream());
		if (response.statusCode() != 200)
		{
			// The body is closed so the connection isn't left open on a non-200 reply.
			response.body().close();
			throw new IOException("The client download returned " + response.statusCode());
		}

		try (InputStream in = response.body())
		{
			// the request's own timeout ends once the headers arrive, so a body that goes quiet or
			// drip-feeds would hang the launcher forever; cutting the stream makes the read fail as
			// truncated and the launcher uses the install it has
			Thread deadline = new Thread(() -> {
				try
				{
					// This limits the whole download, not only silence: a steady transfer that
					// outlasts DOWNLOAD_MILLIS (120000 by default) is cut too.
					Thread.sleep(DOWNLOAD_MILLIS);
					System.out.println("[updater] the client download stalled; cutting it off");
					in.close();
				}
				catch (InterruptedException | IOException ignored)
				{
				}
			}, "exalted-download-deadline");
			deadline.setDaemon(true);
			deadline.start();

			try
			{
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[16384];
				int read;
				while ((read = in.read(buffer)) != -1)
				{
					out.write(buffer, 0, read);
					// Stopping here hands back more bytes than size, so the length check in update
					// rejects the download.
					if (out.size() > size)
					{
						break; // more than the manifest promised is not a jar this will keep
					}
					// The multiply is done in long so large sizes can't overflow int. Math.max
					// keeps a zero size from dividing by zero. For example, 8 MiB of 16 MiB shows
					// 50.
					setStatus(null, (int) (out.size() * 100L / Math.max(1, size)));
				}
				return out.toByteArray();
			}
			finally
			{
				// The interrupt wakes the sleeping deadline thread, so it never closes a stream
				// that was already read in full. The thread is a daemon, so it never keeps the JVM
				// alive.
				deadline.interrupt();
			}
		}
	}

	private static HttpRequest request(String url)
	{
		return HttpRequest.newBuilder(URI.create(url))
			.timeout(Duration.ofSeconds(30))
			.header("User-Agent", "ExaltedUpdater/" + UPDATER_VERSION)
			.build();
	}

	private static String field(String json, String name) throws IOException
	{
		// Only the first match counts: a quoted value comes back without its quotes (group 2), a
		// bare integer as written (group 3). For example, "size": 1048576 gives "1048576". The
		// name goes into the pattern unescaped.
		Matcher matcher = Pattern.compile("\"" + name + "\"\\s*:\\s*(\"([^\"]*)\"|(-?\\d+))").matcher(json);
		if (!matcher.find())
		{
			throw new IOException("The update manifest has no " + name);
		}
		return matcher.group(2) != null ? matcher.group(2) : matcher.group(3);
	}

	private static String sha256(byte[] bytes) throws Exception
	{
		return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
	}

	// the window owns everything shown or asked; the updater only decides what to say and when

	private void setStatus(String text, int percent)
	{
		window.status(text, percent);
	}

	/**
	 * The server says this launcher is too old: not a fault. Offer the download page and exit,
	 * with no stack trace.
	 */
	private void blockOutOfDate()
	{
		String[] options = {"Open download.example", "Close"};
		// A return of 0 is taken as the first option, opening the page. Anything else just exits.
		if (window.ask("Your Exalted launcher is out of date.\n" +
				"Please download the latest launcher at download.example.", options, JOptionPane.WARNING_MESSAGE) == 0)
		{
			try
			{
				Desktop.getDesktop().browse(URI.create(DOWNLOAD_PAGE));
			}
			catch (Exception | Error e)
			{
				// No desktop, or browsing isn't supported here: tell the player where to go instead.
				window.ask("Open " + DOWNLOAD_PAGE + " in your browser to download it.", new String[]{"OK"}, JOptionPane.INFORMATION_MESSAGE);
			}
		}
		ExaltedLog.exit(1);
	}

	/** Show the failure and quit. */
	private void fail(String text)
	{
		window.close();
		window.fail(text);
		ExaltedLog.exit(1);
	}
}
