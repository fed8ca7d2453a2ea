/*
 * Connects the Android SensorManager to the ISensorProvider interface. initialize stores the
 * single listener and groups the device's sensors by SensorType. enableSensor and disableSensor
 * register or unregister this object on every sensor of a type, with callbacks delivered on a
 * private HandlerThread started by the constructor. onSensorChanged turns each event into
 * SensorData and forwards it to the listener under lock. initialize must run before enableSensor
 * because it sets sensorManager, and release ends use by dropping the listener, disabling active
 * sensors and quitting the thread.
 */
package com.norlavik.sensor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;

import com.norlavik.locator.CppVectorOfFloats;
import com.norlavik.locator.ISensorProvider;
import com.norlavik.locator.ISensorProviderListener;
import com.norlavik.locator.SensorData;
import com.norlavik.locator.SensorStatus;
import com.norlavik.locator.SensorType;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class AndroidSensorProvider extends ISensorProvider implements SensorEventListener {

	private static final Logger log = LoggerFactory.getLogger(new Object(){}.getClass()
	        .getEnclosingClass());
	
	private Context context;
	private Map<SensorType, List<Sensor>> sensorsByType;
	private SensorManager sensorManager;
	/**
	 * Guards only listener; onSensorChanged calls the listener while holding it, so removeListener
	 * waits for a delivery in progress to finish.
	 */
	private Object lock = new Object();
	private ISensorProviderListener listener;
	
	/**
	 * Rate and batch latency last enabled for each type; disableSensor removes the entry when it
	 * unregisters that type.
	 */
	private Map<SensorType,SensorConfiguration> configs;
	private HandlerThread thread;
	private Handler handler;
	
	/**
	 * On KitKat and older the registration call without batch latency is used, so
	 * maxBatchReportLatencyUs has no effect there.
	 */
	private static final boolean legacySdk = Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT;
	
	/**
	 * Compared with equals by enableSensor to skip re-registering when the same rate and latency
	 * are requested again.
	 */
	private final class SensorConfiguration {
		final int rateUs;
		final int maxBatchReportLatencyUs;
		
		public SensorConfiguration(int rateUs, int maxBatchReportLatencyUs) {
			super();
			this.rateUs = rateUs;
			this.maxBatchReportLatencyUs = maxBatchReportLatencyUs;
		}
		
		@Override
        public boolean equals(Object obj) {
	        if (this == obj) {
		        return true;
	        }
	        if (obj == null) {
		        return false;
	        }
	        if (getClass() != obj.getClass()) {
		        return false;
	        }
	        SensorConfiguration other = (SensorConfiguration) obj;
	        if (maxBatchReportLatencyUs != other.maxBatchReportLatencyUs) {
		        return false;
	        }
	        if (rateUs != other.rateUs) {
		        return false;
	        }
	        return true;
        }
		
		@Override
		public String toString() {
			return "SensorConfiguration [rateUs=" + rateUs + ", maxBatchReportLatencyUs=" + maxBatchReportLatencyUs + "]";
		}
	}
	
	public AndroidSensorProvider(Context context) {
		this.context = context;
		sensorsByType = new HashMap<SensorType, List<Sensor>>();
		configs = new HashMap<SensorType, AndroidSensorProvider.SensorConfiguration>();
		
		// Sensor callbacks run on this thread's looper instead of the caller's thread; release
		// quits it.
		thread = new HandlerThread("SensorProvider-HandlerThread");
		thread.start();
		handler = new Handler(thread.getLooper());
	}
	
	@Override
	public SensorStatus initialize(final ISensorProviderListener listener) {
		synchronized (lock) {
			this.listener = listener;
		}
		
		sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		List<Sensor> sensorList = sensorManager.getSensorList(Sensor.TYPE_ALL);
		
		for (Sensor sensor : sensorList) {
			// Android types that toSensorType does not know map to null, so such sensors are
			// grouped under a null key.
			SensorType type = toSensorType(sensor.getType());
			List<Sensor> sensors = sensorsByType.get(type);
			
			if (sensors == null) {
				sensors = new LinkedList<Sensor>();
				sensorsByType.put(type, sensors);
			}
			sensors.add(sensor);
		}
		
		return SensorStatus.SENSOR_OK;
	}

	@Override
	public SensorStatus removeListener(final ISensorProviderListener listener) {
		synchronized (lock) {
			// Only the listener passed to initialize can be removed. Any other listener, or any
			// once it is removed, gets SENSOR_FAIL_RETRY and the current one stays.
			if (this.listener == null || !this.listener.equals(listener)) {
				log.error("Listener to be removed was not removed!");
				return SensorStatus.SENSOR_FAIL_RETRY;
			}
			this.listener = null;
		}
		return SensorStatus.SENSOR_OK;
	}

	@Override
	public boolean hasSensor(SensorType type) {
		return sensorsByType.containsKey(type);
	}

	/**
	 * A changed configuration unregisters every sensor of the type before registering all of them
	 * again with the new values. An identical one returns SENSOR_OK without touching the
	 * registrations. A type with no sensors returns SENSOR_FAIL_NO_SUCH_TYPE.
	 */
	@SuppressLint("NewApi")
    @Override
	public SensorStatus enableSensor(SensorType type, int rateUs, int maxBatchReportLatencyUs) {
		List<Sensor> sensors = sensorsByType.get(type);

		if (sensors != null && !sensors.isEmpty()) {
			SensorConfiguration config = new SensorConfiguration(rateUs, maxBatchReportLatencyUs);
			
			SensorConfiguration existingConf = configs.get(type);
			if (existingConf != null) {
				if (existingConf.equals(config)) {
					log.debug("equal rate: {} requested again for type: {}; doing nothing", existingConf, type);
					return SensorStatus.SENSOR_OK;
				}
				else {
					for (Sensor sensor : sensors) {
						sensorManager.unregisterListener(this, sensor);
					}
					configs.remove(type);
				}
			}
			
			configs.put(type, config);
			for (Sensor sensor : sensors) {
				
				if (legacySdk) {
					sensorManager.registerListener(this, sensor, rateUs, handler);	
				}
				else {
					sensorManager.registerListener(this, sensor, rateUs, maxBatchReportLatencyUs, handler);
				}
			}
			return SensorStatus.SENSOR_OK;
		}
		else {
			return SensorStatus.SENSOR_FAIL_NO_SUCH_TYPE;
		}
	}

	@Override
	public SensorStatus disableSensor(SensorType type) {
		// Returns SENSOR_FAIL_PERMANENT both for an unknown type and for a known type that is not
		// enabled; only an enabled type is unregistered.
		List<Sensor> sensors = sensorsByType.get(type);

		if (sensors != null && !sensors.isEmpty()) {
			SensorConfiguration existing = configs.remove(type);
			if (existing != null) 
			{
				for (Sensor sensor : sensors) {
					sensorManager.unregisterListener(this, sensor);
				}
				return SensorStatus.SENSOR_OK;
			}
			else {
				return SensorStatus.SENSOR_FAIL_PERMANENT;
			}
		}
		
		return SensorStatus.SENSOR_FAIL_PERMANENT;
	}

	@Override
	public SensorStatus disableAllSensors() {
		boolean fails = false;
		// Goes through every known type, so a type that was never enabled makes the result
		// SENSOR_FAIL_PERMANENT even when each enabled one was disabled.
		for (SensorType sensorType : sensorsByType.keySet()) {
			if (disableSensor(sensorType) != SensorStatus.SENSOR_OK){
				fails = true;
			}
		}
		return fails ? SensorStatus.SENSOR_FAIL_PERMANENT : SensorStatus.SENSOR_OK;
	}

	/**
	 * TYPE_TEMPERATURE and TYPE_AMBIENT_TEMPERATURE both become SENSOR_AMBIENT_TEMPERATURE; any
	 * code not listed returns null.
	 */
	private SensorType toSensorType(int type) {
		switch (type) {
		
		case Sensor.TYPE_ACCELEROMETER:                     return SensorType.SENSOR_ACCELERATION_VECTOR;
		case Sensor.TYPE_MAGNETIC_FIELD:                    return SensorType.SENSOR_MAGNETIC_FIELD;
		case Sensor.TYPE_ORIENTATION:                       return SensorType.SENSOR_ORIENTATION;
		case Sensor.TYPE_GYROSCOPE:                         return SensorType.SENSOR_GYROSCOPE;
		case Sensor.TYPE_LIGHT:                             return SensorType.SENSOR_LIGHT;
		case Sensor.TYPE_PRESSURE:                          return SensorType.SENSOR_PRESSURE;
		case Sensor.TYPE_PROXIMITY:                         return SensorType.SENSOR_PROXIMITY;
		case Sensor.TYPE_GRAVITY:                           return SensorType.SENSOR_GRAVITY;
		case Sensor.TYPE_LINEAR_ACCELERATION:               return SensorType.SENSOR_LINEAR_ACCELERATION;
		case Sensor.TYPE_ROTATION_VECTOR:                   return SensorType.SENSOR_ROTATION_QUATERNION;
		case Sensor.TYPE_RELATIVE_HUMIDITY:                 return SensorType.SENSOR_RELATIVE_HUMIDITY;
		case Sensor.TYPE_TEMPERATURE:
		case Sensor.TYPE_AMBIENT_TEMPERATURE:               return SensorType.SENSOR_AMBIENT_TEMPERATURE;
		case Sensor.TYPE_MAGNETIC_FIELD_UNCALIBRATED:       return SensorType.SENSOR_MAGNETIC_FIELD_UNCALIBRATED;
		case Sensor.TYPE_GAME_ROTATION_VECTOR:              return SensorType.SENSOR_GAME_ROTATION_VECTOR;
		case Sensor.TYPE_GYROSCOPE_UNCALIBRATED:            return SensorType.SENSOR_GYROSCOPE_UNCALIBRATED;
		case Sensor.TYPE_SIGNIFICANT_MOTION:                return SensorType.SENSOR_SIGNIFICANT_MOTION;

		default:
			log.debug("unknown android sensor type: " + type);
			return null;
		}
    }

	@Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

	@Override
    public void onSensorChanged(SensorEvent event) {
		
		SensorData data = new SensorData();
		data.setType(toSensorType(event.sensor.getType()));
		// Stamped with wall-clock time at delivery, not with the event's own timestamp.
		data.setTimestamp(System.currentTimeMillis());
		
		// Copies each event value into the native float vector in order.
		CppVectorOfFloats vector = new CppVectorOfFloats();
		for (float val : event.values) {
			vector.add(val);
		}
		data.setValues(vector);
		
		// Holding lock keeps removeListener from clearing the listener between the null check and
		// the call.
		synchronized (lock) {
			if (listener != null) {
			    listener.gotData(data);
			}
		}
	}

	/**
	 * Logs an error for a listener or sensors still active, clears or disables them, then quits
	 * the handler thread, after which queued callbacks are no longer delivered on it.
	 */
	public void release() {
		synchronized (lock) {
			if (listener != null) {
				log.error("{} listeners still registered", 1);
				listener = null;
			}
		}
		
		if (configs.size() > 0) {
			log.error("{} sensors still activated", configs.size());
			disableAllSensors();
		}
		
		thread.quit();
	}
}
