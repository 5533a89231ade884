/*
 * Launches MainActivity the way a launcher does, inside Robolectric, prints the four checkboxes'
 * states, the chosen server location and the help text, then draws the window's decor view into a
 * bitmap and writes it as target/mainview.png. main runs this single test through JUnitCore and
 * exits with 0 on success, 1 otherwise.
 */
package com.norvinex.chinatunnel;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

// The start: does the launcher's part (MainActivity from ACTION_MAIN/CATEGORY_LAUNCHER) in
// Robolectric, prints what the main screen shows and saves it as target/mainview.png.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchExample {
	public static void main(String[] args) {
		System.exit(JUnitCore.runClasses(LaunchExample.class).wasSuccessful() ? 0 : 1);
	}

	@Test
	public void launch() throws Exception {
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		// setup() drives create, start and resume, so the widgets hold the values restored from
		// preferences.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		for (int id : new int[] { R.id.isAutoStart, R.id.isTVmode, R.id.OwnProxyEnable, R.id.isauth }) {
			CheckBox box = activity.findViewById(id);
			System.out.println("[" + (box.isChecked() ? "x" : " ") + "] " + box.getText());
		}
		RadioGroup location = activity.findViewById(R.id.radioproxylocation);
		// The label comes from the button whose id the group reports as checked; with none checked
		// the id is -1, no view is found and the cast result is null.
		System.out.println("server location: " + ((RadioButton) activity.findViewById(location.getCheckedRadioButtonId())).getText());
		System.out.println("help: " + ((TextView) activity.findViewById(R.id.tvhelp)).getText());

		View root = activity.getWindow().getDecorView();
		// The bitmap takes the laid-out decor view's size; NATIVE graphics mode lets draw() put
		// real pixels into it.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new android.graphics.Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/mainview.png")) {
			// PNG is lossless, so the quality of 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen saved as target/mainview.png");
	}
}
