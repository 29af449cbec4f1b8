/*
 * Runs as a command-line program that executes its own JUnit test through JUnitCore, prints each
 * failure's trace, and exits with 0 on success or 1 otherwise. The URL passes from main to the
 * test through a system property, because JUnit creates the test instance itself and main's
 * arguments cannot reach it. The preview helper is shared with PreviewPictureActivityTest.
 */
package com.solvito.tiku;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvito.renliZY.R;
import com.solvito.tiku.picture.PreviewPictureActivity;
import com.solvito.tiku.service.LiveDownloadService;
import com.solvito.tiku.service.MusicPlayService;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Starts the app in Robolectric: the preview of the picture at args[0], and both services. */
@RunWith(RobolectricTestRunner.class)
public class Start {

	public static void main(String[] args) {
		// Makes Robolectric instrument the Android jars itself instead of using preinstrumented
		// ones; it must be set before runClasses starts the runner.
		System.setProperty("robolectric.usePreinstrumentedJars", "false");
		// Requires at least one argument: an empty args array throws here before any test runs.
		System.setProperty("previewURL", args[0]);
		Result result = JUnitCore.runClasses(Start.class);
		for (Failure failure : result.getFailures()) {
			System.out.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	/** Opens the preview, waits until the picture is shown, and returns the activity. */
	public static PreviewPictureActivity preview(String url) throws InterruptedException {
		Intent intent = new Intent().putExtra("previewURL", url);
		PreviewPictureActivity activity = Robolectric.buildActivity(PreviewPictureActivity.class, intent).setup().get();
		TextView matrix = activity.findViewById(R.id.tv_current_matrix);
		// Polls up to 1000 times, 10 ms apart (about ten seconds), draining the main looper each
		// round so callbacks posted from background loading run; it stops early once
		// tv_current_matrix holds text, and it returns the activity either way without failing.
		for (int i = 0; i < 1000 && matrix.length() == 0; i++) {
			Thread.sleep(10);
			shadowOf(getMainLooper()).idle();
		}
		return activity;
	}

	@Test
	public void start() throws InterruptedException {
		PreviewPictureActivity activity = preview(System.getProperty("previewURL"));
		Robolectric.setupService(LiveDownloadService.class);
		Robolectric.setupService(MusicPlayService.class);
		Drawable picture = ((ImageView) activity.findViewById(R.id.iv_photo)).getDrawable();
		System.out.println("picture: " + (picture == null ? "not loaded"
				: picture.getIntrinsicWidth() + " x " + picture.getIntrinsicHeight()));
		System.out.println("tv_current_matrix: " + ((TextView) activity.findViewById(R.id.tv_current_matrix)).getText());
	}
}
