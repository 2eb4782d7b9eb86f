package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

/** STAND-IN for Unity's player activity: a plain Activity that sets UnityPlayer.currentActivity. */
public class UnityPlayerActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UnityPlayer.currentActivity = this;
    }
}
