/*
 * Stand-in for the Cocos engine's CocosHelper. The engine is a host program and is not rebuilt
 * here; there is no separate game thread, so a task runs at once on the caller's thread.
 */
package com.cocos.lib;

public class CocosHelper {
    public static void runOnGameThread(Runnable runnable) { runnable.run(); }
}
