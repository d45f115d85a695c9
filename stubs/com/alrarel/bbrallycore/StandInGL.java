/*
 * GL calls that fill a caller's array, such as glGetIntegerv, leave it untouched here, whereas
 * OpenGL ES writes the queried values.
 */
package com.alrarel.bbrallycore;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL10;

/**
 * Stand-in for the device's OpenGL ES 1.0, which Robolectric does not have: every GL10 call does
 * nothing and returns zero, except glGenTextures, which hands out fresh ids so that each Texture
 * uploads once. It renders nothing.
 */
final class StandInGL implements InvocationHandler {
	private int nextTextureId = 1;

	static GL10 create() {
		return (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class }, new StandInGL());
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) {
		if (method.getDeclaringClass() == Object.class) {
			return method.getName().equals("equals") ? proxy == args[0] : method.getName().equals("hashCode") ? hashCode() : "StandInGL";
		}
		if (method.getName().equals("glGenTextures")) {
			int[] ids = (int[]) args[1];
			for (int i = 0; i < (Integer) args[0]; i++) {
				ids[(Integer) args[2] + i] = nextTextureId++;
			}
		}
		// glGetError is the only call that returns a number; glGetString answers null
		return method.getReturnType() == int.class ? Integer.valueOf(0) : null;
	}
}
