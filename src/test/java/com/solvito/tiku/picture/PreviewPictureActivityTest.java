package com.solvito.tiku.picture;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvito.renliZY.R;
import com.solvito.tiku.Start;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class PreviewPictureActivityTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void showsThePictureAndClosesOnATapBesideIt() throws Exception {
		File picture = folder.newFile("picture.png");
		ImageIO.write(new BufferedImage(160, 100, BufferedImage.TYPE_INT_RGB), "png", picture);

		PreviewPictureActivity activity = Start.preview("file://" + picture.getPath());

		Drawable shown = ((ImageView) activity.findViewById(R.id.iv_photo)).getDrawable();
		assertEquals(160, shown.getIntrinsicWidth());
		assertEquals(100, shown.getIntrinsicHeight());
		// fitted to the 320 x 470 screen: twice its size, in the middle
		assertEquals("RectF(0.0, 135.0, 320.0, 335.0)",
				((TextView) activity.findViewById(R.id.tv_current_matrix)).getText().toString());

		ImageView photo = activity.findViewById(R.id.iv_photo);
		// The tap at x 160, y 20 lies above the picture, whose top edge is at 135 ((470 - 200) /
		// 2); a down and an up 50 ms apart make a single short tap.
		photo.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 160, 20, 0));
		photo.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 160, 20, 0));
		// Advancing the looper clock by one second lets any delayed callbacks posted by the tap
		// run before isFinishing is checked.
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(activity.isFinishing());
	}
}
