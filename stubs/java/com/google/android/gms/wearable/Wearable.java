// Stand-in for Google Play services' Wear link (Wearable of com.google.android.gms:play-services-wearable), a device:
// the served API reaches a watch only through the Google Play services app. Here the served GoogleApiClient connects
// this API's link at once, and MessageApi hands each message to the paired watch, which records what it receives.
package com.google.android.gms.wearable;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.Feature;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.internal.BaseGmsClient;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.IAccountAccessor;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class Wearable {

    /** One message as the watch received it. */
    public static class WatchMessage {
        public final String nodeId, path;
        public final byte[] data;

        WatchMessage(String nodeId, String path, byte[] data) {
            this.nodeId = nodeId;
            this.path = path;
            this.data = data;
        }
    }

    /** Every message the paired watch received, in order. */
    public static final List<WatchMessage> watchReceived = new CopyOnWriteArrayList<>();

    private static final Api.ClientKey<Link> KEY = new Api.ClientKey<>();

    public static final Api<Api.ApiOptions.NoOptions> API = new Api<>("Wearable.API", new Api.AbstractClientBuilder<Link, Api.ApiOptions.NoOptions>() {
        @Override
        public Link buildClient(Context context, Looper looper, ClientSettings settings, Api.ApiOptions.NoOptions options,
                                GoogleApiClient.ConnectionCallbacks callbacks, GoogleApiClient.OnConnectionFailedListener listener) {
            return new Link(looper, callbacks);
        }
    }, KEY);

    public static final MessageApi MessageApi = new MessageApi() {
        private int requestId;

        @Override
        public PendingResult<SendMessageResult> sendMessage(GoogleApiClient client, String nodeId, String path, byte[] data) {
            // The real API fails for a node that isn't connected, but this stub counts any
            // non-null node id as delivered while the client is connected, and its result is
            // already complete when returned.
            final boolean sent = client.isConnected() && nodeId != null;
            if (sent) {
                watchReceived.add(new WatchMessage(nodeId, path, data));
            }
            final int id = ++requestId;
            return PendingResults.immediatePendingResult((SendMessageResult) new SendMessageResult() {
                public int getRequestId() {
                    return id;
                }

                public Status getStatus() {
                    return sent ? Status.RESULT_SUCCESS : new Status(CommonStatusCodes.API_NOT_CONNECTED, "No watch connected");
                }
            });
        }

        @Override
        public PendingResult<Status> addListener(GoogleApiClient client, MessageListener listener) {
            // This stub doesn't support listeners: all three listener calls throw, where the real
            // MessageApi registers or removes the listener.
            throw new UnsupportedOperationException();
        }

        @Override
        public PendingResult<Status> addListener(GoogleApiClient client, MessageListener listener, android.net.Uri uri, int filterType) {
            throw new UnsupportedOperationException();
        }

        @Override
        public PendingResult<Status> removeListener(GoogleApiClient client, MessageListener listener) {
            throw new UnsupportedOperationException();
        }
    };

    /** The link to the watch, needing no Google Play services app; it reports on the client's looper. */
    private static class Link implements Api.Client {
        private final Handler handler;
        private final GoogleApiClient.ConnectionCallbacks connectionCallbacks;
        private boolean connected;

        Link(Looper looper, GoogleApiClient.ConnectionCallbacks connectionCallbacks) {
            handler = new Handler(looper);
            this.connectionCallbacks = connectionCallbacks;
        }

        /**
         * Reports success on the client's looper without binding to any service, where the real
         * client first binds to the Google Play services app; disconnect here only clears the
         * flag.
         */
        public void connect(final BaseGmsClient.ConnectionProgressReportCallbacks callbacks) {
            connected = true;
            handler.post(new Runnable() {
                public void run() {
                    callbacks.onReportServiceBinding(new ConnectionResult(ConnectionResult.SUCCESS));
                    connectionCallbacks.onConnected(null);
                }
            });
        }

        public void disconnect() {
            connected = false;
        }

        public void disconnect(String reason) {
            disconnect();
        }

        public boolean isConnected() {
            return connected;
        }

        public boolean isConnecting() {
            return false;
        }

        public boolean requiresGooglePlayServices() {
            return false;
        }

        public boolean requiresSignIn() {
            return false;
        }

        public boolean requiresAccount() {
            return false;
        }

        public boolean providesSignIn() {
            return false;
        }

        public void getRemoteService(IAccountAccessor accessor, Set<Scope> scopes) {
        }

        public void onUserSignOut(BaseGmsClient.SignOutCallbacks callbacks) {
            callbacks.onSignOutComplete();
        }

        public int getMinApkVersion() {
            return 0;
        }

        public Intent getSignInIntent() {
            return null;
        }

        public IBinder getServiceBrokerBinder() {
            return null;
        }

        public String getEndpointPackageName() {
            return "com.google.android.gms";
        }

        public String getLastDisconnectMessage() {
            return null;
        }

        public Set<Scope> getScopesForConnectionlessNonSignIn() {
            return Collections.emptySet();
        }

        public Feature[] getAvailableFeatures() {
            return new Feature[0];
        }

        public Feature[] getRequiredFeatures() {
            return new Feature[0];
        }

        public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) {
        }
    }
}
