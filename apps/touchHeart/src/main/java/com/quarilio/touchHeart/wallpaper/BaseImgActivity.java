package com.quarilio.touchHeart.wallpaper;

import android.app.Activity;
import android.view.Display;
import android.view.Window;
import android.view.WindowManager;

/**
 * Base of the wallpaper screens: full screen, and the display size for the viewers.
 */
public class BaseImgActivity extends Activity {
	protected int iScreenWidth;
	protected int iScreenHeight;

	/**
	 * Called after super.onCreate and before setContentView.
	 */
	protected void fullScreen() {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		Display display = getWindowManager().getDefaultDisplay();
		iScreenWidth = display.getWidth();
		iScreenHeight = display.getHeight();
	}
}
