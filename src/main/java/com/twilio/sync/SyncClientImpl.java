/*
 * Wraps a core client reached through a ClientBridge and exposes it as SyncClient. create stores
 * the context, loads libraries and logs the version, then the private constructor validates
 * arguments, builds a PEM certificate string, registers activity and memory callbacks, gathers
 * client metadata and starts the bridge, which reports the client or an error through the
 * listener. Open, token and listener calls wrap user listeners in forwarders and hand them to the
 * bridge, with constructor references so the bridge builds the Impl objects itself. A UI-hidden
 * memory trim followed by any activity being created, started or resumed triggers one reconnect.
 * shutdown unregisters the callbacks, shuts the core down and disposes, after which the guarded
 * methods throw IllegalStateException.
 */
package com.twilio.sync;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;

import androidx.annotation.NonNull;

import com.twilio.sync.internal.ClientBridge;
import com.twilio.sync.internal.HandlerUtil;
import com.twilio.sync.internal.LibLoader;
import com.twilio.sync.internal.SuccessListenerForwarder;
import com.twilio.sync.internal.Utils;
import com.twilio.util.ApplicationContextHolder;
import com.twilio.util.ErrorInfo;
import com.twilio.util.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import kotlin.jvm.JvmClassMappingKt;

/**
 * Java side of a client of the Kotlin core, which nativeHandle holds from nativeInit on. The open,
 * update and shutdown calls throw once isDisposed is set.
 */
class SyncClientImpl implements SyncClient, Disposable {
    /**
     * One logger keyed by the Kotlin class of this type, shared by every instance and the static
     * methods.
     */
    private static final Logger logger = Logger.getLogger(JvmClassMappingKt.getKotlinClass(SyncClientImpl.class));
    /**
     * Assigned once in the constructor from nativeInit. Every native helper, getConnectionState
     * and reconnect go through it.
     */
    private ClientBridge nativeHandle;
    /**
     * Set only by dispose. checkDisposed throws on it, and checkForegrounded skips reconnecting
     * once it is true.
     */
    private boolean isDisposed = false;

    public static void create(
            @NonNull Context context,
            String accessToken,
            SyncClient.Properties properties,
            SuccessListener<SyncClient> listener
            ) {
        // Written into a shared static holder first, so each create call replaces the context
        // stored by the previous one.
        ApplicationContextHolder.applicationContext = context;
        // Must come before every use of the core below.
        LibLoader.loadNativeLibraries(context);
        // Logs the BuildConfig version at info level on every create call.
        dumpSdkVersion();
        // The instance is not kept here. nativeInit receives the wrapped listener and reports the
        // client through it. A null listener stays null, for the constructor's check.
        new SyncClientImpl(context, accessToken, properties,
                listener != null ? new SuccessListenerForwarder<>(listener) : null);
    }

    /*
     * Read the bundled root certificate resource.
     */

    private StringBuilder fallbackCopy(Context context) throws IOException {
        // Looks up the raw resource named rootcert in the app's own package at run time.
        int id_cert =
                context.getResources().getIdentifier("rootcert", "raw", context.getPackageName());
        InputStream is_cert = context.getResources().openRawResource(id_cert);
        StringBuilder out = new StringBuilder();
        try {
            // Reads 4096 characters at a time and appends only charsRead of them, so a short last
            // read adds no stale buffer contents. Example: a 5000-character resource gives reads
            // of 4096, then 904, then -1, which ends the loop.
            char[] buffer = new char[4096];
            Reader in = new InputStreamReader(is_cert, "UTF-8");
            int charsRead;
            while (true) {
                charsRead = in.read(buffer, 0, buffer.length);
                if (charsRead < 0) break;
                out.append(buffer, 0, charsRead);
            }
        } finally {
            // Runs even when read throws; the IOException still reaches readCertificateStore.
            is_cert.close();
        }
        return out;
    }

    /*
     * Fetch the CA store in PEM form for passing to the transport to install.
     */

    private String readCertificateStore(Context context, SyncClient.Properties properties) {
        StringBuilder out;
        ArrayList<X509Certificate> systemCACerts = new ArrayList<>();
        // Set when the platform trust store cannot be read, which sends the method to the bundled
        // resource below.
        boolean chainIncomplete = false;
        // Use system CA store if configured and available
        if (properties.getDeferCA()) {
            try {
                TrustManagerFactory trustManagerFactory =
                        TrustManagerFactory.getInstance("X509");
                // A null KeyStore makes the factory load the platform's default trust store.
                trustManagerFactory.init((KeyStore) null);

                for (TrustManager trustManager : trustManagerFactory.getTrustManagers()) {
                    // Every issuer accepted by each trust manager is collected; duplicates across
                    // managers are kept.
                    X509TrustManager x509TrustManager = (X509TrustManager) trustManager;
                    if (x509TrustManager != null) {
                        systemCACerts.addAll(Arrays.asList(x509TrustManager.getAcceptedIssuers()));
                    }
                }
            } catch (NoSuchAlgorithmException ex) {
                chainIncomplete = true;
            } catch (KeyStoreException ex) {
                chainIncomplete = true;
            }
        }
        out = new StringBuilder();
        try {
            // Platform certificates are used only when deferCA is set, at least one was collected
            // and no lookup failed. Example: deferCA false leaves the list empty, so the else
            // branch reads rootcert.
            if (systemCACerts.size() != 0
                    && !chainIncomplete
                    && properties.getDeferCA()) {
                try {
                    for (X509Certificate cert : systemCACerts) {
                        // Each certificate becomes one PEM block of its DER bytes. Base64.DEFAULT
                        // wraps lines and ends with a newline, so the END marker starts its own
                        // line.
                        out.append(
                                "\n-----BEGIN CERTIFICATE-----\n"
                                        + Base64.encodeToString(cert.getEncoded(), Base64.DEFAULT)
                                        + "-----END CERTIFICATE-----\n"
                        );
                    }
                } catch (CertificateEncodingException ex) {
                    Log.e("SyncClient", "SSL CA store error - fallback to default", ex);
                    // Replaces the whole output, discarding blocks already appended, with the
                    // bundled copy.
                    out = fallbackCopy(context);
                }
            } else {
                out = fallbackCopy(context);
            }
        } catch (IOException ex) {
            // The error is only logged and construction continues with whatever out held when the
            // read failed, for example the empty builder when the else branch's read throws.
            logger.e("Unable to install SSL certificate - connections will fail");
        }
        return out.toString();
    }

    /**
     * Private; only create calls it, and the instance is reachable afterwards only through the
     * bridge that nativeInit builds from this.
     */
    private SyncClientImpl(Context context, String accessToken, SyncClient.Properties props,
                           SuccessListener<SyncClient> listener) {

        // Argument check
        if (context == null) {
            throw new IllegalStateException("Context cannot be null in SyncClient constructor");
        }
        if (accessToken == null) {
            throw new IllegalStateException("Token cannot be null in SyncClient constructor");
        }
        if (props == null) {
            throw new IllegalStateException("Properties cannot be null in SyncClient constructor");
        }
        if (listener == null) {
            throw new IllegalStateException("Listener cannot be null in SyncClient constructor");
        }

        // Get the list of trusted CA certificates for SSL
        String certs = readCertificateStore(context, props);

        // Listen for lifecycle events
        Application application = (Application) context.getApplicationContext();
        // Registered for the client's lifetime. shutdown, or a failed start, unregisters both.
        lifecycleListener = new LifecycleListener(application);
        trimMemoryListener = new TrimMemoryListener(application);

        // Collect metadata information
        ClientMetadata metadata = new ClientMetadata();
        // Defaults taken from the app's package info, replaced below when the properties supply
        // app or appv.
        metadata.app = Utils.getAppName(context);
        metadata.appv = Utils.getAppVersion(context);

        // Only PropertiesImpl carries the system property map; any other Properties leaves env and
        // envv null.
        if (props instanceof PropertiesImpl) {
            PropertiesImpl propsImpl = (PropertiesImpl) props;
            // env and envv are copied as given, null when unset, while app and appv replace the
            // defaults only when non-null.
            metadata.env = propsImpl._sysPropGet("env");
            metadata.envv = propsImpl._sysPropGet("envv");
            String res = propsImpl._sysPropGet("app");
            if (res != null) {
                metadata.app = res;
            }
            res = propsImpl._sysPropGet("appv");
            if (res != null) {
                metadata.appv = res;
            }
        }

        metadata.os = "Android";
        metadata.osv = Build.VERSION.RELEASE;
        metadata.osa = System.getProperty("os.arch");

        metadata.dev = Utils.getDeviceName();
        metadata.devv = Utils.getDeviceManufacturer();
        metadata.devt = Utils.getDeviceType();

        metadata.sdk = "Android";
        // Same BuildConfig value that nativeInit receives separately as sdkVersion.
        metadata.sdkv = getSdkVersion();

        // Logged at debug level only. Of these, MODEL, MANUFACTURER and DEVICE also go into the
        // metadata above through Utils.
        logger.d("BOARD " + Build.BOARD);
        logger.d("BRAND " + Build.BRAND);
        logger.d("DEVICE " + Build.DEVICE);
        logger.d("DISPLAY " + Build.DISPLAY);
        logger.d("FINGERPRINT " + Build.FINGERPRINT);
        logger.d("HARDWARE " + Build.HARDWARE);
        logger.d("MANUFACTURER " + Build.MANUFACTURER);
        logger.d("MODEL " + Build.MODEL);
        logger.d("PRODUCT " + Build.PRODUCT);

        // Create the core client; it reports this client through the listener once ready, or the
        // error, in which case the lifecycle callbacks registered above are unregistered.
        nativeHandle = nativeInit(accessToken,
                props.getRegion(), getSdkVersion(),
                metadata,
                certs,
                new SuccessListener<SyncClient>() {
                    @Override
                    public void onSuccess(SyncClient client) {
                        listener.onSuccess(client);
                    }

                    @Override
                    public void onError(ErrorInfo errorInfo) {
                        // The Java-side callbacks are removed before the caller's onError runs.
                        lifecycleListener.unregister();
                        trimMemoryListener.unregister();
                        listener.onError(errorInfo);
                    }
                });
    }

    /**
     * Holds the twelve values gathered in the constructor; nativeInit reads only sdk, app, osv and
     * dev from it.
     */
    private static class ClientMetadata {
        public String env;
        public String envv;
        public String os;
        public String osv;
        public String osa;
        public String dev;
        public String devv;
        public String devt;
        public String app;
        public String appv;
        public String sdk;
        public String sdkv;

        public String getEnv() {
            return env;
        }

        public String getEnvv() {
            return envv;
        }

        public String getOs() {
            return os;
        }

        public String getOsv() {
            return osv;
        }

        public String getOsa() {
            return osa;
        }

        public String getDev() {
            return dev;
        }

        public String getDevv() {
            return devv;
        }

        public String getDevt() {
            return devt;
        }

        public String getApp() {
            return app;
        }

        public String getAppv() {
            return appv;
        }

        public String getSdk() {
            return sdk;
        }

        public String getSdkv() {
            return sdkv;
        }
    }

    /**
     * Backs the public SyncClient.getSdkVersion, the metadata and the version passed to the
     * bridge.
     */
    public static String getSdkVersion() {
        return BuildConfig.VERSION_NAME;
    }

    /**
     * Synchronized on the class, so concurrent create calls log one at a time.
     */
    public static synchronized void dumpSdkVersion() {
        logger.info("Twilio Sync SDK version " + getSdkVersion());
    }

    @Override
    public void updateToken(@NonNull String accessToken, SuccessListener<Void> listener) {
        // Disposal is checked first, so a disposed client throws IllegalStateException even for an
        // empty token.
        checkDisposed("updateToken");
        // The annotation enforces nothing at run time; this check rejects both null and the empty
        // string before the bridge is reached.
        if (accessToken == null || accessToken.isEmpty()) {
            throw new IllegalArgumentException("Error updating token, null or empty token provided");
        }
        nativeUpdateToken(accessToken, listener);
    }

    @Override
    public void shutdown() {
        // A second call throws here, because the dispose at the end of the first call set
        // isDisposed.
        checkDisposed("shutdown");
        synchronized (this) {
            // Unregister application lifecycle callbacks
            lifecycleListener.unregister();
            lifecycleListener = null;
            trimMemoryListener.unregister();
            trimMemoryListener = null;

            // The core shuts down before dispose; dispose's own check passes because isDisposed is
            // still false at this point.
            nativeShutdown();

            dispose();
        }
    }

    @Override
    public void openDocument(SyncOptions options, SyncDocumentObserver observer,
            SuccessListener<SyncDocument> listener) {
        checkDisposed("openDocument");
        // The listener is wrapped in a SuccessListenerForwarder before the bridge sees it; the
        // observer is passed on unwrapped. The other three open calls follow the same pattern.
        nativeOpenDocument(options, observer, new SuccessListenerForwarder<>(listener));
    }

    @Override
    public void openList(SyncOptions options, SyncListObserver observer,
            SuccessListener<SyncList> listener) {
        checkDisposed("openList");
        nativeOpenList(options, observer, new SuccessListenerForwarder<>(listener));
    }

    @Override
    public void openMap(SyncOptions options, SyncMapObserver observer,
            SuccessListener<SyncMap> listener) {
        checkDisposed("openMap");
        nativeOpenMap(options, observer, new SuccessListenerForwarder<>(listener));
    }

    @Override
    public void openStream(SyncOptions options, SyncStreamObserver observer,
            SuccessListener<SyncStream> listener) {
        checkDisposed("openStream");
        nativeOpenStream(options, observer, new SuccessListenerForwarder<>(listener));
    }

    @Override
    public ConnectionState getConnectionState() {
        // Not guarded by checkDisposed, so it still reads from the bridge after shutdown.
        return nativeHandle.getConnectionState();
    }

    public static class PropertiesImpl implements SyncClient.Properties {
        private String region;
        private final boolean deferCA;
        private final Map<String, String> sysProps;

        protected PropertiesImpl(
                String region,
                boolean deferCA,
                Map<String, String> sysProps
                ) {
            this.region = region;
            this.deferCA = deferCA;
            // The builder's map is kept by reference, so a _sysPropSet on the builder after
            // createProperties shows up in every Properties it made.
            this.sysProps = sysProps;
        }

        @Override
        public String getRegion() {
            return region;
        }

        @Override
        public boolean getDeferCA() {
            return deferCA;
        }

        /**
         * Returns null for any name never set.
         */
        public String _sysPropGet(String name) {
            return sysProps.get(name);
        }

        public static class BuilderImpl implements SyncClient.Properties.Builder {
            /**
             * Defaults: region us1, deferCA false and an empty map.
             */
            private String region = "us1";
            private boolean deferCA = false;
            private Map<String, String> sysProps = new HashMap<>();

            public BuilderImpl() {
            }

            @Override
            public Properties.Builder setRegion(String region) {
                // No check here; a null region reaches the bridge as given.
                this.region = region;
                return this;
            }

            @Override
            public Builder setDeferCertificateTrustToPlatform(boolean deferCA) {
                this.deferCA = deferCA;
                return this;
            }

            /**
             * Not part of the Builder interface, so callers need a BuilderImpl to reach it.
             */
            public void _sysPropSet(String name, String value) {
                this.sysProps.put(name, value);
            }

            @Override
            public Properties createProperties() {
                // Each call returns a new object, but all of them share this builder's one map.
                return new PropertiesImpl(
                        this.region,
                        this.deferCA,
                        this.sysProps
                );
            }
        }

        /**
         * Builds properties of {@link SyncClient}.
         *
         * @return new instance of {@link Builder}.
         */
        public static Properties.Builder builder() {
            return new BuilderImpl();
        }

        /**
         * Creates default properties of {@link SyncClient}.
         *
         * @return new instance of {@link SyncClient.Properties} with default region.
         */
        public static SyncClient.Properties defaultProperties() {
            // A fresh builder with no setter called: region us1, deferCA false and no system
            // properties.
            return builder().createProperties();
        }
    }

    /**
     * Reposts each callback through a Handler from HandlerUtil, so the user listener runs wherever
     * that handler runs rather than on the calling thread.
     */
    private class SyncClientListenerForwarder implements SyncClientListener {
        final Handler handler;
        final SyncClientListener listener;

        SyncClientListenerForwarder(SyncClientListener listener) {
            handler = HandlerUtil.setupListenerHandler();
            this.listener = listener;
        }

        @Override
        public void onConnectionStateChanged(SyncClient.ConnectionState newState) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Checked inside run, so a forwarder built around null posts runnables that do
                    // nothing.
                    if (listener != null) {
                        listener.onConnectionStateChanged(newState);
                    }
                }
            });
        }

        @Override
        public void onTokenAboutToExpire() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onTokenAboutToExpire();
                    }
                }
            });
        }

        @Override
        public void onTokenExpired() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onTokenExpired();
                    }
                }
            });
        }
    }

    /**
     * Holds the forwarder, not the caller's listener.
     */
    private SyncClientListener listener = null;

    @Override
    public void setListener(SyncClientListener listener) {
        // A forwarder is created even for null, so the listener passed to the transport is never
        // null.
        this.listener = new SyncClientListenerForwarder(listener);
        nativeSetListener(this.listener);
        // The current state goes to the caller's listener directly on the calling thread, not
        // through the handler, and is read from the bridge at that moment.
        if (listener != null) {
            listener.onConnectionStateChanged(getConnectionState());
        }
    }

    public static void setLogLevel(int logLevel) {
        // The Java layer and the core log through the same Logger.
        Logger.setLogLevel(logLevel);
    }

    @Override
    public void dispose() {
        // nativeDispose runs before the flag is set, so if it throws, isDisposed stays false.
        checkDisposed("dispose");
        nativeDispose();
        isDisposed = true;
    }

    /**
     * The message names the caller, for example SyncClient#openMap.
     */
    private void checkDisposed(String methodName) {
        if (isDisposed) {
            throw new IllegalStateException(
                    "Attempt to use a disposed object in SyncClient#" + methodName);
        }
    }

    /**
     * Called only from checkForegrounded.
     */
    private void reconnect() {
        nativeHandle.reconnect();
    }

    private ClientBridge nativeInit(String accessToken, String region, String sdkVersion,
                                   ClientMetadata metadata, String certs,
                                   SuccessListener<SyncClient> listener) {
        // The version comes from the sdkVersion argument, the same value as metadata.sdkv.
        com.twilio.twilsock.util.ClientMetadata clientMetadata =
                new com.twilio.twilsock.util.ClientMetadata(metadata.getSdk(), sdkVersion,
                        metadata.getApp(), metadata.getOsv(), metadata.getDev());
        // Receives the init listener built in the constructor, not the caller's own listener.
        return new ClientBridge(this, accessToken, region, clientMetadata, certs, listener);
    }

    private void nativeUpdateToken(String accessToken, SuccessListener<Void> listener) {
        // Unlike the open calls, token updates are wrapped here in the helper rather than in the
        // public method.
        nativeHandle.updateToken(accessToken, new SuccessListenerForwarder<>(listener));
    }

    private void nativeShutdown() {
        nativeHandle.shutdown();
    }

    private void nativeSetListener(SyncClientListener listener) {
        nativeHandle.setListener(listener);
    }

    private void nativeDispose() {
        nativeHandle.dispose();
    }

    private void nativeOpenDocument(SyncOptions options, SyncDocumentObserver observer,
            SuccessListener<SyncDocument> listener) {
        nativeHandle.openDocument(options, observer, SyncDocumentImpl::new, listener);
    }

    private void nativeOpenList(SyncOptions options, SyncListObserver observer,
            SuccessListener<SyncList> listener) {
        // Along with the constructor reference, list, map and stream pass a converter for their
        // items or messages; document passes only the constructor.
        nativeHandle.openList(options, observer, SyncListImpl::new, SyncListImpl::toItem, listener);
    }

    private void nativeOpenMap(SyncOptions options, SyncMapObserver observer,
            SuccessListener<SyncMap> listener) {
        nativeHandle.openMap(options, observer, SyncMapImpl::new, SyncMapImpl::toItem, listener);
    }

    private void nativeOpenStream(SyncOptions options, SyncStreamObserver observer,
            SuccessListener<SyncStream> listener) {
        nativeHandle.openStream(options, observer, SyncStreamImpl::new, SyncStreamImpl::toMessage,
                listener);
    }

    /**
     * Set by TrimMemoryListener and cleared by LifecycleListener, which together detect a return
     * from the background.
     */
    private boolean wasBackgrounded = false;

    private LifecycleListener lifecycleListener;
    private TrimMemoryListener trimMemoryListener;

    private final class LifecycleListener implements Application.ActivityLifecycleCallbacks {
        private Application application;

        /**
         * Registers with the application as soon as it is constructed.
         */
        LifecycleListener(Application application) {
            this.application = application;
            this.application.registerActivityLifecycleCallbacks(this);
            logger.d("Subscribed to ActivityLifecycleCallbacks");
        }

        void unregister() {
            application.unregisterActivityLifecycleCallbacks(this);
            application = null;
            logger.d("Unsubscribed from ActivityLifecycleCallbacks");
        }

        /**
         * Example: a UI_HIDDEN trim sets the flag, then the next activity created, started or
         * resumed clears it and reconnects once; later callbacks do nothing until the next
         * UI_HIDDEN.
         */
        private void checkForegrounded() {
            if (wasBackgrounded && !isDisposed) {
                logger.d("Application foregrounded");
                wasBackgrounded = false;
                reconnect();
            }
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            checkForegrounded();
        }

        @Override
        public void onActivityStarted(Activity activity) {
            checkForegrounded();
        }

        @Override
        public void onActivityResumed(Activity activity) {
            checkForegrounded();
        }

        /**
         * Pausing or stopping does not count as backgrounding; only onTrimMemory sets the flag.
         */
        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }

    private final class TrimMemoryListener implements ComponentCallbacks2 {
        private Application application;

        /**
         * Registers on construction, like LifecycleListener.
         */
        TrimMemoryListener(Application application) {
            this.application = application;
            this.application.registerComponentCallbacks(this);
            logger.d("Subscribed to ComponentCallbacks2");
        }

        void unregister() {
            application.unregisterComponentCallbacks(this);
            application = null;
            logger.d("Unsubscribed from ComponentCallbacks2");
        }

        @Override
        public void onConfigurationChanged(Configuration newConfig) {
        }

        @Override
        public void onLowMemory() {
        }

        @Override
        public void onTrimMemory(int level) {
            // TRIM_MEMORY_UI_HIDDEN is delivered when all of the app's UI is hidden; other trim
            // levels are ignored.
            if (level == TRIM_MEMORY_UI_HIDDEN) {
                wasBackgrounded = true;
                logger.d("Application backgrounded");
            }
        }
    }
}
