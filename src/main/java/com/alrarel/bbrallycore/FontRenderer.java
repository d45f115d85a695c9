/*
 * Draws strings of bitmap glyphs with OpenGL ES, one texture per character code. loadGlyphs must
 * run first: it loads each glyph texture from prefix-named files and measures an advance width
 * from its pixels, both stored by character code. drawText draws at once, while buildBuffers
 * precomputes one vertex quad per character that drawBuffers later draws for the same text. Codes
 * past the table draw as '.', glyphs not loaded draw as the space glyph, and scaleX and scaleY
 * stretch glyph sizes and advances.
 */
package com.alrarel.bbrallycore;

import android.util.Log;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL10;

public final class FontRenderer
{
  public static int ALIGN_LEFT = 0;
  private static int ALIGN_CENTER = 1;
  public static int ALIGN_RIGHT = 2;
  Texture[] glyphs = new Texture[258]; // indexed by character code
  /**
   * Advance per glyph in unscaled pixels, filled by loadGlyphs; entries for codes never loaded
   * stay 0, so such a character moves the pen by spacing only.
   */
  private int advances[] = new int[258];
  private int spacing = 2;
  public float scaleX = 1.0f;
  public float scaleY = 1.0f;


  /**
   * Sums advance plus spacing for each character, then scales by scaleX; used for right alignment.
   * For "AB" with advances 10 and 12, spacing 2 and scaleX 1.5: 12 + 14 = 26, times 1.5 gives 39,
   * and the compound multiply truncates back to a short.
   */
  private short measureWidth(String text)
  {
    char chars[] = text.toCharArray();
    
    short width = 0;

    final int len = chars.length;
    for (int i = 0; i < len; ++i)
    {
      char c = chars[i];
      if (c >= 258 || c < 0)
        c = '.';
      
      if (glyphs[c] == null)
      {
        if (glyphs[32] == null)
          return width;
      }
      
      width += advances[c] + spacing;
    }
    
    width *= scaleX;
    return width;
  }
  

  /**
   * Returns the pen x after the last glyph, or x unchanged when a glyph and the space fallback are
   * both missing. For ALIGN_RIGHT the text ends at x, so drawing starts at x minus
   * measureWidth(text).
   */
  public final float drawText(GL10 gl, String text, short x, short y, int align)
  {
    char chars[] = text.toCharArray();
    
    short px;
    if (align == ALIGN_LEFT)
    {
      px = x;
    }
    else if (align == ALIGN_RIGHT)
    {
      px = (short)(x - measureWidth(text));
    }
    else
    {
      Log.e("BBRally", "Font Alignment not implemented");
      px = 0;
      y = 0;
    }

    final int len = chars.length;
    for (int i = 0; i < len; ++i)
    {
      Texture glyph;
      
      char c = chars[i];
      if (c >= 258 || c < 0)
      {
        c = '.';
      }
      
      glyph = glyphs[c];
      if (glyph == null)
      {
        if (glyphs[32] == null)
          return x;
        else
          glyph = glyphs[32];
      }
      
      // The quad always spans the full scaled texture size, while the pen moves only by the
      // measured advance.
      short glyphWidth = (short)(glyph.sizes.get(0) * scaleX);
      short glyphHeight = (short)(glyph.sizes.get(1) * scaleY);
      
      glyph.drawQuad(gl, 
        px, 
        y,
        (short)(px + glyphWidth),
        (short)(y + glyphHeight)
        );
      
      // Example: advance 11, spacing 2 and scaleX 2 move the pen 26 units; the compound add
      // truncates the float result to a short.
      px += (advances[c] + spacing) * scaleX;
    }
    
    return px;
  }


  /**
   * Loads digits, capitals, colon, space, dot, comma and two control glyphs stored at codes 256
   * and 257. Each file is named prefix_token_texture.dat, so prefix "font" and token "A" give
   * "font_A_texture.dat".
   */
  @SuppressWarnings("boxing")
  public final void loadGlyphs(BBRallyCoreActivity activity, String prefix)
  {
    for (String s : "0 1 2 3 4 5 6 7 8 9 A B C D E F G H I J K L M N O P Q R S T U V W X Y Z colon space dot comma BACKSPACE DONE".split(" "))
    {
      char c;
      if (s.contentEquals("colon")) c = ':';
      else if (s.contentEquals("space")) c = ' ';
      else if (s.contentEquals("dot")) c = '.';
      else if (s.contentEquals("comma")) c = ',';
      else if (s.contentEquals("BACKSPACE")) c = (char)(256);
      else if (s.contentEquals("DONE")) c = (char)(257);
      else c = s.charAt(0);
      
      if (c >= 258 || c < 0)
      {
        Log.e("BBRally", "Bad character");
        continue;
      }
      
      String filename = String.format("%s_%s_texture.dat", prefix, s);
      
      glyphs[c] = new Texture(activity, filename);
      glyphs[c].load();

      // compute advance width.
      {
        final Texture glyph = glyphs[c];
        final int width = glyph.sizes.get(0);
        final int height = glyph.sizes.get(1);
        // The advance is the highest column holding any non-black pixel in any row, reading three
        // RGB bytes per pixel. A 16-pixel-wide glyph whose lit pixels reach column 11 gets advance
        // 11; an all-black glyph gets 0.
        int rightMostPixel = 0;
        
        for (int y = 0; y < height; ++y)
        {
          int rowRightMostPixel = 0;
          // Each row starts scanning at the current maximum, since columns to its left cannot
          // raise it.
          for (int x = rightMostPixel; x < width; ++x)
          {
            final int pixel = (y * width) + x;
            final byte r = glyph.pixels.get(pixel * 3 + 0);
            final byte g = glyph.pixels.get(pixel * 3 + 1);
            final byte b = glyph.pixels.get(pixel * 3 + 2);
            if (r != 0 || g != 0 || b != 0)
            {
              if (x > rowRightMostPixel)
              {
                rowRightMostPixel = x;
              }
            }
          }
          
          if (rowRightMostPixel > rightMostPixel)
            rightMostPixel = rowRightMostPixel;
        }
        
        advances[c] = rightMostPixel;
      }
    }
  }


  /**
   * Releases every loaded glyph texture and then drops both arrays, so this renderer cannot draw
   * or load glyphs again afterwards.
   */
  public final void release(GL10 gl)
  {
    for (int i = 0; i < glyphs.length; ++i)
    {
      if (glyphs[i] == null)
        continue;
      glyphs[i].release(gl);
      glyphs[i] = null;
    }
    
    glyphs = null;
    advances = null;
  }
  
    
    
  /**
   * Draws quads from buildBuffers for the same text, so verts[i] must belong to character i. Each
   * glyph binds its texture and draws six indices, two triangles, using the shared
   * texture-coordinate and index buffers in Texture.
   */
  public final void drawBuffers(GL10 gl, String text, ShortBuffer[] verts)
  {
    char[] chars = text.toCharArray();
    
    final int len = chars.length;
    for (int i = 0; i < len; ++i)
    {
      Texture glyph;
      
      char c = chars[i];
      if (c >= 258 || c < 0)
      {
        c = '.';
      }
      
      glyph = glyphs[c];
      if (glyph == null)
      {
        Log.e("BBRally", "Font missing char " + (int)c + " " + chars[i]);
        if (glyphs[32] == null)
          return;
        else
          glyph = glyphs[32];
      }
      
      if (verts[i] != null)
      {
        final ShortBuffer v = verts[i];
        
        glyph.bind(gl);
  
        ((Buffer)Texture.sShortScratch).rewind();
        ((Buffer)Texture.sFloatScratch).rewind();
        ((Buffer)Texture.sQuadIndices).rewind();
  
        gl.glVertexPointer(2, GL10.GL_SHORT, 0, v);
        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, Texture.sFloatScratch);
        
        gl.glDrawElements(GL10.GL_TRIANGLES, 6, GL10.GL_UNSIGNED_SHORT, Texture.sQuadIndices);
      }
      else
        Log.e("BBRally", "null verts");
    }
  }
  
  
  
  
  /**
   * Builds one quad per character at the positions drawText would use, without any GL calls. Four
   * (x, y) short pairs need 16 bytes, held in a direct native-order buffer that GL can read. If a
   * glyph and the space fallback are both missing, the remaining slots stay null.
   */
  public final ShortBuffer[] buildBuffers(String text, short x, short y, int align)
  {
    char[] chars = text.toCharArray();
    
    ShortBuffer out[] = new ShortBuffer[chars.length];
    
    short px;
    if (align == ALIGN_LEFT)
    {
      px = x;
    }
    else if (align == ALIGN_RIGHT)
    {
      px = (short)(x - measureWidth(text));
    }
    else
    {
      Log.e("BBRally", "Font Alignment not implemented");
      px = 0;
      y = 0;
    }

    
    final int len = chars.length;
    for (int i = 0; i < len; ++i)
    {
      Texture glyph;
      
      char c = chars[i];
      if (c >= 258 || c < 0)
      {
        c = '.';
      }
      
      glyph = glyphs[c];
      if (glyph == null)
      {
        if (glyphs[32] == null)
          return out;
        else
          glyph = glyphs[32];
      }
      
      short glyphWidth = (short)(glyph.sizes.get(0) * scaleX);
      short glyphHeight = (short)(glyph.sizes.get(1) * scaleY);
      
      ByteBuffer bb = ByteBuffer.allocateDirect(16);
      bb.order(ByteOrder.nativeOrder());      
      ShortBuffer v = bb.asShortBuffer();

      // Corners go (px, y), (px+w, y), (px+w, y+h), (px, y+h).
      v.put(0, (short)(px));
      v.put(1, (short)(y));
      
      v.put(2, (short)(px + glyphWidth));
      v.put(3, (short)(y));
      
      v.put(4, (short)(px + glyphWidth));
      v.put(5, (short)(y + glyphHeight));
      
      v.put(6, (short)(px));
      v.put(7, (short)(y + glyphHeight));
      
      out[i] = v;
      
      px += (advances[c] + spacing) * scaleX;
    }
    
    return out;
  }


  /**
   * Unlike release, keeps the Texture objects and arrays and only calls delete on each loaded
   * glyph.
   */
  public final void reload(GL10 gl)
  {
    for (int i = 0; i < glyphs.length; ++i)
    {
      if (glyphs[i] == null)
        continue;
      glyphs[i].delete(gl);
    }
  }
}
