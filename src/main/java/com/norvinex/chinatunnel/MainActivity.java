/*
 * Runs a root-based proxy front end that starts and stops helper shell scripts, with a phone
 * layout and a TV layout chosen from saved preferences. onCreate sets basedir, copies scripts and
 * per-architecture binaries from assets, wires the widgets and restores saved choices; most
 * choices are written straight to the PREFS_NAME store. Starting from the toolbar switch or the TV
 * button goes through proxy(). proxy() checks for iptables and su, requires a whitelist, resolves
 * the host and launches proxy.sh through su, confirms a local listener with checklistener(), then
 * runs redirect.sh. setenabled() locks the settings while running, and ProgressTask rebuilds the
 * whitelist in the background. The static fields basedir, isPhone, isTVmode, barswitch and
 * barbutton are shared state between these steps, so basedir must be set in onCreate before any
 * script path is built.
 */
package com.norvinex.chinatunnel;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class MainActivity extends Activity {
	/**
	 * Package data directory set in onCreate; every script path is basedir + "/files/...", and the
	 * whitelist files live directly under it.
	 */
	public static String basedir = "";
	/**
	 * Counts back presses; reset only in onCreate, so the first press shows a hint and every later
	 * press stops the scripts and exits.
	 */
	public static int doubleBackToExitPressedOnce = 0;
	public static final String PREFS_NAME = "chinatunnel";
	/**
	 * Assigned in onCreateOptionsMenu; the menu is skipped in TV mode, so setenabled null-checks
	 * both this and barbutton.
	 */
	public static Switch barswitch;
	public static MenuItem barbutton;
	public static String proxy_mode;
	/**
	 * True when the screen size class is below LARGE; read by updatewhitelist to choose the fixed
	 * last entry written to the whitelist.
	 */
	private static boolean isPhone = false;
	/**
	 * Loaded once in onCreate; it picks the layout, suppresses the options menu and enables the
	 * image-button handling.
	 */
	private static boolean isTVmode = false;
	/**
	 * Probed in order by hasIptablesBinary; the first path that exists is enough.
	 */
	private static final String[] IPTABLES_FILES = { "/system/xbin/iptables", "/system/bin/iptables" };
	private static final String[] ROOT_COMMANDS = { "su" };
	/**
	 * Action codes for proxy(); any value other than STOP is handled as a start.
	 */
	public static final int START = 1;
	public static final int STOP = 2;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Mode 0 is MODE_PRIVATE; the listeners below reuse this named store, while setenabled
		// writes to the default preferences, which is a separate store.
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
		isTVmode = settings.getBoolean("isTVmode", false);
		// The checkbox only saves isTVmode, so a layout change takes effect the next time the
		// activity is created.
		if (!isTVmode)
			setContentView(R.layout.mainview);
		else
			setContentView(R.layout.tvview);

		doubleBackToExitPressedOnce = 0;
		// The mask keeps only the size-class bits; a normal phone yields SIZE_NORMAL (2), which is
		// below SIZE_LARGE (3), so isPhone becomes true.
		int screenSize = getBaseContext().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		isPhone = (screenSize < Configuration.SCREENLAYOUT_SIZE_LARGE);
		PackageManager packageManager = getPackageManager();
		String packageName = getPackageName();
		try {
			PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
			basedir = packageInfo.applicationInfo.dataDir;
		} catch (PackageManager.NameNotFoundException e) {
			// Falls back to a resource string so that basedir is never left empty for the script
			// paths.
			basedir = getResources().getString(R.string.datadir);
			Log.v("chinatunnel", "Error Package name not found ", e);
		}

		// get visibility and height value for layownproxy, set them to
		// disabled
		TableLayout layownproxy = (TableLayout) findViewById(R.id.layownproxy);
		// A zero height plus INVISIBLE collapses the panel; INVISIBLE alone would still reserve
		// its space. The checkbox listeners restore WRAP_CONTENT.
		ViewGroup.LayoutParams params = layownproxy.getLayoutParams();
		params.height = 0;
		layownproxy.setLayoutParams(params);
		layownproxy.setVisibility(android.view.View.INVISIBLE);

		TableLayout layauth = (TableLayout) findViewById(R.id.layauthorization);
		params = layauth.getLayoutParams();
		params.height = 0;
		layauth.setLayoutParams(params);
		layauth.setVisibility(android.view.View.INVISIBLE);

		GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
		int status = googleAPI.isGooglePlayServicesAvailable(this);
		// An ad is requested only when Play services report SUCCESS; otherwise the toast tells an
		// outdated install apart from a missing one.
		if (status != ConnectionResult.SUCCESS) {
			if(status == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED) {
				Toast.makeText(this, "please udpate your google play software!", Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(this, "please install the google play software!", Toast.LENGTH_SHORT).show();
			}
		} else {
			AdView mAdView = (AdView) findViewById(R.id.adView);
			AdRequest adRequest = new AdRequest.Builder().build();
			mAdView.loadAd(adRequest);
		}

		// Each asset is copied into the private files directory and made executable; proxy() later
		// chooses one binary by appending the CPU ABI to "chinatunnel_".
		copyfile("proxy.sh");
		copyfile("redirect.sh");
		copyfile("chinatunnel_arm64-v8a");
		copyfile("chinatunnel_armeabi");
		copyfile("chinatunnel_armeabi-v7a");
		copyfile("chinatunnel_mips");
		copyfile("chinatunnel_mips64");
		copyfile("chinatunnel_x86");
		copyfile("chinatunnel_x86_64");

		// register the listener for checkbox: enable own proxy, auth
		CheckBox isownproxy = (CheckBox) findViewById(R.id.OwnProxyEnable);
		// Only shows or hides the own-proxy panel and enables its fields; the values are saved
		// only after a successful start from the toolbar switch.
		isownproxy.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				TableLayout layownproxy = (TableLayout) findViewById(R.id.layownproxy);
				ViewGroup.LayoutParams params = layownproxy.getLayoutParams();
				if (isChecked) {
					layownproxy.setVisibility(android.view.View.VISIBLE);
					params.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
				} else {
					layownproxy.setVisibility(android.view.View.INVISIBLE);
					params.height = 0;
				}
				layownproxy.setLayoutParams(params);

				CheckBox isAuth = (CheckBox) findViewById(R.id.isauth);
				isAuth.setEnabled(isChecked);
				EditText host = (EditText) findViewById(R.id.proxyhost);
				host.setEnabled(isChecked);
				EditText port = (EditText) findViewById(R.id.proxyport);
				port.setEnabled(isChecked);
			}
		});
		CheckBox isauth = (CheckBox) findViewById(R.id.isauth);
		// Collapses or expands the credentials panel the same way and enables the username and
		// password fields to match the checkbox.
		isauth.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				LinearLayout layauth = (LinearLayout) findViewById(R.id.layauthorization);
				ViewGroup.LayoutParams params = layauth.getLayoutParams();
				if (isChecked) {
					layauth.setVisibility(android.view.View.VISIBLE);
					params.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
				} else {
					layauth.setVisibility(android.view.View.INVISIBLE);
					params.height = 0;
				}
				layauth.setLayoutParams(params);

				EditText username = (EditText) findViewById(R.id.username);
				username.setEnabled(isChecked);
				EditText password = (EditText) findViewById(R.id.password);
				password.setEnabled(isChecked);
			}
		});

		// add a listener for checkbox for autorun
		CheckBox isAutostart = (CheckBox) findViewById(R.id.isAutoStart);
		// commit() writes synchronously, so the flag is on disk before the listener returns.
		isAutostart.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
				SharedPreferences.Editor editor = settings.edit();
				editor.putBoolean("isAutoStart", isChecked);
				// Commit the edits!
				editor.commit();
			}
		});

		// add a listener for isTVmode
		CheckBox cbTVmode = (CheckBox) findViewById(R.id.isTVmode);
		cbTVmode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
				SharedPreferences.Editor editor = settings.edit();
				editor.putBoolean("isTVmode", isChecked);
				// Commit the edits!
				editor.commit();
			}
		});

		// add a listener for radiogroup
		RadioGroup rg = (RadioGroup) findViewById(R.id.radioproxylocation);
		// Maps the checked button to a stored location name; an unrecognised id stores an empty
		// string, and onCreate then checks no button on restore.
		rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				String proxy_location = "";
				if (checkedId == R.id.btnAsia)
					proxy_location = "Asia";
				else if (checkedId == R.id.btnNAmerica)
					proxy_location = "NAmerica";
				else if (checkedId == R.id.btnAsiaSg)
					proxy_location = "AsiaSg";

				SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
				SharedPreferences.Editor editor = settings.edit();
				editor.putString("ServerLocation", proxy_location);
				editor.commit();
			}
		});

		// pi supplies versionName for the help text and for the update check further down.
		PackageInfo pi = null;
		try {
			pi = getPackageManager().getPackageInfo(getPackageName(), 0);
		} catch (Exception e) {
		}

		// start help info 
		TextView tvhelp = (TextView) findViewById(R.id.tvhelp);
		// The placeholder "1.8" in the help resource is replaced with the installed version name.
		if (!isTVmode)
			tvhelp.setText(getResources().getString(R.string.helpinfo).replace("1.8", pi.versionName));
		else {
			ImageButton imgbtnStart = (ImageButton) findViewById(R.id.imgbtnStart);
			imgbtnStart.setOnClickListener(new ImageButton.OnClickListener() {
				public void onClick(View view) {
					// The tag is either a path string from the layout or an int drawable id set in
					// code. A start image, focused or not, means stopped, so the click starts; any
					// other tag stops. The path test comes first, so parseInt only runs on numeric
					// tags.
					String imgtag = ((ImageButton) findViewById(R.id.imgbtnStart)).getTag().toString();
					if (imgtag.equals("res/drawable/start.png") || Integer.parseInt(imgtag) == R.drawable.startfocused || Integer.parseInt(imgtag) == R.drawable.start) {
						Log.v("chinatunnel", "start chinatunnel now ..");
						// On success, lock the settings and offer to send the app to the
						// background; unlike the toolbar switch, this path does not save the
						// own-proxy fields.
						boolean isok = proxy(START);
						if (isok) {
							setenabled(true);
							AlertDialog.Builder alertDialog = new AlertDialog.Builder(MainActivity.this);
							alertDialog.setTitle("ChinaTunnel");
							alertDialog.setMessage(R.string.runninginfo);
							alertDialog.setIcon(R.drawable.icon);
							alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									MainActivity.this.moveTaskToBack(true);
								}
							});
							alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									dialog.cancel();
								}
							});
							// Showing Alert Message
							alertDialog.show();
						}
					} else {
						boolean isok = proxy(STOP);
						if (isok) {
							setenabled(false);
						}
					}
				}
			});

			// Keeps the focused and unfocused images in step with the running state; every focus
			// change calls checklistener, which first sleeps two seconds.
			imgbtnStart.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				public void onFocusChange(View view, boolean isFocus) {
					String imgtag = ((ImageButton) findViewById(R.id.imgbtnStart)).getTag().toString();
					boolean status = MainActivity.checklistener();
					if (isFocus) {
						if (!status) {
							((ImageButton) findViewById(R.id.imgbtnStart)).setImageResource(R.drawable.startfocused);
							((ImageButton) findViewById(R.id.imgbtnStart)).setTag(R.drawable.startfocused);
						} else {
							((ImageButton) findViewById(R.id.imgbtnStart)).setImageResource(R.drawable.stopfocused);
							((ImageButton) findViewById(R.id.imgbtnStart)).setTag(R.drawable.stopfocused);
						}
					} else {
						if (!status) {
							((ImageButton) findViewById(R.id.imgbtnStart)).setImageResource(R.drawable.start);
							((ImageButton) findViewById(R.id.imgbtnStart)).setTag(R.drawable.start);
						} else {
							((ImageButton) findViewById(R.id.imgbtnStart)).setImageResource(R.drawable.stop);
							((ImageButton) findViewById(R.id.imgbtnStart)).setTag(R.drawable.stop);
						}
					}
				}
			});

			ImageButton imgbtnupdate = (ImageButton) findViewById(R.id.imgbtnupdate);
			imgbtnupdate.setOnClickListener(new ImageButton.OnClickListener() {
				public void onClick(View view) {
					// ProgressTask runs the whitelist download and rebuild off the UI thread and
					// reports the result with a toast.
					new ProgressTask(MainActivity.this).execute();
				}
			});

			imgbtnupdate.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				public void onFocusChange(View view, boolean isFocus) {
					if (isFocus) {
						((ImageButton) findViewById(R.id.imgbtnupdate)).setImageResource(R.drawable.updateinfofocused);
						((ImageButton) findViewById(R.id.imgbtnupdate)).setTag(R.drawable.updateinfofocused);
					} else {
						((ImageButton) findViewById(R.id.imgbtnupdate)).setImageResource(R.drawable.updateinfo);
						((ImageButton) findViewById(R.id.imgbtnupdate)).setTag(R.drawable.updateinfo);
					}
				}
			});
		}

		// start to init some values
		isAutostart.setChecked(settings.getBoolean("isAutoStart", false));
		cbTVmode.setChecked(settings.getBoolean("isTVmode", false));

		// Host, port and credentials are restored only if own proxy was saved; checking the box
		// also fires its listener, which expands the panel.
		boolean isOwnProxy = settings.getBoolean("isOwnProxy", false);
		if (isOwnProxy) {
			CheckBox ownproxy = (CheckBox) findViewById(R.id.OwnProxyEnable);
			ownproxy.setChecked(isOwnProxy);
			EditText host = (EditText) findViewById(R.id.proxyhost);
			host.setText(settings.getString("host", ""));
			EditText port = (EditText) findViewById(R.id.proxyport);
			port.setText(settings.getString("port", ""));
			boolean isAuthSaved = settings.getBoolean("isAuth", false);
			if (isAuthSaved) {
				CheckBox cbuthproxy = (CheckBox) findViewById(R.id.isauth);
				cbuthproxy.setChecked(isAuthSaved);
				EditText username = (EditText) findViewById(R.id.username);
				username.setText(settings.getString("user", ""));
				EditText password = (EditText) findViewById(R.id.password);
				password.setText(settings.getString("pass", ""));
			}
		}

		// init locations for china tunnel
		String proxy_location = settings.getString("ServerLocation", "Asia");
		if (proxy_location.equals("Asia")) {
			rg.check(R.id.btnAsia);
		} else if (proxy_location.equals("NAmerica")) {
			rg.check(R.id.btnNAmerica);
		} else if (proxy_location.equals("AsiaSg")) {
			rg.check(R.id.btnAsiaSg);
		}
		// Read from preferences here, but proxy() resets it to "standard" on every start.
		proxy_mode = settings.getString("ProxyMode", "standard");

		// readAppInfo returns "" when the info file is missing, and "" fails the pattern, which
		// needs at least two dot-separated numbers such as "2.1" or "2.1.3".
		String newVersion = readAppInfo(basedir);
		newVersion = newVersion.replace("\n", "");
		if (newVersion.matches("\\d+(\\.\\d+)+")) {
			Boolean IsNewVersion = appVersionComparison(newVersion, pi.versionName);

			// if need update the application
			if (IsNewVersion) {
				Toast.makeText(MainActivity.this, getResources().getString(R.string.updateapp).replace("1.8", newVersion), Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Pads a two-part version with ".0" and then compares major, minor and patch in turn. For
	 * example, new "2.1" becomes "2.1.0" against old "2.0.5": the majors are equal and 1 > 0, so
	 * the result is true. "1.8" against "1.8.0" gives false, and parts after the third are
	 * ignored.
	 */
	private Boolean appVersionComparison(String newversion, String oldversion) {
		Boolean IsNewVersion = false;

		if (newversion != null && oldversion != null) {
			if (newversion.split("\\u002E").length == 2) {
				newversion += ".0";
			}
			if (oldversion.split("\\u002E").length == 2) {
				oldversion += ".0";
			}
			String[] newV = newversion.split("\\u002E");
			String[] oldV = oldversion.split("\\u002E");

			if (Integer.valueOf(newV[0]) > Integer.valueOf(oldV[0])) {
				IsNewVersion = true;
			} else if (Integer.valueOf(newV[0]) == Integer.valueOf(oldV[0])) {
				if (Integer.valueOf(newV[1]) > Integer.valueOf(oldV[1])) {
					IsNewVersion = true;
				} else if (Integer.valueOf(newV[1]) == Integer.valueOf(oldV[1])) {
					if (Integer.valueOf(newV[2]) > Integer.valueOf(oldV[2])) {
						IsNewVersion = true;
					}
				}
			}
		}
		return IsNewVersion;
	}

	/**
	 * Joins every line of basedir/info, each followed by the line separator; on any read error the
	 * stack trace is printed and "" is returned.
	 */
	protected static String readAppInfo(String dir) {
		BufferedReader br = null;
		String everything = "";
		try {
			br = new BufferedReader(new FileReader(dir + "/info"));
			StringBuilder sb = new StringBuilder();
			String line = br.readLine();

			while (line != null) {
				sb.append(line);
				sb.append(System.lineSeparator());
				line = br.readLine();
			}
			everything = sb.toString();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return everything;
	}

	// 返回cpu名字
	public static String determineCPUArchName() {
		String arch = "";
		try {
			if (Build.VERSION.SDK_INT < 21) {
				@SuppressWarnings("deprecation")
				String a = Build.CPU_ABI;
				arch = a;
			} else {
				String[] androidArch = Build.SUPPORTED_ABIS;
				if (androidArch != null) {
					arch = androidArch[0];
					Log.v("chinatunnel", "first CPU arch for current device is:" + arch);
				}
			}
		} catch (Throwable ignored) {
			Log.v("chinatunnel", "Cannot get CPU arch name.");
		} finally {
			Log.v("chinatunnel", "The final CPU arch for current device is:" + arch);
			if (arch == "") 
				arch = "armeabi-v7a";
			return arch;
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// app to background
		Log.v("chinatunnel", "app run in background..");

		Intent startIntent = new Intent(MainActivity.this, ForegroundService.class);
		startIntent.setAction("com.chinatunnel.foregroundservice.action.startforeground");
		startService(startIntent);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	// 捕获返回键事件
	@Override
	public void onBackPressed() {
		doubleBackToExitPressedOnce++;
		if (doubleBackToExitPressedOnce == 1) {
			Toast.makeText(this, R.string.backinfo, Toast.LENGTH_LONG).show();
		} else {
			if (checklistener()) {
				ShellCommand cmd = new ShellCommand();
				cmd.su.runWaitFor(basedir + "/files/proxy.sh stop");
				cmd.su.runWaitFor(basedir + "/files/redirect.sh stop " + basedir);
			}
			moveTaskToBack(true);

			// update this invalid status to sharedpreferences
			SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean("isdisabled", true);
			editor.commit();

			System.exit(0);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
		int status = googleAPI.isGooglePlayServicesAvailable(this);
		// The ad view is resumed only when Play services are available, which is the same
		// condition onCreate uses to load it.
		if (status == ConnectionResult.SUCCESS) {
			AdView mAdView = (AdView) findViewById(R.id.adView);
			if (mAdView != null)
				mAdView.resume();
		}

		Log.v("Chinatunnel", "app run in foreground..");
		Intent stopIntent = new Intent(MainActivity.this, ForegroundService.class);
		stopIntent.setAction("com.chinatunnel.foregroundservice.action.stopforeground");
		startService(stopIntent);

		// Resyncs the widgets with whether the listener actually exists; checklistener blocks this
		// call for two seconds.
		setenabled(checklistener());
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pausing the ad and clearing its listener here pairs with the resume in onResume.
		AdView mAdView = (AdView) findViewById(R.id.adView);
		if (mAdView != null) {
			mAdView.pause();
			mAdView.setAdListener(null);
		}
	}

	@Override
	protected void onDestroy() {
		// The ad view is torn down before super.onDestroy.
		AdView mAdView = (AdView) findViewById(R.id.adView);
		if (mAdView != null) {
			mAdView.setAdListener(null);
			mAdView.removeAllViews();
			mAdView.destroy();
		}
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// TV mode shows no menu, so barswitch and barbutton are never assigned from it.
		if (isTVmode)
			return true;
		getMenuInflater().inflate(R.menu.optionsmenu, menu);

		// add switch button to toolbar
		MenuItem menuItem = menu.findItem(R.id.myswitch);
		barswitch = (Switch) menuItem.getActionView().findViewById(R.id.enableswitch);
		barbutton = menu.findItem(R.id.btnupdate);

		// setenabled runs before the listener is attached, so the initial setChecked cannot
		// trigger a start.
		setenabled(MainActivity.checklistener());
		// add a listener for switch
		barswitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			// If starting fails, setenabled(false) unchecks the switch, which calls this listener
			// again with isChecked false and runs proxy(STOP). A listener that is already running
			// simply re-locks the widgets without a restart.
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				Boolean isListen = MainActivity.checklistener();
				if (isChecked) {
					if (!isListen) {
						boolean isok = proxy(START);
						if (isok) {
							setenabled(true);
							// save the proxy settings to sharedpreferences
							SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
							SharedPreferences.Editor editor = settings.edit();
							editor.putBoolean("isOwnProxy", ((CheckBox) findViewById(R.id.OwnProxyEnable)).isChecked());
							editor.putString("host", ((EditText) findViewById(R.id.proxyhost)).getText().toString());
							editor.putString("port", ((EditText) findViewById(R.id.proxyport)).getText().toString());
							editor.putBoolean("isAuth", ((CheckBox) findViewById(R.id.isauth)).isChecked());
							editor.putString("user", ((EditText) findViewById(R.id.username)).getText().toString());
							editor.putString("pass", ((EditText) findViewById(R.id.password)).getText().toString());

							editor.commit();

							AlertDialog.Builder alertDialog = new AlertDialog.Builder(MainActivity.this);
							alertDialog.setTitle("ChinaTunnel");
							alertDialog.setMessage(R.string.runninginfo);
							alertDialog.setIcon(R.drawable.icon);
							alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									MainActivity.this.moveTaskToBack(true);
								}
							});
							alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									dialog.cancel();
								}
							});
							// Showing Alert Message
							alertDialog.show();

						} else
							setenabled(false);
					} else {
						setenabled(true);
					}
				} else {
					// stop the china tunnel service
					proxy(STOP);
					setenabled(false);
				}
			}
		});

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		switch (menuItem.getItemId()) {
			// The update item is disabled by setenabled while the proxy is running.
			case R.id.btnupdate:
				new ProgressTask(this).execute();
				return true;
			default:
				return super.onOptionsItemSelected(menuItem);
		}
	}

	/**
	 * Returns true at the first path that exists, and shows the toast only when none exists.
	 */
	private boolean hasIptablesBinary() {
		boolean isSucess = true;
		for (String path : IPTABLES_FILES) {
			File f = new File(path);
			if (f.exists())
				return isSucess;
		}

		Toast.makeText(this, "No iptables binary found on your phone, plese fix it!", Toast.LENGTH_LONG).show();
		isSucess = false;
		return isSucess;
	}

	/**
	 * Launching su and destroying it at once only proves it can be executed; an IOException moves
	 * on to the next command.
	 */
	private boolean hasRootCommands() {
		boolean isSucess = true;
		Runtime runtime = Runtime.getRuntime();
		for (String command : ROOT_COMMANDS) {
			try {
				Process p = runtime.exec(command);
				p.destroy();
			} catch (IOException e) {
				continue;
			}
			return isSucess;
		}

		Toast.makeText(this, "Root command could not be executed successfully,\n are you root?", Toast.LENGTH_LONG).show();
		isSucess = false;
		return isSucess;
	}
	
	/**
	 * Shows a progress dialog before updatewhitelist runs and dismisses it afterwards, then toasts
	 * the Boolean result.
	 */
	public class ProgressTask extends AsyncTask<String, Void, Boolean> {
		private ProgressDialog dialog = new ProgressDialog(MainActivity.this);

		public ProgressTask(Activity activity) {
		}

		@Override
		protected void onPreExecute() {
			dialog.setMessage(getResources().getString(R.string.updatewaiting));
			dialog.show();
		}

		// could pass results to onPostExecute
		@Override
		protected Boolean doInBackground(final String... args) {
			// Runs on a worker thread because it performs network and file I/O.
			return updatewhitelist(basedir);
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
			if (success) {
				Toast.makeText(MainActivity.this, R.string.updatelistsucceed, Toast.LENGTH_LONG).show();
			} else {
				// The failure toast colours its message view red to stand out.
				Toast toast = Toast.makeText(MainActivity.this, R.string.updatefailed, Toast.LENGTH_LONG);
				TextView tv = (TextView) toast.getView().findViewById(android.R.id.message);
				tv.setTextColor(Color.RED);
				toast.show();
			}
		}
	}

	/**
	 * Integer division truncates, so 36 hours gives 1 day; an earlier second argument gives a
	 * negative result.
	 */
	public static long calculateDays(Date dateEarly, Date dateLater) {
		return (dateLater.getTime() - dateEarly.getTime()) / (24 * 60 * 60 * 1000);
	}

	public boolean proxy(int action) {
		boolean isSucess = true;

		// Stopping runs both scripts and reports success whatever their exit codes are.
		if (action == STOP) {
			ShellCommand cmd = new ShellCommand();
			cmd.su.runWaitFor(basedir + "/files/proxy.sh stop " + basedir);
			cmd.su.runWaitFor(basedir + "/files/redirect.sh stop " + basedir);
			Log.v("chinatunnel", "Successfully excute redirect.sh stop");
			isSucess = true;
		}
		else {
			proxy_mode = "standard";
			// If a listener already exists, the start returns true without launching anything
			// again.
			if (checklistener())
				return isSucess;
	
			// || short-circuits, so su is probed only when iptables is found; each helper shows
			// its own toast before this one.
			if (!hasIptablesBinary() || !hasRootCommands()) {
				Toast.makeText(this, "Your device is not rooted?", Toast.LENGTH_LONG).show();
				isSucess = false;
				return isSucess;
			}
		
			// the whitelist must exist before starting
			File f = new File(basedir + "/whitelist.txt");
			// length() is 0 for a missing file; a whitelist shorter than 100 bytes is also treated
			// as absent.
			long filesize = f.length();
			if (!f.exists() || filesize < 100) {
				Toast.makeText(this, R.string.updatelistinfo, Toast.LENGTH_LONG).show();
				isSucess = false;
				return isSucess;
			}
	
			// The defaults match the Asia location; the radio choice and then the own-proxy fields
			// overwrite them.
			String host = "tw.tunnelhost.example", port = "8333";
			boolean isauth = false;
			String user = "", pass = "";
			String proxy_type = "http";
			String proxy_method = "rc4-md5";
			String proxy_key = "PROXY_KEY_PLACEHOLDER";
			String binfile = "chinatunnel_";
	
			// The result names the copied binary, for example arm64-v8a selects
			// chinatunnel_arm64-v8a.
			String CPUarc = determineCPUArchName();
			if (CPUarc == "")
				CPUarc = "armeabi-v7a";
	
			// check server location
			if (((RadioButton) findViewById(R.id.btnNAmerica)).isChecked()) {
				host = "sfo.tunnelhost.example";
				port = "5678";
			}
			else if (((RadioButton) findViewById(R.id.btnAsia)).isChecked()) {
				host = "tw.tunnelhost.example";
				port = "8333";
			}
			else if (((RadioButton) findViewById(R.id.btnAsiaSg)).isChecked()) {
				host = "sg.tunnelhost.example";
				port = "5678";
			}
	
			// check own proxy enable or not
			if (((CheckBox) findViewById(R.id.OwnProxyEnable)).isChecked()) {
				isauth = ((CheckBox) findViewById(R.id.isauth)).isChecked();
				host = ((EditText) findViewById(R.id.proxyhost)).getText().toString();
				port = ((EditText) findViewById(R.id.proxyport)).getText().toString();
				user = ((EditText) findViewById(R.id.username)).getText().toString();
				pass = ((EditText) findViewById(R.id.password)).getText().toString();
				if (host.trim().equals("")) {
					Toast.makeText(MainActivity.this, "Hostname/IP is empty", Toast.LENGTH_LONG).show();
					isSucess = false;
					return isSucess;
				} else if (port.trim().equals("")) {
					Toast.makeText(MainActivity.this, "Port is NULL", Toast.LENGTH_LONG).show();
					isSucess = false;
					return isSucess;
				} else if (isauth) {
					if (user.trim().equals("")) {
						Toast.makeText(MainActivity.this, "Auth is enabled but username is NULL", Toast.LENGTH_LONG).show();
						isSucess = false;
						return isSucess;
					} else if (pass.trim().equals("")) {
						Toast.makeText(MainActivity.this, "Auth is enabled but password is NULL", Toast.LENGTH_LONG).show();
						isSucess = false;
						return isSucess;
					}
				}
			}
	
			java.net.InetAddress[] ipaddr = null;
			try {
				// permitAll stops StrictMode from rejecting DNS lookups on the UI thread; the
				// policy stays in force on that thread afterwards, and the five-second sleep
				// blocks it after the lookup.
				StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
				StrictMode.setThreadPolicy(policy);
				ipaddr = java.net.InetAddress.getAllByName(host.trim());
				SystemClock.sleep(5000);
			} catch (UnknownHostException e) {
				Toast.makeText(MainActivity.this, "Couldn't get proxy ip; set DNS to 8.8.8.8 and try again!", Toast.LENGTH_LONG).show();
				isSucess = false;
				return isSucess;
			}
			// The first resolved address replaces the name, so a numeric address is passed to the
			// script without quoting.
			host = ipaddr[0].getHostAddress();
	
			ShellCommand cmd = new ShellCommand();
			// The script reads its arguments by position: basedir, type, host, port, true or false
			// for auth, method, key, binary name, user, pass. The user-typed port, user and pass
			// are quoted with shellQuote.
			String cmdstring = basedir + "/files/proxy.sh start " + basedir + " " + proxy_type + " " + host + " " + shellQuote(port.trim()) + " " + isauth
					+ " " + proxy_method + " " + proxy_key + " " + binfile + CPUarc + " " + shellQuote(user.trim()) + " " + shellQuote(pass.trim());
			Log.v("chinatunnel", "binary file is:chinatunnel_" + CPUarc);
	
			// set the chinatunnel proxy to running
			ShellCommand.CommandResult r = cmd.su.runWaitFor(cmdstring);
	
			if (!r.success()) {
				// log the error here
				Log.v("chinatunnel", "Error starting proxy.sh (" + r.stderr + ")");
				// Exit code 255 gets a short message; any other failure also shows the code and
				// both output streams.
				if (r.exit_value == 255)
					Toast.makeText(MainActivity.this, getResources().getString(R.string.failstart) + " with error code 255", Toast.LENGTH_LONG).show();
				else
					Toast.makeText(MainActivity.this,
							getResources().getString(R.string.failstart) + " with error info:" + Integer.toString(r.exit_value) + "(" + r.stderr + ", "
									+ r.stdout + ")", Toast.LENGTH_LONG).show();
				// Stopping proxy.sh after a failed start leaves nothing half-running.
				cmd.su.runWaitFor(basedir + "/files/proxy.sh stop " + basedir);
				isSucess = false;
				return isSucess;
			}
	
			// The listener check separates a started binary from one that exited or could not
			// bind, which the toast reports as a port clash.
			boolean isListen = checklistener();
			if (isListen) {
				// init the iptables
				r = cmd.su.runWaitFor(basedir + "/files/redirect.sh start " + proxy_type + " " + basedir);
				if (!r.success()) {
					Toast.makeText(MainActivity.this,
							"Error writing redirect table with exit code:" + Integer.toString(r.exit_value) + "(" + r.stderr + ", " + r.stdout + ")",
							Toast.LENGTH_LONG).show();
					// A failed redirect setup rolls back both scripts, but isSucess stays false
					// and the method falls through to the final return.
					cmd.su.runWaitFor(basedir + "/files/redirect.sh stop " + proxy_type + " " + basedir);
					cmd.su.runWaitFor(basedir + "/files/proxy.sh stop " + basedir);
					isSucess = false;
				}
			} else {
				Toast.makeText(MainActivity.this, getResources().getString(R.string.failstart) + " tcp port used by other APP?", Toast.LENGTH_LONG)
						.show();
				cmd.su.runWaitFor(basedir + "/files/proxy.sh stop " + basedir);
				isSucess = false;
				return isSucess;
			}
		}
		return isSucess;
	}

	/**
	 * Wraps the value in single quotes and turns each ' into '\''; for example ab'c becomes
	 * 'ab'\''c', which the shell reads back as ab'c.
	 */
	private static String shellQuote(String s) {
		return "'" + s.replace("'", "'\\''") + "'";
	}

	/**
	 * Streams an asset into the app's private files in 1 KB chunks, then runs chmod 700 and chmod
	 * +x on the copy. An IOException is only logged.
	 */
	public void copyfile(String file) {
		File f = new File(file);
		boolean exists = f.exists();
		try {
			if (!exists) {
				AssetManager assetManager = getAssets();
				InputStream in = assetManager.open(file);
				FileOutputStream out = getBaseContext().openFileOutput(file, Context.MODE_PRIVATE);
				byte[] buffer = new byte[1024];
				int read;

				// read() returns -1 at the end of the asset, so a result greater than 0 keeps
				// copying.
				while ((read = in.read(buffer)) > 0) {
					out.write(buffer, 0, read);
				}
				out.close();
				in.close();
				Runtime.getRuntime().exec("chmod 700 " + basedir + "/files/" + file);
				Runtime.getRuntime().exec("chmod +x " + basedir + "/files/" + file);
			} else {
				return;
			}
		} catch (IOException localIOException) {
			String str = localIOException.getMessage();
			Log.d("chinatunnel", "copy error:" + str);
		}
	}

	/**
	 * Static so that listeners and onBackPressed can use it. It reads /proc/net/tcp through a
	 * child process and reports true if any line contains the fixed token; any exception gives
	 * false.
	 */
	public static boolean checklistener() {
		boolean isListen = false;
		try {
			String line;
			// A fixed delay gives a just-started binary time to open its socket, and it blocks the
			// calling thread, often the UI thread, for two seconds.
			SystemClock.sleep(2000);
			Process process = Runtime.getRuntime().exec("cat /proc/net/tcp");
			BufferedReader input = new BufferedReader(new InputStreamReader(process.getInputStream()));
			while ((line = input.readLine()) != null) {
				if (line.contains("0100007F:20FB")) {
					isListen = true;
					break;
				}
			}
			// The process is destroyed first and then reaped with waitFor.
			process.destroy();
			process.waitFor();
		} catch (Exception localIOException) {
			isListen = false;
		}
		return isListen;
	}

	/**
	 * b means running. It locks the settings, syncs the switch, menu item and TV images (whose
	 * tags the click handler reads), and stores isEnabled. Host, port and credential fields are
	 * disabled first, then enabled again only when stopped and their checkbox is ticked.
	 */
	public void setenabled(boolean b) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		SharedPreferences.Editor editor = prefs.edit();
		Log.v("chinatunnel", "Enabled = " + b);

		if (barswitch != null)
			barswitch.setChecked(b);
		if (barbutton != null)
			barbutton.setEnabled(!b);
		if (isTVmode) {
			((ImageButton) findViewById(R.id.imgbtnupdate)).setEnabled(!b);
			if (b) {
				((ImageButton) findViewById(R.id.imgbtnStart)).setImageResource(R.drawable.stop);
				((ImageButton) findViewById(R.id.imgbtnStart)).setTag(R.drawable.stop);
			} else {
				((ImageButton) findViewById(R.id.imgbtnStart)).setImageResource(R.drawable.start);
				((ImageButton) findViewById(R.id.imgbtnStart)).setTag(R.drawable.start);
			}
		}

		((RadioButton) findViewById(R.id.btnAsia)).setEnabled(!b);
		((RadioButton) findViewById(R.id.btnNAmerica)).setEnabled(!b);
		((RadioButton) findViewById(R.id.btnAsiaSg)).setEnabled(!b);
		((CheckBox) findViewById(R.id.isAutoStart)).setEnabled(!b);
		((CheckBox) findViewById(R.id.isTVmode)).setEnabled(!b);
		((EditText) findViewById(R.id.username)).setEnabled(false);
		((EditText) findViewById(R.id.password)).setEnabled(false);
		// enable auth if it was checked
		((CheckBox) findViewById(R.id.isauth)).setEnabled(false);
		// For example, when stopped with both own proxy and auth ticked, the user and password
		// fields are enabled here, and host, port and the auth box are enabled below.
		if (!b && ((CheckBox) findViewById(R.id.isauth)).isChecked()) {
			((EditText) findViewById(R.id.username)).setEnabled(true);
			((EditText) findViewById(R.id.password)).setEnabled(true);
		}

		((CheckBox) findViewById(R.id.OwnProxyEnable)).setEnabled(!b);
		((EditText) findViewById(R.id.proxyhost)).setEnabled(false);
		((EditText) findViewById(R.id.proxyport)).setEnabled(false);
		// Saved to the default preferences, not to the PREFS_NAME store.
		editor.putBoolean("isEnabled", b);
		editor.commit();

		if (!b && ((CheckBox) findViewById(R.id.OwnProxyEnable)).isChecked()) {
			((EditText) findViewById(R.id.proxyhost)).setEnabled(true);
			((EditText) findViewById(R.id.proxyport)).setEnabled(true);
			((CheckBox) findViewById(R.id.isauth)).setEnabled(true);
		}
	}

	/**
	 * Avoids repeating the maker's name: "samsung" with model "SM-G960F" gives "Samsung SM-G960F",
	 * while a model that already starts with the maker is returned on its own, capitalised.
	 */
	public String getDeviceInfo() {
		String manufacturer = android.os.Build.MANUFACTURER;
		String model = android.os.Build.MODEL;
		String bdbrand = android.os.Build.BRAND;
		String bdname = android.os.Build.PRODUCT;
		if (model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
			return capitalize(model);
		} else {
			return capitalize(manufacturer) + " " + model;
		}
	}

	/**
	 * Only the first character is upper-cased; null or empty input gives "".
	 */
	private String capitalize(String s) {
		if (s == null || s.length() == 0) {
			return "";
		}
		char first = s.charAt(0);
		if (Character.isUpperCase(first)) {
			return s;
		} else {
			return Character.toUpperCase(first) + s.substring(1);
		}
	}

	/**
	 * Downloads from a fixed address into sPath. It returns null on success, or a message on a
	 * non-OK status or an exception.
	 */
	public static String getAppInfo(String sPath) {
		String message = null;
		InputStream input = null;
		OutputStream output = null;
		HttpURLConnection connection = null;

		try {
			Log.v("chinatunnel", "Download whitelist to:" + sPath);
			URL url = new URL("http://www.tunnelhost.example:8888/");
			connection = (HttpURLConnection) url.openConnection();
			connection.connect();

			// The output file is opened only after an OK status, so a refused request leaves any
			// existing file untouched.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				message = "Server returned HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage();
				return message;
			}

			input = connection.getInputStream();
			output = new FileOutputStream(sPath);

			byte data[] = new byte[4096];
			long total = 0;
			int count;
			while ((count = input.read(data)) != -1) {
				total += count;
				output.write(data, 0, count);
			}
		} catch (Exception e) {
			Log.v("chinatunnel", "Download whitelist failed with error:" + e.toString());
			message = e.toString();
			return message;
		} finally {
			try {
				if (output != null)
					output.close();
				if (input != null)
					input.close();
			} catch (IOException ignored) {
			}

			if (connection != null)
				connection.disconnect();
		}
		return null;
	}

	/**
	 * Same contract as getAppInfo: null on success, a message otherwise, with the address built
	 * from several string pieces.
	 */
	public static String downloadwhitelist(String sPath) {
		String message = null;
		InputStream input = null;
		OutputStream output = null;
		HttpURLConnection connection = null;

		try {
			Log.v("chinatunnel", "Download whitelist to:" +sPath);
			String usr = "tunneluser";
			String path = "usercontent.com";
			String filenm = "backup/new.list";
			String aim = "test/";
			URL url = new URL("https://raw.github" + path + "/" + usr + "/proxy/master/" + aim + filenm);
			connection = (HttpURLConnection) url.openConnection();
			connection.connect();

			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				message = "Server returned HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage();
				return message;
			}

			input = connection.getInputStream();
			output = new FileOutputStream(sPath);

			byte data[] = new byte[4096];
			long total = 0;
			int count;
			while ((count = input.read(data)) != -1) {
				total += count;
				output.write(data, 0, count);
			}
			// Waits three seconds after the copy, before the finally block closes the streams.
			TimeUnit.SECONDS.sleep(3);
		} catch (Exception e) {
			Log.v("chinatunnel", "Download whitelist failed with error:" + e.toString());
			message = e.toString();
			return message;
		} finally {
			try {
				if (output != null)
					output.close();
				if (input != null)
					input.close();
			} catch (IOException ignored) {
			}

			if (connection != null)
				connection.disconnect();
		}
		return null;
	}

	/**
	 * Fetches list.txt and the info file, ignoring the info result. It proceeds only if list.txt
	 * downloaded cleanly and exceeds 100 bytes, then rebuilds whitelist.txt from it, keeping a
	 * backup until the rebuild succeeds.
	 */
	public static boolean updatewhitelist(String basedir) {
		String message = downloadwhitelist(basedir + "/list.txt");
		getAppInfo(basedir + "/info");
		File f = new File(basedir + "/list.txt");
		long filesize = f.length();
		if (message == null && f.exists() && filesize > 100) {
			try {
				File file = new File(basedir + "/list.txt");
				InputStream instream = new FileInputStream(file);

				File flist = new File(basedir + "/whitelist.txt");
				File file2 = new File(basedir + "/whitelist_bk.txt");
				if (file2.exists())
					file2.delete();
				// Moves the current whitelist aside, so the append-mode stream below starts a new
				// file.
				flist.renameTo(file2);

				FileOutputStream outputStream;
				outputStream = new FileOutputStream(flist, true);

				if (instream != null) {
					InputStreamReader inputreader = new InputStreamReader(instream);
					BufferedReader buffreader = new BufferedReader(inputreader);
					String line;
					try {
						while ((line = buffreader.readLine()) != null) {
							line = stringFormat(line);
							// After stringFormat, "  a ;b\r" becomes "a;b", and blank or
							// single-character lines are dropped.
							if (line.length() <= 1)
								continue;
							outputStream.write((line + "\n").getBytes());
						}
						// One fixed entry is added last, and its form depends on isPhone.
						if (!isPhone)
							outputStream.write("0;127.0.0.1;ip.taobao.com\n".getBytes());
						else
							outputStream.write("1;42.120.226.92;ip.taobao.com\n".getBytes());
						outputStream.flush();
						outputStream.close();
					}
					catch (Exception e) {
						// On a write error the partial file is removed and the backup restored, so
						// proxy() still finds the previous whitelist.
						if (flist.exists())
							flist.delete();
						file2.renameTo(flist);
						return false;
					}
					finally {
						buffreader.close();
					}
				}
			} catch (Exception e) {
				// Failures opening list.txt or the output also end the update with false.
				return false;
			}
			// After a successful rebuild, the backup and the downloaded list are both deleted.
			File file2 = new File(basedir + "/whitelist_bk.txt");
			if (file2.exists())
				file2.delete();
			if (f.exists())
				f.delete();
		} else
			return false;
		return true;
	}

	/**
	 * Drops every character with code 32 or below (space, tab, CR and other control codes) and
	 * keeps the rest in order, so "a b\tc" becomes "abc"; non-ASCII characters are kept.
	 */
	private static String stringFormat(String str) {
		char[] oldchar = new char[str.length()];
		str.getChars(0, str.length(), oldchar, 0);
		char[] newchar = new char[str.length()];
		int newCount = 0;
		for (int i = 0; i < str.length(); i++) {
			char ch = oldchar[i];
			if (ch > 32)
				newchar[newCount++] = ch;
		}
		String s = new String(newchar, 0, newCount);
		return s;
	}
}
