package app.samples.ui;

import android.widget.SeekBar;

/**
 * Applies one zoom step on the UI thread. setProgress clamps to 0..270, so repeated steps stop at
 * either end.
 */
public class ProgressStepRunnable implements Runnable{

    public final boolean forward;
    public final SettingsFragment.ZoomRepeatTask holder;

    public ProgressStepRunnable(SettingsFragment.ZoomRepeatTask h, boolean forward){

        holder = h;
        this.forward = forward;
    }

    @Override
    public void run(){
        int progress = holder.settings.zoomSeekBar.getProgress();
        SeekBar seekBar;
        int newProgress;
        if(forward) {
            seekBar = holder.settings.zoomSeekBar;
            newProgress = progress + holder.settings.zoomStep;
        }else{
            seekBar = holder.settings.zoomSeekBar;
            newProgress = progress - holder.settings.zoomStep;
        }
        seekBar.setProgress(newProgress);
    }
}
