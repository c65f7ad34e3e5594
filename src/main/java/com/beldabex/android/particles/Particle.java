package com.beldabex.android.particles;

/**
 * One dot of a {@link ParticleCanvas}. The position is a fraction of the canvas size and the
 * displacement is in canvas fractions per second.
 */
public class Particle {

	public float x;
	public float y;
	public float dx;
	public float dy;

	public void setPosition(float x, float y) {
		this.x = x;
		this.y = y;
	}

	public void setDisplacement(float dx, float dy) {
		this.dx = dx;
		this.dy = dy;
	}
}
