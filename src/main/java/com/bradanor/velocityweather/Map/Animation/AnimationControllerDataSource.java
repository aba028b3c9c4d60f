/*
 * Supplies the animations that the given controller plays together.
 */
package com.bradanor.velocityweather.Map.Animation;

import java.util.List;

public interface AnimationControllerDataSource {
    List<Animation> getAnimations(AnimationController controller);
}
