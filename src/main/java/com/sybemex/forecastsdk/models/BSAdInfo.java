/*
 * Pairs an ad unit key with its type, both set once by the constructor; getAdNetworkKey returns
 * the unit key.
 */
package com.sybemex.forecastsdk.models;

/**
 * An ad unit and its kind: "square" or "banner".
 */
public class BSAdInfo {
    private String adUnitKey;
    private String adType;

    public BSAdInfo(String adUnitKey, String adType) {
        this.adUnitKey = adUnitKey;
        this.adType = adType;
    }

    public String getAdNetworkKey() {
        return adUnitKey;
    }
}
