package vlwp.video.live.wallpaper.com;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
