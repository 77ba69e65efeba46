/*
 * Plays raw audio resources through RxAudioPlayer on the music stream, either once or with
 * repeats, and raises the stream to maximum volume for AudioConstants.MAX_VOLUME_SONG. The
 * compositeDisposable doubles as the "is playing" flag: it is non-empty from the first playSong
 * until the last completion, an error or stopPlayback clears it. savedVolume holds the stream
 * volume from before playback started. It is written back whenever playback ends or a song that
 * does not need maximum volume starts.
 */
package com.norterix.tracmo.util

import android.content.Context
import android.media.AudioManager
import com.norterix.tracmo.constant.AudioConstants
import com.github.piasy.rxandroidaudio.PlayConfig
import com.github.piasy.rxandroidaudio.RxAudioPlayer
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers

class TracMoAudio(ctx: Context) {

    private val tag = TracMoAudio::class.java.simpleName

    private val context = ctx

    private val compositeDisposable by lazy { CompositeDisposable() }

    private val audioManager by lazy { context.getSystemService(Context.AUDIO_SERVICE) as AudioManager }

    private val mRxAudioPlayer by lazy { RxAudioPlayer.getInstance() }

    private val maxVolume by lazy { audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) }

    /**
     * This stays null until the first play request, so any restore before then does nothing.
     */
    private var savedVolume: Int? = null

    /**
     * Counts the plays still left after the current one; for example, repeat = 2 gives three plays
     * in total.
     */
    private var repeatCount = 0

    fun playSongRepeated(song: Int, repeat: Int, play: Boolean) {
        if (play) {
            // This must run before stopPlayback, because clearing the disposables first would make
            // a maxed-out volume look like the original one and save it.
            saveOriginalVolume()

            stopPlayback()

            if (song == AudioConstants.MAX_VOLUME_SONG) {
                setMaxVolume()
            } else {
                restoreSavedVolume()
            }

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

            repeatCount = 0

            playSong(song)
        }
    }

    fun stopPlayback() {
        mRxAudioPlayer.stopPlay()

        compositeDisposable.clear()

        restoreSavedVolume()
    }

    // The volume is only remembered while nothing is playing
    private fun saveOriginalVolume() {
        if (compositeDisposable.size() == 0) {
            savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
        }
    }

    private fun setMaxVolume() {
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume, 0)
    }

    private fun restoreSavedVolume() {
        savedVolume?.let { audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, it, 0) }
    }

    private fun playSong(song: Int) {
        val audioSong = PlayConfig.res(context, song).run {
            leftVolume(1f)
            rightVolume(1f)
            looping(false)
            build()
        }
        val singlePlayDisposable = mRxAudioPlayer.play(audioSong).subscribeOn(Schedulers.io())
            .subscribeBy(onNext = { }, onError = {
                restoreSavedVolume()

                compositeDisposable.clear()
            }, onComplete = {
                if (repeatCount > 0) {
                    // Completed disposables stay in the composite, so it remains non-empty across
                    // repeats and saveOriginalVolume keeps the first volume.
                    repeatCount--
                    playSong(song)
                } else {
                    restoreSavedVolume()

                    compositeDisposable.clear()
                }
            }
            )

        compositeDisposable.add(singlePlayDisposable)
    }
}
