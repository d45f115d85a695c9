/*
 * Plain mutable record of one particle's state, read and written directly by the particle emitter,
 * which allocates its particles once and then reuses them.
 */
package com.alrarel.bbrallycore;

/**
 * Class to hold information about a single particle
 */
public final class Particle {
    float[] position;
    float[] velocity;
    float[] direction;
    float[] color;
    float life;
    float lifeStep;
    float scale;
    float spread;
    float size;
    float halfSize;

    public Particle(){
        position = VectorMath.newZero();
        velocity = VectorMath.newZero();
        direction = VectorMath.newZero();
        color = VectorMath.newZero();
    }
}
