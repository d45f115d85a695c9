/*
 * Loads a raw image asset on first bind and uploads it once to OpenGL ES as a 2D texture. The
 * asset holds a 4-byte format int, width and height ints, then pixel bytes. Every constructor call
 * replaces the static scratch buffers shared by all instances, which drawQuad fills to draw a
 * textured rectangle. release deletes the GL texture and drops the bytes, so the next bind reads
 * the asset again.
 */
package com.alrarel.bbrallycore;

import android.util.Log;

import java.io.DataInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL10;

public final class Texture {

    static public ShortBuffer sShortScratch;
    static public FloatBuffer sFloatScratch;
    static private FloatBuffer sFloatScratchTwo;
    static public ShortBuffer sQuadIndices;

    /**
     * -1 means no GL texture name exists yet. It is a one-element array because glGenTextures
     * fills an array.
     */
    private int[] textureId = new int[]{-1};

    private IntBuffer header;
    public ByteBuffer pixels;
    public IntBuffer sizes;

    private BBRallyCoreActivity activity = null;
    public String fileName = "noname";

    /**
     * GL pointer calls need direct buffers in native order. 4*8 bytes hold 8 floats or 16 shorts,
     * and 2*6 bytes hold the 6 quad indices.
     */
    public Texture() {
    	//the various static buffers for drawing a rect
        //used by sub-systems
    	ByteBuffer vbb = ByteBuffer.allocateDirect(4 * 8);
        vbb.order(ByteOrder.nativeOrder());
        sFloatScratchTwo = vbb.asFloatBuffer();
        
    	ByteBuffer vbt = ByteBuffer.allocateDirect(4 * 8);
        vbt.order(ByteOrder.nativeOrder());
        sShortScratch = vbt.asShortBuffer();

        ByteBuffer vbb2 = ByteBuffer.allocateDirect(4 * 8);
        vbb2.order(ByteOrder.nativeOrder());
        sFloatScratch = vbb2.asFloatBuffer();

        ByteBuffer vbb3 = ByteBuffer.allocateDirect(2 * 6);
        vbb3.order(ByteOrder.nativeOrder());
        sQuadIndices = vbb3.asShortBuffer();

        // Texture coordinates (0,0), (1,0), (1,1), (0,1), in the same corner order that drawQuad
        // writes its vertices.
        sFloatScratch.put(0,0);
        sFloatScratch.put(1,0);
        sFloatScratch.put(2,1);
        sFloatScratch.put(3,0);
        sFloatScratch.put(4,1);
        sFloatScratch.put(5,1);
        sFloatScratch.put(6,0);
        sFloatScratch.put(7,1);

        // Two triangles, 0-1-2 and 2-3-0, cover the four corners.
        sQuadIndices.put(0,(short)0);
        sQuadIndices.put(1,(short)1);
        sQuadIndices.put(2,(short)2);
        sQuadIndices.put(3,(short)2);
        sQuadIndices.put(4,(short)3);
        sQuadIndices.put(5,(short)0);
    }
    
    /**
     * Needs the two-argument constructor, since activity is dereferenced here. available() is
     * taken as the whole asset size, minus 12 header bytes. For example, a 64 by 64 RGBA image of
     * 16384 bytes needs an asset of 16396 bytes.
     */
    public final void load() {
        try
        {
            DataInputStream in = new DataInputStream(activity.getAssets().open(fileName));
            int len = in.available();
            pixels = ByteBuffer.allocateDirect(len-12);
            byte[] headbyte = new byte[4]; 
            byte[] sizebyte = new byte[8];
            byte[] imgbyte = new byte[len-12];
            in.readFully(headbyte,0,4);
            // ByteBuffer.wrap is big-endian, so the header and sizes are decoded as big-endian
            // ints.
            header = ByteBuffer.wrap(headbyte).asIntBuffer();
            in.readFully(sizebyte,0,8);
            sizes = ByteBuffer.wrap(sizebyte).asIntBuffer();
            in.readFully(imgbyte,0,len-12);
            ByteBuffer b = ByteBuffer.wrap(imgbyte);
            b.position(0);
            pixels.put(b);
            pixels.position(0);
            in.close();

			//Use the GC to clean up
			Runtime.getRuntime().gc();
        }
        catch (OutOfMemoryError e) {
            // When allocateDirect fails, pixels stays null and bind calls load again next time.
            Log.e("BBRally", "Insufficient native heap memory available");
            e.printStackTrace();
            activity.runOnUiThread(new ErrorDialogRunnable(activity, activity, "This device does not have enough 'native heap memory' available for the textures"));
        } catch (IOException e) {
            Log.e("BBRally", "Could not load texture " + fileName);
            Log.e("BBRally", "    " + e.getMessage());
            e.printStackTrace();
        }
    }
    
    public Texture(BBRallyCoreActivity activity, String fileName) {
        this();
        this.activity = activity;
        this.fileName = fileName;
    }
    
    final public void release(GL10 gl) {
        delete(gl);
        header = null;
        sizes = null;
        pixels = null;
    }


    /**
     * Binds first, then writes corners (x,y), (x2,y), (x2,y2), (x,y2) into the shared short buffer
     * and rewinds it so GL reads from index 0.
     */
    final public void drawQuad(GL10 gl, short x, short y, short x2, short y2) {
        bind(gl);
        //the buffers for our quad
        sShortScratch.rewind();
        sFloatScratch.rewind();
        sQuadIndices.rewind();
        sShortScratch.put(x);
        sShortScratch.put(y);
        sShortScratch.put(x2);
        sShortScratch.put(y);
        sShortScratch.put(x2);
        sShortScratch.put(y2);
        sShortScratch.put(x);
        sShortScratch.put(y2);
        sShortScratch.rewind();
        gl.glVertexPointer(2, GL10.GL_SHORT, 0, sShortScratch);
        gl.glTexCoordPointer(2, GL10.GL_FLOAT,0,sFloatScratch);
        gl.glDrawElements(GL10.GL_TRIANGLES,6, GL10.GL_UNSIGNED_SHORT, sQuadIndices);
    }

    final public void bind(GL10 gl) {

        if (pixels == null) load();

        if (pixels != null)
        {
            if (header != null)
            {
                // The upload runs only while no name exists, and later binds just call
                // glBindTexture. With a null header nothing is bound.
                if (textureId[0] == -1) {
                    int width = sizes.get(0);
                    int height = sizes.get(1);
                    // Header value 3 selects GL_RGB, and any other value selects GL_RGBA.
                    int format = header.get(0) == 3 ? GL10.GL_RGB : GL10.GL_RGBA;

                    gl.glEnable(GL10.GL_TEXTURE_2D);
                    gl.glGenTextures(1, textureId, 0);
                    gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId[0]);
                    gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, format, width, height, 0, format, GL10.GL_UNSIGNED_BYTE, pixels);
                    // Only level 0 is uploaded, so minification uses nearest filtering without
                    // mipmaps. Modulate multiplies each texel by the current colour.
                    gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER,GL10.GL_NEAREST);
                    gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER,GL10.GL_NEAREST);
                    gl.glTexEnvx(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_MODULATE);
                }

                if (textureId[0] != -1) gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId[0]);
            }
        }
    }

    final public void delete(GL10 gl) {
        // With a null gl the name is kept and nothing is deleted.
        if ((textureId[0] != -1) && (gl != null)) {
            gl.glDeleteTextures(1, textureId, 0);
            textureId[0] = -1;
        }
    }
}
