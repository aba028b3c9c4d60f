package com.bradanor.velocityweather.Core.Methods;

/**
 * Base of the groups of data API calls.
 */
public abstract class APIBase {
}
