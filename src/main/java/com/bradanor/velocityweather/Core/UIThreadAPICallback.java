package com.bradanor.velocityweather.Core;

/**
 * A callback whose calls a request delivers on the main thread.
 */
public abstract class UIThreadAPICallback<T> implements APICallback<T> {
}
