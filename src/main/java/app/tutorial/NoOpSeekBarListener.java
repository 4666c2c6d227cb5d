/*
 * A SeekBar listener whose callbacks all do nothing, for seek bars that must accept a listener but
 * need no reaction.
 */
package app.tutorial;

import android.widget.SeekBar;

/**
 * An {@link SeekBar.OnSeekBarChangeListener} that ignores all changes.
 */
public final class NoOpSeekBarListener implements SeekBar.OnSeekBarChangeListener
{
    /**
     * Progress changes are ignored whether they come from the user or from code.
     */
    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) { }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) { }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) { }
}
