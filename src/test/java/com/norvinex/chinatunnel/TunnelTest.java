/*
 * Robolectric tests of starting and stopping the tunnel from MainActivity's switch and back key,
 * with a real tunnel program on port 8443 forwarding to a local server socket set as the own
 * proxy. setUp resets any earlier tunnel, writes the test whitelist and fills in the own-proxy
 * fields; tearDown resets again. Checks read Tunnel.listening, the redirect rules file,
 * preferences, toasts and dialogs. Two tests make the start fail, one by deleting the proxy
 * program and one by turning the rules path into a directory; another runs RuntimeExecutor on
 * output larger than a pipe holds.
 */
package com.norvinex.chinatunnel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.StandardProtocolFamily;
import java.nio.channels.ServerSocketChannel;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

// Start and stop the tunnel from the main screen, and exit with the back key.
@RunWith(RobolectricTestRunner.class)
public class TunnelTest {
	private ServerSocket proxy;
	private MainActivity activity;

	@Before
	public void setUp() throws Exception {
		Tunnel.reset();
		// Port 0 picks a free port, which becomes the own proxy's port.
		proxy = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
		activity = Robolectric.setupActivity(MainActivity.class);
		Tunnel.writeWhitelist(MainActivity.basedir);
		Tunnel.ownProxy(activity, proxy.getLocalPort());
	}

	@After
	public void tearDown() throws Exception {
		proxy.close();
		Tunnel.reset();
	}

	@Test
	public void switchStartsAndStopsTheTunnel() throws Exception {
		MainActivity.barswitch.setChecked(true);

		// checklistener is the activity's own test for a listener on 8443.
		assertTrue(MainActivity.checklistener());
		Tunnel.assertForwards(proxy);
		String rules = Tunnel.rules();
		// Only the three entries flagged 1 get a DNAT rule to port 8443; the one flagged 0 has no
		// rule.
		for (String ip : new String[] { "203.0.113.10", "203.0.113.11", "203.0.113.13" })
			assertTrue(rules, rules.contains("-t nat -A OUTPUT -p tcp -d " + ip + " -j DNAT --to-destination 127.0.0.1:8443"));
		assertFalse(rules.contains("203.0.113.12"));
		SharedPreferences prefs = Tunnel.prefs(activity);
		assertTrue(prefs.getBoolean("isOwnProxy", false));
		// The start saved the own proxy settings, the port as a string.
		assertEquals(Integer.toString(proxy.getLocalPort()), prefs.getString("port", ""));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(activity.getString(R.string.runninginfo), shadowOf(dialog).getMessage().toString());

		// Unchecking stops the tunnel synchronously and clears the rules.
		MainActivity.barswitch.setChecked(false);
		assertFalse(Tunnel.listening());
		assertEquals("", Tunnel.rules().trim());

		// what root runs can be changed by the app alone
		for (File f : new File(MainActivity.basedir, "files").listFiles()) {
			// Each file under basedir/files must lack group and others write permission.
			Set<PosixFilePermission> mode = Files.getPosixFilePermissions(f.toPath());
			assertFalse(f + " " + mode, mode.contains(PosixFilePermission.GROUP_WRITE) || mode.contains(PosixFilePermission.OTHERS_WRITE));
		}
	}

	@Test
	public void runningTunnelIsFoundAmongManyConnections() throws Exception {
		MainActivity.barswitch.setChecked(true);
		// enough IPv4 sockets that /proc/net/tcp outgrows a pipe's buffer
		List<ServerSocketChannel> sockets = new ArrayList<>();
		try {
			// Each of the 600 bound sockets adds a line to /proc/net/tcp.
			for (int i = 0; i < 600; i++)
				sockets.add(ServerSocketChannel.open(StandardProtocolFamily.INET).bind(new InetSocketAddress("127.0.0.1", 0)));
			// off the test's thread, so that a hang fails the test
			assertTrue(CompletableFuture.supplyAsync(MainActivity::checklistener).get(20, TimeUnit.SECONDS));
		} finally {
			// Closed in finally, so a failed check still frees the 600 ports.
			for (ServerSocketChannel socket : sockets)
				socket.close();
		}
	}

	@Test(timeout = 30000)
	public void shellCommandOutputLongerThanAPipeHoldsIsReturned() throws Exception {
		File script = File.createTempFile("long", ".sh");
		// seq 20000 prints 20000 lines, 108894 bytes, well over the usual 64 KiB pipe capacity, so
		// output has to be read while the process runs.
		Files.write(script.toPath(), "seq 20000\n".getBytes());
		// the default timeout, which waits without limit
		String output = new RuntimeExecutor().execute(script.getPath(), "sh", null);

		assertEquals(Integer.valueOf(0), RuntimeExecutor.exit_value);
		// The text ends with 20000 and no newline, so execute drops the output's final newline.
		assertTrue(output.endsWith("\n19999\n20000"));
	}

	@Test
	public void failedProxyStartSaysWhyAndStartsNothing() throws Exception {
		// Deleting the program built for this CPU makes the start fail; the toast carries exit
		// code 1 and the shell's not-found message.
		new File(MainActivity.basedir, "files/chinatunnel_" + MainActivity.determineCPUArchName()).delete();
		MainActivity.barswitch.setChecked(true);

		String toast = ShadowToast.getTextOfLatestToast();
		assertTrue(toast, toast.startsWith(activity.getString(R.string.failstart) + " with error info:1("));
		assertTrue(toast, toast.contains("not found"));
		assertFalse(Tunnel.listening());
		assertFalse(MainActivity.barswitch.isChecked());
	}

	@Test
	public void failedRedirectSaysWhyAndStopsTheProgram() throws Exception {
		// A directory at the rules path makes writing the rules fail with exit code 1; the program
		// already started is stopped and the switch unchecked.
		new File(Tunnel.RULES).mkdir();
		MainActivity.barswitch.setChecked(true);

		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error writing redirect table with exit code:1"));
		assertFalse(Tunnel.listening());
		assertFalse(MainActivity.barswitch.isChecked());
	}

	@Test
	public void secondBackPressStopsTheTunnelAndExits() throws Exception {
		MainActivity.barswitch.setChecked(true);
		assertTrue(MainActivity.checklistener());

		// The first back press only warns with the backinfo toast.
		activity.onBackPressed();
		assertEquals(activity.getString(R.string.backinfo), ShadowToast.getTextOfLatestToast());
		SecurityManager previous = System.getSecurityManager();
		// The replacement SecurityManager permits everything but turns System.exit into an
		// exception carrying the status, so the test survives the exit and can check it; finally
		// restores the earlier manager.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		String exit = null;
		try {
			activity.onBackPressed();
		} catch (SecurityException e) {
			exit = e.getMessage();
		} finally {
			System.setSecurityManager(previous);
		}
		// The second press exited with status 0 and left the tunnel stopped, the rules cleared and
		// isdisabled saved.
		assertEquals("exit 0", exit);
		assertFalse(Tunnel.listening());
		assertEquals("", Tunnel.rules().trim());
		assertTrue(Tunnel.prefs(activity).getBoolean("isdisabled", false));
	}
}
