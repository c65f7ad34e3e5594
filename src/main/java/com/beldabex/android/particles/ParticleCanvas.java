/*
 * Draws a short burst of 40 small filled circles that drift outward from near the view's centre
 * and fade out. startRendering records the start time and begins a 20 ms self-reposting invalidate
 * loop. Each onDraw then calls update, which moves every particle by its velocity times the
 * elapsed seconds and lowers the shared paint's alpha before drawing. stopRendering ends the loop,
 * blanks the next frame and re-randomises the particles for the next burst.
 */
package com.beldabex.android.particles;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateInterpolator;

import com.beldabex.android.R;
import com.beldabex.android.utils.AndroidUtils;

import java.util.Random;

public class ParticleCanvas extends View {
	/**
	 * Redraws the view and then reposts itself 20 ms later, so frames keep coming until
	 * stopRendering removes it from mHandler; calling run directly draws the first frame at once.
	 */
	private Runnable mInvalidateRunnable = new Runnable() {
		@Override
		public void run() {
			invalidate();
			mHandler.postDelayed(this, 20);
		}
	};

	private Paint mParticlePaint;
	private int mParticleSize;
	private Random mRandom;
	private Handler mHandler;
	private AccelerateInterpolator mInterpolator;
	private boolean mRendering = false;
	/**
	 * Positions are fractions of the view's width and height and velocities are fractions per
	 * second, so the burst scales with the view size.
	 */
	private Particle[] mParticles;

	private long mStartTime;
	private long mLastTime;

	public ParticleCanvas(Context context) {
		super(context);
		initialize();
	}

	public ParticleCanvas(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}

	public ParticleCanvas(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize();
	}

	public void initialize() {
		mParticles = new Particle[40];
		mParticlePaint = new Paint();
		mParticlePaint
				.setColor(getContext().getResources().getColor(
						R.color.core_pixel));
		mParticlePaint.setStyle(Paint.Style.FILL);
		mParticleSize = AndroidUtils.convertDipToPix(getContext(), 1);
		mRandom = new Random(System.currentTimeMillis());
		mHandler = new Handler();
		mInterpolator = new AccelerateInterpolator();

		for (int i = 0; i < mParticles.length; i++) {
			mParticles[i] = new Particle();
			initParticle(mParticles[i]);
		}
	}

	public void initParticle(Particle particle) {
		particle.setPosition(generatePositionValue(true),
				generatePositionValue(false));
		particle.setDisplacement(generateDisplacementValue(),
				generateDisplacementValue());
	}

	/**
	 * Centre plus a random offset in [-0.1, 0.1), so x lands in [0.42, 0.62) and y in [0.36,
	 * 0.56); for example, nextFloat 0.75 gives x = 0.52 + 0.05 = 0.57.
	 */
	public float generatePositionValue(boolean xValue) {
		return (xValue ? .52f : .46f) + (mRandom.nextFloat() * 2f - 1f) / 10f;
	}

	/**
	 * Velocity component in [-1.1, 1.1) view-lengths per second, so a particle can cross the whole
	 * view in under a second.
	 */
	public float generateDisplacementValue() {
		return (mRandom.nextFloat() * 2f - 1f) * 1.1f;
	}

	public void startRendering() {
		// The guard keeps a second call from starting a second invalidate loop and from resetting
		// the fade clock.
		if (!mRendering) {
			mRendering = true;
			mStartTime = System.currentTimeMillis();
			mLastTime = mStartTime;
			mInvalidateRunnable.run();
		}
	}

	public void stopRendering() {
		if (mRendering) {
			mHandler.removeCallbacks(mInvalidateRunnable);
			mRendering = false;
			// mRendering is already false here, so the next onDraw draws nothing and the last
			// frame is wiped; reset then restores positions and full opacity.
			invalidate();
			reset();
		}
	}

	public void reset() {
		for (int i = 0; i < mParticles.length; i++) {
			initParticle(mParticles[i]);
		}
		mParticlePaint.setAlpha(255);
	}

	public void update() {
		if (mRendering) {
			long time = System.currentTimeMillis();
			// Seconds since the previous frame, so movement follows wall time rather than frame
			// count.
			float timeFrame = (time - mLastTime) / 1000f;
			mLastTime = time;
			for (int i = 0; i < mParticles.length; i++) {
				Particle particle = mParticles[i];
				particle.x += particle.dx * timeFrame;
				particle.y += particle.dy * timeFrame;
			}

			// Fade: t = elapsed / 500 ms goes through the accelerating curve (t squared). At 250
			// ms, t = 0.5 and the curve gives 0.25, so alpha = round(255 × 0.75) = 191. Past 500
			// ms the curve exceeds 1, the value goes negative and Math.max clamps alpha to 0.
			float percentageComplete = (time - mStartTime) / 500f;
			percentageComplete = mInterpolator
					.getInterpolation(percentageComplete);
			percentageComplete = 1f - percentageComplete;
			int alpha = Math.max(0, Math.round(255f * percentageComplete));
			mParticlePaint.setAlpha(alpha);
		}
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if (mRendering) {
			update();
			for (int i = 0; i < mParticles.length; i++) {
				Particle particle = mParticles[i];
				// Fractions are scaled to pixels here, and mParticleSize (1 dp) serves as the
				// radius.
				canvas.drawCircle(particle.x * canvas.getWidth(), particle.y
						* canvas.getHeight(), mParticleSize, mParticlePaint);
			}
		}
	}
}
