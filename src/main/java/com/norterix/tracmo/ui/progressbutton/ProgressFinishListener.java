package com.norterix.tracmo.ui.progressbutton;

/**
 * Notified when a running operation finishes.
 */
interface ProgressFinishListener {
    /**
     * Called with no arguments once the operation has finished, so any result must be read
     * elsewhere.
     */
    void onFinish();
}
