/*
 * Simulates one rally car as a rigid body made of mass points (particles) and collision points
 * (tires), plus four spring wheels, and renders it with a ground shadow. The constructor centres
 * all local geometry on the centre of mass. configure sets up the wheels and calls integrate, and
 * step is then run once per frame. Each step turns the force and torque totals left by the
 * previous step into motion, resolves contacts against every Track mesh, runs the wheels, gear and
 * rpm logic, and gathers new forces through addPositionForce for the next step's totals. The input
 * methods only change throttleLevel, brakeLevel and reversing, which step reads. The static
 * scratch vectors are shared by every Car instance.
 */
package com.alrarel.bbrallycore;

import android.opengl.Matrix;
import android.util.Log;
import android.view.HapticFeedbackConstants;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.Random;

import javax.microedition.khronos.opengles.GL10;

public final class Car extends SceneNode {
   /**
    * Static scratch vectors reused by step, rotateAround and drawOverlay. Being static, the same
    * arrays serve all Car instances.
    */
   private static float[] zeroVector = VectorMath.newZero();
   private static float[] centerOfMass = VectorMath.newZero();
   private static float[] contactNormal = VectorMath.newZero();
   private static float[] contactMotion = VectorMath.newZero();
   private static float[] contactOffset = VectorMath.newZero();
   private static float[] contactPoint = VectorMath.newZero();
   private static float[] tempOffset = VectorMath.newZero();
   private static float[] tempVelocity = VectorMath.newZero();
   private static float[] tempVectorZ = VectorMath.newZero();
   private static float[] angularImpulse = VectorMath.newZero();
   private static float[] tiltImpulse = VectorMath.newZero();
   private static float[] tempPerpDir = VectorMath.newZero();
   private static float[] tempDir = VectorMath.newZero();
   private static float[] tempForce = VectorMath.newZero();
   private static float[] tempRollForce = VectorMath.newZero();
   private static float[] rotationMatrix = new float[16];
   private static float[] scratchNormal = VectorMath.newZero();
   private static float[] tempTangentImpulse = VectorMath.newZero();
   private static float[] tempCorrection = VectorMath.newZero();
   private static float[] tempAxis = VectorMath.newZero();
   private static Random seededRandom = new Random(0L);
   // precomputed random values, cycled through by randomRange
   private float[] randomTable = null;
   /**
    * Next read position in randomTable. randomRange wraps it back to 0 at 1000, so the sequence
    * repeats every 1000 calls.
    */
   private int randomIndex = 0;
   /**
    * particles are the body's mass points and tires its collision points. Both arrays are taken by
    * reference from the PhysicsMesh, and each count bounds the loops over its array.
    */
   private int particleCount;
   private Transform[] particles;
   private int tireCount;
   private CollisionPoint[] tires;
   /**
    * Index 0 and 1 are the front pair, which setSteerInput yaws and configure mounts at
    * wheelFrontZ. Index 2 and 3 are the rear pair, mounted at wheelRearZ and detached by the
    * handbrake.
    */
   final SpringWheel[] wheels = new SpringWheel[4];
   /**
    * buildGrid sets this to 2, so the shadow grid is 2 by 2 points and two triangles.
    */
   private int gridSize;
   private FloatBuffer vertexBuffer;
   private ShortBuffer indexBuffer;
   private float steerInput = 0.0F;
   private float lateralGrip = 0.05F;
   private float dragCoefficient = 40.0F;
   private float frictionCoeff = 0.9F;
   /**
    * Kept in [0,1] by pressThrottle, pressBrake and the release methods, which add or remove fixed
    * rates and clamp.
    */
   float throttleLevel = 0.0F;
   private float brakeLevel = 0.0F;
   /**
    * step sets 1 to 4 from normalizedSpeed, or -1 while reversing. It stays 0 only until the first
    * step.
    */
   int gear = 0;
   private float throttleRate = 0.03F;
   private float brakeRate = 0.04F;
   private float throttleDecay = 0.2F;
   private float brakeDecay = 0.5F;
   /**
    * Translation collected from contact pushes. applyPositionDelta moves the body by it and clears
    * it.
    */
   private float[] positionDelta = VectorMath.newZero();
   /**
    * posForces is a fixed pool of 64 reused segments: from holds the world point and to holds the
    * force. posForceCount is how many are in use this step.
    */
   private int posForceCount = 0;
   private int maxPosForces = 64;
   private Segment[] posForces = new Segment[64];
   /**
    * Summed at the end of step from posForces and consumed at the start of the next step, so a
    * force takes effect one step after it is added.
    */
   private float[] totalPosForce = VectorMath.newZero();
   private float[] totalTorque = VectorMath.newZero();
   private float totalMass = 0.0F;
   /**
    * Accumulates totalPosForce / totalMass / 45 each step. Dividing it by 45 again gives the
    * per-step translation in linearVelocity.
    */
   public final float[] spinVelocity = VectorMath.newZero();
   private float[] linearVelocity = VectorMath.newZero();
   /**
    * Rotation rate driven by totalTorque. It is damped by 0.99 every step and divided by 45 to
    * give the per-step rotation in tiltDelta.
    */
   public final float[] tiltVelocity = VectorMath.newZero();
   private float[] tiltDelta = VectorMath.newZero();
   /**
    * configure overwrites this with params.suspensionStiffness. step multiplies throttleLevel by
    * it to get wheel drive torque.
    */
   private float mass = 100.0F;
   /**
    * Each pair holds a value at low speed and a value at high speed, or the two speeds that bound
    * the blend. updateSpeedFactors interpolates between them, and the constructor replaces these
    * defaults.
    */
   private float[] dragRange = new float[]{1.0F, 2.0F};
   private float[] dragSpeedRange = new float[]{1.0F, 2.0F};
   private float[] gripRange = new float[]{1.0F, 2.0F};
   private float[] gripSpeedRange = new float[]{1.0F, 2.0F};
   /**
    * Shadow grid points, 4 floats (x, y, z, w) each: rest positions in local space, their world
    * positions, and the point above each one used for the downward check.
    */
   private float[] transformedGrid = null;
   private float[] gridShadow = null;
   private float[] gridRestPositions = null;
   /**
    * step calls performHapticFeedback on this when the force total exceeds 100000, so it must be
    * set before that can happen.
    */
   GameSurfaceView hapticView = null;
   /**
    * 0 drives wheels 0 and 1, 1 drives wheels 2 and 3, 2 drives all four with torque halved.
    */
   public int driveType = 0;
   /**
    * triggerSmoke sets the flag and step consumes it once. smokeTimer counts the steps thrust
    * keeps firing.
    */
   private boolean smokePending = false;
   private int smokeTimer = 0;
   /**
    * Slide speed of a tire contact, or ground motion of a wheel, above which step spawns
    * particles.
    */
   private float smokeSpeedThreshold = 0.2F;
   public ParticleEmitter skidEmitter = null;
   public ParticleEmitter dustEmitter = null;
   public Mesh bodyMesh = null;
   public Texture shadowTexture = null;
   private FloatBuffer texCoordBuffer = null;
   /**
    * The wheels driven under driveType, filled in by step before drive torque is applied.
    */
   private int activeWheelCount = 0;
   private int[] activeWheelIndices = new int[4];
   private float[] tempTangentScaled = VectorMath.newZero();
   private float[] tempSmokeOffset = VectorMath.newZero();
   private float[] tempSmokeVel = VectorMath.newZero();
   private float[] leftSparkStart = VectorMath.newZero();
   private float[] rightSparkStart = VectorMath.newZero();
   private float[] leftSparkDir = VectorMath.newZero();
   private float[] rightSparkDir = VectorMath.newZero();
   /**
    * One UV per grid point in index order (0,0), (1,0), (0,1), (1,1), so the shadow texture
    * stretches over the whole grid.
    */
   private float[] texCoords = new float[] {0.0F, 0.0F, 1.0F, 0.0F, 0.0F, 1.0F, 1.0F, 1.0F};
   /**
    * Divisors that map the average roll speed of the driven wheels to normalizedSpeed, for forward
    * and reverse.
    */
   private float forwardSpeedScale = 1.2F;
   /**
    * Per-unit-mass downward force. step subtracts totalMass times this from the y total.
    */
   float gravityScale = 30.0F;
   /**
    * Length of the two thrust forces that step applies while smokeTimer is positive.
    */
   private float sparkSpeed = 15000.0F;
   /**
    * Factor applied to the summed torque before the next step turns it into tiltVelocity.
    */
   float torqueDamping = 0.75F;
   private float reverseSpeedScale = 0.4F;
   /**
    * Extra distance along the contact normal added to every penetration push, so the body ends
    * slightly past the surface.
    */
   private float tangentScale = 0.03F;
   public float engineRpm = 500.0F;
   /**
    * Signed fraction of top speed in [-1,1]. It picks the gear, shapes drive torque and sets
    * engineRpm.
    */
   private float normalizedSpeed = 0.0F;
   float averageRollSpeed = 0.0F;
   private float forwardVelocity = 0.0F;
   /**
    * normalizedSpeed limits between gears 1 to 2, 2 to 3 and 3 to 4.
    */
   private float gearLowThreshold = 0.1F;
   private float gearMidThreshold = 0.3F;
   private float gearHighThreshold = 0.6F;
   /**
    * Set by pressBrake when forward speed drops below 0.01 and cleared by pressThrottle above
    * -0.01. While set, gear is -1 and the two pedals swap roles.
    */
   private boolean reversing = false;
   private float[] sparkColor = VectorMath.newZero();
   private float[] tempSecondaryPos = VectorMath.newZero();
   private float[] tempSecondaryDir = VectorMath.newZero();
   /**
    * When true, step detaches rear wheels 2 and 3 before the spring computation.
    */
   public boolean handbrake = false;

   /**
    * Builds the random table, adopts the physics points, allocates the force pool and four wheels
    * that share wheelNode, sets the speed ranges, and prepares the shadow grid and emitters.
    * configure must still be called to mount the wheels.
    */
   public Car(Mesh mesh, PhysicsMesh physData, SceneNode wheelNode, Mesh carBodyMesh, Texture texture) {
      super(mesh);
      this.bodyMesh = carBodyMesh;
      this.shadowTexture = texture;
      this.randomTable = new float[1000];
      // Unseeded, so the particle jitter differs from run to run.
      Random rng = new Random();

      for(int i = 0; i < 1000; ++i) {
         this.randomTable[i] = rng.nextFloat();
      }

      this.particleCount = physData.vertexCount;
      this.tireCount = physData.collisionPointCount;
      this.particles = physData.vertices;
      this.tires = physData.collisionPoints;

      int index;
      for(index = 0; index < 64; ++index) {
         this.posForces[index] = new Segment(zeroVector, zeroVector);
      }

      for(index = 0; index < 4; ++index) {
         this.wheels[index] = new SpringWheel(wheelNode);
      }

      // Example for updateSpeedFactors: at speed 27.5, halfway between 5 and 50, drag blends to 20
      // and grip to 0.075.
      this.dragRange[0] = 30.0F;
      this.dragRange[1] = 10.0F;
      this.dragSpeedRange[0] = 5.0F;
      this.dragSpeedRange[1] = 50.0F;
      this.gripRange[0] = 0.1F;
      this.gripRange[1] = 0.05F;
      this.gripSpeedRange[0] = 5.0F;
      this.gripSpeedRange[1] = 50.0F;
      // buildGrid must come first because centerBody shifts gridRestPositions by the centre of
      // mass.
      this.buildGrid();
      this.centerBody();
      this.skidEmitter = new ParticleEmitter();
      this.skidEmitter.dstBlend = GL10.GL_SRC_ALPHA;
      this.skidEmitter.dstBlend = GL10.GL_ONE_MINUS_SRC_ALPHA;
      this.dustEmitter = new ParticleEmitter();
      this.dustEmitter.dstBlend = GL10.GL_SRC_ALPHA;
      this.dustEmitter.dstBlend = GL10.GL_ONE;
      // 8 floats of 4 bytes hold the four UV pairs.
      ByteBuffer texBytes = ByteBuffer.allocateDirect(32);
      texBytes.order(ByteOrder.nativeOrder());
      this.texCoordBuffer = texBytes.asFloatBuffer();
      // After put the buffer position is 8, so it is reset to 0 before GL reads it.
      this.texCoordBuffer.put(this.texCoords, 0, 8);
      ((Buffer) this.texCoordBuffer).position(0);
   }

   /**
    * Maps the next table value from [0,1) to [min,max). Example: raw 0.5 with min 0.75 and max 1.1
    * gives 0.925. Each call uses up one table entry.
    */
   private float randomRange(float min, float max) {
      float raw = this.randomTable[this.randomIndex++];
      if (this.randomIndex >= 1000) {
         this.randomIndex = 0;
      }

      return raw * (max - min) + min;
   }

   /**
    * Lays a size by size grid under the mesh at its lowest y and builds the triangle indices. The
    * arrays are allocated only on the first call. size must be at least 2 because the step sizes
    * divide by size - 1.
    */
   private void buildGrid() {
      int size = this.gridSize = 2;
      int pointCount = size * size;
      if (this.gridRestPositions == null) {
         this.gridRestPositions = new float[pointCount * 4];
         this.transformedGrid = new float[pointCount * 4];
         this.gridShadow = new float[pointCount * 4];
      }

      // The x span is widened by 0.2 on each side. Example: bounds -1 to 1 give stepX 2.4 and
      // points at x -1.2 and 1.2.
      float stepX = (mesh.maxBounds[0] - mesh.minBounds[0] + 0.2F + 0.2F) / (size - 1);
      float stepZ = (mesh.maxBounds[2] - mesh.minBounds[2]) / (size - 1);

      int row;
      int col;
      for(row = 0; row < size; ++row) {
         for(col = 0; col < size; ++col) {
            int point = size * row + col;
            gridRestPositions[point * 4 + 0] = mesh.minBounds[0] - 0.2F + col * stepX;
            gridRestPositions[point * 4 + 1] = mesh.minBounds[1];
            gridRestPositions[point * 4 + 2] = mesh.minBounds[2] + row * stepZ;
            gridRestPositions[point * 4 + 3] = 1.0F;
         }
      }

      // 4 floats of 4 bytes per point; this 16-byte stride is what drawShadow passes.
      ByteBuffer vertexBytes = ByteBuffer.allocateDirect(pointCount * 4 * 4);
      vertexBytes.order(ByteOrder.nativeOrder());
      this.vertexBuffer = vertexBytes.asFloatBuffer();
      // With size 2 there is one cell, so 2 triangles and 6 indices.
      int triangleCount = (size - 1) * (size - 1) * 2;
      short[] indices = new short[triangleCount * 3];

      for(row = 0; row < size - 1; ++row) {
         for(col = 0; col < size - 1; ++col) {
            // Each cell takes 6 indices. For size 2 the only cell gives triangles (0,2,1) and
            // (2,3,1).
            int base = 0 + ((size - 1) * row + col) * 6;
            indices[base + 0] = (short)(size * row + col);
            indices[base + 1] = (short)((row + 1) * size + col);
            indices[base + 2] = (short)(col + 1 + size * row);
            indices[base + 3] = (short)((row + 1) * size + col);
            indices[base + 4] = (short)(col + 1 + (row + 1) * size);
            indices[base + 5] = (short)(col + 1 + size * row);
         }
      }

      // 6 indices of 2 bytes each take 12 bytes.
      int indexByteCount = triangleCount * 3 * 2;
      ByteBuffer indexBytes = ByteBuffer.allocateDirect(indexByteCount);
      indexBytes.order(ByteOrder.nativeOrder());
      this.indexBuffer = indexBytes.asShortBuffer();
      ((Buffer) this.indexBuffer).rewind();
      this.indexBuffer.put(indices);
      ((Buffer) this.indexBuffer).rewind();
   }

   /**
    * Moves the local origin to the mass-weighted centre of the particles by shifting both meshes,
    * every particle, every tire and the grid rest points. Example: mass 1 at x 0 and mass 3 at x 4
    * give a centre at x 3. The total particle mass must be above zero for the division.
    */
   private void centerBody() {
      this.totalMass = 0.0F;
      VectorMath.setZero(centerOfMass);
      float[] weighted = new float[4];

      for(int i = 0; i < this.particleCount; ++i) {
         VectorMath.setScaled(weighted, particles[i].localPosition, particles[i].mass);
         VectorMath.addTo(centerOfMass, weighted);
         this.totalMass += particles[i].mass;
      }

      VectorMath.divideBy(centerOfMass, this.totalMass);
      // The render meshes get the same shift so the drawn body stays aligned with the physics
      // points.
      this.mesh.translate(-centerOfMass[0], -centerOfMass[1], -centerOfMass[2]);
      this.bodyMesh.translate(-centerOfMass[0], -centerOfMass[1], -centerOfMass[2]);

      int index;
      for(index = 0; index < this.particleCount; ++index) {
         particles[index].localPosition[0] -= centerOfMass[0];
         particles[index].localPosition[1] -= centerOfMass[1];
         particles[index].localPosition[2] -= centerOfMass[2];
      }

      for(index = 0; index < this.tireCount; ++index) {
         tires[index].localPosition[0] -= centerOfMass[0];
         tires[index].localPosition[1] -= centerOfMass[1];
         tires[index].localPosition[2] -= centerOfMass[2];
      }

      for(int row = 0; row < this.gridSize; ++row) {
         for(int col = 0; col < this.gridSize; ++col) {
            int point = this.gridSize * row + col;
            this.gridRestPositions[point * 4 + 0] -= centerOfMass[0];
            this.gridRestPositions[point * 4 + 1] -= centerOfMass[1];
            this.gridRestPositions[point * 4 + 2] -= centerOfMass[2];
         }
      }

   }

   /**
    * Translates the body and the world positions of all tires and particles by the same amount,
    * without a new transform pass, then clears the delta. Later checks in step therefore see the
    * moved positions at once.
    */
   private void applyPositionDelta() {
      this.transform[12] += this.positionDelta[0];
      this.transform[13] += this.positionDelta[1];
      this.transform[14] += this.positionDelta[2];

      int i;
      for(i = 0; i < this.tireCount; ++i) {
         tires[i].position[0] += this.positionDelta[0];
         tires[i].position[1] += this.positionDelta[1];
         tires[i].position[2] += this.positionDelta[2];
      }

      for(i = 0; i < this.particleCount; ++i) {
         particles[i].position[0] += this.positionDelta[0];
         particles[i].position[1] += this.positionDelta[1];
         particles[i].position[2] += this.positionDelta[2];
      }

      VectorMath.set(this.positionDelta, 0.0F, 0.0F, 0.0F);
   }

   /**
    * Zeroes every velocity, the force count and the pending delta, then recomputes world positions
    * of tires, particles and wheels from transform. setPosition and configure call it.
    */
   public final void integrate() {
      VectorMath.setZero(this.spinVelocity);
      VectorMath.setZero(this.linearVelocity);
      VectorMath.setZero(this.tiltVelocity);
      VectorMath.setZero(this.tiltDelta);
      this.posForceCount = 0;
      VectorMath.setZero(this.positionDelta);

      int i;
      for(i = 0; i < this.tireCount; ++i) {
         CollisionPoint tire = this.tires[i];
         tire.transform(this.transform);
         tire.transform(this.transform);
      }

      for(i = 0; i < this.particleCount; ++i) {
         this.particles[i].transform(this.transform);
      }

      for(i = 0; i < 4; ++i) {
         this.wheels[i].resetAll(this.transform);
      }

   }

   /**
    * Only the front wheels 0 and 1 turn.
    */
   public final void setSteerInput(float steer) {
      this.steerInput = steer;
      this.wheels[0].yawAngle = this.steerInput;
      this.wheels[1].yawAngle = this.steerInput;
   }

   /**
    * Since integrate clears all velocities, this places the car at rest at the given point.
    */
   public final void setPosition(float x, float y, float z) {
      this.transform[12] = x;
      this.transform[13] = y;
      this.transform[14] = z;
      this.integrate();
   }

   /**
    * Clearing the translation before the multiply rotates only the orientation, about the
    * world-space axis through the body's position. The position is then put back unchanged.
    * Matrix.setRotateM takes the angle in degrees.
    */
   public final void rotateAround(float angle, float[] axis) {
      float x = this.transform[12];
      float y = this.transform[13];
      float z = this.transform[14];
      this.transform[14] = 0.0F;
      this.transform[13] = 0.0F;
      this.transform[12] = 0.0F;
      Matrix.setRotateM(rotationMatrix, 0, angle, axis[0], axis[1], axis[2]);
      Matrix.multiplyMM(this.transform, 0, rotationMatrix, 0, this.transform, 0);
      this.transform[12] = x;
      this.transform[13] = y;
      this.transform[14] = z;
   }

   /**
    * Advances the body one frame: motion from the last totals, contact pushes and forces, a ground
    * check under each tire, wheel drive and braking, rpm, thrust, new totals and the shadow grid.
    * world.meshes must hold at least one mesh.
    */
   public final void step(Track world) {
      // angularImpulse is the previous step's net force divided by total mass.
      VectorMath.assignDivided(angularImpulse, this.totalPosForce, this.totalMass);
      VectorMath.setZero(tiltImpulse);
      float inertia;
      // Inertia is measured only when there is torque. A value of -1 marks that none was computed.
      if (this.totalTorque[0] != 0.0F || this.totalTorque[1] != 0.0F || this.totalTorque[2] != 0.0F) {
         inertia = 0.0F;

         // mass-weighted distance of the particles from the torque axis
         for(int i = 0; i < this.particleCount; ++i) {
            VectorMath.set(tempOffset, particles[i].position[0] - this.transform[12], particles[i].position[1] - this.transform[13], particles[i].position[2] - this.transform[14]);
            VectorMath.copy(tempPerpDir, this.totalTorque);
            // normalizeTo scales the copied torque to the signed length of the offset along the
            // torque axis, so tempPerpDir is the projection and tempDir, after the subtraction, is
            // the perpendicular part.
            VectorMath.normalizeTo(tempPerpDir, VectorMath.dot(this.totalTorque, tempOffset) / VectorMath.length(this.totalTorque));
            VectorMath.copy(tempDir, tempOffset);
            VectorMath.subtractFrom(tempDir, tempPerpDir);
            inertia += particles[i].mass * VectorMath.length(tempDir);
         }
      } else {
         inertia = -1.0F;
      }

      if (inertia != -1.0F) {
         // Torque is scaled by the constant divided by the summed inertia. Heavier or wider-spread
         // particles give a smaller tilt change.
         VectorMath.setScaled(tiltImpulse, this.totalTorque, 57.272728F / inertia);
      } else {
         VectorMath.setZero(tiltImpulse);
      }

      if (!VectorMath.isZero(tiltImpulse)) {
         this.tiltVelocity[0] += tiltImpulse[0] / 45.0F;
         this.tiltVelocity[1] += tiltImpulse[1] / 45.0F;
         this.tiltVelocity[2] += tiltImpulse[2] / 45.0F;
      }

      // Example: a tiltVelocity of length 45 becomes 44.55 after damping, so the body turns 0.99
      // degrees this step.
      VectorMath.scale(this.tiltVelocity, 0.99F);
      this.tiltDelta[0] = this.tiltVelocity[0] / 45.0F;
      this.tiltDelta[1] = this.tiltVelocity[1] / 45.0F;
      this.tiltDelta[2] = this.tiltVelocity[2] / 45.0F;
      if (!VectorMath.isZero(this.tiltDelta)) {
         // rotateAround uses tiltDelta as the axis and minus its length as the angle in degrees.
         float angle = -VectorMath.length(this.tiltDelta);
         this.rotateAround(angle, this.tiltDelta);
      }

      // Two divisions by 45. Example: mass 100 and a net force of -4500 on y give an impulse of
      // -45, lower spinVelocity y by 1, and move the body about -0.022 this step.
      this.spinVelocity[0] += angularImpulse[0] / 45.0F;
      this.spinVelocity[1] += angularImpulse[1] / 45.0F;
      this.spinVelocity[2] += angularImpulse[2] / 45.0F;
      this.linearVelocity[0] = this.spinVelocity[0] / 45.0F;
      this.linearVelocity[1] = this.spinVelocity[1] / 45.0F;
      this.linearVelocity[2] = this.spinVelocity[2] / 45.0F;
      this.transform[12] += this.linearVelocity[0];
      this.transform[13] += this.linearVelocity[1];
      this.transform[14] += this.linearVelocity[2];

      // World positions must follow the new transform before collision tests read them.
      for(int i = 0; i < this.tireCount; ++i) {
         tires[i].transform(this.transform);
      }

      for(int i = 0; i < this.particleCount; ++i) {
         particles[i].transform(this.transform);
      }

      // The next totals come only from forces added after this reset.
      this.posForceCount = 0;
      int gridPoints = this.gridSize * this.gridSize;

      // Rest grid points are carried into world space for the shadow query near the end.
      for(int i = 0; i < gridPoints; ++i) {
         Matrix.multiplyMV(transformedGrid, i * 4, transform, 0, gridRestPositions, i * 4);
      }

      // Each tire starts disabled and is enabled only if some mesh reports a hit.
      for(int i = 0; i < tireCount; ++i) {
         tires[i].enabled = false;
      }

      // Every mesh is tested against every tire. A later mesh that hits the same tire overwrites
      // the earlier contact data.
      for(int meshIndex = 0; meshIndex < world.meshes.size(); ++meshIndex) {
         SceneNode node = world.meshes.get(meshIndex);

         for(int tireIndex = 0; tireIndex < this.tireCount; ++tireIndex) {
            int hit = node.mesh.checkCollPoint(tires[tireIndex], contactNormal, contactMotion, contactOffset, contactPoint);
            if (hit == 1) {
               CollisionPoint tire = tires[tireIndex];
               tire.enabled = true;
               VectorMath.copy(tire.contactPoint, contactPoint);
               tire.onVisibleMesh = node.visible;
               // normalSpeed is the part of contactMotion along the normal. slideVelocity keeps the
               // remainder, the sliding part along the surface.
               tire.normalSpeed = VectorMath.dot(contactNormal, contactMotion);
               VectorMath.setScaled(tire.normalVelocity, contactNormal, tire.normalSpeed);
               VectorMath.setDifference(tire.slideVelocity, contactMotion, tire.normalVelocity);
               // The push is the normal times (-penetration + tangentScale). Example: normal
               // (0,1,0) and penetration -0.1 give a push of (0,0.13,0).
               float penetration = VectorMath.dot(contactOffset, contactNormal);
               if (penetration != 0.0F) {
                  VectorMath.setScaled(tempTangentImpulse, contactNormal, -penetration);
                  VectorMath.setScaled(tempTangentScaled, contactNormal, tangentScale);
                  VectorMath.addTo(tempTangentImpulse, tempTangentScaled);
                  float[] push = tempTangentImpulse;
                  if (!VectorMath.isZero(push)) {
                     if (VectorMath.isZero(positionDelta)) {
                        VectorMath.copy(positionDelta, push);
                     } else {
                        // add only the part of the push not already covered by the collected correction
                        float pushLength = VectorMath.length(push);
                        // covered is how far positionDelta already reaches along the push.
                        // Example: delta (0,0.1,0) and push (0,0.13,0) give covered 0.1, so
                        // (0,0.03,0) is added. If covered reaches the push length nothing is
                        // added, and if covered is 0 or less the whole push is added.
                        float covered = VectorMath.dot(push, positionDelta) / pushLength;
                        if (!(covered >= pushLength)) {
                           if (covered > 0.0F) {
                              float remaining = pushLength - covered;
                              positionDelta[0] += push[0] * remaining / pushLength;
                              positionDelta[1] += push[1] * remaining / pushLength;
                              positionDelta[2] += push[2] * remaining / pushLength;
                           } else {
                              VectorMath.addTo(positionDelta, push);
                           }
                        }
                     }
                  }
               }
            }
         }
      }

      // Enabled tires are expected to have negative normalSpeed, so share = normalSpeed /
      // normalSpeedSum is positive, and the shares of all enabled tires add up to 1.
      float normalSpeedSum = 0.0F;

      // A non-negative normalSpeed is logged but still summed.
      for(int i = 0; i < this.tireCount; ++i) {
         if (tires[i].enabled) {
            if (tires[i].normalSpeed >= 0.0F) {
               Log.e("BBRally", "NON NEGATIVE PERP VEL MAG!");
            }

            normalSpeedSum += tires[i].normalSpeed;
         }
      }

      for(int i = 0; i < this.tireCount; ++i) {
         if (tires[i].enabled) {
            CollisionPoint tire = tires[i];
            // Example: normalSpeeds -1 and -3 give a sum of -4 and shares 0.25 and 0.75. A tire
            // with normalSpeed 0 or above keeps the raw normalVelocity as its force.
            float share = tire.normalSpeed / normalSpeedSum;
            VectorMath.copy(tempForce, tire.normalVelocity);
            if (tire.normalSpeed < 0.0F) {
               // normalVelocity points into the surface, so scaling by -share times
               // normalForceScale turns it outward when normalForceScale is positive.
               VectorMath.setScaled(tempForce, tire.normalVelocity, share * -tire.normalForceScale);
            }

            this.addPositionForce(tire.contactPoint, tempForce);
            // Opposes the sliding part of the contact motion.
            VectorMath.setScaled(tempRollForce, tire.slideVelocity, -tire.slideForceScale);
            // The sliding force scales with impact speed into the surface, since normalSpeed is
            // negative.
            float rollScale = -tire.normalSpeed * 50.0F;
            VectorMath.scale(tempRollForce, rollScale);
            this.addPositionForce(tire.contactPoint, tempRollForce);
            // onVisibleMesh comes from node.visible, so skid particles only come from visible
            // meshes.
            if (tire.onVisibleMesh) {
               float slide = VectorMath.length(tire.slideVelocity);
               if (slide > smokeSpeedThreshold) {
                  // sparkColor is reused here as the skid particle colour.
                  VectorMath.set(sparkColor, 0.5F, 0.4F, 0.1F);
                  VectorMath.copy(tempSmokeVel, tire.slideVelocity);
                  VectorMath.scale(tempSmokeVel, 0.5F);
                  // The argument derived from slide grows linearly. Example: a slide of 0.4 gives
                  // 0.15 + 0.5 × 0.75 = 0.525.
                  skidEmitter.spawn(tire.contactPoint, tempSmokeVel, 0.6F, sparkColor, -0.005F, 0.96F, 0.15F + slide / 0.8F * 0.75F, 1.0F);
               }
            }
         }
      }

      // All pushes gathered above move the body once, after every contact has been seen.
      this.applyPositionDelta();
      // The check under each tire uses only the first mesh of the track.
      SceneNode ground = world.meshes.get(0);
      float lift = 0.0F;

      for(int i = 0; i < this.tireCount; ++i) {
         VectorMath.copy(tempSecondaryPos, tires[i].position);
         // The segment runs from the tire up by 1. After checkVertical, a y above the tire gives a
         // positive depth.
         VectorMath.copy(tempSecondaryDir, tempSecondaryPos);
         tempSecondaryDir[1] += 1.0F;
         ground.mesh.checkVertical(tempSecondaryPos, tempSecondaryDir, 0);
         float depth = tempSecondaryPos[1] - tires[i].position[1];
         if (depth != 0.0F) {
            if (depth < 0.0F) {
               Log.e("BBRally", "Negative secondary depth!");
            }

            float adjusted = depth + 0.01F;
            Log.w("BBCars", String.format("secondary coll %6.2f", adjusted));
            // lift keeps the largest depth plus 0.01. Example: depths 0.05 and 0.2 give a lift of
            // 0.21. A depth of -0.01 or less can never lift.
            if (adjusted > lift) {
               lift = adjusted;
            }
         }
      }

      if (lift > 0.0F) {
         // This correction is purely vertical.
         VectorMath.set(this.positionDelta, 0.0F, lift, 0.0F);
         this.applyPositionDelta();
         Log.w("BBCars", String.format("finalGroundCheck %6.2f", lift));
      }

      // Wheels are re-seated on the moved transform before any drive or spring work.
      for(int i = 0; i < 4; ++i) {
         this.wheels[i].reset(this.transform);
      }

      if (this.driveType == 0) {
         this.activeWheelCount = 2;
         this.activeWheelIndices[0] = 0;
         this.activeWheelIndices[1] = 1;
      }

      if (this.driveType == 1) {
         this.activeWheelCount = 2;
         this.activeWheelIndices[0] = 2;
         this.activeWheelIndices[1] = 3;
      }

      if (this.driveType == 2) {
         this.activeWheelCount = 4;
         this.activeWheelIndices[0] = 0;
         this.activeWheelIndices[1] = 1;
         this.activeWheelIndices[2] = 2;
         this.activeWheelIndices[3] = 3;
      }

      this.averageRollSpeed = 0.0F;

      // The sum covers only driven wheels, so the average reflects the driven axle.
      for(int i = 0; i < this.activeWheelCount; ++i) {
         int wheelIndex = this.activeWheelIndices[i];
         this.averageRollSpeed += this.wheels[wheelIndex].rollSpeed;
      }

      // A forward roll speed is scaled by 1.2 and clamped to [0,1]. Below -0.01 it is scaled by 0.4
      // and clamped at -1. Example: 0.6 gives 0.5, and -0.2 gives -0.5. Values between -0.01 and 0
      // end up as 0.
      this.averageRollSpeed /= this.activeWheelCount;
      if (this.averageRollSpeed > -0.01F) {
         this.normalizedSpeed = this.averageRollSpeed / this.forwardSpeedScale;
         if (this.normalizedSpeed > 1.0F) {
            this.normalizedSpeed = 1.0F;
         }

         if (this.normalizedSpeed < 0.0F) {
            this.normalizedSpeed = 0.0F;
         }
      } else {
         this.normalizedSpeed = this.averageRollSpeed / this.reverseSpeedScale;
         if (this.normalizedSpeed < -1.0F) {
            this.normalizedSpeed = -1.0F;
         }
      }

      // The third column of transform is the body's local z axis. Forward speed along it decides
      // when the pedals switch reversing.
      VectorMath.set(tempAxis, this.transform[8], this.transform[9], this.transform[10]);
      this.forwardVelocity = VectorMath.dot(tempAxis, this.linearVelocity);
      // Example: normalizedSpeed 0.2 is above 0.1 and below 0.3, so gear 2.
      if (!this.reversing) {
         if (this.normalizedSpeed < this.gearLowThreshold) {
            this.gear = 1;
         } else if (this.normalizedSpeed < this.gearMidThreshold) {
            this.gear = 2;
         } else if (this.normalizedSpeed < this.gearHighThreshold) {
            this.gear = 3;
         } else {
            this.gear = 4;
         }
      } else {
         this.gear = -1;
      }

      if (this.driveType == 0) {
         this.activeWheelCount = 2;
         this.activeWheelIndices[0] = 0;
         this.activeWheelIndices[1] = 1;
      }

      if (this.driveType == 1) {
         this.activeWheelCount = 2;
         this.activeWheelIndices[0] = 2;
         this.activeWheelIndices[1] = 3;
      }

      if (this.driveType == 2) {
         this.activeWheelCount = 4;
         this.activeWheelIndices[0] = 0;
         this.activeWheelIndices[1] = 1;
         this.activeWheelIndices[2] = 2;
         this.activeWheelIndices[3] = 3;
      }

      // 1 - n² cuts drive as speed nears the limit. Example: n 0.5 gives 0.75, and n of ±1 gives
      // 0.
      float torqueFactor = 1.0F - this.normalizedSpeed * this.normalizedSpeed;

      for(int i = 0; i < this.activeWheelCount; ++i) {
         int wheelIndex = this.activeWheelIndices[i];
         SpringWheel wheel = this.wheels[wheelIndex];
         // Reverse gear flips the sign of the drive torque.
         int direction = this.gear > 0 ? 1 : -1;
         if (this.throttleLevel > 0.0F) {
            // Example: throttle 1, mass 100 and n 0.5 give 75, which becomes 37.5 with driveType
            // 2.
            wheel.driveTorque = direction * (this.throttleLevel * this.mass);
            wheel.driveTorque *= torqueFactor;
         } else if (wheel.grounded && this.throttleLevel == 0.0F && this.brakeLevel == 0.0F) {
            if (this.averageRollSpeed > 0.001F) {
               wheel.driveTorque = -100.0F;
            } else if (this.averageRollSpeed < -0.001F) {
               wheel.driveTorque = 100.0F;
            }
         }

         if (this.driveType == 2) {
            wheel.driveTorque *= 0.5F;
         }
      }

      // Braking acts on all four wheels, up to 500 at full brake.
      for(int i = 0; i < 4; ++i) {
         this.wheels[i].brakeTorque = this.brakeLevel * 500.0F;
      }

      // Every mesh is tested against every wheel along the body's up axis. hitVisible comes from
      // the last mesh that reported a hit.
      for(int meshIndex = 0; meshIndex < world.meshes.size(); ++meshIndex) {
         SceneNode node = world.meshes.get(meshIndex);
         this.getAxisY(scratchNormal);

         for(int i = 0; i < 4; ++i) {
            if (node.mesh.checkSpringWheel(this.wheels[i], scratchNormal) == 1) {
               this.wheels[i].hitVisible = node.visible;
            }
         }
      }

      if (this.handbrake) {
         this.wheels[2].detached = true;
         this.wheels[3].detached = true;
      }

      // Only grounded wheels are updated with the car and can throw dust from visible surfaces.
      for(int i = 0; i < 4; ++i) {
         this.wheels[i].computeSpring(this.transform);
         if (this.wheels[i].grounded) {
            this.wheels[i].update(this);
            if (this.wheels[i].hitVisible) {
               float speed = VectorMath.length(this.wheels[i].groundMotion);
               if (speed > this.smokeSpeedThreshold) {
                  // Each channel is drawn separately, so the dust colour varies slightly. Every
                  // randomRange call advances the shared table.
                  float[] dustColor = VectorMath.newFrom(this.randomRange(0.65F, 0.75F), this.randomRange(0.6F, 0.7F), this.randomRange(0.15F, 0.25F));
                  this.getAxisY(this.tempSmokeOffset);
                  VectorMath.scale(this.tempSmokeOffset, 0.01F);
                  // Dust velocity is the ground motion plus a small lift along up, jittered
                  // 75–110% per axis, with x and z nudged by up to 1% of its length.
                  VectorMath.setSum(this.tempSmokeVel, this.wheels[i].groundMotion, this.tempSmokeOffset);
                  this.tempSmokeVel[0] *= this.randomRange(0.75F, 1.1F);
                  this.tempSmokeVel[1] *= this.randomRange(0.75F, 1.1F);
                  this.tempSmokeVel[2] *= this.randomRange(0.75F, 1.1F);
                  speed = VectorMath.length(this.tempSmokeVel);
                  this.tempSmokeVel[0] += this.randomRange(-speed * 0.01F, 0.01F * speed);
                  this.tempSmokeVel[2] += this.randomRange(-speed * 0.01F, 0.01F * speed);
                  // Example: a speed of 0.4 gives 0.25 + 0.4 × 1.25 = 0.75.
                  this.skidEmitter.spawn(this.wheels[i].contactPos, this.tempSmokeVel, 0.8F, dustColor, -0.02F, 0.95F, 0.25F + speed / 1.0F * 1.25F, 0.4F);
               }
            }
         }
      }

      float previousRpm = this.engineRpm;
      // The engine counts as airborne only if no driven wheel is grounded.
      boolean airborne = true;

      for(int i = 0; i < this.activeWheelCount; ++i) {
         if (this.wheels[this.activeWheelIndices[i]].grounded) {
            airborne = false;
         }
      }

      if (airborne) {
         if (this.throttleLevel == 0.0F) {
            // Off throttle the rpm decays 5% per step toward 1000, so 3000 becomes 2900. On
            // throttle it rises 5% of the gap toward 8000.
            this.engineRpm = 1000.0F + (this.engineRpm - 1000.0F) * 0.95F;
         } else {
            this.engineRpm += (8000.0F - this.engineRpm) * 0.05F;
         }
      } else if (this.gear == 1) {
         // Each gear maps its speed band onto a 3000 rpm range starting 1000 above the previous
         // gear's start. Example: gear 2 at n 0.2 gives 2000 + 0.5 × 3000 = 3500. Reverse spans
         // 1000 to 6000.
         this.engineRpm = 1000.0F + this.normalizedSpeed / this.gearLowThreshold * 3000.0F;
      } else if (this.gear == 2) {
         this.engineRpm = 2000.0F + (this.normalizedSpeed - this.gearLowThreshold) / (this.gearMidThreshold - this.gearLowThreshold) * 3000.0F;
      } else if (this.gear == 3) {
         this.engineRpm = 3000.0F + (this.normalizedSpeed - this.gearMidThreshold) / (this.gearHighThreshold - this.gearMidThreshold) * 3000.0F;
      } else if (this.gear == 4) {
         this.engineRpm = 4000.0F + (this.normalizedSpeed - this.gearHighThreshold) / (1.0F - this.gearHighThreshold) * 3000.0F;
      } else if (this.gear == -1) {
         this.engineRpm = 1000.0F + -this.normalizedSpeed * 5000.0F;
      } else {
         Log.e("BBRally", "mGear==0!");
      }

      // limit the rpm change per step to 300
      float rpmChange = this.engineRpm - previousRpm;
      if (rpmChange > 300.0F) {
         rpmChange = 300.0F;
      }

      // Example: a previous 2000 with a target of 3500 yields 2300.
      this.engineRpm = previousRpm + (rpmChange < -300.0F ? -300.0F : rpmChange);

      for(int i = 0; i < 4; ++i) {
         this.wheels[i].updateSpin();
      }

      // While the tilt speed stays below 30 the timer refills to 50, otherwise it counts down. The
      // flag is cleared at the end, so each triggerSmoke call fires for one step only.
      if (this.smokePending) {
         if (VectorMath.length(this.tiltVelocity) < 30.0F) {
            this.smokeTimer = 50;
         } else {
            --this.smokeTimer;
         }

         if (this.smokeTimer > 0) {
            // Two local points with opposite vertical thrust, carried into world space by
            // transform. Forces at offset points create torque as well as force in the next
            // totals.
            float[] leftOffset = VectorMath.newFrom(0.8F, 0.3F, 1.4F);
            float[] rightOffset = VectorMath.newFrom(-0.7F, -0.1F, -1.7F);
            float[] leftThrust = VectorMath.newFrom(0.0F, -1.0F, 0.0F);
            float[] rightThrust = VectorMath.newFrom(0.0F, 1.0F, 0.0F);
            VectorMath.scale(leftThrust, this.sparkSpeed);
            VectorMath.scale(rightThrust, this.sparkSpeed);
            Matrix.multiplyMV(this.leftSparkStart, 0, this.transform, 0, leftOffset, 0);
            Matrix.multiplyMV(this.rightSparkStart, 0, this.transform, 0, rightOffset, 0);
            Matrix.multiplyMV(this.leftSparkDir, 0, this.transform, 0, leftThrust, 0);
            Matrix.multiplyMV(this.rightSparkDir, 0, this.transform, 0, rightThrust, 0);
            this.addPositionForce(this.leftSparkStart, this.leftSparkDir);
            this.addPositionForce(this.rightSparkStart, this.rightSparkDir);
            VectorMath.set(this.sparkColor, this.randomRange(0.5F, 0.7F), this.randomRange(0.5F, 0.7F), this.randomRange(0.5F, 0.7F));

            // Two particles per side each step.
            for(int i = 0; i < 2; ++i) {
               float[] leftVel = VectorMath.duplicate(this.leftSparkDir);
               float[] rightVel = VectorMath.duplicate(this.rightSparkDir);
               // Dividing by -sparkSpeed/0.25 reverses the thrust vector and scales it by
               // 0.25/sparkSpeed, so particles leave opposite the thrust, then get 60–90% jitter
               // and the car's velocity.
               VectorMath.divideBy(leftVel, -this.sparkSpeed / 0.25F);
               VectorMath.divideBy(rightVel, -this.sparkSpeed / 0.25F);
               leftVel[0] *= this.randomRange(0.6F, 0.9F);
               leftVel[1] *= this.randomRange(0.6F, 0.9F);
               leftVel[2] *= this.randomRange(0.6F, 0.9F);
               rightVel[0] *= this.randomRange(0.6F, 0.9F);
               rightVel[1] *= this.randomRange(0.6F, 0.9F);
               rightVel[2] *= this.randomRange(0.6F, 0.9F);
               leftVel[0] += this.linearVelocity[0];
               leftVel[1] += this.linearVelocity[1];
               leftVel[2] += this.linearVelocity[2];
               rightVel[0] += this.linearVelocity[0];
               rightVel[1] += this.linearVelocity[1];
               rightVel[2] += this.linearVelocity[2];
               this.dustEmitter.spawn(this.leftSparkStart, leftVel, 0.6F, this.sparkColor, -0.12F, 0.96F, 0.25F, 1.15F);
               this.dustEmitter.spawn(this.rightSparkStart, rightVel, 0.6F, this.sparkColor, -0.12F, 0.96F, 0.25F, 1.15F);
            }
         }

         this.smokePending = false;
      }

      // New totals: each force adds to the net force, and its offset from the body position gives
      // the cross product added to torque. A zero offset adds no torque.
      VectorMath.setZero(this.totalPosForce);
      VectorMath.setZero(this.totalTorque);

      for(int i = 0; i < this.posForceCount; ++i) {
         VectorMath.addTo(this.totalPosForce, this.posForces[i].to);
         VectorMath.copy(tempOffset, this.posForces[i].from);
         tempOffset[0] -= this.transform[12];
         tempOffset[1] -= this.transform[13];
         tempOffset[2] -= this.transform[14];
         if (!VectorMath.isZero(tempOffset)) {
            VectorMath.setCross(tempCorrection, this.posForces[i].to, tempOffset);
            VectorMath.addTo(this.totalTorque, tempCorrection);
         }
      }

      VectorMath.scale(this.totalTorque, this.torqueDamping);
      float forceMagnitude = VectorMath.length(this.totalPosForce);
      // The haptic check sees only contact and thrust forces, since gravity is added afterwards.
      if (forceMagnitude > 300000.0F) {
         this.hapticView.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
      } else if (forceMagnitude > 100000.0F) {
         this.hapticView.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
      }

      // Example: mass 100 at scale 30 adds -3000 on y.
      this.totalPosForce[1] -= this.totalMass * this.gravityScale;
      gridPoints = this.gridSize * this.gridSize;

      // gridShadow starts as a copy, then the y components (every 4th float from index 1) go 100
      // down in transformedGrid and 0.5 up in gridShadow.
      for(int i = 0; i < gridPoints * 4; ++i) {
         this.gridShadow[i] = this.transformedGrid[i];
      }

      for(int i = 1; i < gridPoints * 4; i += 4) {
         this.transformedGrid[i] -= 100.0F;
         this.gridShadow[i] += 0.5F;
      }

      // Every mesh is queried with each grid point's vertical segment. Whatever checkVertical
      // leaves in transformedGrid is uploaded as shadow vertices.
      for(int i = 0; i < gridPoints; ++i) {
         for(int meshIndex = 0; meshIndex < world.meshes.size(); ++meshIndex) {
            world.meshes.get(meshIndex).mesh.checkVertical(this.transformedGrid, this.gridShadow, i * 4);
         }
      }

      ((Buffer) this.vertexBuffer).rewind();
      this.vertexBuffer.put(this.transformedGrid);
      ((Buffer) this.vertexBuffer).rewind();
   }

   /**
    * Applies a parameter set, mounts the four wheels mirrored across x, and resets motion through
    * integrate. lateralGrip and dragCoefficient stay 0 until updateSpeedFactors runs.
    */
   public final void configure(PhysicsParams params) {
      float[] mountPoint = VectorMath.newZero();
      float[] axis = VectorMath.newZero();
      this.mass = params.suspensionStiffness;
      this.steerInput = 0.0F;
      this.lateralGrip = 0.0F;
      this.dragCoefficient = 0.0F;
      this.frictionCoeff = params.friction;
      this.driveType = params.driveMode;
      // Left wheels take negative x for both mount point and axle.
      VectorMath.set(mountPoint, -params.wheelX, params.wheelY, params.wheelFrontZ);
      VectorMath.set(axis, -params.axleX, params.axleY, params.axleZ);
      // The axle direction is scaled to length axleScale.
      VectorMath.normalizeTo(axis, params.axleScale);
      this.wheels[0].init(mountPoint, axis, params.springStiffness, params.springDamping, params.wheelRadius, params.tireStiffness, params.tireDamping, params.tireExponent);
      VectorMath.set(mountPoint, params.wheelX, params.wheelY, params.wheelFrontZ);
      VectorMath.set(axis, params.axleX, params.axleY, params.axleZ);
      VectorMath.normalizeTo(axis, params.axleScale);
      this.wheels[1].init(mountPoint, axis, params.springStiffness, params.springDamping, params.wheelRadius, params.tireStiffness, params.tireDamping, params.tireExponent);
      VectorMath.set(mountPoint, -params.wheelX, params.wheelY, params.wheelRearZ);
      // Rear axles also flip z compared with the front ones.
      VectorMath.set(axis, -params.axleX, params.axleY, -params.axleZ);
      VectorMath.normalizeTo(axis, params.axleScale);
      this.wheels[2].init(mountPoint, axis, params.springStiffness, params.springDamping, params.wheelRadius, params.tireStiffness, params.tireDamping, params.tireExponent);
      VectorMath.set(mountPoint, params.wheelX, params.wheelY, params.wheelRearZ);
      VectorMath.set(axis, params.axleX, params.axleY, -params.axleZ);
      VectorMath.normalizeTo(axis, params.axleScale);
      this.wheels[3].init(mountPoint, axis, params.springStiffness, params.springDamping, params.wheelRadius, params.tireStiffness, params.tireDamping, params.tireExponent);
      this.integrate();
   }

   @Override
   public final void draw(GL10 gl) {
      super.draw(gl);
      this.drawWheels(gl);
   }

   /**
    * Records a force at a world point for the next totals. At most 63 are kept per step; further
    * ones are dropped with an error log.
    */
   public final void addPositionForce(float[] position, float[] force) {
      if (this.posForceCount < this.maxPosForces - 1) {
         VectorMath.copy(this.posForces[this.posForceCount].from, position);
         VectorMath.copy(this.posForces[this.posForceCount].to, force);
         ++this.posForceCount;
      } else {
         Log.e("BBRally", "TOO MANY POSFORCES");
      }
   }

   /**
    * step reads this flag once and clears it.
    */
   public final void triggerSmoke() {
      this.smokePending = true;
   }

   @Override
   public final void drawOverlay(GL10 gl) {
      super.drawOverlay(gl);

      int i;
      for(i = 0; i < 4; ++i) {
         this.wheels[i].draw(gl);
      }

      for(i = 0; i < this.particleCount; ++i) {
         Transform particle = this.particles[i];
         CrosshairRenderer.drawCrosshair(gl, particle.position[0], particle.position[1], particle.position[2], 0.2F, 0.0F, 0.0F, 0.0F);
      }

      CrosshairRenderer.drawCrosshair(gl, this.transform[12], this.transform[13], this.transform[14], 0.5F, 0.8F, 0.8F, 0.8F);

      for(i = 0; i < this.posForceCount; ++i) {
         float x = this.posForces[i].from[0];
         float y = this.posForces[i].from[1];
         float z = this.posForces[i].from[2];
         // Forces are drawn at 0.001 scale, so a force of 1000 shows as a line of length 1.
         VectorMath.copy(tempVelocity, this.posForces[i].to);
         VectorMath.scale(tempVelocity, 0.001F);
         CrosshairRenderer.drawLine(gl, x, y, z, x + tempVelocity[0], y + tempVelocity[1], z + tempVelocity[2], 0.5F, 0.0F, 0.5F);
      }

      int gridPoints = this.gridSize * this.gridSize;

      for(int point = 0; point < gridPoints; ++point) {
         CrosshairRenderer.drawCrosshair(gl, this.transformedGrid[point * 4 + 0], this.transformedGrid[point * 4 + 1], this.transformedGrid[point * 4 + 2], 0.4F, 0.5F, 0.0F, 0.5F);
      }

   }

   /**
    * Forward: adds 0.03 up to 1, so 34 presses from 0 reach full throttle. While reversing the
    * same pedal brakes and ends reversing once forward speed exceeds -0.01.
    */
   public final void pressThrottle() {
      if (!this.reversing) {
         this.throttleLevel = Math.min(this.throttleLevel + this.throttleRate, 1.0F);
      } else {
         this.brakeLevel = Math.min(this.brakeLevel + this.brakeRate, 1.0F);
         if (this.forwardVelocity > -0.01F) {
            this.reversing = false;
         }
      }

   }

   @Override
   public final void releaseMesh(GL10 gl) {
      this.randomTable = null;

      for(int i = 0; i < 4; ++i) {
         this.wheels[i] = null;
      }

      this.skidEmitter.release();
      this.skidEmitter = null;
      this.dustEmitter.release();
      this.dustEmitter = null;
      this.gridRestPositions = null;
      this.transformedGrid = null;
      this.gridShadow = null;
      this.indexBuffer = null;
      this.activeWheelIndices = null;
      super.releaseMesh(gl);
   }

   /**
    * In gear 0 and above throttle falls by 0.2. In reverse the brake, which was raised by the
    * throttle pedal, falls by 0.5.
    */
   public final void releaseThrottle() {
      if (this.gear >= 0) {
         this.throttleLevel = Math.max(this.throttleLevel - this.throttleDecay, 0.0F);
      } else {
         this.brakeLevel = Math.max(this.brakeLevel - this.brakeDecay, 0.0F);
      }

   }

   /**
    * Draws the body without wheels.
    */
   public final void drawBase(GL10 gl) {
      super.draw(gl);
   }

   /**
    * Mirror of pressThrottle. The brake rises by 0.04, and reversing starts once forward speed is
    * below 0.01. While reversing this pedal raises throttle.
    */
   public final void pressBrake() {
      if (!this.reversing) {
         this.brakeLevel = Math.min(this.brakeLevel + this.brakeRate, 1.0F);
         if (this.forwardVelocity < 0.01F) {
            this.reversing = true;
         }
      } else {
         this.throttleLevel = Math.min(this.throttleLevel + this.throttleRate, 1.0F);
      }

   }

   public final void drawWheels(GL10 gl) {
      // Wheel 0 is the only one drawn with false as the last argument.
      this.wheels[0].drawWheel(gl, this.transform, false);
      this.wheels[1].drawWheel(gl, this.transform, true);
      this.wheels[2].drawWheel(gl, this.transform, true);
      this.wheels[3].drawWheel(gl, this.transform, true);
   }

   /**
    * Only forward gears lower the brake. In gear 0 or reverse, throttle falls instead.
    */
   public final void releaseBrake() {
      if (this.gear > 0) {
         this.brakeLevel = Math.max(this.brakeLevel - this.brakeDecay, 0.0F);
      } else {
         this.throttleLevel = Math.max(this.throttleLevel - this.throttleDecay, 0.0F);
      }

   }

   /**
    * Draws the grid from step as a textured quad. It reads 3 of the 4 floats per point through the
    * 16-byte stride and leaves GL_DEPTH_TEST disabled.
    */
   public final void drawShadow(GL10 gl) {
      gl.glDisable(GL10.GL_DEPTH_TEST);
      gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
      gl.glColor4f(1.0F, 1.0F, 1.0F, 1.0F);
      this.shadowTexture.bind(gl);
      ((Buffer) this.vertexBuffer).position(0);
      ((Buffer) this.texCoordBuffer).position(0);
      gl.glVertexPointer(3, GL10.GL_FLOAT, 16, this.vertexBuffer);
      gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, this.texCoordBuffer);
      // With gridSize 2 this draws 6 indices, the two triangles.
      gl.glDrawElements(GL10.GL_TRIANGLES, (this.gridSize - 1) * (this.gridSize - 1) * 2 * 3, GL10.GL_UNSIGNED_SHORT, this.indexBuffer);
   }

   /**
    * Blends dragCoefficient and lateralGrip linearly by spinVelocity length between each speed
    * range, holding the end values outside it. Example: speed 27.5 gives drag 20 and grip 0.075,
    * and speed 60 gives 10 and 0.05.
    */
   public final void updateSpeedFactors() {
      float speed = VectorMath.length(this.spinVelocity);
      if (speed > this.dragSpeedRange[0]) {
         if (speed < this.dragSpeedRange[1]) {
            float fraction = (speed - this.dragSpeedRange[0]) / (this.dragSpeedRange[1] - this.dragSpeedRange[0]);
            this.dragCoefficient = fraction * (this.dragRange[1] - this.dragRange[0]) + this.dragRange[0];
         } else {
            this.dragCoefficient = this.dragRange[1];
         }
      } else {
         this.dragCoefficient = this.dragRange[0];
      }

      if (speed > this.gripSpeedRange[0]) {
         if (speed < this.gripSpeedRange[1]) {
            float fraction = (speed - this.gripSpeedRange[0]) / (this.gripSpeedRange[1] - this.gripSpeedRange[0]);
            this.lateralGrip = fraction * (this.gripRange[1] - this.gripRange[0]) + this.gripRange[0];
         } else {
            this.lateralGrip = this.gripRange[1];
         }
      } else {
         this.lateralGrip = this.gripRange[0];
      }

   }
}
