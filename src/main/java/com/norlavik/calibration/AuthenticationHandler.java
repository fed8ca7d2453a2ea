/*
 * Turns login and API-key checks into asynchronous REST requests and reports each outcome to the
 * client's Messenger. Each method builds a callback bound to the reply target, wraps it in a
 * request object and hands that to the RestClient, then returns before the server answers. The
 * callback later maps a true result to a success reply, false to a failure with a fixed reason,
 * and an error to a failure carrying the exception message. setRestClient has to be called before
 * either request method, since both dereference the client.
 */
package com.norlavik.calibration;

import android.os.Messenger;

import com.norlavik.library.ErrorCode;
import com.norlavik.library.IndoorsException;
import com.norlavik.service.ClientSession;
import com.norlavik.service.ResponseSender;
import com.norlavik.service.WorkerMessage;
import com.norlavik.service.rest.AuthRequest;
import com.norlavik.service.rest.LicenseRequest;
import com.norlavik.service.rest.RestClient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AuthenticationHandler {
    /**
     * The anonymous subclass's enclosing class is this class, so the logger takes its name without
     * a class literal.
     */
    private static final Logger LOG = LoggerFactory.getLogger(new Object(){}.getClass().getEnclosingClass());

    private RestClient restClient;

    public void setRestClient(RestClient restClient) {
        this.restClient = restClient;
    }

    /**
     * Every outcome is sent to replyTo under AUTHENTICATION_LOGIN, so the caller matches replies
     * by that message type.
     */
    public void login(ClientSession session, final Messenger replyTo, String username, String md5Password) {
        final RestClient.RestRequest.ResultCallback<Boolean> callback = new RestClient.RestRequest.ResultCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean result) {
                if (result) {
                    ResponseSender.sendSuccess(replyTo, WorkerMessage.AUTHENTICATION_LOGIN, null);
                } else {
                    ResponseSender.sendFailure(replyTo, WorkerMessage.AUTHENTICATION_LOGIN, "wrong credentials");
                }
            }

            @Override
            public void onError(Exception e) {
                // Errors from the request are logged and their message becomes the failure reason
                // sent to the client.
                LOG.warn("login request failed", e);
                ResponseSender.sendFailure(replyTo, WorkerMessage.AUTHENTICATION_LOGIN, e.getMessage());
            }
        };
        restClient.executeAsync(session, new AuthRequest(username, md5Password, callback));
    }

    /**
     * Replies arrive under AUTHENTICATION_CHECK_API_KEY; the LicenseRequest is built from the
     * callback alone.
     */
    public void checkApiKey(ClientSession session, final Messenger replyTo, String apiKey) {
        RestClient.RestRequest.ResultCallback<Boolean> callback = new RestClient.RestRequest.ResultCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean isValid) {
                if (isValid) {
                    LOG.debug("AUTH successful authenticated with server");
                    ResponseSender.sendSuccess(replyTo, WorkerMessage.AUTHENTICATION_CHECK_API_KEY, null);
                } else {
                    // A false result is reported as an exceeded license: the code's message is
                    // logged, and an IndoorsException built from that code supplies the reply
                    // text.
                    LOG.debug("AUTH " + ErrorCode.AUTH_LICENSE_EXCEEDED.getErrorMessage());
                    IndoorsException ine = new IndoorsException(ErrorCode.AUTH_LICENSE_EXCEEDED);
                    ResponseSender.sendFailure(replyTo, WorkerMessage.AUTHENTICATION_CHECK_API_KEY, ine.getMessage());
                }
            }

            @Override
            public void onError(Exception e) {
                LOG.warn("apikey request failed", e);
                ResponseSender.sendFailure(replyTo, WorkerMessage.AUTHENTICATION_CHECK_API_KEY, e.getMessage());
            }
        };
        restClient.executeAsync(session, new LicenseRequest(callback));
    }
}
