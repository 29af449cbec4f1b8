/*
 * Shows one image full screen with pinch-zoom and pan, fetching it by the URL in the launching
 * intent's extras. The zoom attacher is built only once the image loader reports success. After
 * that, a tap on the view closes the screen and every matrix change is written to a text view.
 */
package com.solvito.tiku.picture;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.solvito.newer.tiku.ExamApplication;
import com.solvito.renliZY.R;
import com.solvito.tiku.util.Utils;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import uk.co.senab.photoview.PhotoViewAttacher;

public class PreviewPictureActivity extends Activity {

	private ImageView mImageView;
	private PhotoViewAttacher mAttacher;
	private Toast mCurrentToast;
	private TextView mCurrMatrixTv;
	private TextView mBack;
	static final String PHOTO_TAP_TOAST_STRING = "Photo Tap! X: %.2f %% Y:%.2f %%";


	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before setContentView, and the transparent format lets
		// the previous screen show through any area the image does not cover.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFormat(PixelFormat.TRANSPARENT);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_preview_picture);
		findViewById();
		initData();
	}

	private void findViewById() {
		mImageView = findViewById(R.id.iv_photo);
		mCurrMatrixTv = findViewById(R.id.tv_current_matrix);
	}

	private void initData() {
		// Assumes the intent carries extras holding "previewURL"; getExtras returns null when
		// there are none, and the next line would then throw.
		Bundle bundle = getIntent().getExtras();
		String URL = bundle.getString("previewURL");
		ExamApplication.imageLoader.displayImage(URL, mImageView, Utils.options,new ImageLoadingListener() {
					
						@Override
						public void onLoadingStarted(String imageUri, View view) {

						}

						@Override
						public void onLoadingFailed(String imageUri, View view,
								FailReason failReason) {

						}

						@Override
						public void onLoadingComplete(String imageUri, View view,
								Bitmap loadedImage) {
							
							// Attaching here rather than in onCreate means zoom and tap handling
							// exist only for a loaded bitmap; after a failed or cancelled load
							// mAttacher stays null.
							mAttacher = new PhotoViewAttacher(mImageView);
							mAttacher
									.setOnViewTapListener(new ViewTapListener());
							mAttacher
									.setOnMatrixChangeListener(new MatrixChangeListener());
							mAttacher
									.setOnPhotoTapListener(new PhotoTapListener());
						}

						@Override
						public void onLoadingCancelled(String imageUri, View view) {

						}
					});
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Guarded because mAttacher is still null when loading never completed.
		if (null != mAttacher) {
			mAttacher.cleanup();
		}
	}

	private class PhotoTapListener implements PhotoViewAttacher.OnPhotoTapListener {

		@Override
		public void onPhotoTap(View view, float x, float y) {
			// PhotoView reports tap points as fractions of the image size, so a tap at 0.25
			// becomes 25 percent.
			float xPercentage = x * 100f;
			float yPercentage = y * 100f;

			if (mCurrentToast != null) {
				mCurrentToast.cancel();
			}
		}
	}

	private class ViewTapListener implements PhotoViewAttacher.OnViewTapListener {
		@Override
		public void onViewTap(View view, float x, float y) {
			finish();
			// Called right after finish so this pair of animations replaces the default exit
			// transition.
			overridePendingTransition(R.anim.animation, R.anim.animation_right_out);
		}
	}

	private class MatrixChangeListener implements PhotoViewAttacher.OnMatrixChangedListener {
		@Override
		public void onMatrixChanged(RectF rect) {
			// The rectangle is the displayed image bounds after each zoom or pan.
			mCurrMatrixTv.setText(rect.toString());
		}
	}
}
