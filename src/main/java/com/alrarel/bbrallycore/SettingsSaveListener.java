/*
 * On click, returns the settings screen's frame rate, gravity and wireframe strings to the
 * launching activity as Intent extras with RESULT_OK, then finishes the screen.
 */
package com.alrarel.bbrallycore;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

final class SettingsSaveListener
	implements View.OnClickListener
{
	/* state */
	private BonusSettingsActivity settings;
	
	SettingsSaveListener(BonusSettingsActivity settings)
	{
		this.settings = settings;
	}
	
	/* onClick */
	public final void onClick(View view)
	{
		Bundle bundle = new Bundle();
		bundle.putString("framerate", settings.frameRate);
		bundle.putString("gravity", settings.gravity);
		bundle.putString("wireframe", settings.wireframe);
		Intent intent = new Intent();
		intent.putExtras(bundle);
		settings.setResult(Activity.RESULT_OK, intent);
		settings.finish();
	}
}
