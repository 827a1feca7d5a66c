// Stand-in for Google Maps, which needs Google Play services and Google's map tiles: a view that
// holds one GoogleMap and draws a plain placeholder (grey, with the camera's position and the
// number of markers). As with the real view, the host forwards its lifecycle to it.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.CameraPosition;

import java.util.Locale;

public class MapView extends FrameLayout {
    private final GoogleMap map = new GoogleMap(this);
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean destroyed;

    public MapView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MapView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setWillNotDraw(false);
        setBackgroundColor(Color.LTGRAY);
        textPaint.setColor(Color.DKGRAY);
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, context.getResources().getDisplayMetrics()));
    }

    public void onCreate(Bundle savedInstanceState) {
        destroyed = false;
    }

    public void onResume() {
        invalidate();
    }

    public void onDestroy() {
        destroyed = true;
    }

    // As with the real view, the callback runs later on the main thread, once per call.
    public void getMapAsync(final OnMapReadyCallback callback) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!destroyed) {
                    callback.onMapReady(map);
                }
            }
        });
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        CameraPosition camera = map.getCameraPosition();
        String text = String.format(Locale.ENGLISH, "%.5f, %.5f (zoom %.0f, %d markers)",
                camera.target.latitude, camera.target.longitude, camera.zoom, map.getMarkers().size());
        canvas.drawText(text, getPaddingLeft() + 8, getHeight() / 2f, textPaint);
    }
}
