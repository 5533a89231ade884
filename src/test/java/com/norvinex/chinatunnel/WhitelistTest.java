/*
 * Robolectric tests of the whitelist update run from the menu, against a local FileServer whose
 * site holds a list file and an info file naming a version. serve builds that site, and awaitToast
 * idles the main looper until the update's toast appears. The tests check the rewritten whitelist,
 * that a failed download or a truncated list keeps the old one behind a red toast, and that only
 * an info version differing from the installed one is announced at the next start. LegacyToast
 * gives toasts a view, so the failure color can be read.
 */
package com.norvinex.chinatunnel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.widget.TextView;

import com.norvinex.chinatunnel.server.FileServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

// The whitelist update from the menu, and the new version notice.
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LegacyToast.class)
public class WhitelistTest {
	/**
	 * The path the update fetches from, relative to the site root.
	 */
	static final String LIST_PATH = "tunneluser/proxy/master/test/backup/new.list";
	private Path site;
	private FileServer server;

	/**
	 * As the expected whitelist shows, entries flagged 1 or 0 are kept with padding trimmed, while
	 * the blank line and the one-field line are dropped.
	 */
	static final String LIST = "1;203.0.113.20;a.example\n\n  1;203.0.113.21;b.example \t\nx\n1;203.0.113.22;c.example\n0;203.0.113.23;d.example\n";

	// serves a list (with a blank line, padding and a short line) and an info file naming a version
	static FileServer serve(Path site, String list, String version) throws Exception {
		Files.createDirectories(site.resolve(LIST_PATH).getParent());
		Files.write(site.resolve(LIST_PATH), list.getBytes());
		Files.write(site.resolve("index.html"), (version + "\n").getBytes());
		// Built on the site folder with a PKCS#12 key store; the caller closes it.
		return new FileServer(site, Paths.get("stubs/server/localhost.p12"));
	}

	// runs the main looper until the background update has shown its toast
	static void awaitToast() throws Exception {
		Tunnel.await(() -> ShadowToast.getLatestToast() != null);
	}

	@Before
	public void setUp() throws Exception {
		site = Files.createTempDirectory("site");
	}

	@After
	public void tearDown() {
		if (server != null)
			server.close();
	}

	@Test
	public void menuUpdateWritesTheWhitelist() throws Exception {
		server = serve(site, LIST, "1.9.0");
		MainActivity a = Robolectric.setupActivity(MainActivity.class);
		ShadowToast.reset();
		shadowOf(a).clickMenuItem(R.id.btnupdate);
		// The progress dialog shows while the download runs and is gone once the toast appears.
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof ProgressDialog && progress.isShowing());
		awaitToast();

		assertFalse(progress.isShowing());
		assertEquals(a.getString(R.string.updatelistsucceed), ShadowToast.getTextOfLatestToast());
		// After the fetched entries the file ends with one fixed entry flagged 1 that the update
		// adds.
		assertEquals("1;203.0.113.20;a.example\n1;203.0.113.21;b.example\n1;203.0.113.22;c.example\n0;203.0.113.23;d.example\n"
				+ "1;42.120.226.92;ip.taobao.com\n",
				new String(Files.readAllBytes(Paths.get(MainActivity.basedir, "whitelist.txt"))));
		// No list.txt is left in basedir afterwards.
		assertFalse(Files.exists(Paths.get(MainActivity.basedir, "list.txt")));
	}

	@Test
	public void updateWithServerDownOrATruncatedListKeepsTheOldWhitelist() throws Exception {
		MainActivity a = Robolectric.setupActivity(MainActivity.class);
		Tunnel.writeWhitelist(MainActivity.basedir);
		// With null no server runs, so the download fails; the second case serves a list cut off
		// inside a line.
		for (String list : new String[] { null, "1;203.0.113.20;a.exam" }) {
			if (list != null)
				server = serve(site, list, "1.9.0");
			ShadowToast.reset();
			shadowOf(a).clickMenuItem(R.id.btnupdate);
			awaitToast();

			assertEquals(a.getString(R.string.updatefailed), ShadowToast.getTextOfLatestToast());
			// The failure toast's message view is colored red.
			assertEquals(Color.RED, ((TextView) ShadowToast.getLatestToast().getView()).getCurrentTextColor());
			assertEquals(Tunnel.WHITELIST, new String(Files.readAllBytes(Paths.get(MainActivity.basedir, "whitelist.txt"))));
		}
	}

	@Test
	public void newerVersionInTheInfoFileIsAnnouncedAtTheNextStart() throws Exception {
		// Version 1.10.2 is newer than the installed 1.9.0; the notice waits for the next launch.
		server = serve(site, LIST, "1.10.2");
		MainActivity a = Robolectric.setupActivity(MainActivity.class);
		ShadowToast.reset();
		shadowOf(a).clickMenuItem(R.id.btnupdate);
		awaitToast();

		Robolectric.setupActivity(MainActivity.class);
		// The notice is updateapp with 1.8 replaced by the fetched version.
		assertEquals(a.getString(R.string.updateapp).replace("1.8", "1.10.2"), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void infoFileWithAPageOrTheInstalledVersionStartsWithoutNotice() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The installed version name becomes 1.10, so an info file of 1.10 equals it.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.10";
		// a captive portal's page, and a two-part version equal to the installed one
		for (String info : new String[] { "<html><body>Sign in</body></html>\n", "1.10\n" }) {
			// Written straight to the info file in the app's data dir, which the next launch
			// reads.
			Files.write(Paths.get(app.getApplicationInfo().dataDir, "info"), info.getBytes());
			ShadowToast.reset();
			Robolectric.setupActivity(MainActivity.class);
			// the ad check's toast comes first, and no notice follows it
			assertEquals("please install the google play software!", ShadowToast.getTextOfLatestToast());
		}
	}
}
