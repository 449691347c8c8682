/*
 * Draws a focus pointer whose look comes from the focus_pointer drawable and animates it with a
 * shrink and a delayed fade. The view starts invisible. It listens to its own animations, so the
 * end of a scale plays the next queued animation and the end of the fade hides the view again.
 */
package com.fensalor.eritrea.sky.camera.camera;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;

import com.sky.camera.pro.skycamerapro.R;

import java.util.ArrayDeque;
import java.util.Queue;

public class FocusImageView extends AppCompatImageView implements Animation.AnimationListener {

    private GradientDrawable focusPointerDrawable;
    private Animation scaleAnimation;
    private boolean readyForAnimation = true;

    private Queue<Animation> pendingAnimations;
    private Animation alphaAnimation;


    private Context context;

    public FocusImageView(Context context) {
        super(context);
        this.context = context;
        this.init();
    }

    public FocusImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        this.init();
    }

    public FocusImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        this.init();
    }


    /**
     * The queue is created first because the listeners set in setupAnimations poll it when an
     * animation ends.
     */
    private void init() {
        this.pendingAnimations = new ArrayDeque<>();
        this.setupDrawable();
        this.hideView();
        this.setupAnimations();
    }


    private void startAnimationSafely(Animation animation) {
        if (animation == null) {
            return;
        }
        this.startAnimation(animation);
    }

    private void hideView() {
        this.setVisibility(INVISIBLE);
    }

    private void setupDrawable() {
        this.setBackground(this.context.getResources().getDrawable(R.drawable.focus_pointer, this.context.getTheme()));
        // The cast requires focus_pointer to inflate to a GradientDrawable, such as a shape
        // drawable; any other type throws ClassCastException here.
        this.focusPointerDrawable = (GradientDrawable) this.getBackground();
    }

    private void setupAnimations() {
        // Shrinks from twice to normal size around the view's own center over 300 ms, speeding up
        // as it goes.
        this.scaleAnimation = new ScaleAnimation(2.0f, 1.0f, 2.0f, 1.0f, Animation.RELATIVE_TO_SELF,
                0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        this.scaleAnimation.setInterpolator(AnimationUtils.loadInterpolator(this.context, android.R.anim.accelerate_interpolator));
        this.scaleAnimation.setDuration(300);
        this.scaleAnimation.setAnimationListener(this);

        // Fades from opaque to transparent in 300 ms after a 1000 ms delay, so the pointer stays
        // visible about 1.3 s; fillAfter keeps it transparent once the fade is done.
        this.alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
        this.alphaAnimation.setInterpolator(AnimationUtils.loadInterpolator(this.context, android.R.anim.accelerate_interpolator));
        this.alphaAnimation.setStartOffset(1000);
        this.alphaAnimation.setDuration(300);
        this.alphaAnimation.setFillAfter(true);
        this.alphaAnimation.setAnimationListener(this);
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // Ending a scale re-enables animation and starts at most one queued animation; the rest
        // wait for the next scale to end, and an empty queue starts nothing.
        if (animation instanceof ScaleAnimation) {
            this.readyForAnimation = true;
            if (!this.pendingAnimations.isEmpty()) {
                this.startAnimationSafely(this.pendingAnimations.poll());
            }
        }

        if (animation instanceof AlphaAnimation) {
            // Hiding on fade end returns the view to the invisible state it starts in.
            this.setVisibility(INVISIBLE);
        }
    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }

}
