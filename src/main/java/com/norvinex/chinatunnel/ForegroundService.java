/*
 * Runs a foreground service whose notification button starts or stops a local proxy and its
 * traffic redirection, both driven by shell scripts under the app's data directory. Each intent
 * action maps to one branch of onStartCommand. The start branch posts its work to the worker
 * thread, calls initProxy(START) and swaps in a Stop notification on success. The stop branch
 * calls initProxy(STOP) directly and swaps in a Start notification. initProxy sets the static
 * basedir and reads the saved settings. startProxy then checks for iptables, the root command and
 * the whitelist, resolves the proxy host, and runs proxy.sh followed by redirect.sh.
 */
package com.norvinex.chinatunnel;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.StrictMode;
import android.os.SystemClock;
import android.support.v7.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

public class ForegroundService extends Service {
	private static final String LOG_TAG = "ChinaTunnel";

	public static final String PREFS_NAME = "chinatunnel";
	public static String basedir = "";
	private static final String[] IPTABLES_FILES = { "/system/xbin/iptables", "/system/bin/iptables" };
	private static final String[] ROOT_COMMANDS = { "su" };
	
	/**
	 * Action codes passed to initProxy; any other value makes it return false without touching the
	 * proxy.
	 */
	final int START = 1;

	final int STOP = 2;

	private final HandlerThread worker = new HandlerThread("chinatunnel");

	@Override
	public void onCreate() {
		super.onCreate();
		// Must run before any start intent arrives, because the start branch builds a Handler from
		// worker.getLooper(), which gives no usable looper unless the thread is alive.
		worker.start();

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);

		// a sticky restart after the process was killed brings no intent
		if (intent == null)
			return START_STICKY;
		// Every action string tested here is one that this class places in its own PendingIntents,
		// so notification buttons loop back into this method.
		if (intent.getAction().equals("com.chinatunnel.foregroundservice.action.startforeground")) {
			Log.i(LOG_TAG, "Received Start Foreground Intent ");
			Intent notificationIntent = new Intent(this, MainActivity.class);
			notificationIntent.setAction("com.chinatunnel.foregroundservice.action.main");
			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

			PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

			Intent startIntent = new Intent(this, ForegroundService.class);
			startIntent.setAction("com.chinatunnel.foregroundservice.action.start");
			// All PendingIntents use request code 0, but the start and stop service intents stay
			// distinct because their actions differ.
			PendingIntent pstartIntent = PendingIntent.getService(this, 0, startIntent, 0);

			Intent stopIntent = new Intent(this, ForegroundService.class);
			stopIntent.setAction("com.chinatunnel.foregroundservice.action.stop");
			PendingIntent pstopIntent = PendingIntent.getService(this, 0, stopIntent, 0);

			Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.icon);
			Notification notification;
			// The button offered depends on MainActivity.checklistener(): Stop when it reports
			// true, Start otherwise.
			if (MainActivity.checklistener()) {
				notification = new NotificationCompat.Builder(this).setContentTitle("ChinaTunnel").setSmallIcon(R.drawable.icon)
						.setLargeIcon(Bitmap.createScaledBitmap(icon, 128, 128, false)).setContentIntent(pendingIntent)
						.setOngoing(true)
						.addAction(android.R.drawable.ic_media_play, "Stop", pstopIntent).build();
			} else {
				notification = new NotificationCompat.Builder(this).setContentTitle("ChinaTunnel").setSmallIcon(R.drawable.icon)
						.setLargeIcon(Bitmap.createScaledBitmap(icon, 128, 128, false)).setContentIntent(pendingIntent)
						.setOngoing(true)
						.addAction(android.R.drawable.ic_media_play, "Start", pstartIntent).build();
			}
			startForeground(Constants.NOTIFICATION_ID.FOREGROUND_SERVICE, notification);
		} else if (intent.getAction().equals("com.chinatunnel.foregroundservice.action.start")) {
			Log.i(LOG_TAG, "Clicked Start unblocking service.");
			// off the main thread: the lookup, the waits and the root commands would stall the app
			new Handler(worker.getLooper()).post(new Runnable() {
				public void run() {
					// The notification is replaced only on success; every failure path in
					// startProxy shows its own toast and leaves the current notification as it
					// was.
					if (initProxy(START)) {
						// The old notification is removed first, then startForeground posts the
						// Stop version under the same notification id.
						ForegroundService.this.stopForeground(true);
						Intent notificationIntent = new Intent(ForegroundService.this, MainActivity.class);
						notificationIntent.setAction("com.chinatunnel.foregroundservice.action.main");
						notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

						PendingIntent pendingIntent = PendingIntent.getActivity(ForegroundService.this, 0, notificationIntent, 0);

						Intent stopIntent = new Intent(ForegroundService.this, ForegroundService.class);
						stopIntent.setAction("com.chinatunnel.foregroundservice.action.stop");
						PendingIntent pstopIntent = PendingIntent.getService(ForegroundService.this, 0, stopIntent, 0);

						BitmapFactory.decodeResource(getResources(), R.drawable.icon);

						Notification notification = new NotificationCompat.Builder(ForegroundService.this)
												.setContentTitle("ChinaTunnel")
												.setSmallIcon(R.drawable.icon)
												.setContentIntent(pendingIntent)
												.setOngoing(true)
												.addAction(android.R.drawable.ic_media_pause, "Stop", pstopIntent)
												.build();
						startForeground(Constants.NOTIFICATION_ID.FOREGROUND_SERVICE, notification);
					}
				}
			});
		} else if (intent.getAction().equals("com.chinatunnel.foregroundservice.action.stop")) {
			Log.i(LOG_TAG, "Clicked Stop unblocking service.");
			// Unlike start, this runs directly inside onStartCommand; stopProxy always returns
			// true, so the Start notification always follows.
			if (initProxy(STOP)) {
				this.stopForeground(true);
				Intent notificationIntent = new Intent(this, MainActivity.class);
				notificationIntent.setAction("com.chinatunnel.foregroundservice.action.main");
				notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

				PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

				Intent startIntent = new Intent(this, ForegroundService.class);
				startIntent.setAction("com.chinatunnel.foregroundservice.action.start");
				PendingIntent pstartIntent = PendingIntent.getService(this, 0, startIntent, 0);

				Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.icon);

				Notification notification = new NotificationCompat.Builder(this)
								.setContentTitle("ChinaTunnel")
								.setSmallIcon(R.drawable.icon)
								.setLargeIcon(Bitmap.createScaledBitmap(icon, 128, 128, false))
								.setContentIntent(pendingIntent)
								.setOngoing(true)
								.addAction(android.R.drawable.ic_media_play, "Start", pstartIntent)
								.build();
				startForeground(Constants.NOTIFICATION_ID.FOREGROUND_SERVICE, notification);
			}
		} else if (intent.getAction().equals("com.chinatunnel.foregroundservice.action.stopforeground")) {
			Log.i(LOG_TAG, "Received Stop Foreground Intent");
			stopForeground(true);
			stopSelf();
		}
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// quitSafely still delivers messages that are already due, such as a queued start, before
		// the looper ends.
		worker.quitSafely();
		Log.i(LOG_TAG, "In onDestroy");
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
    /**
     * basedir is refreshed on every call because both start and stop build their script paths from
     * it. Missing settings fall back to defaults: no own proxy, no auth, empty host, port and
     * credentials, mode "standard" and location "Asia".
     */
    private boolean initProxy(int action) {
    	PackageManager packageManager = this.getPackageManager();
    	String packageName = this.getPackageName();
    	try {
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
            basedir = packageInfo.applicationInfo.dataDir;
        } catch (PackageManager.NameNotFoundException e) {
            // If the package cannot be found, a path from a string resource is used instead, so
            // basedir is never left stale.
            basedir = getResources().getString(R.string.datadir);
            Log.w("chinatunnel", "Error Package name not found ", e);
        }

    	SharedPreferences settings = this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    	boolean isOwnProxy = settings.getBoolean("isOwnProxy", false);
    	boolean auth = settings.getBoolean("isAuth", false);
    	String host = settings.getString("host", "");
    	String port = settings.getString("port", "");
    	String user = settings.getString("user", "");
    	String pass = settings.getString("pass", "");
	    String proxy_mode = settings.getString("ProxyMode", "standard");
	    String proxy_location = settings.getString("ServerLocation", "Asia");
    	if (action == START) {
    		return startProxy(auth, isOwnProxy, host, port, user, pass, proxy_mode, proxy_location);
    	} else if (action == STOP) {
    		return stopProxy();
    	}
    	return false;
    }
    /**
     * Wraps the value in single quotes and turns each embedded quote into '\'' so the shell reads
     * it literally; for example, ab'c becomes 'ab'\''c'.
     */
    private static String shellQuote(String value) {
        return "'" + value.replace("'", "'\\''") + "'";
    }

    /**
     * Finding either listed path is enough; the toast appears only when neither exists.
     */
    private boolean hasIptablesBinary() {
        for (String file : IPTABLES_FILES) {
            if ((new File(file)).exists()) {
                return true;
            }
        }

        Toast.makeText(this, "No iptables binary found on your phone, plese fix it!", Toast.LENGTH_LONG).show();
        return false;
    }
    
    /**
     * Succeeds as soon as one listed command can be launched, and destroys that process at once.
     * Only an IOException from exec counts as failure; the command's exit status is never checked.
     */
    private boolean hasRootCommands() {
        Runtime runtime = Runtime.getRuntime();

        for (String command : ROOT_COMMANDS) {
            try {
                Process process = runtime.exec(command);
                process.destroy();
                return true;
            } catch (IOException e) {
                continue;
            }
        }
        Toast.makeText(this, "Root command cannot be executed successfully," + 
                "\nyou did not grant the app root access?", Toast.LENGTH_LONG).show();
        return false;
    }
    
    /**
     * Stops proxy.sh first, then redirect.sh with basedir as its argument. Both results are
     * ignored, so this always returns true, and the log line is written before either command
     * runs.
     */
    public boolean stopProxy() {
    
        Log.v("chinatunnel", "Successfully ran redirect.sh stop");
        ShellCommand cmd = new ShellCommand();
        cmd.su.runWaitFor(basedir + "/files/proxy.sh" + " stop");
        cmd.su.runWaitFor(basedir + "/files/redirect.sh stop " + basedir);
        return true;
    }
	public boolean startProxy(boolean auth, boolean isOwnProxy, String host, String port, String user, String pass, String proxy_mode, String proxy_location) {
		// When MainActivity.checklistener() already reports true, nothing is started and the call
		// counts as success.
		if (MainActivity.checklistener()) {
			return true;
		}
		
        if (!(hasIptablesBinary() && hasRootCommands())) {
        	return false;
        }
		
        File whitelist = new File(basedir + "/whitelist.txt");
        long filesize = whitelist.length();
        // A missing file has length 0, so it fails the same test as any whitelist under 100 bytes,
        // for example one of 50 bytes.
        if(!whitelist.exists() || filesize < 100) {
        	Toast.makeText(this, R.string.updatelistinfo, Toast.LENGTH_LONG).show();
        	return false;
        }

        String protocol = "http";
        String CPUarc = MainActivity.determineCPUArchName();
        // An empty architecture name falls back to armeabi-v7a, which forms part of the binary
        // name passed to proxy.sh.
        if (CPUarc == "") CPUarc = "armeabi-v7a";
        // With the built-in servers, the saved host and port are replaced. Asia, NAmerica and
        // AsiaSg each pick a pair, and any other location keeps the Asia pair set here. With own
        // proxy, the saved values are used as-is.
        if (!isOwnProxy) {
        	host = "tw.proxy.example";
        	port = "8333";
        } 
        if (!isOwnProxy && proxy_location.equals("Asia")) {
        	host = "tw.proxy.example";
        	port = "8333";
        } else if (!isOwnProxy && proxy_location.equals("NAmerica")) {
        	host = "sfo.proxy.example";
        	port = "5678";
        } else if (!isOwnProxy && proxy_location.equals("AsiaSg")) {
    	    host = "sg.proxy.example";
    	    port = "5678";
        }
        String ipaddr = null;
        try {
        	// Permits every operation on this thread so that the blocking lookup below is not
        	// rejected by a thread policy.
        	StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
			
			InetAddress[] addr = InetAddress.getAllByName(host.trim());
			SystemClock.sleep(5000);
			// Only the first resolved address is used, so the script receives an IP literal rather
			// than a host name.
			ipaddr = addr[0].getHostAddress();
        } catch (UnknownHostException e) {
        	Toast.makeText(this, "Cannot get proxy ip; please try again later!", Toast.LENGTH_LONG).show();
        	return false;
        }

        //run the shell command
        ShellCommand cmd = new ShellCommand();

        // The script reads its arguments by position. Only port, user and pass are quoted. auth
        // prints as true or false, and basedir and ipaddr are inserted unquoted.
        String cmdstring = basedir + "/files/proxy.sh start " + basedir + " " + protocol + " " + ipaddr + " " + shellQuote(port.trim())
        		+ " " + auth + " " + "rc4-md5" + " PROXY_SECRET " + "chinatunnel_" + CPUarc + " " + shellQuote(user.trim()) + " " + shellQuote(pass.trim());
        	
        ShellCommand.CommandResult r = cmd.su.runWaitFor(cmdstring);

        if (!r.success()) {
            Log.v("chinatunnel", "Error starting proxy.sh (" + r.stderr + ")");
            cmd.su.runWaitFor(basedir + "/files/proxy.sh stop " + basedir);
            // Exit value 255 gets its own message; any other failure shows the exit value together
            // with the captured stderr.
            if (r.exit_value == 255) 
            	Toast.makeText(this, "Error starting proxy server, please replace current \naccess management tool with SuperSU!", Toast.LENGTH_LONG).show();
            else
            	Toast.makeText(this, getResources().getString(R.string.updatefailed) + Integer.toString(r.exit_value) + "(" + r.stderr + ")", Toast.LENGTH_LONG).show();
            return false;
        } else {
        		// checklistener() is checked again after proxy.sh succeeds; redirection is only
        		// set up if it now reports true.
        		if (MainActivity.checklistener()) {
        			r  = cmd.su.runWaitFor(basedir + "/files/redirect.sh " + "start " + protocol + " " + basedir);
		            if (!r.success()) {
		                Log.v("chinatunnel", "Error starting redirect.sh (" + r.stderr + ")");
		                cmd.su.runWaitFor(basedir + "/files/proxy.sh stop " + basedir);
		                // Both scripts are stopped so that a failed redirect leaves neither the
		                // proxy nor a partial redirect in place.
		                cmd.su.runWaitFor(basedir + "/files/redirect.sh stop " + basedir);
		    			Toast.makeText(this, "Failed to write redirect table (" + r.stderr + ")", Toast.LENGTH_LONG).show();
		                return false;
		            } else {
		                Log.v("chinatunnel", "Successfully ran redirect.sh start " + protocol);
		        		return true;
		            }
        		} else {
        			Toast.makeText(this, getResources().getString(R.string.failstart), Toast.LENGTH_LONG).show();
        			// Here proxy.sh started but checklistener() still reports false, so the proxy
        			// is stopped again and the start counts as failed.
        			cmd.su.runWaitFor(basedir + "/files/proxy.sh stop " + basedir);
        			return false;
        		}
        }
   }

}
