/*
 * Estimates altitude from the latest barometric pressure and maps floor levels to heights.
 * register subscribes to sensor samples through a SampleCache whose handler stores each pressure
 * value in lastPressure. computeHeight converts that value when asked. updateFloorLevel records
 * the current height for a level and rebuilds a height-to-level map, filling skipped levels by
 * linear interpolation. close shuts the cache down, closes the writer if one is set and clears
 * both maps.
 */
package com.norlavik.sensor;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.norlavik.data.Measurement;
import com.norlavik.data.SampleCache;
import com.norlavik.engine.PressureCalibration;
import com.norlavik.sensor.SensorProtos.SensorReading.SensorKind;

import java.io.Closeable;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public enum AltitudeEstimator implements Closeable {
	
	/**
	 * Single shared instance, so every caller shares one cached pressure and one pair of floor
	 * maps.
	 */
	INSTANCE;
	
	private static final Logger log = LoggerFactory.getLogger(new Object(){}.getClass().getEnclosingClass());
	DecimalFormat format = new DecimalFormat("#####.00");
	
	private SampleCache<SensorSample, Measurement> cache;
	private volatile FileWriter writer;

	/**
	 * NaN until the first pressure sample arrives; volatile so the unsynchronized computeHeight
	 * sees values written by the cache handler.
	 */
	private volatile float lastPressure = Float.NaN;
	
	PressureCalibration calibration = new PressureCalibration();
	
	private Map<Integer,Double> heightsByLevel = Maps.newHashMap();
	/**
	 * Replaced as a whole, never edited in place, so a reader of this volatile field sees either
	 * the old map or the new complete one.
	 */
	private volatile TreeMap<Double,Integer> floorByHeight = Maps.newTreeMap();
	
	/** Takes the pressure samples (hPa) of the sensor bus from now on. */
	public final synchronized void register(ConfigProvider sensors) {
		// Shuts down the previous cache first so a second register call does not leave two
		// handlers writing lastPressure.
		if (cache != null) {
			cache.shutdown();
		}
		cache = new SampleCache<SensorSample, Measurement>() {
			@Override
			public boolean handleEvent(SensorSample sample) {
				// Non-pressure samples are declined with false; of a pressure sample only
				// values[0] is kept.
				if (sample.type != SensorKind.TYPE_PRESSURE) {
					return false;
				}
				lastPressure = sample.values[0];
				return true;
			}
		};
		cache.register(sensors, SensorSample.class);
	}

	/**
	 * returns the height calculated from the current pressure
	 */
	public final double computeHeight() {
		if (Float.isNaN(lastPressure)) {
			return Double.NaN;
		}
		
		// Multiplies hPa by 100 to get Pa, divides by 101325 Pa, takes the natural log and scales
		// it by the two constants. At 1013.25 hPa the ratio is 1, the log is 0 and the height is
		// 0; lower pressures give a negative log and so a positive height.
		return Math.log(lastPressure * 100 / 101325) / -0.28404372930526733 * 2394.52392578125;
	}

	@Override
	public final synchronized void close() throws IOException {
		if (cache != null) {
			cache.shutdown();
		}
		if (writer != null) {
			writer.close();
		}
		reset();
	}

	public final synchronized void reset() {
		floorByHeight = Maps.newTreeMap();
		heightsByLevel = Maps.newHashMap();
	}

	public final synchronized void updateFloorLevel(int level) {
		double height = this.computeHeight();

		// A repeated level replaces its earlier height; before any pressure arrives the stored
		// height is NaN.
		heightsByLevel.put(level, height);
		
		if (!heightsByLevel.isEmpty()) {
			TreeMap<Double,Integer> floorByHeight = Maps.newTreeMap();
			
			// Walks the levels in ascending order, keyed by height in the new map; two levels with
			// equal height share one key and the later level wins.
			ArrayList<Integer> levels = Lists.newArrayList(heightsByLevel.keySet());
			Collections.sort(levels);
			int lowestLevel = levels.get(0);
			floorByHeight.put(heightsByLevel.get(lowestLevel), lowestLevel);

			for (int i = 1; i < levels.size();i++) {
				Integer lastLevel = levels.get(i-1);
				Integer currentLevel = levels.get(i);
				
				Double currentHeight = heightsByLevel.get(currentLevel);
				floorByHeight.put(currentHeight, currentLevel);
				
				int levelDiff = currentLevel - lastLevel;

				// interpolate heights for levels without a measurement
				if (levelDiff != 1) {
					Double lastHeight = heightsByLevel.get(lastLevel);
					
					// Example: level 0 at 10.0 and level 3 at 19.0 give levelDiff 3 and 3.0 per
					// level, so levels 2 and 1 are put at 16.0 and 13.0.
					double heightDeltaPerLevel = (currentHeight - lastHeight) / levelDiff;
					
					for (int l = currentLevel-1; l>lastLevel; --l) {
						floorByHeight.put(lastHeight + (l - lastLevel) * heightDeltaPerLevel, l);
					}
				}
			}
			// Published only after the local map is complete.
			this.floorByHeight = floorByHeight;
		}

		log.debug("updated floorLevel {} with height {}", level, height);
	}
}
