/*
 * The game's launcher activity: installs NativeMedia and hands it the activity's pause, destroy,
 * permission results and activity results. Resuming reaches NativeMedia through the lifecycle
 * callbacks that install registers.
 */
package com.cocos.game;

import android.content.Intent;
import android.os.Bundle;

import com.cocos.lib.CocosActivity;

public class AppActivity extends CocosActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NativeMedia.install(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        NativeMedia.onPause();
    }

    @Override
    protected void onDestroy() {
        NativeMedia.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (!NativeMedia.onPermissions(requestCode, grantResults)) super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!AvatarPicker.onResult(this, requestCode, resultCode, data)) super.onActivityResult(requestCode, resultCode, data);
    }
}
