/*
 * A custom Android View that owns one SurfaceState and one paint configuration and, on each draw,
 * hands the canvas and the state to every overlay in the order added. An overlay is initialized
 * with the configuration before it joins the list, and it is destroyed only if it was in the list.
 * Size changes are copied into the state.
 */
package com.norlavik.surface.library;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The map surface: a View that paints its overlays over its SurfaceState, in the order added. */
public class IndoorsSurface extends View {
    private final SurfaceState surfaceState = new SurfaceState();
    private final SurfacePainterConfiguration configuration = new SurfacePainterConfiguration();
    /**
     * Copy-on-write, so onDraw iterates a snapshot even if overlays are added or removed
     * meanwhile.
     */
    private final List<IndoorsSurfaceOverlay> overlays = new CopyOnWriteArrayList<>();

    public IndoorsSurface(Context context) {
        super(context);
    }

    public SurfaceState getSurfaceState() {
        return surfaceState;
    }

    public void addOverlay(IndoorsSurfaceOverlay overlay) {
        overlay.initialize(configuration);
        overlays.add(overlay);
    }

    public void removeOverlay(IndoorsSurfaceOverlay overlay) {
        if (overlays.remove(overlay)) {
            overlay.destroy();
        }
    }

    /** Paints again soon; callable from any thread. */
    public void updatePainter() {
        postInvalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        surfaceState.surfaceWidth = w;
        surfaceState.surfaceHeight = h;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        for (IndoorsSurfaceOverlay overlay : overlays) {
            overlay.paint(canvas, surfaceState);
        }
    }
}
