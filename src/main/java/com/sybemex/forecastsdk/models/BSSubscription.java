/*
 * Holds an alert code and a title with an enabled flag that starts true; no method here changes
 * the flag, but Gson restores it from stored JSON.
 */
package com.sybemex.forecastsdk.models;

/**
 * One kind of alert a location can subscribe to.
 */
public class BSSubscription {
    private String code;
    private String title;
    private boolean enabled = true;

    public BSSubscription(String code, String title) {
        this.code = code;
        this.title = title;
    }

    public String getCode() {
        return code;
    }

    public String getAlertTitle() {
        return title;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
