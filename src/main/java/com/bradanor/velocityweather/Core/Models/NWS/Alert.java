/*
 * Holds one weather alert in public, mutable fields. No constructor sets any of them, so every
 * field starts null. The class is not final, so it can be subclassed.
 */
package com.bradanor.velocityweather.Core.Models.NWS;

import androidx.annotation.Nullable;

import com.bradanor.velocityweather.Core.Models.APIModel;

import java.util.Date;

/**
 * A weather alert in force at a point. Any field the alert lacks stays null.
 */
public class Alert extends APIModel {
    @Nullable public String id;
    /** The kind of alert, such as "Severe Thunderstorm Warning". */
    @Nullable public String event;
    @Nullable public String headline;
    @Nullable public String description;
    @Nullable public String severity;
    @Nullable public Date issueTime;
    @Nullable public Date expireTime;
}
