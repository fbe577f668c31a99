/*
 * Application class adding nothing beyond MultiDexApplication's multidex support.
 */
package org.cocos2dx.cpp;

import android.support.multidex.MultiDexApplication;

public class myApplication extends MultiDexApplication {

}
