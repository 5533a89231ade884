/*
 * Runs the tunnel's start and stop sequence as a background service. onCreate puts the app data
 * directory into the static basedir and reads the saved settings. When auto-start is on, it hands
 * off to a HandlerThread that refreshes whitelist.txt if the file is missing or at least a day
 * old, then calls proxy unless the listener check already passes or the user has disabled the
 * service. proxy checks for iptables and su, resolves the server address, runs proxy.sh start and
 * then, once the listener check passes, redirect.sh start. When a later step fails, it stops the
 * scripts already started.
 */
package com.norvinex.chinatunnel;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.StrictMode;
import android.os.SystemClock;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Date;

public class AutoStartUp extends Service {
	public static final String PREFS_NAME = "chinatunnel";
	/**
	 * Filled from the ProxyMode preference in onCreate, defaulting to standard.
	 */
	public static String proxy_mode;
	/**
	 * Stays empty until onCreate runs; every script and whitelist path is built on it, so a call
	 * made earlier would use paths like /files/proxy.sh.
	 */
	public static String basedir = "";
	final int START = 1;
	final int STOP = 2;
	/**
	 * Started only when auto-start is on; quitSafely in onDestroy still delivers the already
	 * posted start task instead of dropping it.
	 */
	private final HandlerThread worker = new HandlerThread("chinatunnel");

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Runs when the app is swiped out of recents; it stops the scripts only if the listener check
	 * passes, but the service stops itself either way.
	 */
	@Override
	public void onTaskRemoved(Intent rootIntent) {
		// Stop running scripts while killing the task

		if (MainActivity.checklistener()) {
			ShellCommand cmd = new ShellCommand();
			// stop proxy
			cmd.su.runWaitFor(basedir + "/files/proxy.sh stop");

			cmd.su.runWaitFor(basedir + "/files/redirect.sh stop " + basedir);

			Log.v("chinatunnel", "chinatunnel is closed by swiping action..");
			Toast.makeText(this, "Chinatunnel service has been closed.",
					Toast.LENGTH_LONG).show();

			// update SharedPreferences setting for disabled toggle button
			SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
			SharedPreferences.Editor editor = settings.edit();
			// Setting isdisabled to true keeps later onCreate runs from restarting the proxy until
			// BootComplete clears it on boot with auto-start on.
			editor.putBoolean("isdisabled", true);

			// Commit the edits!
			editor.commit();
		}
		this.stopSelf();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// START_STICKY makes the system recreate a killed service, and the new instance's onCreate
		// repeats the auto-start sequence.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		worker.quitSafely();
		super.onDestroy();
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// determine base installation location
		PackageManager packageManager = getPackageManager();
		String packageName = getPackageName();

		int flags = 0;
		try {
			PackageInfo packageInfo = packageManager.getPackageInfo(
					packageName, flags);

			basedir = packageInfo.applicationInfo.dataDir;
		} catch (PackageManager.NameNotFoundException e) {
			// fall back to the data directory defined in the resources
			basedir = this.getResources().getString(R.string.datadir);

			Log.w("chinatunnel", "Error Package name not found ", e);
		}

		// Mode 0 is MODE_PRIVATE; these keys must match the ones BootComplete and the settings
		// screen read and write.
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
		boolean isAutoStart = settings.getBoolean("isAutoStart", false);
		boolean isOwnProxy = settings.getBoolean("isOwnProxy", false);
		boolean auth = settings.getBoolean("isAuth", false);
		boolean isdisabled = settings.getBoolean("isdisabled", false);
		String host = settings.getString("host", "");
		String port = settings.getString("port", "");
		String user = settings.getString("user", "");
		String pass = settings.getString("pass", "");
		proxy_mode = settings.getString("ProxyMode", "standard");
		String proxy_location = settings.getString("ServerLocation", "Asia");

		Log.v("chinatunnel", "Autostart status = " + isAutoStart);

		// (re)start after device reboot
		if (isAutoStart) {
			// off the main thread: the waits, lookups and root commands would stall the app
			worker.start();
			// The posted task runs in order: whitelist check, optional fetches with 40-second
			// waits, then one start attempt.
			new Handler(worker.getLooper()).post(new Runnable() {
				public void run() {

					File f = new File(basedir + "/whitelist.txt");
					// The default of 4 forces a refresh when the file is missing, so a new install
					// fetches twice and waits 80 seconds before the start attempt.
					long difdays = 4;
					if (f.exists()) {

						Date lastModDate = new Date(f.lastModified());

						java.util.Date now = new java.util.Date();

						difdays = MainActivity.calculateDays(lastModDate, now);

						Log.v("chinatunnel",
								"whitelist updated " + Long.toString(difdays)
										+ "day(s) ago.");

					} else {
						// try to fetch the whitelist if it is a new installation
						new RetrieveWhitelistUpdateTask().execute();
						// make a delay of 40 seconds for installation
						SystemClock.sleep(40000);
					}

					// For example, a file modified 2 days ago gives difdays 2, so it fetches and
					// waits again; a file modified today gives 0 and skips this.
					if (difdays >= 1) {
						// try to fetch the whitelist if it is a long time since the
						// last auto-update

						new RetrieveWhitelistUpdateTask().execute();
						// make a delay of 40 seconds for first try running
						SystemClock.sleep(40000);

					}

					// isdisabled was read before the waits, so a change to the preference during
					// them is not seen here.
					if (!MainActivity.checklistener() && (!isdisabled)) {

						if (proxy(auth, isOwnProxy, host, port, user, pass, proxy_mode,
								proxy_location)) {
							Toast.makeText(AutoStartUp.this, R.string.runninginfo2,
									Toast.LENGTH_LONG).show();
						} else {
							Toast.makeText(AutoStartUp.this, getResources().getString(R.string.failstart),
									Toast.LENGTH_LONG).show();
						}
					}

				}
			});
		}

	}

	/**
	 * Checked in order; the first existing path is enough.
	 */
	private static final String[] IPTABLES_FILES = { "/system/xbin/iptables",
			"/system/bin/iptables" };
	private static final String[] ROOT_COMMANDS = { "su" };

	/**
	 * Returns true as soon as one listed path exists; otherwise it shows a toast and returns
	 * false.
	 */
	private boolean hasIptablesBinary() {
		boolean result = true;
		File f;

		for (String path : IPTABLES_FILES) {
			f = new File(path);
			if (f.exists()) {
				return result;
			}
		}

		Toast.makeText(this,
				"No iptables binary found on your phone, plese fix it!",
				Toast.LENGTH_LONG).show();
		result = false;

		return result;
	}


	/**
	 * Passes if launching su does not throw IOException; the process is destroyed at once, so it
	 * confirms only that su can be started, not that root was granted.
	 */
	private boolean hasRootCommands() {
		boolean result = true;
		Process p;
		Runtime runtime = Runtime.getRuntime();

		for (String command : ROOT_COMMANDS) {
			try {
				p = runtime.exec(command);
				p.destroy();
				return result;
			} catch (IOException e) {
			}
		}

		Toast.makeText(this,
				"Root command cannot be executed,\nare you root?",
				Toast.LENGTH_LONG).show();
		result = false;

		return result;
	}
	/**
	 * Takes the first entry of SUPPORTED_ABIS on API 21+, or CPU_ABI below that. If either throws,
	 * arch stays empty and the result is armeabi-v7a. An arm64-v8a device gives the binary name
	 * chinatunnel_arm64-v8a.
	 */
	public static String determineCPUArchName() {
	    String arch = "";

	    try {
	        // check only AndroidAbi in API 21+
	        if (Build.VERSION.SDK_INT >= 21) {
	            String[] androidArch = Build.SUPPORTED_ABIS;
	            if (androidArch != null) {
	                arch = androidArch[0];
	            }
	        } else {
	            arch = Build.CPU_ABI;
	        }
	    } catch (Throwable t) {
	        Log.v("chinatunnel", "Cannot get CPU arch name.");
	    }
	    Log.v("chinatunnel", "The final CPU arch for current device is:" + arch);
	    return (arch != "") ? arch : "armeabi-v7a";
	}
	/**
	 * Wraps the value in single quotes and turns each embedded quote into '\'' (close, escaped
	 * quote, reopen), so it's becomes 'it'\''s' and the shell sees one argument.
	 */
	private static String shellQuote(String value) {
		return "'" + value.replace("'", "'\\''") + "'";
	}

	/**
	 * Returns true if the listener is already up, or if proxy.sh and redirect.sh both start and
	 * the listener check passes between them; returns false otherwise. It blocks for at least 7
	 * seconds and shows a toast on each failure.
	 */
	public boolean proxy(boolean auth, boolean isOwnProxy, String host,
			String port, String user, String pass, String proxy_mode,
			String proxy_location) {
		boolean result;
		ShellCommand.CommandResult r;
		String proxy_type = "http";
		String method = "rc4-md5";
		ShellCommand cmd;
		// double check listening status
		if (MainActivity.checklistener()) {
			result = true;

		} else if (hasIptablesBinary() && hasRootCommands()) {
			// check if whitelist exists && whitelist file size should be
			// at least 100 bytes
			File f = new File(basedir + "/whitelist.txt");
			long size = f.length();
			// The 100-byte minimum rejects an empty or cut-off whitelist before anything is
			// started.
			if (f.exists() && (size >= 100)) {

				// Without an own proxy, the built-in server is picked by location; an unknown
				// location keeps this first default.
				if (!isOwnProxy) {
					host = "tw.proxy.example";
					port = "8333";
				}

				if (!isOwnProxy && proxy_location.equals("Asia")) {
					host = "tw.proxy.example";
					port = "8333";
				}
				if (!isOwnProxy && proxy_location.equals("NAmerica")) {
					host = "sfo.proxy.example";
					port = "5678";
				}
				if (!isOwnProxy && proxy_location.equals("AsiaSg")) {
					host = "sg.proxy.example";
					port = "5678";
				}
				
				String ipaddr;
				InetAddress[] addr;

				// get remote ip address

				try {

					// delay 2 seconds
					SystemClock.sleep(2000);

					// permitAll stops the thread's StrictMode policy from rejecting the blocking
					// DNS lookup below, even when proxy is called from the main thread.
					StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
							.permitAll().build();

					StrictMode.setThreadPolicy(policy);
					addr = InetAddress.getAllByName(host.trim());
					// delay 5 more seconds
					SystemClock.sleep(5000);
					// Only the first resolved address is passed to proxy.sh.
					ipaddr = addr[0].getHostAddress();
				} catch (UnknownHostException e) {

					Toast.makeText(this, "Cannot get proxy ip; please try again later!",
							Toast.LENGTH_LONG).show();
					return false;
				}
				// get cpu architecture to run different binaries

				String CPUarc = determineCPUArchName();
				if (CPUarc == "") {
					CPUarc = "armeabi-v7a";
				}

				cmd = new ShellCommand();

				// start proxy.sh
				String cmdstring = basedir + "/files/proxy.sh" + " start "
						+ basedir + " " + proxy_type + " " + ipaddr + " "
						+ shellQuote(port.trim()) + " " + auth + " " + method
						+ " gis chinatunnel_" + CPUarc + " " + shellQuote(user.trim())
						+ " " + shellQuote(pass.trim());

				// Positional arguments are start, basedir, type, ip, port, auth, method, gis,
				// binary name, user and pass. Only port, user and pass go through shellQuote; the
				// ip comes from getHostAddress.
				r = cmd.su.runWaitFor(cmdstring);

				// On failure, proxy.sh stop undoes any partial start, and the toast shows the exit
				// code and stderr.
				if (!r.success()) {
					Log.v("chinatunnel", "Error starting proxy (" + r.stderr
							+ "), " + r.stdout);
					// stop proxy.sh
					cmd.su.runWaitFor(basedir + "/files/proxy.sh stop "
							+ basedir);
					Toast.makeText(
							this,
							getResources().getString(R.string.updatefailed)
									+ Integer.toString(r.exit_value)
									+ "(" + r.stderr + ")", Toast.LENGTH_LONG)
							.show();
					result = false;

					// after proxy.sh is ran, check again if chinatunnel is
					// listening
				} else {

					Log.v("chinatunnel",
							"chinatunnel proxy is running, now check listening status again..");

					// redirect.sh runs only after the listener check passes again.
					if (MainActivity.checklistener()) {

						// starting chinatunnel after "proxy.sh start" is
						// success and chinatunnel is listening
						ShellCommand.CommandResult r1 = cmd.su.runWaitFor(basedir
								+ "/files/redirect.sh start " + proxy_type
								+ " " + basedir);

						Log.v("chinatunnel", "runnning chinatunnel command:"
								+ basedir + "/files/redirect.sh start "
								+ proxy_type + " " + basedir);

						if (!r1.success()) {
							Log.v("chinatunnel", "Error starting redirect.sh ("
									+ r1.stderr + ")," + r1.stdout);

							// stop running scripts if failed to start
							// redirect.sh
							cmd.su.runWaitFor(basedir + "/files/proxy.sh stop "
									+ basedir);
							// Both scripts are stopped so that neither stays running after a
							// failed redirect.
							cmd.su.runWaitFor(basedir
									+ "/files/redirect.sh stop " + basedir);

							Toast.makeText(this,
									"Failed to write redirect links (" + r1.stderr
											+ ")," + r1.stdout, Toast.LENGTH_LONG)
									.show();

							result = false;
						} else {
							Log.v("chinatunnel", "Successfully ran redirect.sh start "
									+ proxy_type);
							result = true;

						}

					} else {

						Toast.makeText(this, getResources().getString(R.string.failstart),
								Toast.LENGTH_LONG).show();

						// stop running proxy.sh if chinatunnel failed to listen
						cmd.su.runWaitFor(basedir + "/files/proxy.sh stop "
								+ basedir);

						result = false;

					}

				}

			} else {

				Toast.makeText(this, R.string.updatelistinfo,
						Toast.LENGTH_LONG).show();
				result = false;

			}
		} else {
			result = false;

		}

		return result;

	}

	/**
	 * Runs MainActivity.updatewhitelist(basedir) off the caller's thread and reports OK or Failed.
	 * onPostExecute runs on the main thread and shows a success toast or a red failure toast.
	 */
	public class RetrieveWhitelistUpdateTask extends
			AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... args) {

			if (MainActivity.updatewhitelist(basedir)) {
				return "OK";
			} else {
				return "Failed";
			}
		}

		@Override
		protected void onPostExecute(String message) {
			// display success or failure or fetching update
			if (message.equals("OK")) {
				Toast.makeText(AutoStartUp.this, R.string.updatelistsucceed,
						Toast.LENGTH_LONG).show();
			} else {
				Toast toast = Toast.makeText(AutoStartUp.this,
						R.string.updatefailed, Toast.LENGTH_LONG);
				TextView v = (TextView) toast.getView().findViewById(
						android.R.id.message);
				v.setTextColor(Color.RED);
				toast.show();

			}
		}

	}

}
