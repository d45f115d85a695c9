/*
 * Loads a track on a background thread and passes it to the renderer. track must be assigned
 * before execute; doInBackground clears and refills it, setStatus publishes three status lines
 * that onProgressUpdate copies to the renderer, and onPostExecute calls onTrackLoaded.
 */
package com.alrarel.bbrallycore;

import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;

/**
 * Loads a track's assets in the background.
 */
public final class TrackLoader extends AsyncTask<BBRallyRenderer, String, Track>
{
  private BBRallyRenderer screen = null;
  public Track track = null;
  private String[] statusLines = {"...", "...", "..."};

  
  /**
   * Releases the old contents of the same Track first, then links it to the renderer and to this
   * loader, which loadMesh and the ghost methods need. The road mesh loads before loadModels, so
   * it is always the first node in meshes.
   */
  private Track loadTrack(BBRallyRenderer... r)
  {
    screen = r[0];
    track.release(screen.glContext);
    track.race = screen;
    track.loader = this;
    final BBRallyCoreActivity activity = track.race.activity;
    String filename;
    setStatus(1, "LOADING GHOST");
    
    // load saved ghost data, or the starting ghost if there is none.
    if (!track.readGhost())
      track.loadDefaultGhost(activity);
    
    // read subfolder for all texture filenames.
    filename = track.folder;
    {
      AssetManager mgr = activity.getAssets();
      String[] list = null;
      
      try
      {
        list = mgr.list(filename);
      }
      catch (IOException e)
      {
        Log.e("BBRally", "Could not get folder listing");
        e.printStackTrace();
      }

      for (int i = 0; i < list.length; ++i)
      {
        if (list[i].contains("texture"))
        {
          filename = track.folder + "/" + list[i];
          Texture tex = new Texture(activity, filename);
          track.textures.add(tex);
        }
      }
    }
    
    
    // load main road mesh.
    final SceneNode road_sectored = track.loadMesh(activity, track.folder + "/" + "road_sectored_model.dat");
    road_sectored.visible = true;
    
    track.loadModels(activity);
    track.updateMinValue();
    
    // load Waypoint data
    filename = track.folder + "/" + "waypoints.dat";
    track.loadWaypoints(activity);
    track.loadHighScores(activity);
    track.loaded = true;
    
    return track;
  }

  
  /**
   * Called from Track.release; once screen is null, progress and completion no longer reach the
   * renderer.
   */
  public final void release()
  {
    screen = null; // may be null already.
    track = null;
  }
  
  
  protected final void onProgressUpdate(String... args)
  {
    if (screen != null)
    {
      screen.statusLines[0] = statusLines[0];
      screen.statusLines[1] = statusLines[1];
      screen.statusLines[2] = statusLines[2];
    }
  }

  public final void setStatus(int idx, String line)
  {
    statusLines[idx] = line;
    for (int i = idx + 1; i < 3; i++)
      statusLines[i] = "...";
    publishProgress();
  }
  
  
  @Override
  protected final Track doInBackground(BBRallyRenderer... params)
  {
    return loadTrack(params);
  }
  
  protected final void onPostExecute(Track loadedTrack)
  {
    if (screen != null)
      screen.onTrackLoaded(loadedTrack);
  }

  protected final void onCancelled()
  {
    super.onCancelled();
  }
}
