/*
 * Stand-in for the Cocos engine's CocosEditBoxActivity, the text input screen the engine opens
 * over the game. The engine is a host program and is not rebuilt here: this is a plain Activity.
 */
package com.cocos.lib;

import android.app.Activity;

public class CocosEditBoxActivity extends Activity {}
