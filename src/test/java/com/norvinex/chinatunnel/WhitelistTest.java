package com.norvinex.chinatunnel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.Looper;
import android.widget.TextView;

import com.norvinex.chinatunnel.server.FileServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

// Jobs 7 and 8: the whitelist update from the menu, and the new version notice.
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LegacyToast.class)
public class WhitelistTest {
	static final String LIST_PATH = "tunneluser/proxy/master/test/backup/new.list";
	private Path site;
	private FileServer server;

	// serves a list with a blank line, padding and a short line, and an info file naming a version
	static FileServer serve(Path site, String version) throws Exception {
		Files.createDirectories(site.resolve(LIST_PATH).getParent());
		Files.write(site.resolve(LIST_PATH), "1;203.0.113.20;a.example\n\n  1;203.0.113.21;b.example \t\nx\n".getBytes());
		Files.write(site.resolve("index.html"), (version + "\n").getBytes());
		return new FileServer(site, Paths.get("stubs/server/localhost.p12"));
	}

	// runs the main looper until the background update has shown its toast
	static void awaitToast() throws InterruptedException {
		for (int i = 0; i < 150 && ShadowToast.getLatestToast() == null; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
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
		server = serve(site, "1.9.0");
		MainActivity a = Robolectric.setupActivity(MainActivity.class);
		ShadowToast.reset();
		shadowOf(a).clickMenuItem(R.id.btnupdate);
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof ProgressDialog && progress.isShowing());
		awaitToast();

		assertFalse(progress.isShowing());
		assertEquals(a.getString(R.string.updatelistsucceed), ShadowToast.getTextOfLatestToast());
		assertEquals("1;203.0.113.20;a.example\n1;203.0.113.21;b.example\n1;42.120.226.92;ip.taobao.com\n",
				new String(Files.readAllBytes(Paths.get(MainActivity.basedir, "whitelist.txt"))));
		assertFalse(Files.exists(Paths.get(MainActivity.basedir, "list.txt")));
	}

	@Test
	public void updateWithServerDownKeepsTheOldWhitelist() throws Exception {
		MainActivity a = Robolectric.setupActivity(MainActivity.class);
		Tunnel.writeWhitelist(MainActivity.basedir);
		ShadowToast.reset();
		shadowOf(a).clickMenuItem(R.id.btnupdate);
		awaitToast();

		assertEquals(a.getString(R.string.updatefailed), ShadowToast.getTextOfLatestToast());
		assertEquals(Color.RED, ((TextView) ShadowToast.getLatestToast().getView()).getCurrentTextColor());
		assertEquals(Tunnel.WHITELIST, new String(Files.readAllBytes(Paths.get(MainActivity.basedir, "whitelist.txt"))));
	}

	@Test
	public void newerVersionInTheInfoFileIsAnnouncedAtTheNextStart() throws Exception {
		server = serve(site, "1.10.2");
		MainActivity a = Robolectric.setupActivity(MainActivity.class);
		ShadowToast.reset();
		shadowOf(a).clickMenuItem(R.id.btnupdate);
		awaitToast();

		Robolectric.setupActivity(MainActivity.class);
		assertEquals(a.getString(R.string.updateapp).replace("1.8", "1.10.2"), ShadowToast.getTextOfLatestToast());
	}
}
