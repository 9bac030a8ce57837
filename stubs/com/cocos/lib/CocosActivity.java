/*
 * Stand-in for the Cocos engine's CocosActivity, which hosts the game's view and script engine.
 * The engine is a host program and is not rebuilt here: this is a plain Activity.
 */
package com.cocos.lib;

import android.app.Activity;

public class CocosActivity extends Activity {}
