/* Replacement for RxAndroidAudio's PlayConfig (com.github.piasy.rxandroidaudio, not served here). */
package com.github.piasy.rxandroidaudio;

import android.content.Context;

public final class PlayConfig {
    final Context context;
    final int audioResource;
    final float leftVolume;
    final float rightVolume;
    final boolean looping;

    private PlayConfig(Builder builder) {
        context = builder.context;
        audioResource = builder.audioResource;
        leftVolume = builder.leftVolume;
        rightVolume = builder.rightVolume;
        looping = builder.looping;
    }

    /** A sound from the app's raw resources. */
    public static Builder res(Context context, int audioResource) {
        Builder builder = new Builder();
        builder.context = context;
        builder.audioResource = audioResource;
        return builder;
    }

    public static final class Builder {
        private Context context;
        private int audioResource;
        private float leftVolume = 1f;
        private float rightVolume = 1f;
        private boolean looping;

        public Builder leftVolume(float volume) {
            leftVolume = volume;
            return this;
        }

        public Builder rightVolume(float volume) {
            rightVolume = volume;
            return this;
        }

        public Builder looping(boolean looping) {
            this.looping = looping;
            return this;
        }

        public PlayConfig build() {
            return new PlayConfig(this);
        }
    }
}
