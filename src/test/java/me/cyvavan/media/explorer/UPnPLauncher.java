/*
 * A manual run rather than a check: it binds a fresh UPnPService the way the tests do, sets up the
 * activity, then for each step taps a row or goes back, runs the main looper for the wait and
 * prints the list. The step list always starts with a bare wait, so the first dump shows what was
 * found before any tap. Nothing is asserted; the printed output and the image are its whole
 * result.
 */
package me.cyvavan.media.explorer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.FileOutputStream;

import me.cyvavan.media.explorer.upnp.UPnPService;
import me.cyvavan.vplayer.t.plugs.upnp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as Android would, Robolectric being Android here: the host binds UPnPService,
 * then UPnPActivity starts. Properties: upnp.wait (seconds to run after each step), upnp.steps
 * (row positions to tap, or back, separated by commas). Prints the rows and any activity that the
 * app starts, and writes the screen to target/upnp.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UPnPLauncher {
	@Test
	public void launch() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		UPnPService service = Robolectric.buildService(UPnPService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, UPnPService.class), service.onBind(null));
		shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
		UPnPActivity activity = Robolectric.buildActivity(UPnPActivity.class).setup().get();
		ListView list = (ListView) activity.findViewById(android.R.id.list);
		System.out.println(activity.getSupportActionBar().getTitle());
		// A step that is neither back nor digits, such as the leading wait or an empty one from an
		// empty property, only waits and prints.
		for (String step : ("wait," + System.getProperty("upnp.steps", "")).split(",")) {
			if (step.equals("back"))
				activity.onBackPressed();
			else if (step.matches("\\d+"))
				list.performItemClick(null, Integer.parseInt(step), 0);
			// Idles every 50 ms until upnp.wait seconds pass (10 by default), so every step takes
			// the full time even when the list settled earlier.
			for (long end = System.currentTimeMillis() + 1000 * Long.getLong("upnp.wait", 10); System.currentTimeMillis() < end; Thread.sleep(50))
				shadowOf(Looper.getMainLooper()).idle();
			System.out.println("== " + step);
			for (int i = 0; i < list.getCount(); i++) {
				View row = list.getAdapter().getView(i, null, list);
				System.out.println(i + ": " + text(row, R.id.name) + (row.findViewById(R.id.info).getVisibility() == View.VISIBLE
						? "  " + text(row, R.id.size) + "  " + text(row, R.id.duration) : ""));
			}
			// Only one started intent is read per step; if a step started several, the rest show
			// up after later steps.
			Intent started = shadowOf(activity).getNextStartedActivity();
			if (started != null)
				System.out.println("started: " + started.getAction() + " " + started.toUri(0));
		}
		View screen = activity.getWindow().getDecorView();
		// Needs NATIVE graphics mode so that draw paints real pixels; the target folder must
		// already exist, or FileOutputStream throws.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/upnp.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		service.onDestroy();
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}
}
