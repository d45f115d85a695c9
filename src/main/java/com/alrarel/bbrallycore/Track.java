/*
 * Holds one track's textures, mesh scene nodes, waypoints, ghost replay and high scores. Track
 * data comes from assets under folder, while the saved ghost and scores live in app-private files
 * prefixed with name. TrackLoader drives loading and must set race and loader first, since
 * loadMesh reports progress through loader and the ghost methods fill race.replayBuffer. release
 * frees GL resources, detaches the loader and renderer, and clears loaded.
 */
package com.alrarel.bbrallycore;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.util.LinkedList;

import javax.microedition.khronos.opengles.GL10;

public final class Track
{
  public LinkedList<Texture> textures = new LinkedList<Texture>();
  public LinkedList<SceneNode> meshes = new LinkedList<SceneNode>();
  public WaypointSet waypoints = null;
  public Texture defaultTexture = null;
  public BBRallyRenderer race = null;
  public TrackLoader loader = null;
  public String folder = null;
  public String name = null;

  public float minValue = 0.0f; // lowest Y value of track mesh
  
  public int bestTime = 0;
  public int scoreCount = 3;
  /**
   * Defaults kept when no score file exists; loadHighScores overwrites the five regular and five
   * top entries from the file.
   */
  public int scoreTimes[] = new int[] {2500, 2600, 2700, 2800, 2900};
  public String scoreNames[] = new String[] {"A", "B", "C", "D", "E"};
  public int topScoreTimes[] = new int[] {7500, 7600, 7700, 7800, 7900};
  public String topScoreNames[] = new String[] {"A", "B", "C", "D", "E"};
  
  public boolean loaded = false;
  
  public int ghostCount = 9999;
  
  
  /**
   * name is the second path segment, so folder needs at least two segments, such as
   * "tracks/desert" giving "desert"; a single segment throws ArrayIndexOutOfBoundsException.
   */
  public Track(String folder)
  {
    this.folder = folder;
    if (folder.endsWith("/"))
    {
      Log.e("BBRally", "Path must NOT end with a '/', for file searching to work.");
    }
    name = folder.split("/")[1];
    
    meshes = new LinkedList<SceneNode>();
  }
  
  
  
  /**
   * Reports a status such as "LOADING ROAD SECTORED_MODEL.DAT" for ".../road_sectored_model.dat",
   * since only the first underscore becomes a space. A name containing "sectored" loads as
   * SectoredMesh, any other as Mesh, and the node is added to meshes even when loading failed.
   */
  @SuppressWarnings("boxing")
  public final SceneNode loadMesh(Context context, String filename)
  {
    final int lastSlash = filename.lastIndexOf("/");
    String shownName = filename.substring(lastSlash + 1).toUpperCase();
    shownName = shownName.replaceFirst("_", " "); // replace first underscore with space
    loader.setStatus(0, "LOADING " + shownName.toUpperCase());
    
    Mesh mesh = null;
    InputStream is = null;
    try
    {
      AssetManager mgr = context.getAssets();
      is = mgr.open(filename);
    }
    catch (IOException e)
    {
      Log.e("BBRally", "Could not open " + filename);
      e.printStackTrace();
    }

    try
    {
      if (filename.contains("sectored"))
      {
        // a sectored mesh that fails to load leaves no mesh
        SectoredMesh sectoredMesh = new SectoredMesh();
        sectoredMesh.load(is, loader, textures);
        mesh = sectoredMesh;
      }
      else
      {
        // The plain Mesh is assigned before load, so a failed load still leaves it in the node.
        mesh = new Mesh();
        mesh.load(is, loader, textures);
      }
      is.close();
    }
    catch (IOException e)
    {
      Log.e("BBRally", "Could not load mesh" + filename);
      e.printStackTrace();
    }

    SceneNode node = new SceneNode(mesh);
    meshes.add(node);
    return node;
  }


  /**
   * Needs at least one mesh, since get(0) throws on an empty list, and every node must hold a
   * mesh.
   */
  public final void updateMinValue()
  {
    minValue = meshes.get(0).mesh.minY;
    
    for (int i = 1; i < meshes.size(); ++i)
    {
      final SceneNode node = meshes.get(i);
      if (node.mesh.minY < minValue)
        minValue = node.mesh.minY;
    }
  }


  /**
   * Reads the bundled starting ghost: a 4-byte big-endian int count, then count big-endian floats.
   * replayLength is zeroed first, so a failed read leaves an empty replay; count must not exceed
   * the length of replayBuffer.
   */
  public final void loadDefaultGhost(Context context)
  {
    if (race.replayBuffer == null)
      return;
    
    race.replayLength = 0;
    String filename = folder + "/starting_ghost.dat";

    DataInputStream istream;
    byte[] bytes;
    int count = 0;
    try
    {
      AssetManager mgr = context.getAssets();
      istream = new DataInputStream(mgr.open(filename));
      
      bytes = new byte[4];
      istream.readFully(bytes, 0, 4);
      ByteBuffer bbuffer = ByteBuffer.wrap(bytes);
      IntBuffer reader = bbuffer.asIntBuffer();
      count = reader.get(0);
    }
    catch (IOException e)
    {
      Log.e("BBRally", "No default ghost data found");
      e.printStackTrace();
      return;
    }

    bytes = new byte[count * 4];
    
    try
    {
      istream.readFully(bytes, 0, bytes.length);
      istream.close();
    }
    catch (IOException e)
    {
      Log.e("BBRally", "Could not read default ghost data");
      e.printStackTrace();
      return;
    }
    
    // ByteBuffer.wrap defaults to big-endian, matching the DataOutputStream layout that writeGhost
    // produces.
    ByteBuffer bbuffer = ByteBuffer.wrap(bytes);
    FloatBuffer reader = bbuffer.asFloatBuffer();
    ((Buffer)reader).position(0);
    race.replayLength = count;
    reader.get(race.replayBuffer, 0, count);
  }


  /**
   * The file holds a big-endian short count followed by count x, y, z float triples of 12 bytes
   * each. waypoints is cleared first and set only after every point is read, so any IOException
   * leaves it null.
   */
  public final void loadWaypoints(BBRallyCoreActivity activity)
  {
    waypoints = null;
    String filename = folder + "/waypoints.dat";
    DataInputStream istream;
    try
    {
      byte[] bytes;
      
      AssetManager mgr = activity.getAssets();
      istream = new DataInputStream(mgr.open(filename));
      
      bytes = new byte[2];
      istream.readFully(bytes, 0, 2);
      ByteBuffer bbuffer = ByteBuffer.wrap(bytes);
      ShortBuffer reader = bbuffer.asShortBuffer();
      short count = reader.get(0);
      
      WaypointSet ws = new WaypointSet();
      ws.waypoints = new Waypoint[count];
      for (int i = 0; i < count; ++i)
      {
        bytes = new byte[12]; // vec3f
        istream.readFully(bytes, 0, bytes.length);
        ByteBuffer pointBytes = ByteBuffer.wrap(bytes);
        FloatBuffer point = pointBytes.asFloatBuffer();
        ((Buffer)point).position(0);
        
        ws.waypoints[i] = new Waypoint(point.get(0), point.get(1), point.get(2));
      }
      istream.close();
      waypoints = ws;
    }
    catch (IOException e)
    {
      Log.e("BBRally", "Could not load waypoints");
      e.printStackTrace();
    }
  }


  /**
   * Releases GL data but keeps the Texture objects in the list, unlike release.
   */
  public final void releaseTextures(GL10 gl)
  {
    for (int i = 0; i < textures.size(); ++i)
    {
      textures.get(i).release(gl);
    }
  }


  /**
   * Writes replayLength as an int followed by that many floats to name__ghost.dat in private
   * storage, replacing any earlier file; readGhost reads the same layout.
   */
  public final void writeGhost(Context context)
  {
    if (race.replayBuffer == null)
      return;
    
    DataOutputStream ostream = null;
    String filename = name + "__ghost.dat";
    
    FileOutputStream fos = null;
    try
    {
      fos = context.openFileOutput(filename, Context.MODE_PRIVATE);
      ostream = new DataOutputStream(fos);
    }
    catch (FileNotFoundException e)
    {
      Log.e("BBRally", "could not open ghost file for writing");
      e.printStackTrace();
      return;
    }
    
    try
    {
      ostream.writeInt(race.replayLength);
      for (int i = 0; i < race.replayLength; ++i)
        ostream.writeFloat(race.replayBuffer[i]);
    }
    catch (IOException e)
    {
      Log.e("BBRally", "could not write to ghost file");
      e.printStackTrace();
    }
    
    try
    {
      // Closing fos is enough because DataOutputStream writes straight through with no buffer of
      // its own.
      fos.close();
    }
    catch (IOException e)
    {
      Log.e("BBRally", "could not close ghost file");
      e.printStackTrace();
    }
  }


  /**
   * loader.release nulls the loader's screen, so a load still in progress no longer hands its
   * track to the renderer.
   */
  public final void release(GL10 gl)
  {
    while (!textures.isEmpty())
    {
      textures.get(0).release(gl);
      textures.remove(0);
    }
    
    textures.clear();
    

    while (!meshes.isEmpty())
    {
      meshes.get(0).releaseMesh(gl);
      meshes.remove(0);
    }
    meshes.clear();
    
    race = null;
    
    if (loader != null)
    {
      loader.release();
      loader = null;
    }
    loaded = false;
    
    if (waypoints != null)
    {
      final WaypointSet set = waypoints;
      for (int i = 0; i < set.waypoints.length; ++i)
      {
        final Waypoint wp = set.waypoints[i];
        {
          wp.position = null;
          wp.cachedPosition = null;
        }
        set.waypoints[i] = null;
      }
      set.waypoints = null;
      waypoints = null;
    }
  }
  
  
  /**
   * Loads static replay data from previous session, if it exists
   */
  public final boolean readGhost()
  {
    // Uses race.activity for file access, so race must be set. Returns false when no saved ghost
    // exists; TrackLoader then calls loadDefaultGhost, which also resets replayLength after a
    // failed read here.
    if (race.replayBuffer == null)
      return false;
    
    race.replayLength = 0;
    String filename = name + "__ghost.dat";
    FileInputStream fis = null;
    DataInputStream istream = null;
    try
    {
      fis = race.activity.openFileInput(filename);
      istream = new DataInputStream(fis);
    }
    catch (FileNotFoundException e)
    {
      return false;
    }
    
    try
    {
      // The stored length must not exceed the size of replayBuffer, or the loop throws
      // ArrayIndexOutOfBoundsException, which is not caught here.
      race.replayLength = istream.readInt();
      for (int i = 0; i < race.replayLength; ++i)
        race.replayBuffer[i] = istream.readFloat();
    }
    catch (IOException e)
    {
      Log.e("BBRally", "could not read from ghost file");
      e.printStackTrace();
      return false;
    }
    
    try
    {
      fis.close();
    }
    catch (IOException e)
    {
      Log.e("BBRally", "could not close ghost file");
      e.printStackTrace();
      return false;
    }
    return true;
  }


  /**
   * Loads every asset in folder whose name contains "model", skipping road_sectored_model.dat
   * because TrackLoader loads it first.
   */
  public final void loadModels(Context context)
  {
    AssetManager mgr = context.getAssets();
    String[] list = null;
    
    try
    {
      list = mgr.list(folder);
    }
    catch (IOException e)
    {
      Log.e("BBRally", "Could not get folder listing");
      e.printStackTrace();
    }
    
    for (int i = 0; i < list.length; ++i)
    {
      if (list[i].contains("model") && !list[i].contains("road_sectored_model.dat"))
      {
        loadMesh(context, folder + "/" + list[i]);
      }
    }
  }


  /**
   * Each entry is an int time, an int byte length and that many name bytes, decoded with the
   * platform charset; five regular entries come first, then five top entries. A missing file keeps
   * the defaults and sets bestTime to 2500, while a read failure keeps the entries already read
   * and still returns true.
   */
  @SuppressWarnings("boxing")
  public final boolean loadHighScores(Context context)
  {
    String filename = name + "__high_scores.txt";
    FileInputStream fis = null;
    DataInputStream istream = null;
    try
    {
      fis = context.openFileInput(filename);
      istream = new DataInputStream(fis);
    }
    catch (FileNotFoundException e)
    {
      bestTime = scoreTimes[0];
      return false;
    }

    boolean readFailed = false;
    for (int i = 0; i < 5; ++i)
    {
      try
      {
        scoreTimes[i] = istream.readInt();
        final int len = istream.readInt();
        final byte[] stringBytes = new byte[len];
        istream.read(stringBytes, 0, len);
        scoreNames[i] = new String(stringBytes);
      }
      catch (IOException e)
      {
        Log.e("BBRally", "could not read from scores file");
        e.printStackTrace();
        readFailed = true;
        i = 5; // break loop
      }
    }
    
    // top scores are only read when all regular scores were read
    for (int i = 0; i < 5 && !readFailed; ++i)
    {
      try
      {
        topScoreTimes[i] = istream.readInt();
        final int len = istream.readInt();
        final byte[] stringBytes = new byte[len];
        istream.read(stringBytes, 0, len);
        topScoreNames[i] = new String(stringBytes);
      }
      catch (IOException e)
      {
        Log.e("BBRally", "could not read from scores file");
        e.printStackTrace();
        i = 5; // break loop
      }
    }
    
    try
    {
      fis.close();
    }
    catch (IOException e)
    {
      Log.e("BBRally", "could not close scores file");
      e.printStackTrace();
    }
    // bestTime takes the first regular entry.
    bestTime = scoreTimes[0];
    return true;
  }

}
