/*
 * Starts the site server, then builds and sets up whichever activity the manifest's launch intent
 * names. It draws that window's root view into an ARGB bitmap of the same size and writes it out
 * as a PNG. The server is stopped in the finally block even when a step fails.
 */
package com.fenvonor.yilupai.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import siteserver.SiteServer;

/**
 * The app's start on its host, Robolectric: the site server stand-in, then the manifest's LAUNCHER
 * activity, whose screen is written to target/launcher.png. Not part of the test run; start it
 * with: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		SiteServer site = SiteServer.start(SiteTestBase.port(), SiteTestBase.DATA);
		try {
			Context app = RuntimeEnvironment.getApplication();
			// The activity class comes from the launch intent, so this code needs no change if
			// another activity becomes the launcher.
			Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
			Activity a = Robolectric.buildActivity(Class.forName(launch.getComponent()
					.getClassName()).asSubclass(Activity.class), launch).setup().get();
			View screen = a.getWindow().getDecorView();
			// Sized from the decor view after setup has laid it out.
			Bitmap png = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(),
					Bitmap.Config.ARGB_8888);
			screen.draw(new Canvas(png));
			// Closed by try-with-resources; the relative path resolves against the working
			// directory.
			try (OutputStream out = new FileOutputStream("target/launcher.png")) {
				png.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("Started " + launch.getComponent().getClassName()
					+ "; its screen is in target/launcher.png");
		} finally {
			site.stop();
		}
	}
}
