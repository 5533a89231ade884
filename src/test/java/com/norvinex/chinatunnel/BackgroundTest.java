/*
 * Robolectric tests of the tunnel outside the main screen: the ForegroundService notification
 * whose first action toggles between Start and Stop, BootComplete leading to a tunnel only when
 * auto start is saved, and AutoStartUp stopping everything when the task is removed. Each test
 * resets the tunnel before and after, and a server socket on port 8333 plays the Asia server.
 * Results are read from what listens on port 8443, the redirect rules file and the saved
 * preferences, with Tunnel.await idling the main looper while work runs off the main thread.
 */
package com.norvinex.chinatunnel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;

import com.norvinex.chinatunnel.server.FileServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;

// The background notification, the start after boot, the swipe-away stop.
@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {
	// the services' Asia server, tw.proxy.example:8333, which stubs/hosts points at this machine
	private ServerSocket proxy;
	private Application app;

	@Before
	public void setUp() throws Exception {
		// Kills any tunnel an earlier test left and deletes the rules, so listening() starts out
		// false.
		Tunnel.reset();
		// Bound before any service starts, so a tunnel toward the Asia server has something to
		// connect to; tests with their own proxy leave it unused.
		proxy = new ServerSocket(8333, 5, InetAddress.getByName("127.0.0.1"));
		app = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() throws Exception {
		proxy.close();
		Tunnel.reset();
	}

	/**
	 * The first action's title is read as the current toggle state, Start or Stop.
	 */
	private static String action(Notification n) {
		return n.actions[0].title.toString();
	}

	/**
	 * The intent saved in the first action's PendingIntent; handing it to onStartCommand acts as
	 * the user's tap.
	 */
	private Intent tap(Notification n) {
		return shadowOf(n.actions[0].actionIntent).getSavedIntent();
	}

	// a proxy of the user's own, saved as the screen saves it, with the location left at Asia
	private ServerSocket ownProxy() throws Exception {
		// Port 0 lets the system pick a free port; the 5000 ms accept timeout keeps assertForwards
		// from waiting forever if nothing is forwarded.
		ServerSocket own = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
		own.setSoTimeout(5000);
		// commit() writes synchronously, so the settings are in place before the activity or
		// service reads them.
		Tunnel.prefs(app).edit().putBoolean("isOwnProxy", true).putString("host", "127.0.0.1")
				.putString("port", Integer.toString(own.getLocalPort())).commit();
		return own;
	}

	@Test
	public void notificationStartsAndStopsTheTunnelWhileInBackground() throws Exception {
		ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class).setup();
		Tunnel.writeWhitelist(MainActivity.basedir);
		ServerSocket own = ownProxy();
		// Clearing the list leaves the service intent that pausing and stopping the activity
		// produces as the next started service.
		shadowOf(app).clearStartedServices();
		activity.pause().stop();
		// startCommand(0, 1) runs onCreate and then onStartCommand with that intent; the first
		// notification offers Start.
		ForegroundService service = Robolectric.buildService(ForegroundService.class, shadowOf(app).getNextStartedService()).create()
				.startCommand(0, 1).get();
		assertEquals("Start", action(shadowOf(service).getLastForegroundNotification()));

		// Right after the tap the action still reads Start, since the start finishes off the main
		// thread and only then reposts the notification with Stop.
		service.onStartCommand(tap(shadowOf(service).getLastForegroundNotification()), 0, 2);
		assertEquals("Start", action(shadowOf(service).getLastForegroundNotification()));
		// the start takes the notification away and puts it back with Stop
		Tunnel.await(() -> shadowOf(service).getLastForegroundNotification() != null
				&& action(shadowOf(service).getLastForegroundNotification()).equals("Stop"));
		assertTrue(Tunnel.listening());
		Tunnel.assertForwards(own);
		own.close();
		// A running tunnel has written redirect rules.
		assertNotEquals("", Tunnel.rules());

		// Tapping Stop acts at once: nothing listens, the rules are empty and the action reads
		// Start again.
		service.onStartCommand(tap(shadowOf(service).getLastForegroundNotification()), 0, 3);
		assertFalse(Tunnel.listening());
		assertEquals("", Tunnel.rules().trim());
		assertEquals("Start", action(shadowOf(service).getLastForegroundNotification()));

		// Back in the foreground the activity starts the service again, and that intent makes it
		// take its notification away, leaving none posted.
		activity.restart().resume();
		service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 4);
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(0, shadowOf(notifications).getAllNotifications().size());

		// the system restarts the sticky service with no intent
		assertEquals(Service.START_STICKY, Robolectric.buildService(ForegroundService.class).create().get().onStartCommand(null, 0, 1));
	}

	@Test
	public void bootStartsTheTunnelOnlyWithAutoStart() throws Exception {
		Robolectric.setupActivity(MainActivity.class);
		Tunnel.writeWhitelist(MainActivity.basedir);
		Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);

		// With auto start off, building AutoStartUp from whatever the boot started brings up no
		// tunnel, and isdisabled stays true.
		Tunnel.prefs(app).edit().putBoolean("isAutoStart", false).putBoolean("isdisabled", true).commit();
		shadowOf(app).clearStartedServices();
		new BootComplete().onReceive(app, boot);
		Robolectric.buildService(AutoStartUp.class, shadowOf(app).getNextStartedService()).create();
		assertFalse(Tunnel.listening());
		assertTrue(Tunnel.prefs(app).getBoolean("isdisabled", false));

		File whitelist = new File(MainActivity.basedir, "whitelist.txt");
		// Backdates the whitelist by two days (2*24*3600*1000 = 172800000 ms), so the boot start
		// also fetches a new list from the served site.
		whitelist.setLastModified(System.currentTimeMillis() - 2 * 24 * 3600 * 1000L);
		Tunnel.prefs(app).edit().putBoolean("isAutoStart", true).commit();
		// The try-with-resources closes the file server when the test ends, whatever its outcome.
		try (FileServer server = WhitelistTest.serve(Files.createTempDirectory("site"), WhitelistTest.LIST, "1.9.0")) {
			new BootComplete().onReceive(app, boot);
			// The boot itself clears isdisabled and starts AutoStartUp; the tunnel comes up later,
			// once the runninginfo2 toast shows.
			assertFalse(Tunnel.prefs(app).getBoolean("isdisabled", true));
			Intent started = shadowOf(app).getNextStartedService();
			assertEquals(AutoStartUp.class.getName(), started.getComponent().getClassName());
			Robolectric.buildService(AutoStartUp.class, started).create();
			assertFalse(Tunnel.listening());
			Tunnel.await(() -> app.getString(R.string.runninginfo2).equals(ShadowToast.getTextOfLatestToast()));

			assertTrue(Tunnel.listening());
			// With no own proxy saved, connections are forwarded to the port 8333 socket, and an
			// address flagged 1 in the old list is redirected.
			Tunnel.assertForwards(proxy);
			assertTrue(Tunnel.rules().contains("-d 203.0.113.10 "));
			// The fetched list replaces the old whitelist, with the served list's first entry now
			// at the top of the file.
			Tunnel.await(() -> new String(Files.readAllBytes(whitelist.toPath())).contains("203.0.113.20"));
			assertTrue(new String(Files.readAllBytes(whitelist.toPath())).startsWith("1;203.0.113.20;a.example\n"));
		}
	}

	@Test
	public void bootStartUsesTheSavedOwnProxy() throws Exception {
		Robolectric.setupActivity(MainActivity.class);
		Tunnel.writeWhitelist(MainActivity.basedir);
		Tunnel.prefs(app).edit().putBoolean("isAutoStart", true).commit();
		try (ServerSocket own = ownProxy()) {
			// Creating AutoStartUp with no intent is enough to start the tunnel when auto start is
			// saved, and it forwards to the saved own proxy.
			Robolectric.buildService(AutoStartUp.class).create();
			Tunnel.await(() -> app.getString(R.string.runninginfo2).equals(ShadowToast.getTextOfLatestToast()));
			Tunnel.assertForwards(own);
		}
	}

	@Test
	public void swipingTheAppAwayStopsTheTunnel() throws Exception {
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		Tunnel.writeWhitelist(MainActivity.basedir);
		Tunnel.ownProxy(activity, proxy.getLocalPort());
		// Checking the switch starts the tunnel on the main thread, so it listens without waiting.
		MainActivity.barswitch.setChecked(true);
		assertTrue(Tunnel.listening());

		// onTaskRemoved stops the tunnel, empties the rules and saves isdisabled as true.
		Robolectric.buildService(AutoStartUp.class).create().get().onTaskRemoved(null);
		assertFalse(Tunnel.listening());
		assertEquals("", Tunnel.rules().trim());
		assertTrue(Tunnel.prefs(app).getBoolean("isdisabled", false));
	}
}
