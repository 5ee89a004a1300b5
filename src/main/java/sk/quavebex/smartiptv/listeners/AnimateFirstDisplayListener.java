/*
 * Fades an image in with a 500 ms animation the first time its URI finishes loading, and shows it
 * without animation on later loads of the same URI.
 */
package sk.quavebex.smartiptv.listeners;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

	/**
	 * Static, so first-display tracking is shared by every listener instance for the life of the
	 * process; contains is a linear scan.
	 */
	private static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

	@Override
	public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
		// A null bitmap leaves the URI unrecorded, so a later successful load still fades in. The
		// view must be an ImageView or the cast throws.
		if (loadedImage != null) {
			ImageView imageView = (ImageView) view;
			if (!displayedImages.contains(imageUri)) {
				FadeInBitmapDisplayer.animate(imageView, 500);
				displayedImages.add(imageUri);
			}
		}
	}
}
