/*
 * The host's part, not the app's: a stand-in for the device's media engine behind android.widget.VideoView, which
 * Robolectric lacks (its own ShadowVideoView never prepares). A Robolectric shadow (registered in
 * src/test/resources/robolectric.properties): once a video is set, the view reports itself prepared to the app's
 * OnPreparedListener on the main looper, as the engine does when the stream is ready.
 */
package apphost;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.VideoView;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(VideoView.class)
public class ShadowVideoView extends org.robolectric.shadows.ShadowVideoView {
  @Implementation
  @Override
  protected void setVideoURI(Uri uri) {
    super.setVideoURI(uri);
    // Fires after a fixed 100 ms with a new MediaPlayer, where Android passes the view's own
    // prepared player.
    new Handler(Looper.getMainLooper()).postDelayed(() -> {
      if (getOnPreparedListener() != null) {
        getOnPreparedListener().onPrepared(new MediaPlayer());
      }
    }, 100);
  }
}
