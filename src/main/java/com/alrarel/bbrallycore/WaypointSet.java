package com.alrarel.bbrallycore;

/**
 * Simple set of sequential waypoints
 */
public final class WaypointSet
{
  /**
   * Order matches waypoints.dat; this stays null until loadWaypoints succeeds.
   */
  Waypoint waypoints[] = null;
}
