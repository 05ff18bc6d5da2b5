// Stand-in for outside code that no registry serves: DownloadService's static block calls a(), which
// does nothing here.
package android.support.v4.media.session;

public class MediaControllerCompat$MediaControllerImplApi21$ExtraBinderRequestResultReceiver0 {
    public static void a() {
    }
}
