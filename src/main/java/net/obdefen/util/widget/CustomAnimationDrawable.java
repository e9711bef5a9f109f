package net.obdefen.util.widget;

import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.os.Looper;

/**
 * Plays the frames of the given animation and reports its start and, once the frames' total
 * duration has passed, its end, once, on the main thread.
 */
public abstract class CustomAnimationDrawable extends AnimationDrawable {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean finished;

    public CustomAnimationDrawable(AnimationDrawable frames) {
        for (int i = 0; i < frames.getNumberOfFrames(); i++) {
            addFrame(frames.getFrame(i), frames.getDuration(i));
        }
        setOneShot(frames.isOneShot());
    }

    @Override
    public void start() {
        super.start();
        onAnimationStart();
        handler.postDelayed(new Runnable() {
            public void run() {
                if (!finished) {
                    finished = true;
                    onAnimationFinish();
                }
            }
        }, framesDuration());
    }

    private int framesDuration() {
        int total = 0;
        for (int i = 0; i < getNumberOfFrames(); i++) {
            total += getDuration(i);
        }
        return total;
    }

    public abstract void onAnimationStart();

    public abstract void onAnimationFinish();
}
