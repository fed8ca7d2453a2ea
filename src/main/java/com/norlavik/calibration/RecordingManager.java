/*
 * Drives one on-demand recording at a time, then deletes, verifies or uploads the files it
 * produced. configure must supply the data directory, RestClient and executor before
 * startRecording is called. startRecording stores the reply Messenger and creates a recorder that
 * writes under a "recorder" subfolder. stopRecording leaves the recorder in place so the persist
 * and upload methods can still find its files, and reset clears it. Every persist outcome is sent
 * to the stored Messenger under RECORDER_PERSIST_RECORDING.
 */
package com.norlavik.calibration;

import android.os.Messenger;

import com.google.common.base.Preconditions;
import com.norlavik.locator.CppVectorOfStrings;
import com.norlavik.locator.InputManager;
import com.norlavik.locator.OnDemandRecorder;
import com.norlavik.service.ClientSession;
import com.norlavik.service.ResponseSender;
import com.norlavik.service.WorkerMessage;
import com.norlavik.service.ZipCompressor;
import com.norlavik.service.rest.RecordingUploadRequest;
import com.norlavik.service.rest.RestClient;

import java.io.File;
import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RecordingManager {
    private static final Logger log = LoggerFactory.getLogger(new Object(){}.getClass().getEnclosingClass());
    private OnDemandRecorder recorder;
    private Messenger replyTo;
    private File dataDir;
    private RestClient restClient;
    private ExecutorService executor;

    public void configure(File dataDir, RestClient restClient, ExecutorService executor) {
        this.dataDir = dataDir;
        this.restClient = restClient;
        this.executor = executor;
    }

    public void startRecording(InputManager inputManager, Messenger replyTo) {
        Preconditions.checkNotNull(inputManager);
        Preconditions.checkNotNull(replyTo);
        // A recorder that was stopped but not reset still counts as running here, so reset is
        // needed between recordings.
        Preconditions.checkState(recorder == null, "recording already running");

        this.replyTo = replyTo;

        File recDir = new File(dataDir, "recorder");
        // The result of mkdirs is ignored, so a folder that already exists is fine.
        recDir.mkdirs();
        recorder = new OnDemandRecorder(recDir.getAbsolutePath(), inputManager);
        recorder.start();
    }

    public void addMetadata(String key, String value) {
        Preconditions.checkState(recorder != null, "no recording running");
        recorder.addMetadata(key, value);
    }

    public void stopRecording() {
        Preconditions.checkState(recorder != null, "no recording running");
        // The recorder field stays set after stopping. That keeps addMetadata's check passing and
        // the recorded files reachable.
        recorder.stop();
    }

    public void reset() {
        recorder = null;
        replyTo = null;
    }

    public void deleteRecording() {
        CppVectorOfStrings seq = recorder.getRecordedFiles();
        // The recording's directory is the parent of the first recorded file, so at least one file
        // must have been recorded.
        File seqDirectory = new File(seq.get(0)).getParentFile();

        if (deleteRecursively(seqDirectory)) {
            ResponseSender.sendSuccess(replyTo, WorkerMessage.RECORDER_PERSIST_RECORDING, null);
        } else {
            ResponseSender.sendError(replyTo, WorkerMessage.RECORDER_PERSIST_RECORDING, "Error deleting recording " + seqDirectory.getName());
        }
    }

    public void checkRecordingSaved() {
        CppVectorOfStrings seq = recorder.getRecordedFiles();
        File seqDirectory = new File(seq.get(0)).getParentFile();
        if (seqDirectory.exists()) {
            ResponseSender.sendSuccess(replyTo, WorkerMessage.RECORDER_PERSIST_RECORDING, null);
        } else {
            ResponseSender.sendError(replyTo, WorkerMessage.RECORDER_PERSIST_RECORDING, "Could not save recording " + seqDirectory.getName());
        }
    }

    public void uploadRecording(final ClientSession session, final long buildingId) {
        CppVectorOfStrings seq = recorder.getRecordedFiles();
        final File recordingDir = new File(seq.get(0)).getParentFile();

        // Zipping and uploading run on the configured executor, so the caller returns at once.
        // Failures are only logged, and no reply is sent to the Messenger.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                String recDirPath = recordingDir.getParent();

                final File file;
                try {
                    // The archive sits beside the recording folder: for recorder/seq1 it becomes
                    // recorder/seq1.zip.
                    file = new File(recDirPath, recordingDir.getName() + ".zip");
                    ZipCompressor.zipDirectory(recordingDir.getAbsolutePath(), file.getAbsolutePath());
                    RecordingUploadRequest req = new RecordingUploadRequest(buildingId, file, new RestClient.RestRequest.ResultCallback<Boolean>() {
                        @Override
                        public void onError(Exception error) {
                            log.error("could not upload recording at " + file.getAbsolutePath(), error);
                        }

                        @Override
                        public void onSuccess(Boolean result) {
                            log.debug("successfully uploaded recording at " + file.getAbsolutePath());
                        }
                    });

                    restClient.execute(session, req);
                } catch (Exception e) {
                    log.error("could not prepare recording for upload", e);
                }
            }
        });
    }

    private boolean deleteRecursively(File file) {
        if (file.isDirectory()) {
            String[] children = file.list();
            // Works depth-first: children are removed before their directory, because File.delete
            // only removes empty directories. The first failure stops the walk and returns false,
            // leaving the remaining files in place.
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteRecursively(new File(file, children[i]));
                if (!success) {
                    return false;
                }
            }
        }
        return file.delete();
    }

    public void destroy() {
        // A recorder that is still set gets stopped before the manager is discarded.
        if (recorder != null) {
            log.error("recording still running, destroying now");
            stopRecording();
        }
    }
}
