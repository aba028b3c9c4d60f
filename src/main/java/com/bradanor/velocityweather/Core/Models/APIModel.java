/*
 * Common base type that lets parsers and APIList treat any model alike.
 */
package com.bradanor.velocityweather.Core.Models;

/**
 * Base of every model the data API's parsers produce.
 */
public class APIModel {
    public APIModel() {
    }
}
