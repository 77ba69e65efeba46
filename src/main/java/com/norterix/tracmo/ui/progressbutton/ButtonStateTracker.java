package com.norterix.tracmo.ui.progressbutton;

/**
 * Keeps a snapshot of a CircularProgressButton's enabled state and progress.
 */
class ButtonStateTracker {

    /** Whether or not the button was enabled when the snapshot was taken. */
    private boolean enabled;

    /** Progress last saved which can be used to reapply progress onto button. */
    private int progress;

    /**
     * Constructs a new ButtonStateTracker and saves the initial CircularProgressButton state.
     *
     * @param initialButton     button to save state for
     */
    public ButtonStateTracker(CircularProgressButton initialButton) {
        // Both values are read only here. Later, saveProgress can refresh the progress, but
        // nothing in this class updates the enabled flag.
        enabled = initialButton.isEnabled();
        progress = initialButton.getProgress();
    }

    /**
     * Get the saved progress.
     *
     * @return  progress
     */
    public int getProgress() {
        return progress;
    }

    /**
     * Saves CircularProgressButton's progress.
     *
     * @param button    button to save state for
     */
    public void saveProgress(CircularProgressButton button) {
        progress = button.getProgress();
    }

    /**
     * Whether or not the initial button was enabled.
     *
     * @return  true if button was enabled
     */
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Reapplies the button's progress if it differs from the saved one; otherwise
     * reapplies its enabled state if that differs from the saved one.
     *
     * @param button            button to apply changes to
     */
    public void applyChanges(CircularProgressButton button) {
        // Progress takes precedence. The enabled state is reapplied only when the button's
        // progress still equals the saved value.
        if (button.getProgress() != getProgress()) {
            // Sets the button's own current progress again, not the saved one.
            button.setProgress(button.getProgress());
        } else if (button.isEnabled() != isEnabled()) {
            button.setEnabled(button.isEnabled());
        }
    }
}
