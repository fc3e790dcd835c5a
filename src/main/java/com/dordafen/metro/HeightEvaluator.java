package com.dordafen.metro;

import android.animation.IntEvaluator;
import android.view.View;
import android.view.ViewGroup;

/**
 * Animates a view's height: each evaluated value is also set as the view's layout height.
 */
public class HeightEvaluator extends IntEvaluator {

    private final View view;

    public HeightEvaluator(View view) {
        this.view = view;
    }

    @Override
    public Integer evaluate(float fraction, Integer startValue, Integer endValue) {
        int height = super.evaluate(fraction, startValue, endValue);
        // The view must already have layout params, as it does once it is in a parent.
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.height = height;
        // setLayoutParams asks for a new layout, so each frame shows the new height.
        view.setLayoutParams(params);
        return height;
    }
}
