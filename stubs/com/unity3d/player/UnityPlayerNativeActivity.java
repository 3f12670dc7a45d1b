/*
 * Stand-in for Unity's com.unity3d.player.UnityPlayerNativeActivity: a plain Activity that, as the
 * engine does when it is created, makes itself UnityPlayer.currentActivity. No engine runs in it.
 */
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerNativeActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UnityPlayer.currentActivity = this;
    }
}
