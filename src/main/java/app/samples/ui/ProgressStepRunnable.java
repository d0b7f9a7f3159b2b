/*
 * Applies one zoom step on the UI thread for a ZoomRepeatTask by moving the zoom seek bar up or
 * down by zoomStep. The seek bar's change listener then stores the new text scale.
 */
package app.samples.ui;

import android.widget.SeekBar;

public class ProgressStepRunnable implements Runnable{

    public final boolean forward;
    public final SettingsFragment.ZoomRepeatTask task;

    public ProgressStepRunnable(SettingsFragment.ZoomRepeatTask task, boolean forward){

        this.task = task;
        this.forward = forward;
    }

    @Override
    public void run(){
        int progress = task.settings.zoomSeekBar.getProgress();
        SeekBar seekBar;
        int newProgress;
        if(forward) {
            seekBar = task.settings.zoomSeekBar;
            newProgress = progress + task.settings.zoomStep;
        }else{
            seekBar = task.settings.zoomSeekBar;
            newProgress = progress - task.settings.zoomStep;
        }
        // ProgressBar clamps the value to 0..max, so 268 plus 5 becomes 270.
        seekBar.setProgress(newProgress);
    }
}
