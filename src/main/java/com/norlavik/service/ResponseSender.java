/*
 * Builds replies to a client's Messenger and sends them. Each public sender picks the result code
 * for arg1 and a Bundle, and send puts the WorkerMessage ordinal in what and delivers the message.
 * A null replyTo or a dead Messenger is logged and the reply is dropped, so callers never get an
 * exception from replying.
 */
package com.norlavik.service;

import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Replies to a client: what is the ordinal of the request's WorkerMessage, arg1 tells success,
 * failure (the request was refused) or error, and a failure or error carries its text under
 * "message".
 */
public final class ResponseSender {
    private static final Logger log = LoggerFactory.getLogger(new Object() {
    }.getClass().getEnclosingClass());

    public static final int SUCCESS = 0;
    public static final int FAILURE = 1;
    public static final int ERROR = 2;

    private ResponseSender() {
    }

    public static void sendSuccess(Messenger replyTo, WorkerMessage what, Bundle data) {
        // A null data becomes an empty Bundle, so a success always carries a Bundle even when it
        // has nothing to say.
        send(replyTo, what, SUCCESS, data == null ? new Bundle() : data);
    }

    public static void sendFailure(Messenger replyTo, WorkerMessage what, String message) {
        send(replyTo, what, FAILURE, text(message));
    }

    public static void sendError(Messenger replyTo, WorkerMessage what, String message) {
        send(replyTo, what, ERROR, text(message));
    }

    private static Bundle text(String message) {
        Bundle data = new Bundle();
        data.putString("message", message);
        return data;
    }

    private static void send(Messenger replyTo, WorkerMessage what, int result, Bundle data) {
        if (replyTo == null) {
            log.warn("no one to reply {} to", what);
            return;
        }
        // The target Handler is null and arg2 is always 0; only what, arg1 and the data tell the
        // client anything.
        Message msg = Message.obtain(null, what.ordinal(), result, 0);
        msg.setData(data);
        try {
            // A RemoteException here means the client's process is gone; it is logged and not
            // rethrown.
            replyTo.send(msg);
        } catch (RemoteException e) {
            log.warn("dead messenger " + replyTo, e);
        }
    }
}
