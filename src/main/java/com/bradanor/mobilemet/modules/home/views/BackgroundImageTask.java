/*
 * Carries a holder and an image name to whatever runs it. run reads the holder's context and
 * backgroundImage view only at that point, so both must still be valid then.
 */
package com.bradanor.mobilemet.modules.home.views;

import com.bradanor.mobilemet.Util;

/**
 * Shows a condition's background image behind a location tile. The name is a path or a resource
 * URI whose last segment names the image; Util.Json.glide_bitmap_from_filepath looks it up in the
 * configured images first, then among the drawables.
 */
class BackgroundImageTask implements Runnable {

    final WeatherConditionViewHolder holder;
    final String resName;

    BackgroundImageTask(WeatherConditionViewHolder holder, String resName) {
        this.holder = holder;
        this.resName = resName;
    }

    @Override
    public void run() {
        Util.Json.glide_bitmap_from_filepath(resName, holder.context, holder.views.backgroundImage);
    }
}
