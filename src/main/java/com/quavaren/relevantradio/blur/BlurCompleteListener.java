/*
 * Callback that receives the finished blurred drawable from BlurAsyncTask.
 */
package com.quavaren.relevantradio.blur;

import android.graphics.drawable.Drawable;

public interface BlurCompleteListener {
	public void onBlurComplete(Drawable result);
}
