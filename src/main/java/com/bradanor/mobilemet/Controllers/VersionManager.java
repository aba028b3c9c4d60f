package com.bradanor.mobilemet.Controllers;

/**
 * The version of the app's build, as support requests report it beside the package version.
 */
public final class VersionManager {
    public static final String version = "1.0";

    private VersionManager() {
    }
}
