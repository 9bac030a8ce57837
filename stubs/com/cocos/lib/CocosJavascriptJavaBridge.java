/*
 * Stand-in for the Cocos engine's CocosJavascriptJavaBridge. The engine is a host program and is
 * not rebuilt here; with no JavaScript VM to run it, a script is logged under the tag "CocosBridge",
 * which is how a run shows what the game would receive.
 */
package com.cocos.lib;

import android.util.Log;

public class CocosJavascriptJavaBridge {
    public static void evalString(String script) { Log.i("CocosBridge", script); }
}
