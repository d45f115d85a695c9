/*
 * Simulates and draws a fixed pool of camera-facing, alpha-blended particle quads through OpenGL
 * ES 1.x client arrays. All Particle objects and GL buffers are allocated once in the constructor
 * and reused; spawn writes a particle into the next free or recycled slot, update ages and moves
 * the live ones and compacts out the dead, and draw turns each live particle into a quad. Live
 * particles always occupy slots 0 to count-1, which draw and the index buffer rely on. The spawn
 * timer is shared, so how often update runs decides how often spawn is accepted.
 */
package com.alrarel.bbrallycore;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL10;

public class ParticleEmitter {
    /**
     * Set in the static block from the class's desired assertion status, so the checks below run
     * only when assertions are enabled for this class.
     */
    private static boolean assertDisabled;
	/**
	 * The particles array and every buffer size in the constructor are literal numbers computed
	 * for 20 particles, so they must change together with this.
	 */
	private int maxParticles = 20;
    private int count = 0;
    private Particle[] particles = new Particle[20];
    /**
     * spawn is accepted only while spawnTimer is at or below zero; update counts it down and
     * reloads it with spawnPeriod, giving one open update in every spawnPeriod + 1 (1 in 4 here).
     */
    private int spawnPeriod = 3;
    private int spawnTimer = 0;
    private int nextSlot = 0;
    private float[] particleSize;
    private float sizeScale;
    private float epsilon;
    Texture texture = null;
    private FloatBuffer positionBuffer = null;
    private FloatBuffer colorBuffer = null;
    private FloatBuffer vertexBuffer = null;
    private FloatBuffer colorVertexBuffer = null;
    private FloatBuffer texCoordBuffer = null;
    private ShortBuffer indexBuffer = null;
    private int srcBlend = GL10.GL_SRC_ALPHA;
    int dstBlend = GL10.GL_ONE_MINUS_SRC_ALPHA;
    private float[] offset = new float[4];
    private float[] right = new float[4];
    private float[] up = new float[4];
    /**
     * The same four texture coordinates for every quad, in the corner order draw writes vertices.
     */
    private float[] uvCoords = {
        0.0F, 0.0F, 0.96F, 0.0F, 0.96F, 0.96F, 0.0F, 0.96F
    };
    private short[] indices = new short[6];
    private float[] upAxis = {
        0.0F, 1.0F, 0.0F, 0.0F
    };

    public ParticleEmitter()
    {
        particleSize = VectorMath.newFrom(0.03f, 0.002f, 0.03f);
        sizeScale = 0.001F;
        epsilon = 0.000001F;
        int i = 0;
        do {
            if(i >= maxParticles)
                break;
            particles[i] = new Particle();
            i++;
        } while(true);
        // Heap buffers whose backing arrays draw writes into: 240 floats = 20 particles x 4
        // corners x 3 coordinates, and 320 = 20 x 4 x 4 color channels.
        positionBuffer = FloatBuffer.allocate(240);
        ((Buffer) positionBuffer).position(0);
        colorBuffer = FloatBuffer.allocate(320);
        ((Buffer) colorBuffer).position(0);
        // The GL pointer calls read direct native-order buffers; 960 bytes hold the 240 position
        // floats at 4 bytes each, and 1280 bytes below hold the 320 color floats.
        ByteBuffer bytebuffer = ByteBuffer.allocateDirect(960);
        bytebuffer.order(ByteOrder.nativeOrder());
        vertexBuffer = bytebuffer.asFloatBuffer();
        ((Buffer) vertexBuffer).position(0);
        bytebuffer = ByteBuffer.allocateDirect(1280);
        bytebuffer.order(ByteOrder.nativeOrder());
        colorVertexBuffer = bytebuffer.asFloatBuffer();
        ((Buffer) colorVertexBuffer).position(0);
        // 640 bytes = 160 floats = 20 quads x 4 corners x 2 texture coordinates, filled once
        // because every quad uses the same coordinates.
        bytebuffer = ByteBuffer.allocateDirect(640);
        bytebuffer.order(ByteOrder.nativeOrder());
        texCoordBuffer = bytebuffer.asFloatBuffer();
        i = 0;
        do {
            if(i >= maxParticles)
                break;
            texCoordBuffer.put(uvCoords, 0, 8);
            i++;
        } while(true);
        ((Buffer) texCoordBuffer).position(0);
        // 240 bytes = 120 shorts = 20 quads x 6 indices.
        bytebuffer = ByteBuffer.allocateDirect(240);
        bytebuffer.order(ByteOrder.nativeOrder());
        indexBuffer = bytebuffer.asShortBuffer();
        i = 0;
        do {
            if(i >= maxParticles)
                break;
            // Quad i uses vertices 4i to 4i+3 as triangles (0,1,2) and (2,3,0); for i = 2 that is
            // 8,9,10,10,11,8.
            short firstVertex = (short)(i * 4);
            indices[0] = (short)(firstVertex + 0);
            indices[1] = (short)(firstVertex + 1);
            indices[2] = (short)(firstVertex + 2);
            indices[3] = (short)(firstVertex + 2);
            indices[4] = (short)(firstVertex + 3);
            indices[5] = (short)(firstVertex + 0);
            indexBuffer.put(indices, 0, 6);
            i++;
        } while(true);
        ((Buffer) indexBuffer).position(0);
    }

    /**
     * Drops the pool and scratch arrays; the emitter must not be used afterwards.
     */
    public final void release()
    {
        int i = 0;
        do {
            if(i >= maxParticles)
                break;
            Particle particle = particles[i];
            particle.position = null;
            particle.velocity = null;
            particle.direction = null;
            particle.color = null;
            particles[i] = null;
            i++;
        } while(true);
        particles = null;
        offset = null;
        right = null;
        up = null;
        indices = null;
    }

    /**
     * Requires texture to be set whenever particles are live; leaves blending and the color array
     * enabled on return.
     */
    final void draw(GL10 gl, float[] cameraPos)
    {
        if(count == 0)
            return;
        ((Buffer) positionBuffer).position(0);
        // array() is available because these are heap buffers, so writing the arrays fills the
        // buffers directly.
        float[] verts = positionBuffer.array();
        ((Buffer) colorBuffer).position(0);
        float[] colors = colorBuffer.array();
        for(int i = 0; i < count; i++)
        {
            Particle particle = particles[i];
            // Billboard basis: offset is the unit direction from camera to particle, right is
            // perpendicular to it and world up, and up is perpendicular to both, each scaled to
            // halfSize so the quad faces the camera.
            VectorMath.setDifference(offset, particle.position, cameraPos);
            VectorMath.normalizeTo(offset, 1.0F);
            if(particle.halfSize > 10f)
                particle.halfSize = 10f;
            VectorMath.setCross(right, offset, upAxis);
            VectorMath.normalizeTo(right, particle.halfSize);
            VectorMath.setCross(up, right, offset);
            VectorMath.normalizeTo(up, particle.halfSize);
            // Corners go -right-up, +right-up, +right+up, -right+up, matching the texture
            // coordinate and index order; adding halfSize to y centers the quad halfSize above the
            // particle's position.
            verts[i * 12 + 0] = ((particle.position[0] - right[0]) - up[0]);
            verts[i * 12 + 1] = ((particle.position[1] - right[1]) - up[1] + particle.halfSize);
            verts[i * 12 + 2] = ((particle.position[2] - right[2]) - up[2]);
            verts[i * 12 + 3] = ((particle.position[0] + right[0]) - up[0]);
            verts[i * 12 + 4] = ((particle.position[1] + right[1]) - up[1] + particle.halfSize);
            verts[i * 12 + 5] = ((particle.position[2] + right[2]) - up[2]);
            verts[i * 12 + 6] = ((particle.position[0] + right[0]) + up[0]);
            verts[i * 12 + 7] = ((particle.position[1] + right[1]) + up[1] + particle.halfSize);
            verts[i * 12 + 8] = ((particle.position[2] + right[2]) + up[2]);
            verts[i * 12 + 9] = ((particle.position[0] - right[0]) + up[0]);
            verts[i * 12 + 10] = ((particle.position[1] - right[1]) + up[1] + particle.halfSize);
            verts[i * 12 + 11] = ((particle.position[2] - right[2]) + up[2]);
            colors[i * 16 + 0] = particle.color[0];
            colors[i * 16 + 1] = particle.color[1];
            colors[i * 16 + 2] = particle.color[2];
            // All four corners get alpha life * scale, e.g. life 0.5 and scale 0.8 give 0.4.
            colors[i * 16 + 3] = particle.life * particle.scale;
            colors[i * 16 + 4] = particle.color[0];
            colors[i * 16 + 5] = particle.color[1];
            colors[i * 16 + 6] = particle.color[2];
            colors[i * 16 + 7] = particle.life * particle.scale;
            colors[i * 16 + 8] = particle.color[0];
            colors[i * 16 + 9] = particle.color[1];
            colors[i * 16 + 10] = particle.color[2];
            colors[i * 16 + 11] = particle.life * particle.scale;
            colors[i * 16 + 12] = particle.color[0];
            colors[i * 16 + 13] = particle.color[1];
            colors[i * 16 + 14] = particle.color[2];
            colors[i * 16 + 15] = particle.life * particle.scale;
        }

        texture.bind(gl);
        gl.glEnable(GL10.GL_BLEND);
        gl.glBlendFunc(srcBlend, dstBlend);
        gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
        // Depth writes are off so overlapping translucent quads do not hide each other, and are
        // turned back on after the draw.
        gl.glDepthMask(false);
        gl.glShadeModel(GL10.GL_FLAT);
        gl.glColor4f(1.0F, 1.0F, 1.0F, 1.0F);
        ((Buffer) vertexBuffer).position(0);
        // Copies the whole heap buffers into the direct ones; put advances the destinations, so
        // they are rewound before the pointer calls, and only 6 * count indices are drawn, so
        // entries past count are never shown.
        vertexBuffer.put(positionBuffer);
        ((Buffer) colorVertexBuffer).position(0);
        colorVertexBuffer.put(colorBuffer);
        ((Buffer) vertexBuffer).position(0);
        ((Buffer) colorVertexBuffer).position(0);
        ((Buffer) texCoordBuffer).position(0);
        ((Buffer) indexBuffer).position(0);
        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer);
        gl.glColorPointer(4, GL10.GL_FLOAT, 0, colorVertexBuffer);
        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texCoordBuffer);
        gl.glDrawElements(GL10.GL_TRIANGLES, 6 * count, GL10.GL_UNSIGNED_SHORT, indexBuffer);
        gl.glDepthMask(true);
        gl.glShadeModel(GL10.GL_SMOOTH);
    }

    /**
     * Adds one particle if the spawn timer allows and otherwise drops the request; life must lie
     * in (0, 1], as asserted.
     */
    public final void spawn(float[] position, float[] direction, float life, float[] color
    		, float lifeStep, float spread, float size, float scale)
    {
    		if(!assertDisabled && !(life > 0.0F))
            throw new AssertionError();
        if(!assertDisabled && !(life <= 1.0F))
            throw new AssertionError();
        if(spawnTimer <= 0)
        {
            int i;
            // Appends while count is below maxParticles - 1 (19 here); after that each spawn
            // overwrites a live particle, cycling nextSlot through 0 to count-1.
            if(count < maxParticles - 1)
            {
                i = count;
                count = i + 1;
            } else
            {
                if(nextSlot >= count)
                    nextSlot = 0;
                i = nextSlot;
                nextSlot = i + 1;
            }
            VectorMath.copy(particles[i].position, position);
            VectorMath.copy(particles[i].velocity, position);
            particles[i].velocity[1] -= 0.1f;
            VectorMath.copy(particles[i].direction, direction);
            particles[i].life = life;
            VectorMath.copy(particles[i].color, color);
            particles[i].lifeStep = lifeStep;
            particles[i].scale = scale;
            particles[i].spread = spread;
            particles[i].size = size;
            // Starting half-size grows as life drops: 0.15 * size * (1 + (1 - life) * 4), e.g.
            // size 2 and life 0.5 give 0.3 * 3 = 0.9.
            particles[i].halfSize = 0.15f * particles[i].size;
            particles[i].halfSize *= (1.0F + (1.0F - particles[i].life) * 4F);
        }
    }

    /**
     * Call once per frame: besides advancing particles it drives the spawn timer.
     */
    public final void update()
    {
        for(int i = 0; i < count; i++)
        {
            particles[i].life += particles[i].lifeStep;
            // lifeStep may be positive or negative; the particle dies once life reaches 0 or 1.
            if(particles[i].life <= 0.0F || particles[i].life >= 1.0F)
            {
                // Removal copies the last live particle into slot i and decrements count, keeping
                // live slots contiguous without shifting; i-- re-examines the moved particle, and
                // order is not kept.
                if(i < count - 1)
                {
                    if(!assertDisabled && (i == 0 && count == 1))
                        throw new AssertionError();
                    Particle particle = particles[i];
                    Particle last = particles[count - 1];
                    VectorMath.copy(particle.position, last.position);
                    VectorMath.copy(particle.velocity, last.velocity);
                    VectorMath.copy(particle.direction, last.direction);
                    VectorMath.copy(particle.color, last.color);
                    particle.life = last.life;
                    particle.lifeStep = last.lifeStep;
                    particle.scale = last.scale;
                    particle.spread = last.spread;
                    particle.size = last.size;
                    particle.halfSize = last.halfSize;
                    i--;
                }
                count--;
            } else
            {
                // direction is multiplied by spread in place every step, so motion compounds: with
                // spread 0.9 each step is 90% of the previous one.
                VectorMath.scale(particles[i].direction, particles[i].spread);
                VectorMath.copy(particles[i].velocity, particles[i].position);
                VectorMath.addTo(particles[i].position, particles[i].direction);
                particles[i].halfSize = 0.15f * particles[i].size;
                // Half-size now follows 0.15 * size * (1 + (1 - life)^2 * 6), e.g. size 1 at life
                // 0.5 gives 0.15 * 2.5 = 0.375.
                particles[i].halfSize *= (1.0F + (1.0F - particles[i].life) * (1.0F - particles[i].life) * 6.0F);
                if(!assertDisabled && !(particles[i].halfSize > 0.01F))
                    throw new AssertionError();
                if(particles[i].halfSize > 10f)
                    particles[i].halfSize = 10f;
            }
        }

        // Starting from 0: -1 reloads to 3, then 2, 1, 0, so spawn is open at 0 and closed for the
        // next three updates.
        spawnTimer--;
        if(spawnTimer < 0)
            spawnTimer = spawnPeriod;
    }

    static 
    {
        assertDisabled = !ParticleEmitter.class.desiredAssertionStatus();
    }
}
