/*
 * Replacement for RxAndroidAudio's RxAudioPlayer (com.github.piasy.rxandroidaudio, not served here):
 * plays one sound at a time with MediaPlayer; play() emits true when the sound starts and completes
 * when it has played through.
 */
package com.github.piasy.rxandroidaudio;

import android.media.MediaPlayer;

import io.reactivex.Observable;

public final class RxAudioPlayer {
    private static final RxAudioPlayer INSTANCE = new RxAudioPlayer();
    private MediaPlayer player;

    public static RxAudioPlayer getInstance() {
        return INSTANCE;
    }

    public Observable<Boolean> play(PlayConfig config) {
        return Observable.create(emitter -> {
            stopPlay();
            MediaPlayer mediaPlayer = MediaPlayer.create(config.context, config.audioResource);
            if (mediaPlayer == null) {
                emitter.onError(new IllegalArgumentException("cannot play resource " + config.audioResource));
                return;
            }
            synchronized (this) {
                player = mediaPlayer;
            }
            mediaPlayer.setVolume(config.leftVolume, config.rightVolume);
            mediaPlayer.setLooping(config.looping);
            mediaPlayer.setOnCompletionListener(mp -> {
                release(mp);
                emitter.onComplete();
            });
            mediaPlayer.setOnErrorListener((mp, what, extra) -> {
                release(mp);
                emitter.onError(new IllegalStateException("MediaPlayer error " + what));
                return true;
            });
            mediaPlayer.start();
            emitter.onNext(true);
        });
    }

    /** Stops and releases the sound playing now; false when nothing was playing. */
    public synchronized boolean stopPlay() {
        if (player == null) return false;
        try {
            player.stop();
        } catch (IllegalStateException ignored) {
            // already stopped
        }
        player.release();
        player = null;
        return true;
    }

    public synchronized boolean isPlaying() {
        return player != null;
    }

    private synchronized void release(MediaPlayer mp) {
        mp.release();
        if (player == mp) player = null;
    }
}
