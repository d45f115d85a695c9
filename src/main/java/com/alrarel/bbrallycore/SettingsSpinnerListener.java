/*
 * Stores the text of the selected spinner item as the settings screen's gravity string, which
 * SettingsSaveListener later returns; clearing the selection keeps the previous value.
 */
package com.alrarel.bbrallycore;

import android.view.View;
import android.widget.AdapterView;

public final class SettingsSpinnerListener
	implements AdapterView.OnItemSelectedListener
{
	/* state */
	private BonusSettingsActivity settings;
	
	public SettingsSpinnerListener(BonusSettingsActivity settings)
	{
		this.settings = settings;
	}
	
	/* onItemSelected */
	public final void onItemSelected(AdapterView<?> adapter, View view, int index, long id)
	{
		settings.gravity = adapter.getItemAtPosition(index).toString();
	}
	
	/* onNothingSelected */
	public final void onNothingSelected(AdapterView<?> adapter)
	{
	}
}
