/*
 * Copies the text of whichever item is selected in an AdapterView into the layout field of the
 * given DisplaySettingsActivity; clearing the selection leaves that field unchanged.
 */
package com.alrarel.bbrallycore;

import android.view.View;
import android.widget.AdapterView;

public final class DisplaySettingsSelectionListener implements AdapterView.OnItemSelectedListener
{
  private DisplaySettingsActivity activity = null;
  public DisplaySettingsSelectionListener(DisplaySettingsActivity activity)
  {
    this.activity = activity;
  }

  @Override
  public final void onItemSelected(AdapterView parent, View view, int pos, long id)
  {
    activity.layout = parent.getItemAtPosition(pos).toString();
  }

  @Override
  public final void onNothingSelected(AdapterView parent)
  {
    
  }
}
