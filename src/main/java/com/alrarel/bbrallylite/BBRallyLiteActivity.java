/*
 * Lite entry activity that installs a LiteConfig as the license before the core activity's
 * creation runs.
 */
package com.alrarel.bbrallylite;

import android.os.Bundle;

import com.alrarel.bbrallycore.BBRallyCoreActivity;

public class BBRallyLiteActivity extends BBRallyCoreActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		license = new LiteConfig();
		super.onCreate(savedInstanceState);
	}
}
