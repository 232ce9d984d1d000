/*
 * Starts one daemon thread per process that reads logcat output filtered to this process id and
 * rebroadcasts each line as an intent carrying it under EXTRA_LINE.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/* Reads this app's log through the logcat command and sends each line out as a broadcast, for a log viewer. */
public class LogCatBroadcaster implements Runnable
{
	public static final String ACTION_LOG = "unnamed.LogCatBroadcaster.LOG";
	public static final String EXTRA_LINE = "line";
	/**
	 * Only read and set inside the synchronized start, so repeated calls never start a second
	 * reader thread.
	 */
	private static boolean started = false;
	private final Context context;
	
	private LogCatBroadcaster(Context context)
	{
		this.context = context;
	}
	public static synchronized void start(Context context)
	{
		if(started)return;
		started = true;
		// The application context outlives any single activity, so the broadcasts keep going after
		// the caller finishes.
		Thread thread = new Thread(new LogCatBroadcaster(context.getApplicationContext()));
		// As a daemon, the endless read does not keep the process from exiting.
		thread.setDaemon(true);
		thread.start();
	}
	@Override
	public void run()
	{
		try
		{
			Process process = Runtime.getRuntime().exec(new String[]{"logcat", "-v", "threadtime", "--pid=" + android.os.Process.myPid()});
			BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			String line;
			// readLine returns null only when logcat's output ends; until then it blocks, and each
			// line becomes one broadcast.
			while((line = reader.readLine()) != null)
			{
				Intent intent = new Intent(ACTION_LOG);
				intent.putExtra(EXTRA_LINE, line);
				this.context.sendBroadcast(intent);
			}
			reader.close();
		}
		catch(Exception e)
		{
			//logcat can't be run here: nothing to send
		}
	}
}
