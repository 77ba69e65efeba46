package com.norterix.tracmo.util

import android.content.Context
import android.media.AudioManager
import com.norterix.tracmo.constant.AudioConstants
import g.d.a.a.g_2
import g.d.a.a.h_2
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers

class TracMoAudio(ctx: Context) {

    private val tag = TracMoAudio::class.java.simpleName

    private val context = ctx

    private val compositeDisposable by lazy { CompositeDisposable() }

    private val audioManager by lazy { context.getSystemService(Context.AUDIO_SERVICE) as AudioManager }

    private val mRxAudioPlayer by lazy { h_2.b() }

    private val maxVolume by lazy { audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) }

    /**
     * Null until the first save, and restoring while null leaves the volume untouched.
     */
    private var savedVolume: Int? = null

    private var repeatCount = 0

    fun playSongRepeated(song: Int, repeat: Int, play: Boolean) {
        if (play) {
            // Saving comes before stopping, so while a song plays the earlier level is kept and a
            // raised max volume is not taken as the original.
            saveOriginalVolume()

            stopPlayback()

            if (song == AudioConstants.MAX_VOLUME_SONG) {
                setMaxVolume()
            } else {
                restoreSavedVolume()
            }

            // Total plays are repeat + 1: with repeat 2 the song plays three times.
            repeatCount = repeat

            playSong(song)
        }
    }

    fun playSongOnce(song: Int, play: Boolean) {
        if (play) {

            saveOriginalVolume()

            stopPlayback()

            if (song == AudioConstants.MAX_VOLUME_SONG) {
                setMaxVolume()
            } else {
                restoreSavedVolume()
            }

            playSong(song)
        }
    }

    fun stopPlayback() {
        mRxAudioPlayer.a()

        compositeDisposable.a()

        restoreSavedVolume()
    }

    // The volume is only remembered while nothing is playing
    private fun saveOriginalVolume() {
        if (compositeDisposable.b() == 0) {
            savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
        }
    }

    private fun setMaxVolume() {
        // Flag 0 changes the level without showing the system volume UI.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume, 0)
    }

    private fun restoreSavedVolume() {
        savedVolume?.let { audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, it, 0) }
    }

    private fun playSong(song: Int) {
        val audioSong = g_2.a(context, song).run {
            a(1f)
            b(1f)
            a(false)
            a()
        }
        // Each completion either replays, decrementing the count, or restores the saved volume
        // after the last play.
        val singlePlayDisposable = mRxAudioPlayer.a(audioSong).subscribeOn(Schedulers.io())
            .subscribeBy(onNext = { }, onComplete = {
                if (repeatCount > 0) {
                    repeatCount--
                    playSong(song)
                } else {
                    restoreSavedVolume()

                    compositeDisposable.a()
                }
            }
            )

        compositeDisposable.c(singlePlayDisposable)
    }
}
