/*
 * Runs MainActivity under Robolectric against ApiServer and lets the main looper and worker
 * threads settle for about three seconds. It then prints the visible texts and draws the decor
 * view into a fixed 480 by 800 PNG, with any showing dialog drawn over a dimmed layer.
 */
package stubs;

import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import net.ixleto.icatalog.mingjilee.MainActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: Robolectric stands in for the device that loads this app. Starts the server stand-in
 * (ApiServer; the DownloadManager stand-in is registered in robolectric.properties), runs MainActivity
 * and the services it starts, lets it settle, prints what the screen shows and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	public static void main(String[] args) {
		System.setProperty("robolectric.usePreinstrumentedJars", "false");
		Result result = JUnitCore.runClasses(AppStart.class);
		result.getFailures().forEach(f -> System.out.println(f.getTrace()));
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ApiServer server = ApiServer.start();
		Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		runStartedServices();
		settle(3000);
		print(activity);
		server.stop();
	}

	/** Runs the services that the app asked to start, as the device does. */
	public static void runStartedServices() {
		Intent intent;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			try {
				Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
				// Each started service gets onCreate and one onStartCommand with startId 1 and is
				// never stopped or destroyed; services it starts in turn are picked up by the same
				// loop.
				Robolectric.buildService(type, intent).create().startCommand(0, 1);
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/** Lets the main looper and the app's worker threads run for about the given time. */
	public static void settle(long millis) {
		for (long t = 0; t < millis; t += 50) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Prints the visible texts of the activity and its showing dialogs, and draws them to target/screen.png. */
	public static void print(Activity activity) throws Exception {
		View decor = activity.getWindow().getDecorView();
		System.out.println("Title: " + activity.getTitle());
		System.out.println("Screen: " + texts(decor));
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		draw(decor, canvas, 480, 800);
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing()) {
				View view = dialog.getWindow().getDecorView();
				System.out.println("Dialog: " + texts(view));
				canvas.drawColor(Color.argb(120, 0, 0, 0));
				canvas.save();
				canvas.translate(40, 200);
				draw(view, canvas, 400, 400);
				canvas.restore();
			}
		}
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Wrote target/screen.png");
	}

	private static void draw(View view, Canvas canvas, int width, int height) {
		view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
		view.layout(0, 0, width, view.getMeasuredHeight());
		view.draw(canvas);
	}

	public static List<String> texts(View view) {
		List<String> texts = new ArrayList<>();
		collect(view, texts);
		return texts;
	}

	private static void collect(View view, List<String> texts) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), texts);
			}
		}
	}
}
