/*
 * Base for scene objects with position, anchor and offset vectors; its steer, view, update and
 * kick hooks do nothing unless overridden.
 */
package com.alrarel.bbrallycore;

import android.util.Log;

import javax.microedition.khronos.opengles.GL10;

public abstract class Entity {
	public final float[] position;
	public final float[] anchor;
	public final float[] offset;
	
	public Entity(){
		position = VectorMath.newZero();
		anchor = VectorMath.newZero();
		offset = VectorMath.newZero();
	}
	
	public void steer(float deltaX, float deltaY){
	}
	
	public void applyView(GL10 gl){
	}
	
	public void update(float[] shakeInput, Car car){
	}
	
	/**
	 * Callers get null and a logged error unless a subclass overrides this.
	 */
	public float[] getPosition(){
		Log.e("BBRally", "Abstract base class!");
		return null;
	}
	
	public void kick(float delta, float angle){
	}
}
