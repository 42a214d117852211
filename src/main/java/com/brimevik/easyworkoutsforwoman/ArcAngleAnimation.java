/*
 * An Animation subclass that adds no members of its own.
 */
package com.brimevik.easyworkoutsforwoman;

import android.view.animation.Animation;

public class ArcAngleAnimation extends Animation {
}
