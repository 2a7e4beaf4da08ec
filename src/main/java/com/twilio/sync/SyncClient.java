package com.twilio.sync;

import android.content.Context;

import androidx.annotation.NonNull;

public interface SyncClient {
    /**
     * Create an instance of {@link SyncClient}.
     *
     * @param context  Android Context.
     * @param token    Token to authenticate the access to data.
     * @param props    {@link Properties} of this {@link SyncClient}.
     * @param listener Listener for created client.
     */
    static void create(@NonNull Context context,
                       String token,
                       Properties props,
                       SuccessListener<SyncClient> listener
    ) {
        // The client is delivered only through the listener, never returned. A null context,
        // token, properties or listener makes the constructor throw IllegalStateException before
        // the core client is created.
        SyncClientImpl.create(context, token, props, listener);
    }

    /**
     * Set logging level for the Sync SDK.
     *
     * @param logLevel - one of {@link LogLevel#VERBOSE},
     *                 {@link LogLevel#DEBUG}, {@link LogLevel#INFO}, {@link LogLevel#WARN},
     *                 {@link LogLevel#ERROR}, {@link LogLevel#ASSERT} or {@link LogLevel#SILENT}
     */
    static void setLogLevel(int logLevel) {
        // One level for the Java layer and the core; can be called before any client is created.
        SyncClientImpl.setLogLevel(logLevel);
    }

    /**
     * Returns BuildConfig.VERSION_NAME, the same string that is logged and sent as sdkv in client
     * metadata.
     */
    static String getSdkVersion() {
        return SyncClientImpl.getSdkVersion();
    }

    /**
     * Update token of this 'SyncClient'.
     *
     * @param accessToken Token to authenticate the access to data.
     * @param listener    Listener for the result.
     */
    void updateToken(@NonNull String accessToken, SuccessListener<Void> listener);

    /**
     * Shuts down the client. The client is no longer usable after this is called.
     */
    void shutdown();

    /**
     * Open {@link SyncDocument} with provided options.
     * @param options  Required options of 'SyncDocument' to be created.
     * @param observer Callback to be called for document events.
     * @param listener Listener for created document.
     */
    void openDocument(SyncOptions options, SyncDocumentObserver observer,
                      SuccessListener<SyncDocument> listener);

    /**
     * Open {@link SyncList} with provided options.
     * @param options  Required options of 'SyncList' to be created.
     * @param observer Callback to be called for 'SyncList' events.
     * @param listener Listener for created 'SyncList'.
     */
    void openList(SyncOptions options, SyncListObserver observer,
                  SuccessListener<SyncList> listener);

    /**
     * Open {@link SyncMap} with provided options.
     * @param options  Required options of 'SyncMap' to be created.
     * @param observer Callback to be called for 'SyncMap' events.
     * @param listener Listener for created 'SyncMap'.
     */
    void openMap(SyncOptions options, SyncMapObserver observer, SuccessListener<SyncMap> listener);

    /**
     * Open {@link SyncStream} with provided options.
     * @param options  Required options of 'SyncStream' to be created.
     * @param observer Callback to be called for 'SyncStream' events.
     * @param listener Listener for created 'SyncStream'.
     */
    void openStream(SyncOptions options, SyncStreamObserver observer,
                    SuccessListener<SyncStream> listener);

    /**
     * Retrieves the current connection state of the client
     * @return SyncClient.ConnectionState
     */
    ConnectionState getConnectionState();

    /**
     * Built through Properties.builder(). Any values not set fall back to region "us1" and the
     * bundled CA store.
     */
    interface Properties {
        /**
         * Region of the client.
         *
         * @return Default region - "us1"
         */
        String getRegion();

        /**
         * True builds the trust store from the platform CA store. False, or any failure reading
         * the platform store, uses the bundled "rootcert" resource instead.
         */
        boolean getDeferCA();

        /**
         * Builds properties of {@link SyncClient}.
         *
         * @return new instance of {@link Builder}.
         */
        static Builder builder() {
            return SyncClientImpl.PropertiesImpl.builder();
        }

        /**
         * Creates default properties of {@link SyncClient}.
         *
         * @return new instance of {@link Properties} with default region.
         */
        static SyncClient.Properties defaultProperties() {
            return SyncClientImpl.PropertiesImpl.defaultProperties();
        }


        /**
         * A builder to create {@link SyncClient.Properties}.
         */
        interface Builder {
            /**
             * Sets region.
             *
             * @param region where the client will be located.
             * @return this builder.
             */
            Builder setRegion(String region);

            /**
             * Set whether to use the platform's CA store.
             * Default is false, i.e. always use the built-in CA store.
             *
             * @param defer true to use the platform's CA store.
             * @return this builder.
             */
            Builder setDeferCertificateTrustToPlatform(boolean defer);

            /**
             * Creates properties using this builder with default parameters if not set.
             * New instance will be created on each call of this method.
             *
             * @return `Properties`
             */
            Properties createProperties();
        }
    }

    /**
     * The values 0 to 5 are what fromInt maps back from. Renumbering them changes which state a
     * given int resolves to.
     */
    enum ConnectionState {
        /**
         * Not connected. Attempting to connect
         */
        CONNECTING(0),
        /**
         * Connected to the network
         */
        CONNECTED(1),
        /**
         * Not connected, no need to connect
         */
        DISCONNECTED(2),
        /**
         * The access token could not be authenticated
         */
        DENIED(3),
        /**
         * Some other transient error of no concern to library consumers
         */
        ERROR(4),
        /**
         * There was a more serious error that will probably require action
         */
        FATAL_ERROR(5);

        private final int value;

        ConnectionState(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Linear scan over six values. Returns null for an int that matches no state, for example
         * fromInt(6) or fromInt(-1).
         */
        public static ConnectionState fromInt(int v) {
            for (ConnectionState t : values()) {
                if (t.getValue() == v) {
                    return t;
                }
            }
            return null;
        }
    }

    /**
     * Every callback defaults to a no-op, so implementers override only what they need.
     */
    interface SyncClientListener {
        default void onConnectionStateChanged(ConnectionState stateNow) {

        }

        default void onTokenAboutToExpire() {

        }

        default void onTokenExpired() {

        }
    }

    /**
     * Passing null stops delivery of callbacks. The client still registers a forwarder that skips
     * the null listener.
     */
    void setListener(SyncClientListener listener);

    /**
     * VERBOSE (2) through ASSERT (7) have the same values as the android.util.Log priorities.
     * SILENT (8) is above all of them, so nothing passes.
     */
    final class LogLevel {
        /**
         * Priority constant for the logging function.
         */
        public static final int VERBOSE = 2;

        /**
         * Priority constant for the logging function.
         */
        public static final int DEBUG = 3;

        /**
         * Priority constant for the logging function.
         */
        public static final int INFO = 4;

        /**
         * Priority constant for the logging function.
         */
        public static final int WARN = 5;

        /**
         * Priority constant for the logging function.
         */
        public static final int ERROR = 6;

        /**
         * Priority constant for the logging function.
         */
        public static final int ASSERT = 7;

        /**
         * Priority constant for the logging function.
         */
        public static final int SILENT = 8;
    }
}
