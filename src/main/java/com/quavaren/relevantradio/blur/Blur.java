/*
 * Shrinks a bitmap and blurs it with the RenderScript intrinsic blur, returning the smaller
 * blurred copy. Each call builds and tears down its own RenderScript context, so calls share no
 * state.
 */
package com.quavaren.relevantradio.blur;

import android.content.Context;
import android.graphics.Bitmap;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.util.Log;

public class Blur {
	
	public static Bitmap apply(Context context, Bitmap bitmap, int radius, int scale) {
		final long startTime = System.currentTimeMillis();
		
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		
		// Integer division sets the working size: 1080x720 at scale 2 gives 540x360. The blur runs
		// on this smaller copy, and that copy is what gets returned, not scaled back up.
		final Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, width / scale, height / scale, false);
		RenderScript rs = RenderScript.create(context);
		final Allocation input = Allocation.createFromBitmap(rs, scaledBitmap, Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT);
		final Allocation output = Allocation.createTyped(rs, input.getType());
		final ScriptIntrinsicBlur script = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
		// ScriptIntrinsicBlur accepts radii above 0 and up to 25 only.
		script.setRadius(radius);
		script.setInput(input);
		script.forEach(output);
		output.copyTo(scaledBitmap);
		// Each call makes its own context, so it frees what it made.
		script.destroy();
		input.destroy();
		output.destroy();
		rs.destroy();
		
		final long endTime = System.currentTimeMillis();
		Log.w(Blur.class.getSimpleName(), "Blur Time: " + (endTime - startTime) + "ms");
		
		return scaledBitmap;
	}

}
