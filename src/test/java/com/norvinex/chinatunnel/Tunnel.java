package com.norvinex.chinatunnel;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.Callable;

// Test helpers: the app's preferences, a whitelist, the iptables stand-in's rules, and cleanup.
final class Tunnel {
	static final String RULES = "/tmp/iptables-stub.rules";
	static final String WHITELIST = "1;203.0.113.10;a.example\n1;203.0.113.11;b.example\n0;203.0.113.12;c.example\n"
			+ "1;203.0.113.13;d.example\n";

	static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(MainActivity.PREFS_NAME, 0);
	}

	// fills in the screen's own proxy at 127.0.0.1:port
	static void ownProxy(MainActivity activity, int port) {
		((CheckBox) activity.findViewById(R.id.OwnProxyEnable)).setChecked(true);
		((EditText) activity.findViewById(R.id.proxyhost)).setText("127.0.0.1");
		((EditText) activity.findViewById(R.id.proxyport)).setText(Integer.toString(port));
	}

	static void writeWhitelist(String basedir) throws IOException {
		try (FileWriter w = new FileWriter(new File(basedir, "whitelist.txt"))) {
			w.write(WHITELIST);
		}
	}

	static String rules() throws IOException {
		File f = new File(RULES);
		return f.exists() ? new String(Files.readAllBytes(f.toPath())) : "";
	}

	// ends any tunnel program left listening on 127.0.0.1:8443 and clears the rules
	static void reset() throws Exception {
		new ProcessBuilder("sh", "-c", "pkill -f 'TCP4-LISTEN:8443'; rm -rf " + RULES).start().waitFor();
		Files.deleteIfExists(Paths.get(RULES));
		for (int i = 0; i < 50 && listening(); i++)
			Thread.sleep(100);
	}

	// runs the main looper until done, for work done off the main thread
	static void await(Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 150 && !done.call(); i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	// something listens on 127.0.0.1:8443 (MainActivity.checklistener also counts closed connections)
	static boolean listening() throws IOException {
		for (String line : Files.readAllLines(Paths.get("/proc/net/tcp")))
			if (line.contains("0100007F:20FB 00000000:0000 0A"))
				return true;
		return false;
	}

	// a connection to 127.0.0.1:8443 reaches the proxy; closed with a reset so that no TIME_WAIT
	// entry makes MainActivity.checklistener see a tunnel later
	static void assertForwards(ServerSocket proxy) throws IOException {
		Socket client = new Socket("127.0.0.1", 8443);
		client.setSoLinger(true, 0);
		try (Socket forwarded = proxy.accept()) {
			client.getOutputStream().write('x');
			assertEquals('x', forwarded.getInputStream().read());
		} finally {
			client.close();
		}
	}
}
