/*
 * Persists queued BatchableRequests by keeping them in an in-memory RequestTemporaryCache and
 * rewriting the whole file as a JSON list after each add or remove. Content already in the file is
 * loaded into memory on construction.
 */
package com.norlavik.service.rest.batch;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides a way to persist {@link BatchableRequest}s that need to sent to the
 * server.
 * 
 */
public class RequestDiskCache implements RequestCache {
	private static final Logger log = LoggerFactory.getLogger(RequestDiskCache.class.getSimpleName());

	private RequestTemporaryCache tempCache = new RequestTemporaryCache();
	private ObjectMapper mapper = new ObjectMapper();
	private File file;

	public RequestDiskCache(File parentFolder) throws IOException {
		file = new File(parentFolder, "batched_requests");

		// Requests saved by an earlier run are queued again; without a file, an empty one is
		// created.
		if (file.exists())
			tempCache.addAll(load());
		else
			file.createNewFile();
	}

	@Override
	public void add(BatchableRequest request) throws IOException {
		// Every access to tempCache locks on it, so persist writes a consistent list.
		synchronized (tempCache) {
			tempCache.add(request);
		}

		persist();
	}

	@Override
	public void remove(BatchableRequest request) throws IOException {
		synchronized (tempCache) {
			tempCache.remove(request);
		}

		persist();
	}

	private void persist() throws IOException {
		synchronized (tempCache) {
			FileOutputStream stream = new FileOutputStream(file, true);
			try {
				mapper.writeValue(file, getRequests());
			} finally {
				stream.close();
			}
		}
	}

	@Override
	public List<BatchableRequest> getRequests() {
		List<BatchableRequest> requests;
		synchronized (tempCache) {
			requests = tempCache.getRequests();
		}

		return requests;
	}

	/**
	 * Reads the file as a JSON list of BatchableRequest; on an IOException it logs and returns an
	 * empty list, which the next persist writes over the file.
	 */
	private List<BatchableRequest> load() {
		try {
			return mapper.readValue(file,
					mapper.getTypeFactory().constructCollectionType(
                            List.class, BatchableRequest.class));
		} catch (IOException e) {
			log.debug("failed to read RequestDiskCache", e);
		}

		return new ArrayList<BatchableRequest>();
	}
}
