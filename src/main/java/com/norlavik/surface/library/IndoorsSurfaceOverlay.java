package com.norlavik.surface.library;

import android.graphics.Canvas;

/** A layer that the surface paints, in the order the layers were added. */
public interface IndoorsSurfaceOverlay {
    void initialize(SurfacePainterConfiguration surfacePainterConfiguration);

    void paint(Canvas canvas, SurfaceState surfaceState);

    void destroy();
}
