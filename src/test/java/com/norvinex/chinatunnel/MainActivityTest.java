/*
 * Robolectric tests of MainActivity's screen: a launch reaches RESUMED, restores saved preferences
 * into its widgets, saves each change at once, shows the own-proxy and login sections by their
 * checkboxes, refuses to start with an empty field, and uses image buttons in TV mode. The last
 * test checks that the ad banner is requested only when the Play Services package is installed,
 * otherwise a toast asks for it. Most tests build the activity through launch(), from a launcher
 * intent run to resume, with any settings written through Tunnel.prefs beforehand.
 */
package com.norvinex.chinatunnel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

// The main and TV screens, saved settings, own proxy fields, the ad banner.
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * Same intent a launcher sends; setup() carries the activity through create, start and resume.
	 */
	private static MainActivity launch() {
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
	}

	private static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	@Test
	public void launchReachesResumedWithMainLayout() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
		// The lifecycle monitor records the stage Robolectric reached, so RESUMED shows setup
		// finished without an exception.
		assertEquals(Stage.RESUMED, ActivityLifecycleMonitorRegistry.getInstance().getLifecycleStageOf(controller.get()));
		assertTrue(controller.get().findViewById(R.id.tvhelp) instanceof TextView);
	}

	@Test
	public void mainScreenRestoresSavedSettings() {
		// Committed before launch so onCreate finds these values; ServerLocation AsiaSg should
		// leave btnAsiaSg checked.
		Tunnel.prefs(context()).edit().putBoolean("isAutoStart", true).putBoolean("isOwnProxy", true).putString("host", "proxy.example")
				.putString("port", "3128").putBoolean("isAuth", true).putString("user", "ann").putString("pass", "secret")
				.putString("ServerLocation", "AsiaSg").commit();
		MainActivity a = launch();

		assertTrue(((CheckBox) a.findViewById(R.id.isAutoStart)).isChecked());
		assertFalse(((CheckBox) a.findViewById(R.id.isTVmode)).isChecked());
		assertTrue(((RadioButton) a.findViewById(R.id.btnAsiaSg)).isChecked());
		assertEquals("proxy.example", ((EditText) a.findViewById(R.id.proxyhost)).getText().toString());
		assertEquals("3128", ((EditText) a.findViewById(R.id.proxyport)).getText().toString());
		assertEquals("ann", ((EditText) a.findViewById(R.id.username)).getText().toString());
		assertEquals("secret", ((EditText) a.findViewById(R.id.password)).getText().toString());
		assertEquals(View.VISIBLE, a.findViewById(R.id.layauthorization).getVisibility());
		// with login on and no tunnel running, the login can be typed in
		assertTrue(a.findViewById(R.id.username).isEnabled());
		assertTrue(a.findViewById(R.id.password).isEnabled());
		// The help text carries the installed version name, 1.9.0.
		assertTrue(((TextView) a.findViewById(R.id.tvhelp)).getText().toString().contains("ChinaTunnel 1.9.0 "));
	}

	@Test
	public void tvScreenHasImageButtonsWithFocusImages() throws Exception {
		// No tunnel left over, so the start button below goes through a fresh start.
		Tunnel.reset();
		Tunnel.prefs(context()).edit().putBoolean("isTVmode", true).commit();
		MainActivity a = launch();
		ImageButton start = a.findViewById(R.id.imgbtnStart);
		ImageButton update = a.findViewById(R.id.imgbtnupdate);

		// The focus listener swaps the image and stores its drawable id in the tag, which is what
		// the test can compare.
		start.getOnFocusChangeListener().onFocusChange(start, true);
		assertEquals(R.drawable.startfocused, start.getTag());
		start.getOnFocusChangeListener().onFocusChange(start, false);
		assertEquals(R.drawable.start, start.getTag());
		update.getOnFocusChangeListener().onFocusChange(update, true);
		assertEquals(R.drawable.updateinfofocused, update.getTag());

		// the start button runs the start, which wants a whitelist first
		start.performClick();
		// With no whitelist written yet, the start stops at the updatelistinfo toast.
		assertEquals(a.getString(R.string.updatelistinfo), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void settingsAreSavedAsTheyChange() {
		MainActivity a = launch();
		((CheckBox) a.findViewById(R.id.isAutoStart)).performClick();
		((CheckBox) a.findViewById(R.id.isTVmode)).performClick();
		((RadioButton) a.findViewById(R.id.btnNAmerica)).performClick();

		// Each click saved its value with no separate save step.
		assertTrue(Tunnel.prefs(a).getBoolean("isAutoStart", false));
		assertTrue(Tunnel.prefs(a).getBoolean("isTVmode", false));
		assertEquals("NAmerica", Tunnel.prefs(a).getString("ServerLocation", ""));
		((RadioButton) a.findViewById(R.id.btnAsia)).performClick();
		// Picking another location overwrites ServerLocation again.
		assertEquals("Asia", Tunnel.prefs(a).getString("ServerLocation", ""));
	}

	@Test
	public void ownProxyAndLoginFieldsShowAndEmptyOnesStartNothing() throws Exception {
		Tunnel.reset();
		MainActivity a = launch();
		Tunnel.writeWhitelist(MainActivity.basedir);
		CheckBox own = a.findViewById(R.id.OwnProxyEnable);
		CheckBox auth = a.findViewById(R.id.isauth);
		// The own-proxy section starts INVISIBLE and follows OwnProxyEnable; the login section
		// follows isauth.
		assertEquals(View.INVISIBLE, a.findViewById(R.id.layownproxy).getVisibility());
		own.performClick();
		assertEquals(View.VISIBLE, a.findViewById(R.id.layownproxy).getVisibility());
		auth.performClick();
		assertEquals(View.VISIBLE, a.findViewById(R.id.layauthorization).getVisibility());

		// Each row holds host, port, user, password and the expected toast; a port of one space
		// counts as empty, like the blank host.
		String[][] cases = { { "", "3128", "ann", "secret", "Hostname/IP is empty" }, { "127.0.0.1", " ", "ann", "secret", "Port is NULL" },
				{ "127.0.0.1", "3128", "", "secret", "Auth is enabled but username is NULL" },
				{ "127.0.0.1", "3128", "ann", "", "Auth is enabled but password is NULL" } };
		int[] fields = { R.id.proxyhost, R.id.proxyport, R.id.username, R.id.password };
		for (String[] c : cases) {
			for (int i = 0; i < fields.length; i++)
				((EditText) a.findViewById(fields[i])).setText(c[i]);
			// Checking the switch runs the start checks, which reject the row with its toast,
			// uncheck the switch and leave nothing listening.
			MainActivity.barswitch.setChecked(true);
			assertEquals(c[4], ShadowToast.getTextOfLatestToast());
			assertFalse(MainActivity.barswitch.isChecked());
			assertFalse(Tunnel.listening());
		}

		// Unchecking hides each section again.
		auth.performClick();
		assertEquals(View.INVISIBLE, a.findViewById(R.id.layauthorization).getVisibility());
		own.performClick();
		assertEquals(View.INVISIBLE, a.findViewById(R.id.layownproxy).getVisibility());
	}

	@Test
	public void adBannerLoadsOnlyWithPlayServices() {
		// With no Play Services package installed, the launch shows the install toast and the Ads
		// log has no ad request.
		launch();
		assertEquals("please install the google play software!", ShadowToast.getTextOfLatestToast());
		assertFalse(ShadowLog.getLogsForTag("Ads").stream().anyMatch(l -> l.msg.equals("Starting ad request.")));

		PackageInfo gms = new PackageInfo();
		gms.packageName = "com.google.android.gms";
		// Installing a package with that name is all the check needs.
		shadowOf(context().getPackageManager()).installPackage(gms);
		// Clears the first launch's toast, so shownToastCount counts only the second launch.
		ShadowToast.reset();
		launch();
		assertEquals(0, ShadowToast.shownToastCount());
		assertTrue(ShadowLog.getLogsForTag("Ads").stream().anyMatch(l -> l.msg.equals("Starting ad request.")));
	}
}
