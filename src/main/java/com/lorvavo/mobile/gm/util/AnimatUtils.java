/*
 * Builds a rotation about the view's own centre, from fromAngle to toAngle, wrapped in an
 * AnimationSet; setFillAfter keeps the view at the final angle after the animation ends.
 */
package com.lorvavo.mobile.gm.util;

import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;

public class AnimatUtils {

    public static Animation animateChildPopMenu(long duration, int fromAngle, int toAngle) {

        AnimationSet animationSet = new AnimationSet(true);

        RotateAnimation rotateAnimation = new RotateAnimation(
                fromAngle, toAngle, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);


        rotateAnimation.setDuration(500);
        rotateAnimation.setFillAfter(true);

        animationSet.addAnimation(rotateAnimation);

        return animationSet;
    }
}
