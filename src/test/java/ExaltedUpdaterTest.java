/*
 * Starts the updater in a separate JVM with headless AWT, a temporary user.home and a chosen
 * client API port, then checks its merged output, exit code and the files it leaves under
 * .exalted/updater. Offline cases pass a port that was just released, so nothing answers; online
 * cases start ClientApi.serve on a free port and stop it in finally. Installed jars are built by
 * writeClient, and a sha256 file beside the jar is written to match it or not. Each test gets its
 * own temporary home.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** Runs the updater as the player does, in a child process: headless, in a temp home, against 127.0.0.1. */
@Timeout(60)
class ExaltedUpdaterTest
{
	/**
	 * The exact notice line the updater prints when headless and unable to reach the API, matched
	 * both in process output and in the log file.
	 */
	static final String OFFLINE = "[window] (no screen) The Exalted server is updating or offline right now.";

	@TempDir
	Path home;

	private record Run(int exit, String output)
	{
	}

	private Run run(int port) throws Exception
	{
		// target/classes is resolved against the working directory, so tests must run from the
		// project root after the main classes are compiled.
		Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
			"-Djava.awt.headless=true", "-Duser.home=" + home, "-Dexalted.clientApiPort=" + port,
			"-cp", Path.of("target", "classes").toString(), "ExaltedUpdater", "--host", "127.0.0.1")
			.redirectErrorStream(true)
			.start();
		// All output is read before waitFor so the child never blocks on a full pipe.
		String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		return new Run(process.waitFor(), output);
	}

	/** A local port with nothing listening on it. */
	private static int closedPort() throws Exception
	{
		// Port 0 binds any free port; closing the socket on return leaves it unbound, so
		// connections to it are refused.
		try (ServerSocket socket = new ServerSocket(0))
		{
			return socket.getLocalPort();
		}
	}

	private Path updater()
	{
		return home.resolve(".exalted").resolve("updater");
	}

	/** Writes the stand-in client's jar here. */
	private static Path writeClient(Path jar) throws Exception
	{
		Files.createDirectories(jar.getParent());
		// The jar holds one root entry, the compiled ExaltedLauncher class read from the test
		// classpath.
		try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar));
			var in = ExaltedLauncher.class.getResourceAsStream("ExaltedLauncher.class"))
		{
			out.putNextEntry(new JarEntry("ExaltedLauncher.class"));
			in.transferTo(out);
		}
		return jar;
	}

	private Path install() throws Exception
	{
		return writeClient(updater().resolve("ExaltedLauncher.jar"));
	}

	@Test
	void offlineWithoutClientShowsTheNoticeAndKeepsTheLog() throws Exception
	{
		Run run = run(closedPort());

		assertEquals(1, run.exit());
		assertTrue(run.output().contains(OFFLINE), run.output());
		try (var logs = Files.list(updater().resolve("logs")))
		{
			// The home is fresh, so the single launch has written exactly one log file.
			String log = Files.readString(logs.findFirst().orElseThrow());
			assertTrue(log.contains("[updater] updater 3 started"), log);
			// The exception's stack trace must reach the log, not just the console.
			assertTrue(log.contains("ManifestUnavailable") && log.contains("\tat ExaltedUpdater.update"), log);
			assertTrue(log.contains(OFFLINE), log);
		}
	}

	@Test
	void offlineStartsAnIntactClientButNotADamagedOne() throws Exception
	{
		Path jar = install();
		Path sha = updater().resolve("ExaltedLauncher.jar.sha256");
		// The digest file holds the jar's lowercase hex SHA-256 plus a newline, so the installed
		// client counts as intact.
		Files.writeString(sha, HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(jar))) + "\n");

		Run intact = run(closedPort());
		assertEquals(0, intact.exit(), intact.output());
		assertTrue(intact.output().contains(ExaltedUpdater.CLIENT_STARTED + " --host 127.0.0.1"), intact.output());
		int downloading = intact.output().indexOf("[exalted] " + ExaltedUpdater.LAUNCHER_DOWNLOADING);
		// The updater's "Updating..." notice must appear after the launched client's download
		// line.
		assertTrue(downloading >= 0 && intact.output().indexOf("[window] (no screen) Updating...") > downloading, intact.output());

		// A well-formed digest that does not match the jar marks the installed client as damaged.
		Files.writeString(sha, "0".repeat(64) + "\n");
		Run damaged = run(closedPort());
		assertEquals(1, damaged.exit());
		assertTrue(damaged.output().contains("the installed client is damaged"), damaged.output());
		assertTrue(damaged.output().contains(OFFLINE), damaged.output());
		assertFalse(damaged.output().contains(ExaltedUpdater.CLIENT_STARTED), damaged.output());
	}

	@Test
	void serverAskingForANewerUpdaterBlocksIt() throws Exception
	{
		// The manifest asks for updater 4 while this updater reports 3, so it must stop.
		HttpServer server = ClientApi.serve(install(), 4, "4", 0);
		try
		{
			Run run = run(server.getAddress().getPort());
			assertEquals(1, run.exit());
			assertTrue(run.output().contains("[window] (no screen) Your Exalted launcher is out of date."), run.output());
			assertFalse(run.output().contains(ExaltedUpdater.CLIENT_STARTED), run.output());
		}
		finally
		{
			server.stop(0);
		}
	}

	@Test
	void unsignedClientIsRefusedAndTheInstalledOneRuns() throws Exception
	{
		// The published jar lives outside the updater directory, and the manifest carries an empty
		// signature.
		HttpServer server = ClientApi.serve(writeClient(home.resolve("published").resolve("ExaltedLauncher.jar")), 3, "3", 0);
		try
		{
			Run none = run(server.getAddress().getPort());
			assertEquals(1, none.exit());
			assertTrue(none.output().contains("not signed by Exalted"), none.output());
			assertTrue(none.output().contains("[window] (no screen) The latest client could not be downloaded"), none.output());
			assertTrue(none.output().contains("A log was saved to: " + updater().resolve("logs")), none.output());
			// A refused download must not leave an installed jar behind.
			assertFalse(Files.exists(updater().resolve("ExaltedLauncher.jar")));

			// With a local jar present, the refused download falls back to it and exits 0.
			install();
			Run installed = run(server.getAddress().getPort());
			assertEquals(0, installed.exit(), installed.output());
			assertTrue(installed.output().contains("not signed by Exalted"), installed.output());
			assertTrue(installed.output().contains(ExaltedUpdater.CLIENT_STARTED), installed.output());
		}
		finally
		{
			server.stop(0);
		}
	}

	@Test
	void partialDownloadsOlderThanAnHourAreRemoved() throws Exception
	{
		Path old = updater().resolve("ExaltedLauncher1.part");
		Path young = updater().resolve("ExaltedLauncher2.part");
		Files.createDirectories(updater());
		Files.writeString(old, "");
		Files.writeString(young, "");
		// Two hours and fifty minutes old put the files on either side of the one-hour cutoff.
		Files.setLastModifiedTime(old, FileTime.fromMillis(System.currentTimeMillis() - 2 * 60 * 60 * 1000));
		Files.setLastModifiedTime(young, FileTime.fromMillis(System.currentTimeMillis() - 50 * 60 * 1000));

		// The exit and output are ignored; only the cleanup of .part files is checked.
		run(closedPort());

		assertFalse(Files.exists(old));
		assertTrue(Files.exists(young));
	}
}
