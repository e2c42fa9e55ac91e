/*
 * LinearLayout that draws once to record the hardware canvas's maximum bitmap width and height
 * into TextureLimits, then turns drawing off again.
 */
package com.mivorio.dev638528.app656216;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MaxTextureSizeLinearLayout extends LinearLayout {

	public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Without this, onDraw would not be called for a layout with nothing of its own to draw.
		setWillNotDraw(false);
	}

	public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs,
									  int defStyle) {
		super(context, attrs, defStyle);
		setWillNotDraw(false);
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			if (canvas.isHardwareAccelerated()) {
				TextureLimits.maxBitmapWidth =
						canvas.getMaximumBitmapWidth();
				TextureLimits.maxBitmapHeight =
						canvas.getMaximumBitmapHeight();
			}
		}
		// The limits are recorded only on API 14 and up with a hardware-accelerated canvas.
		setWillNotDraw(true);
	}

}
