/**
 * Stand-in for the Exalted client jar, which cannot be had here. Like the client, it prints a
 * download line and then the line that says the client is up, with the arguments it got, and
 * returns; it downloads and starts nothing.
 */
public class ExaltedLauncher
{
	public static void main(String[] args)
	{
		System.out.println("[exalted] " + ExaltedUpdater.LAUNCHER_DOWNLOADING + "nothing (stand-in client)");
		System.out.println(ExaltedUpdater.CLIENT_STARTED + " " + String.join(" ", args));
	}
}
