package com.fenvoza.campus_ads;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start (README): the server replacement on 127.0.0.1:9999, then MainActivity launched in
 * Robolectric with a position on the host, its start-up work run, the current tab's activity opened
 * from MainActivity's tab spec; prints the texts shown and writes target/start.png.
 * Run with: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		AppHost.prepare();
		MainActivity main = AppHost.startMain();
		// This second FirstActivity is built after the one startMain opened.
		FirstActivity first = AppHost.openCurrentTab(main, FirstActivity.class).get();
		System.out.println("== MainActivity\n" + AppHost.texts(main.getWindow().getDecorView()));
		System.out.println("== " + first.getClass().getSimpleName() + "\n" + AppHost.texts(first.getWindow().getDecorView()));
		screenshot(first, "target/start.png");
	}

	static void screenshot(Activity activity, String path) throws Exception {
		View root = activity.getWindow().getDecorView();
		// The size is at least 1×1, because createBitmap rejects a zero width or height.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
		// Real pixels come from the NATIVE graphics mode set on the class.
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(path)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: " + path);
	}
}
