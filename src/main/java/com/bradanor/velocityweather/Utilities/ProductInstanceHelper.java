/*
 * Picks the product instance whose date is nearest a target date, with a tolerance in minutes. The
 * candidates are sorted twice. One copy is ordered by the value Duration.between gives each date
 * against the target, and the other is ordered by date to find the covered time span. A nearest
 * instance outside the tolerance is still returned when the target falls inside that span, and
 * null is returned otherwise.
 */
package com.bradanor.velocityweather.Utilities;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bradanor.velocityweather.Core.Models.ProductInstance;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public final class ProductInstanceHelper {
    /**
     * Orders two instances by the long that Duration.between gives for each one's date against the
     * target, smaller first; equal values keep their relative order in the stable sort.
     */
    private static int compareByTimeDistance(Date date, ProductInstance o1, ProductInstance o2) {
        final long distance1 = Duration.between(o1.date, date);
        final long distance2 = Duration.between(o2.date, date);

        return distance1 < distance2 ? -1 :
               distance1 == distance2 ? 0 : 1;
    }

    @Nullable
    public static ProductInstance getNearest(@NonNull List<ProductInstance> instances, @NonNull Date date, float maxOffsetMinutes) {
        // Copies are sorted, so the caller's list keeps its order.
        List<ProductInstance> frameSorted = new ArrayList<>(instances);
        List<ProductInstance> timeSorted =new ArrayList<>(instances);
        Collections.sort(frameSorted, (o1, o2) -> compareByTimeDistance(date, o1, o2));
        Collections.sort(timeSorted, (o1, o2) -> o1.date.compareTo(o2.date));

        final ProductInstance firstByDistance = CollectionUtils.getFirst(frameSorted);
        final ProductInstance firstByTime = CollectionUtils.getFirst(timeSorted);
        final ProductInstance lastByTime = CollectionUtils.getLast(timeSorted);

        final Date low = firstByTime.date;
        final Date hight = lastByTime.date;

        int lowCompared = date.compareTo(low);
        int hightCompared = date.compareTo(hight);
        // The real gap in milliseconds to the chosen candidate, which the tolerance test below
        // uses.
        long diff = Math.abs(firstByDistance.date.getTime() - date.getTime());

        // The tolerance is converted to milliseconds; 5 minutes gives 5 × 60 × 1000 = 300000 ms.
        if (!(diff <= maxOffsetMinutes * 60f * 1000.0f)) {
            // Outside the tolerance, the nearest instance is returned only when the target lies
            // between the earliest and latest dates, endpoints included. A target before the first
            // or after the last date yields null.
            return (lowCompared < 0 || hightCompared > 0) ? null : firstByDistance;
        }

        return firstByDistance;
    }
}
