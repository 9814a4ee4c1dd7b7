/*
 * Spins an image view endlessly about its centre with one shared, linear full-turn rotation that
 * every caller reuses.
 */
package com.quanonix.idevicecloud.ui;

import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import com.quanonix.idevicecloud.R;

public class ImageViewUtil {

	private static final String TAG = ImageViewUtil.class.getSimpleName();
	private static Animation sAnim = new RotateAnimation(0, 360,
			RotateAnimation.RELATIVE_TO_SELF, 0.5f,
			RotateAnimation.RELATIVE_TO_SELF, 0.5f);
	static {
		sAnim.setInterpolator(new LinearInterpolator());

		sAnim.setRepeatCount(RotateAnimation.INFINITE);
	}

	public static void setProgressImage(ImageView imageView) {
		// Duration is set on the shared animation, so each view using it turns once every 1792 ms.
		sAnim.setDuration(1792);
		imageView.setImageResource(R.drawable.icon_indicator_eassync01_l);
		// An animation is started only when none is attached, so repeated calls do not restart the
		// spin.
		if(imageView.getAnimation() == null)
			imageView.startAnimation(sAnim);
	}
	
	public static void setProgressImageId(ImageView imageView, int imageId) {
		sAnim.setDuration(1792);
		imageView.setImageResource(imageId);
		if(imageView.getAnimation() == null)
			imageView.startAnimation(sAnim);
	}
}
