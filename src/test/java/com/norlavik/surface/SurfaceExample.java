package com.norlavik.surface;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.norlavik.library.model.Building;
import com.norlavik.service.BuildingLoader;
import com.norlavik.service.SampleMaps;
import com.norlavik.surface.library.IndoorsSurface;
import com.norlavik.surface.library.SurfaceState;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's surface example: an IndoorsSurface with the tile and debug text overlays on the
 * sample map's ground floor, saved as a PNG (-Dpng, default target/surface.png). It needs
 * Robolectric's native graphics, which it has on x86_64 Linux, macOS and Windows. Run it with
 * mvn -q test -Dtest=SurfaceExample -Dpng=target/surface.png
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SurfaceExample {

    @Test
    public void run() throws Exception {
        File folder = new File("target/surface-example").getAbsoluteFile();
        folder.mkdirs();
        BuildingLoader loader = new BuildingLoader(null, SampleMaps.build(folder, "sample.idm"));
        loader.load();
        Building building = new Building(loader.getBuilding(), loader.getMapFile(), loader.getMapData());

        IndoorsSurface surface = new IndoorsSurface(RuntimeEnvironment.getApplication());
        SurfaceState state = surface.getSurfaceState();
        surface.addOverlay(new TileOverlay(surface, state));
        surface.addOverlay(new DebugTextOverlay());
        surface.layout(0, 0, 640, 640);
        state.debugEnabled = true;
        state.setMapPosition(64, 32);
        state.setFloor(building, building.getBuilding().getFloors().get(0));

        Bitmap bitmap = Bitmap.createBitmap(640, 640, Bitmap.Config.ARGB_8888);
        surface.draw(new Canvas(bitmap)); // asks for the visible tiles
        Thread.sleep(1000);
        surface.draw(new Canvas(bitmap));
        File png = new File(System.getProperty("png", "target/surface.png")).getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved the surface as " + png);
    }
}
