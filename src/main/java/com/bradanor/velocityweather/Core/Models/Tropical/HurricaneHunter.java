/*
 * Holds one aircraft's flight track as a list of points and computes two things once, when the
 * object is built: a bounding box around every point and a heading angle taken from the first two
 * points. The basin, mission, source and issue-time fields can change and are set after
 * construction. Equality and hashing use the aircraft id, the points, the basin and the mission
 * name and number. They ignore source and issue time, and also the bounds and angle, which come
 * from the points anyway. The points list must hold at least one element.
 */
package com.bradanor.velocityweather.Core.Models.Tropical;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.Size;

import com.bradanor.velocityweather.Core.Models.APIModel;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.Date;
import java.util.List;
import java.util.Objects;

public final class HurricaneHunter extends APIModel {
    @NonNull public final String aircraftId;
    @NonNull @Size(min = 1L) public final List<HurricaneHunterPoint> points;
    @NonNull public final LatLngBounds bounds;
    @Nullable public String basin;
    @Nullable public String missionName;
    @Nullable public String missionNumber;
    @Nullable public String source;
    @Nullable public Date issueTime;

    public final double airplaneRotationAngle;

    public HurricaneHunter(@NonNull String aircraftId, @NonNull @Size(min = 1) List<HurricaneHunterPoint> points) {
        super();
        this.aircraftId = aircraftId;
        this.points = points;

        // The extremes start at opposite ends of the coordinate ranges, so the loop's min and max
        // calls pull them in to the span the points actually cover.
        double minLatitude = 90;
        double maxLatitude = -90;
        double minLongitude = 179.99;
        double maxLongitude = -180;

        for (HurricaneHunterPoint point : this.points) {
            minLatitude = Math.min(minLatitude, point.coordinate.latitude);
            minLongitude = Math.min(minLongitude, point.coordinate.longitude);
            maxLatitude = Math.max(maxLatitude, point.coordinate.latitude);
            maxLongitude = Math.max(maxLongitude, point.coordinate.longitude);
        }

        // With a single point, the box shrinks to that one coordinate, used as both corners.
        bounds = new LatLngBounds(new LatLng(minLatitude, minLongitude), new LatLng(maxLatitude, maxLongitude));

        double rotationAngle = 0;

        // A track with only one point has no direction, so its angle stays 0.
        if (this.points.size() >= 2) {
            final double yDelta = this.points.get(0).coordinate.latitude - this.points.get(1).coordinate.latitude;
            final double xDelta = this.points.get(0).coordinate.longitude - this.points.get(1).coordinate.longitude;
            int offset = 0;
            
            // Equal latitudes would divide by zero below, so that case takes a fixed -90,
            // plus 180 when the first point lies east of the second. A first point south
            // of the second takes an offset of -180.
            if (yDelta == 0) {
                offset = xDelta > 0 ? 180 : 0;
            } else if (yDelta < 0) {
                offset = -180;
            }
            
            // atan of longitude change over latitude change, turned into degrees. For a first
            // point at (10, 20) and a second at (9, 19), yDelta = 1 and xDelta = 1, so atan(1) =
            // 45 and the offset is 0, giving 45. With the points reversed, yDelta = -1 and xDelta
            // = -1, so the ratio is still 1 and gives 45, but the offset is -180, giving -135.
            final double rotation90DegreeAdjustment = yDelta == 0 ?  -90 : Math.atan(xDelta / yDelta) * 180 / Math.PI;
            
            rotationAngle = offset + rotation90DegreeAdjustment;
        }

        this.airplaneRotationAngle = rotationAngle;
    }

    /**
     * Uses the list's own contains, so it scans the points one by one and matches them with
     * HurricaneHunterPoint's equals.
     */
    public boolean containsPoint(@NonNull HurricaneHunterPoint point) {
        return points.contains(point);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        HurricaneHunter that = (HurricaneHunter) o;
        return Objects.equals(aircraftId, that.aircraftId) &&
                Objects.equals(points, that.points) &&
                Objects.equals(missionName, that.missionName) &&
                Objects.equals(missionNumber, that.missionNumber) &&
                Objects.equals(basin, that.basin);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields that equals compares.
        return Objects.hash(aircraftId, points, basin, missionName, missionNumber);
    }
}
