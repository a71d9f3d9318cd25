/*
 * Stand-in for the phone's wallpaper service. Robolectric 4.18.1's own wallpaper shadow refers to
 * a class that SDK 35 lacks and fails as soon as WallpaperManager loads; this one keeps the
 * wallpaper an app sets, decoded as the service would.
 */
package com.galdador.android.smartcontrol.host;

import android.app.WallpaperManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.io.IOException;

@Implements(WallpaperManager.class)
public class StubWallpaperManager {
	private static WallpaperManager sInstance;
	/** The wallpaper set last, or null. */
	public static Bitmap sWallpaper;

	@Implementation
	protected static WallpaperManager getInstance(Context context) {
		if (sInstance == null) {
			sInstance = Shadow.newInstanceOf(WallpaperManager.class);
		}
		return sInstance;
	}

	@Implementation
	protected void setResource(int resid) throws IOException {
		// Only the decoded bitmap is kept; Android's setResource sets the system wallpaper.
		Bitmap bitmap = BitmapFactory.decodeResource(Host.sApp.getResources(), resid);
		if (bitmap == null) {
			throw new IOException("Not an image: " + resid);
		}
		sWallpaper = bitmap;
	}
}
