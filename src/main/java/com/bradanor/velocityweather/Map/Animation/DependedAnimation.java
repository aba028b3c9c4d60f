package com.bradanor.velocityweather.Map.Animation;

/**
 * An animation that follows the others' frame times: its own time step does not set the
 * timeline's.
 */
public interface DependedAnimation extends Animation {
}
