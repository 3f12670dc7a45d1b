/*
 * Unity player activity that logs its creation and adopts each new launch intent as its current
 * intent.
 */
package jp.jalmevik.aries.gcmplugin;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import jp.co.jalmevik.android.aries.purchase.activity.UnityPlayerNativeActivity;

public class CustomUnityPlayerActivity extends UnityPlayerNativeActivity {

	private final String TAG = "CustomUnityPlayerActivity";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "***** CustomUnityPlayerActivity onCreate");
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Otherwise getIntent() keeps returning the intent that first started the activity.
		setIntent(intent);
	}
}
