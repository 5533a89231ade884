package com.norvinex.chinatunnel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	@Test
	public void launchShowsMainScreen() {
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
		MainActivity a = c.get();
		System.out.println("basedir=" + MainActivity.basedir + " files=" + a.getFilesDir());
		System.out.println(new File(MainActivity.basedir + "/files/proxy.sh").exists());
		System.out.println(((TextView) a.findViewById(R.id.tvhelp)).getText());
		System.out.println(android.os.Build.SUPPORTED_ABIS[0]);
	}
}
