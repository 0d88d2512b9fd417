/*
 * Holds small helpers used around server answers. It has a success test on an answer's event, the
 * last location saved in the app's preferences, and one-shot playback of a sound from the assets,
 * where the player frees itself when the sound ends.
 */
package est.taxi.android.utils;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.location.Location;
import android.media.MediaPlayer;

import est.taxi.android.App;
import est.taxi.android.log.Logger;
import est.taxi.android.models.ArgsBuilder;

public final class ResponseChecker {

    private ResponseChecker() {
    }

    // An answer's event carries a text only when the server reported an error
    public static boolean isSuccess(ArgsBuilder event) {
        // A null event counts as a failure.
        return event != null && event.codeOnly;
    }

    public static Location getCurrentLocation() {
        return App.instance.preferences.getLastLocation();
    }

    // Plays a sound from the app's assets
    public static void playSound(Context context, String assetName) {
        try {
            AssetFileDescriptor fd = context.getAssets().openFd(assetName);
            final MediaPlayer player = new MediaPlayer();
            player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            // Closing here is allowed because MediaPlayer has already taken the data it needs from
            // the descriptor.
            fd.close();
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mp.release();
                }
            });
            player.prepare();
            player.start();
        } catch (Exception e) {
            Logger.logException("ResponseChecker", "playSound " + assetName, e);
        }
    }
}
