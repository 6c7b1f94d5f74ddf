package pt.telnotec.accesscontrolapp.components;

import android.content.Context;
import android.media.MediaPlayer;

/**
 * Plays one raw sound resource and releases the player when it ends.
 */
public class BlueMediaPlayer {

    public void playSound(Context ctx, int soundRes) {
        MediaPlayer mediaPlayer = MediaPlayer.create(ctx, soundRes);
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mp.release();
            }
        });
        mediaPlayer.start();
    }
}
