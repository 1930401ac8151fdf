package android.app.wallpaper;

/**
 * Stand-in for an SDK 36 class that Robolectric 4.18.1's wallpaper shadow names and the SDK 35
 * jar lacks; without it WallpaperManager fails to load under Robolectric.
 */
public final class WallpaperDescription {
}
