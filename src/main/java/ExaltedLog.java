import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;

/**
 * The updater's log. From start on, all that is printed to System.out and System.err goes to the
 * console and into this launch's file in ~/.exalted/updater/logs, so a player can send it to us.
 */
final class ExaltedLog
{
	/** The folder that holds one log file a launch. */
	static final File DIRECTORY = ExaltedUpdater.UPDATER_DIRECTORY.resolve("logs").toFile();

	private static File file;
	private static OutputStream log;

	static void start(String name, String[] args)
	{
		String time = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss"));
		file = new File(DIRECTORY, "updater-" + time + ".log");
		try
		{
			DIRECTORY.mkdirs();
			log = new BufferedOutputStream(new FileOutputStream(file, true));
			System.setOut(tee(System.out));
			System.setErr(tee(System.err));
		}
		catch (IOException e)
		{
			// the program still runs, on the console alone
			System.out.println("[updater] no log file (" + e + ")");
		}
		System.out.println("[updater] " + name + " started at " + time + " with arguments " + Arrays.toString(args));
	}

	/** This launch's log file. */
	static File path()
	{
		return file;
	}

	/** Flush the log, then end the program with this code. */
	static void exit(int code)
	{
		try
		{
			if (log != null)
			{
				log.flush();
			}
		}
		catch (IOException ignored)
		{
		}
		System.exit(code);
	}

	/** A stream that writes to the console and to the log file both. */
	private static PrintStream tee(PrintStream console)
	{
		return new PrintStream(new OutputStream()
		{
			@Override
			public void write(int b) throws IOException
			{
				console.write(b);
				log.write(b);
			}

			@Override
			public void write(byte[] bytes, int offset, int length) throws IOException
			{
				console.write(bytes, offset, length);
				log.write(bytes, offset, length);
			}

			@Override
			public void flush() throws IOException
			{
				console.flush();
				log.flush();
			}
		}, true);
	}
}
