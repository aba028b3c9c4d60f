/*
 * Subclasses build the request for given bounds and draw a reply with addMarker, addPolygon and
 * addPolyline, which keep each handle so that clear can remove it. A new refresh cancels the old
 * request first. The callback drops the request and stores the reply before it redraws, and an
 * error drops the stored reply too. setUseInfoWindow redraws from the stored reply without
 * fetching again.
 */
package com.bradanor.velocityweather.Map.Layers;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bradanor.velocityweather.Core.Models.APIModel;
import com.bradanor.velocityweather.Core.Requests.TextProductRequest;
import com.bradanor.velocityweather.Core.UIThreadAPICallback;
import com.bradanor.velocityweather.Map.Layer;
import com.bradanor.velocityweather.Map.LayerOptions;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * A layer that draws the reply of one data API request. It asks for the area on view when it is
 * created and each time the camera comes to rest, cancelling the request in flight, and redraws
 * with each reply on the main thread. It keeps the markers and shapes it drew and takes them off
 * the map on redraw and when it is removed.
 */
public abstract class DataLayer<T extends APIModel> extends Layer {
    /**
     * Handles of everything drawn through the add methods. Shapes put straight on the GoogleMap
     * are not tracked, and clear leaves them in place.
     */
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polygon> polygons = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();

    /**
     * Whether a tap on a marker shows what it stands for: a title and a snippet.
     */
    protected boolean useInfoWindow;

    /**
     * The request in flight, or null once it has answered or been cancelled.
     */
    @Nullable
    private TextProductRequest<T> request;

    /**
     * The last reply, kept so that a change of how it is shown can draw it again.
     */
    @Nullable
    private T data;

    /**
     * The request for the data of the area on view.
     */
    @NonNull
    protected abstract TextProductRequest<T> buildRequest(@NonNull LatLngBounds bounds);

    /**
     * Draws the data with addMarker, addPolygon and addPolyline.
     */
    protected abstract void draw(@NonNull T data);

    @Override
    protected void onCreate(LayerOptions layerOptions) {
        super.onCreate(layerOptions);
        refresh();
    }

    @Override
    protected void onCameraIdle() {
        refresh();
    }

    @Override
    protected void onDestroy() {
        // The request is cancelled and data dropped, so a later redraw draws nothing.
        cancelRequest();
        data = null;
        clear();
    }

    /**
     * Fetches the data for the area on view, in place of any request in flight.
     */
    protected void refresh() {
        cancelRequest();
        // The bounds are read now, so the request covers the area on view at this moment.
        request = buildRequest(getVisibleBounds());
        request.executeAsync(new UIThreadAPICallback<T>() {
            @Override
            public void onResponse(@NonNull T response) {
                // Cleared before the redraw, so the next refresh has nothing to cancel.
                request = null;
                data = response;
                redraw();
            }

            @Override
            public void onError(@NonNull Error error) {
                // An area without data ends in an error too, so nothing is left drawn.
                request = null;
                data = null;
                clear();
            }
        });
    }

    /**
     * Whether a tap on a marker shows what it stands for; a change draws the last reply again.
     */
    public void setUseInfoWindow(boolean useInfoWindow) {
        // Compared first, so setting the same value does not redraw.
        if (this.useInfoWindow != useInfoWindow) {
            this.useInfoWindow = useInfoWindow;
            redraw();
        }
    }

    /**
     * Draws the last reply again.
     */
    protected void redraw() {
        // Clearing first keeps a redraw from adding a second copy of each shape.
        clear();
        if (data != null) {
            draw(data);
        }
    }

    /**
     * Takes what the layer drew off the map.
     */
    protected void clear() {
        for (Marker marker : markers) {
            marker.remove();
        }
        for (Polygon polygon : polygons) {
            polygon.remove();
        }
        for (Polyline polyline : polylines) {
            polyline.remove();
        }
        // The lists are emptied after removal, so handles already off the map are not removed
        // again.
        markers.clear();
        polygons.clear();
        polylines.clear();
    }

    protected Marker addMarker(MarkerOptions options) {
        Marker marker = getGoogleMap().addMarker(options);
        markers.add(marker);
        return marker;
    }

    protected Polygon addPolygon(PolygonOptions options) {
        Polygon polygon = getGoogleMap().addPolygon(options);
        polygons.add(polygon);
        return polygon;
    }

    protected Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = getGoogleMap().addPolyline(options);
        polylines.add(polyline);
        return polyline;
    }

    /**
     * A round marker image of the diameter (dp) in the color, with a thin black rim.
     */
    @NonNull
    protected BitmapDescriptor dotIcon(float diameter, @ColorInt int color) {
        // At least 2 pixels, so a tiny diameter still gives a circle. 7 dp at density 2 gives 14
        // pixels and a radius of 7.
        int size = Math.max(2, Math.round(diameter * getScale()));
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        float radius = size / 2f;

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        canvas.drawCircle(radius, radius, radius, paint);

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(getScale());
        paint.setColor(Color.BLACK);
        // The rim is 1 dp wide and drawn half its width inside the edge, so it stays within the
        // bitmap. At density 2 it is centred at radius 6 and spans 5 to 7.
        canvas.drawCircle(radius, radius, radius - getScale() / 2, paint);

        BitmapDescriptor icon = BitmapDescriptorFactory.fromBitmap(bitmap);
        bitmap.recycle();
        return icon;
    }

    private void cancelRequest() {
        if (request != null) {
            request.cancel();
            request = null;
        }
    }
}
