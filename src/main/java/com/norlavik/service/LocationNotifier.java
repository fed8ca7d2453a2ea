/*
 * Pushes location results to bound clients and uploads positions to a server. The update methods
 * each build an Android Message, and broadcast copies it to every messenger of every ClientSession
 * in the shared clients map. updatePosition also queues one PUT of the position per client through
 * RestBatchSender, at most once per updateInterval. loadBuilding replaces the current
 * BuildingLoader, stopping the LocationTask first and restarting it only after a successful load,
 * so updateZones and updatePosition need a building to have been loaded. The update methods and
 * loadBuilding are synchronized on the instance, while the getters read volatile fields without
 * locking.
 */
package com.norlavik.service;

import static com.norlavik.service.WorkerMessage.*;

import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.google.common.util.concurrent.ListeningExecutorService;
import com.norlavik.engine.ClientCallback;
import com.norlavik.engine.LocationTask;
import com.norlavik.library.ErrorCode;
import com.norlavik.library.IndoorsException;
import com.norlavik.library.model.Building;
import com.norlavik.library.model.Zone;
import com.norlavik.model.Floor;
import com.norlavik.model.Mobile;
import com.norlavik.service.rest.batch.BatchableRequest;
import com.norlavik.service.rest.batch.RestBatchSender;
import com.norlavik.shared.Coordinate;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends the results of the calculation to the registered clients.
 */
public class LocationNotifier {

	/**
	 * Resolves to LocationNotifier.class, because the anonymous subclass's enclosing class is the
	 * class being declared.
	 */
	private static Logger logger = LoggerFactory.getLogger(new Object(){}.getClass().getEnclosingClass());
	
	/**
	 * Minimum milliseconds between two position uploads in updatePosition; it is static and
	 * public, so a change applies to every instance.
	 */
	public static int updateInterval = 5000;

	/**
	 * Time of the last upload in milliseconds, where 0 means no position seen yet; updatePosition
	 * sets it on the first call, so the first upload waits one full interval.
	 */
	private long lastUpdateTime;

	/**
	 * Last position given to updatePosition, possibly one without a fix; loadBuilding sets it to
	 * null.
	 */
	private volatile Coordinate position;
	private volatile Collection<Coordinate> candidates;
	private volatile int floor;
	private volatile int accuracy;
	private volatile float orientation;

	private volatile boolean enabled = true;
	
	private Map<Messenger, ClientSession> clients;
    private ListeningExecutorService executor;
	private RestBatchSender requestQueue;
    private LocationTask locationTask;

	/**
	 * Null until the first loadBuilding, yet dereferenced by updateZones and updatePosition.
	 */
	private volatile BuildingLoader building;
	
	public ClientCallback callback = new ClientCallback()
	{
	};
	
	public LocationNotifier(ListeningExecutorService executor, RestBatchSender requestQueue, Map<Messenger, ClientSession> clients) {
		this.executor=executor;
		this.requestQueue=requestQueue;
		this.clients=clients;
	}
	
	public void setLocationTask(LocationTask locationTask) {
	    this.locationTask = locationTask;
	}
	
	/**
	 * Keeps the building's zones whose id, as a string, appears in zones, and broadcasts them as
	 * library Zone objects; ids the building lacks are ignored, and an empty list broadcasts an
	 * empty zone list.
	 */
	public synchronized void updateZones(List<String> zones) {
		ArrayList<Zone> enteredZones = new ArrayList<Zone>();
		for (com.norlavik.model.Zone zone : building.getZones())
			if (zones.contains(""+zone.getId()))
				enteredZones.add(new Zone(zone));
		Message msg = enteredZonesMessage(enteredZones);
		broadcast(msg);
	}

	public synchronized void updatePosition(Coordinate position, int accuracy) {
		if (lastUpdateTime==0)
			lastUpdateTime = System.currentTimeMillis();
		this.accuracy = accuracy;

		// Integer.MAX_VALUE on any axis marks a position without a fix: it is stored, but nothing
		// is broadcast or uploaded. Because it is stored, the next real position differs in z and
		// so also produces a floor-change message.
		if(position.x == Integer.MAX_VALUE || position.y == Integer.MAX_VALUE || position.z == Integer.MAX_VALUE) {
			this.position = position;
			return;
		}

		// notify of floor change
		if (this.position==null || this.position.z!=position.z) {
			// position.z is used directly as the level, the key of the building's floors.
			Message msg = floorChangedMessage(position, building.getBuilding().getFloors().get(position.z));
			broadcast(msg);
		}

		// notify of position change
		if (this.position==null ||(this.position.x!=position.x || this.position.y!=position.y)) {
			// Only x and y are compared, so a floor change at the same x and y sends a floor
			// message but no position message.
			Message msg = positionMessage(position, accuracy);
			broadcast(msg);
		}
		
		// No position is uploaded while the loaded building's id is 1.
		if(building.getBuilding().getId() != 1) {
			// With the default 5000, after an upload at 10000 a call at 15000 gives 10000 < 10000,
			// which is false, while a call at 15001 uploads.
			if(lastUpdateTime < System.currentTimeMillis()-updateInterval) {
				lastUpdateTime = System.currentTimeMillis();
				// One request per client session, each with the same position data but that
				// session's auth headers.
				for(ClientSession client : clients.values()) {
					Mobile mobile = new Mobile();
					mobile.setX(position.x);
					mobile.setY(position.y);
					mobile.setLevel(position.z);
					mobile.setBuilding(building.getBuilding());
					mobile.setAccuracy(accuracy);
					mobile.setLastUpdated(new Date());

					BatchableRequest request = new BatchableRequest();
					request.setWrappable(true);
					request.setEndpoint("mobiles/positions");
					request.setMethod(BatchableRequest.HttpMethod.PUT);
					request.setData(mobile);
					request.addHeader("Character-Encoding", "UTF-8");
					request.addHeader("Content-Type", "application/x-com.norlavik.mobile+json");
					requestQueue.addAuthHeaders(client, request);
					try {
						// A failure is only logged; lastUpdateTime is already advanced, so this
						// position is not retried and the next upload waits another interval.
						requestQueue.enqueueAsync(request);
					} catch (IOException e) {
                        logger.error("couldn't enqueue request",e);
					}
				}
			}
		}
		
		// Assigned last so the comparisons above see the previous position.
		this.position = position;
	}

	public synchronized void updateCandidates(Collection<Coordinate> candidates) {
		// Broadcasts only when the candidates differ by equals, so the result depends on the
		// collection type passed in; they are copied into an ArrayList because the Bundle stores a
		// Serializable.
		if (this.candidates== null || !this.candidates.equals(candidates)) {  
			Bundle bundle = new Bundle();
			ArrayList<Coordinate> alist = new ArrayList<Coordinate>(candidates);
			bundle.putSerializable("candidates", alist);
			Message msg = Message.obtain(null, CLIENT_DEBUG.ordinal());
			msg.setData(bundle);
			broadcast(msg);
		}
		this.candidates = candidates;
	}

	/**
	 * Unlike the other updates, this broadcasts on every call, even when the value is unchanged.
	 */
	public synchronized void updateOrientation(float orientation) {
		this.orientation = orientation;
		Bundle bundle = new Bundle();
		bundle.putFloat("orientation", this.orientation);
		Message msg = Message.obtain(null, CLIENT_ORIENTATION_UPDATE.ordinal());
		msg.setData(bundle);
		broadcast(msg);
	}

	/**
	 * Loads a building and if a map is already loaded, broadcasts a leftBuilding event.
	 */
	public synchronized void loadBuilding(File location) {
		
		// Stopped before the building is replaced and started again only if the new load succeeds,
		// so after a failed load the task stays stopped and building holds the failed loader.
		this.locationTask.stop();

		if (building != null) {
			building.unload();
			Bundle bundle = new Bundle();
			bundle.putString("indoorsMapFile", building.getMapFile().getAbsolutePath());
			Message msg = Message.obtain(null, CLIENT_LEFT_BUILDING.ordinal());
			msg.setData(bundle);
			broadcast(msg);
		}

		// Cleared so the first result in the new building triggers both floor and position
		// messages.
		position = null;
		candidates = null;
		Message msg = loadingBuildingMessage();
		broadcast(msg);
		building = new BuildingLoader(executor, location);
		
		// Clients see, in order, left building if one was loaded, then loading, then entered
		// building only on success.
		if (building.load()) {
			msg = buildingEnteredMessage(building);
			broadcast(msg);
			this.locationTask.start();
		}
	}
	
	/**
	 * Returns the currently loaded building
	 */
	public BuildingLoader getBuilding() {
		return building;
	}

	
	/**
	 * Returns the current calculation result
	 */
	public Coordinate getPosition() {
		return position;
	}
	
	public int getFloor() {
		return floor;
	}

	/** The accuracy that came with the current position. */
	public int getAccuracy() {
		return accuracy;
	}

	public boolean isEnabled() {
		return enabled;
	}

	static Message positionMessage(Coordinate pos, int accuracy) {
		Message msg = Message.obtain(null, CLIENT_POSITION_UPDATE.ordinal());
		Bundle bundle = new Bundle();
		bundle.putSerializable("coordinate", pos);
		bundle.putInt("accuracy", accuracy);
		msg.setData(bundle);
		return msg;
	}
	
	static Message enteredZonesMessage(ArrayList<Zone> zones) {
		Message msg = Message.obtain(null, CLIENT_ENTERED_ZONES.ordinal());
		Bundle bundle = new Bundle();
		bundle.putParcelableArrayList("zones", zones);
		msg.setData(bundle);
		return msg;
	}

	/**
	 * The level comes from pos.z; the name falls back to "floor" when the building has no Floor
	 * for that level.
	 */
	static Message floorChangedMessage(Coordinate pos, Floor floor) {
		Message msg = Message.obtain(null, CLIENT_CHANGED_FLOOR.ordinal());
		Bundle bundle = new Bundle();
		bundle.putInt("number", pos.z);
		String name = "floor";
		if (floor != null)
			name = floor.getName();
		bundle.putString("name", name);
		msg.setData(bundle);
		return msg;
	}

	static Message buildingEnteredMessage(BuildingLoader indoorsMap) {
		Message msg = Message.obtain(null, CLIENT_ENTERED_BUILDING.ordinal());
		Bundle bundle = new Bundle();
		bundle.putParcelable("building", new Building(indoorsMap.getBuilding(), indoorsMap.getMapFile(), indoorsMap.getMapData()));
		msg.setData(bundle);
		return msg;
	}

	static Message loadingBuildingMessage() {
		Message msg = Message.obtain(null, CLIENT_LOADING_BUILDING.ordinal());
		return msg;
	}

	
	/**
	 * Carries a fixed error code; nothing is taken from the caller.
	 */
	static Message errorMessage() {
		IndoorsException error = new IndoorsException(ErrorCode.LOCATING_DEVICE_NOT_CALIBRATED);
		Message msg = Message.obtain(null, CLIENT_ERROR.ordinal());
		Bundle bundle = new Bundle();
		bundle.putSerializable("error", error);
		msg.setData(bundle);
		return msg;
	}
	
	/**
	 * Sends to every messenger in each session, not only to the map's key, so a session holding
	 * two messengers receives the message on both.
	 */
	private void broadcast(Message msg) {
		for (Messenger client : clients.keySet()) {
			ClientSession session = clients.get(client);
			for (Messenger messenger : session.messengers) {
				sendTo(messenger, msg);
			}
		}
	}
	
	void sendTo(Messenger messenger, Message msg) {
		try {
			// a copy each: one Message cannot wait in two queues
			messenger.send(Message.obtain(msg));
		} catch (RemoteException e) {
			// A RemoteException is taken to mean the receiving side is gone, so the messenger is
			// removed from each session that holds it and later broadcasts skip it.
			logger.warn("dead messenger "+messenger);
			// assume a dead messenger
			for (ClientSession session : clients.values()) {
				if (session.messengers.contains(messenger))
					session.messengers.remove(messenger);
			}
		}
		
	}

	
}
