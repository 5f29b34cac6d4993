// Part of the Google Maps stand-in (not served): the view of SupportMapFragment. It draws the kept polylines and
// markers on a plain background around the camera target; dragging it moves the camera.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import java.util.List;

/**
 * Draws each polyline and marker at a flat scale of pixels per degree around the camera target,
 * turned by the bearing with tilt ignored, and pans on drag, unlike Google Maps, which uses
 * Mercator, tilts the view and draws info windows as bubbles.
 */
class PlainMapView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private GoogleMap map;
    private float lastX;
    private float lastY;

    PlainMapView(Context context) {
        super(context);
    }

    void setMap(GoogleMap map) {
        this.map = map;
    }

    private float density() {
        return getResources().getDisplayMetrics().density;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(0xffe8e4dc);
        if (map == null) {
            return;
        }
        CameraPosition camera = map.getCameraPosition();
        double scale = GoogleMap.pixelsPerDegree(camera.zoom, density());
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        canvas.save();
        canvas.rotate(-camera.bearing, cx, cy);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        for (Polyline line : map.polylines) {
            paint.setColor(line.getColor());
            paint.setStrokeWidth(line.getWidth());
            List<LatLng> points = line.getPoints();
            for (int i = 1; i < points.size(); i++) {
                LatLng a = points.get(i - 1);
                LatLng b = points.get(i);
                canvas.drawLine(x(a, camera, scale, cx), y(a, camera, scale, cy),
                        x(b, camera, scale, cx), y(b, camera, scale, cy), paint);
            }
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(14 * density());
        for (Marker marker : map.markers) {
            if (marker.getPosition() == null) {
                continue;
            }
            float px = x(marker.getPosition(), camera, scale, cx);
            float py = y(marker.getPosition(), camera, scale, cy);
            Bitmap icon = marker.getIcon() != null ? marker.getIcon().getBitmap(getResources()) : null;
            float top = py;
            if (icon != null) {
                top = py - marker.getAnchorV() * icon.getHeight();
                canvas.drawBitmap(icon, px - marker.getAnchorU() * icon.getWidth(), top, null);
            } else {
                paint.setColor(0xffd32f2f);
                canvas.drawCircle(px, py, 6 * density(), paint);
            }
            if (marker.isInfoWindowShown() && marker.getTitle() != null) {
                paint.setColor(0xff000000);
                canvas.drawText(marker.getTitle(), px - paint.measureText(marker.getTitle()) / 2, top - 4 * density(), paint);
            }
        }
        canvas.restore();
    }

    /**
     * Latitude turns into pixels at the same rate as longitude, so spacing does not widen toward
     * the poles as in Mercator.
     */
    private static float x(LatLng p, CameraPosition camera, double scale, float cx) {
        return (float) (cx + (p.longitude - camera.target.longitude) * scale);
    }

    private static float y(LatLng p, CameraPosition camera, double scale, float cy) {
        return (float) (cy - (p.latitude - camera.target.latitude) * scale);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (map == null) {
            return false;
        }
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            lastX = event.getX();
            lastY = event.getY();
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            CameraPosition camera = map.getCameraPosition();
            double scale = GoogleMap.pixelsPerDegree(camera.zoom, density());
            LatLng target = new LatLng(camera.target.latitude + (event.getY() - lastY) / scale,
                    camera.target.longitude - (event.getX() - lastX) / scale);
            lastX = event.getX();
            lastY = event.getY();
            map.setCamera(new CameraPosition(target, camera.zoom, camera.tilt, camera.bearing));
        }
        return true;
    }
}
