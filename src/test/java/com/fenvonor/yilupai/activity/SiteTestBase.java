/*
 * Starts a site server before each Robolectric test on the port that R.string.url names, and stops
 * it after the test. It also provides helpers for asynchronous work. waitFor idles the main looper
 * until a condition holds. holdTasks and runHeld let a test hold AsyncTask work and release it at
 * a chosen point.
 */
package com.fenvonor.yilupai.activity;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.ImageView;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import siteserver.SiteServer;

/**
 * Runs each test against a fresh site server stand-in on the port that R.string.url names, with
 * pictures decoded for real, as on a device.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class SiteTestBase {
	/**
	 * Resolved against the working directory the tests run in.
	 */
	protected static final Path DATA = Paths.get("stubs/server/data.txt");
	protected SiteServer site;

	@Before
	public void startSite() throws Exception {
		// Robolectric's native graphics set up their JNI class references on first use, and abort
		// the JVM when two image loads do that at once; a device has them before the app starts.
		BitmapFactory.decodeFile("stubs/server/photos/p1.jpg");
		// Marked mounted so that code checking external storage finds it available; a test may
		// change it afterwards.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		site = SiteServer.start(port(), DATA);
	}

	@After
	public void stopSite() {
		// site stays null if startup threw before assigning it; a test that replaces the server
		// leaves the newest one here to stop.
		if (site != null) {
			site.stop();
		}
	}

	protected static int port() {
		// Taken from the app's own URL resource, so the app's requests reach this server.
		return Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.url)).getPort();
	}

	/** True once the view shows a loaded image, not the loading one. */
	protected static boolean loaded(ImageView view) {
		Drawable d = view.getDrawable();
		// A TransitionDrawable counts as loaded; any other drawable must be exactly a
		// BitmapDrawable, so a subclass of it does not count.
		return d instanceof TransitionDrawable || d != null && d.getClass() == BitmapDrawable.class;
	}

	/** Holds every background task from now on, until {@link #runHeld} runs it. */
	protected static List<Runnable> holdTasks() {
		List<Runnable> held = new ArrayList<>();
		// From now on each submitted task is appended to the list instead of run.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		return held;
	}

	/** Runs the held tasks and what they post to the main looper, until none is left. */
	protected static void runHeld(List<Runnable> held) {
		do {
			// Tasks run in submission order. A task may queue more while its posted results are
			// handled, so the outer loop repeats until an idle pass leaves nothing held.
			while (!held.isEmpty()) {
				held.remove(0).run();
			}
			shadowOf(Looper.getMainLooper()).idle();
		} while (!held.isEmpty());
	}

	/** Runs the main looper, while background tasks work, until the condition holds. */
	protected static void waitFor(BooleanSupplier condition) {
		// The wait fails after 15 seconds.
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			// Idling on each pass delivers whatever background tasks have posted since the last
			// pass.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			// Checked after the condition, so a condition that comes true on the last pass still
			// passes.
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			try {
				// The short sleep gives background threads time to run between passes.
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
