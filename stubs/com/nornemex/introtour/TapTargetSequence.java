// Stand-in written for this project: replaces TapTargetSequence of the unavailable com.nornemex introtour library.
package com.nornemex.introtour;

import android.app.Activity;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Queue;

/** Shows its targets one after the other; a cancelled target ends the tour unless continueOnCancel. */
public class TapTargetSequence {

    private final Activity activity;
    private final Queue<TapTarget> targets = new ArrayDeque<>();
    private boolean continueOnCancel;

    public TapTargetSequence(Activity activity) {
        this.activity = activity;
    }

    public TapTargetSequence continueOnCancel(boolean status) {
        continueOnCancel = status;
        return this;
    }

    public TapTargetSequence targets(TapTarget... targets) {
        this.targets.addAll(Arrays.asList(targets));
        return this;
    }

    public void start() {
        TapTarget next = targets.poll();
        if (next == null || activity.isFinishing())
            return;
        TapTargetView.showFor(activity, next, clicked -> {
            if (clicked || continueOnCancel)
                start();
        });
    }
}
