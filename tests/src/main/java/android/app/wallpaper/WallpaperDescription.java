// Stand-in for Android 16's WallpaperDescription, which the pinned SDK 35 android-all lacks:
// Robolectric 4.18.1's ShadowWallpaperManager names it in its method signatures, so WallpaperManager,
// and with it Context.setWallpaper, can't load without a class of this name. Nothing else uses it.
package android.app.wallpaper;

public final class WallpaperDescription {
}
