/*
 * Fetches calibration JSON from a server in the background and reports the outcome to a single
 * registered listener. initialize creates a one-thread executor that fetchCalibrationFromServer
 * and close both use, so it must be called first. Each fetch becomes a queued task. The task
 * downloads through the RestClient using a session from the shared map, then calls deliverDone or
 * deliverError. Those reach the listener under the same lock that addListener and removeListener
 * take.
 */
package com.norlavik.calibration;

import android.os.Messenger;

import com.norlavik.locator.ErrorStatus;
import com.norlavik.locator.ICalibrationProvider;
import com.norlavik.locator.ICalibrationProviderListener;
import com.norlavik.service.ClientSession;
import com.norlavik.service.Worker;
import com.norlavik.service.rest.CalibrationRequest;
import com.norlavik.service.rest.RestClient;

import java.io.Closeable;
import java.io.File;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpStatus;
import org.apache.http.client.HttpResponseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CalibrationProviderImpl
extends ICalibrationProvider
implements Closeable
{
  private static final Logger log = LoggerFactory.getLogger(new Object() {}.getClass().getEnclosingClass());
  /**
   * Guards listener. It is held both when the listener is swapped and while the listener is being
   * notified, so a removal waits for any notification in progress.
   */
  private Object lock = new Object();
  private ICalibrationProviderListener listener;
  private ExecutorService executor;
  private RestClient restClient;
  private Map<Messenger, ClientSession> sessions;
  
  public CalibrationProviderImpl(RestClient restClient, Map<Messenger, ClientSession> sessions)
  {
    this.restClient = restClient;
    this.sessions = sessions;
  }
  
  public ErrorStatus initialize()
  {
    // A single worker thread runs fetches one at a time, in the order they were submitted.
    this.executor = Executors.newSingleThreadExecutor();
    
    return ErrorStatus.OK;
  }
  
  public ErrorStatus addListener(ICalibrationProviderListener l)
  {
    synchronized (this.lock)
    {
      // Only one listener is kept, so a second call replaces the first.
      this.listener = l;
    }
    return ErrorStatus.OK;
  }
  
  public ErrorStatus removeListener(ICalibrationProviderListener l)
  {
    synchronized (this.lock)
    {
      // Removal succeeds only for the listener currently registered. Any other argument leaves it
      // in place and returns FAIL_PARAMETERS.
      if (!this.listener.equals(l)) {
        log.error("Listener to be removed was not removed!");
        return ErrorStatus.FAIL_PARAMETERS;
      } else {
        this.listener = null;
      }
    }
    return ErrorStatus.OK;
  }
  
  public String getPathToCacheFile()
  {
    File dir = Worker.externalMapDir;
    // The cache path is fixed as "calibration.json" inside Worker.externalMapDir.
    File target = new File(dir, "calibration.json");
    return target.getAbsolutePath();
  }
  
  public ErrorStatus fetchCalibrationFromServer(String customerUuid, String fingerprint, boolean cloudFp)
  {
    CalibrationFetchTask task = new CalibrationFetchTask(customerUuid, fingerprint, cloudFp);
    
    this.executor.submit(task);
    // Returns OK as soon as the task is queued. The real outcome arrives later through the
    // listener.
    return ErrorStatus.OK;
  }
  
  public void close()
  {
    // Fetches already queued still run, but no new ones are accepted.
    this.executor.shutdown();
  }
  
  public void deliverDone(String customerId, String fingerprint, String json)
  {
    synchronized (this.lock)
    {
      // If the listener was removed before the download finished, it gets no callback and the
      // result is dropped with a debug log.
      if (this.listener != null) {
        this.listener.notifyFetchDone(customerId, fingerprint, json);
      } else {
        log.debug("Listener already gone, not calling");
      }
    }
  }
  
  public void deliverError(String customerId, String fingerprint, ErrorStatus errorStatus)
  {
    synchronized (this.lock)
    {
      if (this.listener != null) {
        this.listener.notifyErrorStatus(customerId, fingerprint, errorStatus);
      } else {
        log.debug("Listener already gone, not calling");
      }
    }
  }
  
  private class CalibrationFetchTask
    implements Runnable
  {
    private String customerId;
    private String fingerprint;
    private boolean cloudFp;
    
    public CalibrationFetchTask(String customerId, String fingerprint, boolean cloudFp)
    {
      this.customerId = customerId;
      this.fingerprint = fingerprint;
      this.cloudFp = cloudFp;
    }
    
    public void run()
    {
      try
      {
        String json = downloadCalibration(this.customerId, this.fingerprint, this.cloudFp);
        deliverDone(this.customerId, this.fingerprint, json);
      }
      catch (Exception e)
      {
        // A 404 is reported as success with an empty JSON string. Any other failure, including an
        // empty session map, becomes FAIL_RETRY.
        if (e instanceof HttpResponseException) {
          if (((HttpResponseException)e).getStatusCode() == HttpStatus.SC_NOT_FOUND)
          {
            deliverDone(this.customerId, this.fingerprint, "");
            return;
          }
        }
        log.debug("could not download calibration", e);
        deliverError(this.customerId, this.fingerprint, ErrorStatus.FAIL_RETRY);
      }
    }
  }
  
  private String downloadCalibration(String customerId, String fingerprint, boolean cloudFp)
  {
    CalibrationRequest req = new CalibrationRequest(customerId, fingerprint, cloudFp, null);
    
    // Uses whichever session the map's iteration yields first. With an empty map next() throws,
    // and the task turns that into FAIL_RETRY.
    ClientSession session = this.sessions.values().iterator().next();
    return this.restClient.execute(session, req);
  }
}
