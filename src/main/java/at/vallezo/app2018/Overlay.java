/*
 * Wraps an overlay view group with fade animations and a tap-to-reload gesture. show and hide fade
 * the whole view, and the end of the fade-out sets it GONE. A tap fades in the inner spinner for
 * 2000 ms and runs the reload callback.
 */
package at.vallezo.app2018;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

public class Overlay {

    /**
     * Bound to the thread that builds the overlay; it schedules the spinner's delayed fade-out.
     */
    private Handler handler;
    private Runnable lastRunnable;
    private ViewGroup view;
    private ProgressBar progressBar;
    private Runnable callback;
    private Animator fadeIn;
    private Animator fadeOut;
    private Animator progressBarFadeIn;
    private Animator progressBarFadeOut;

    public Overlay(ViewGroup v) {
        this.handler = new Handler();
        this.view = v;
        fadeIn = AnimatorInflater.loadAnimator(v.getContext(), android.R.animator.fade_in);
        fadeIn.setTarget(v);
        fadeOut = AnimatorInflater.loadAnimator(v.getContext(), android.R.animator.fade_out);
        fadeOut.setTarget(v);
        fadeOut.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The fade-out leaves alpha at zero, and GONE here stops the invisible overlay
                // from taking taps; this also runs when the animation is cancelled.
                view.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

        progressBar = v.findViewById(R.id.overlayProgress);
        // Before Lollipop, the indeterminate spinner is tinted white through a color filter.
        if (progressBar.getIndeterminateDrawable() != null && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            progressBar.getIndeterminateDrawable().setColorFilter(
                    Color.WHITE, PorterDuff.Mode.SRC_IN);
        }
        progressBarFadeIn = AnimatorInflater.loadAnimator(v.getContext(), android.R.animator.fade_in);
        progressBarFadeIn.setTarget(progressBar);
        progressBarFadeOut = AnimatorInflater.loadAnimator(v.getContext(), android.R.animator.fade_out);
        progressBarFadeOut.setTarget(progressBar);
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                progressBarFadeIn.start();
                // Removing the pending fade-out first means rapid taps keep the spinner visible
                // until 2000 ms after the last tap.
                handler.removeCallbacks(lastRunnable);
                lastRunnable = new Runnable() {

                    @Override
                    public void run() {
                        progressBarFadeOut.start();
                    }
                };
                handler.postDelayed(lastRunnable, 2000);
                if (callback != null) {
                    callback.run();
                }
            }
        });
    }

    public void setMessage(String msg) {
        // Null or empty text hides the error label entirely; any other text shows it.
        if (msg != null && msg.length() > 0) {
            view.findViewById(R.id.errorText).setVisibility(View.VISIBLE);
        }
        else {
            view.findViewById(R.id.errorText).setVisibility(View.GONE);
        }
        ((TextView)view.findViewById(R.id.errorText)).setText(msg);
    }

    public void show() {
        // Cancelling a running fade-out also fires onAnimationEnd, which sets GONE, so the check
        // below restarts the fade-in from scratch; an overlay that is already visible is left as
        // it is.
        fadeOut.cancel();
        if (view.getVisibility() != View.VISIBLE) {
            view.setVisibility(View.VISIBLE);
            fadeIn.start();
        }
    }

    public void hide() {
        // Always starts a fade-out, even on an overlay that is already hidden; the end listener
        // then sets it GONE.
        fadeOut.start();
    }

    public void setReloadListener(Runnable r) {
        this.callback = r;
    }
}
