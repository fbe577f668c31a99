/*
 * Stand-in for the cocos2d-x engine's Cocos2dxActivity. The engine and the game's native library
 * are not part of this project: this is a plain Activity, so that AppActivity starts and shows.
 */
package org.cocos2dx.lib;

import android.app.Activity;

public class Cocos2dxActivity extends Activity {

}
