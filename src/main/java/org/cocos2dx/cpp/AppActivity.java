package org.cocos2dx.cpp;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * The game screen: the cocos2d-x engine's activity runs the game.
 */
public class AppActivity extends Cocos2dxActivity {

}
