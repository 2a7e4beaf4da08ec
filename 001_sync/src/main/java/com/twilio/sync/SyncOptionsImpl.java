package com.twilio.sync;

import com.twilio.sync.internal.LibLoader;

/**
 * Java shell over a native options object; every setter and getter runs in native code.
 */
class SyncOptionsImpl implements SyncOptions, Disposable {
    public static SyncOptions create() {
        return new SyncOptionsImpl();
    }

    private SyncOptionsImpl() {
        // Libraries load before nativeInit so the native method can be bound.
        LibLoader.loadNativeLibraries();
        nativeHandle = nativeInit();
    }

    /**
     * Return types are narrowed to SyncOptionsImpl, which still satisfies the SyncOptions
     * signatures.
     */
    @Override
    public native SyncOptionsImpl createWithUniqueName(String uniqueName);
    @Override
    public native SyncOptionsImpl withUniqueName(String uniqueName);
    @Override
    public native SyncOptionsImpl withUniqueName(String uniqueName, SyncOptions.OpenMode openMode);
    @Override
    public native SyncOptionsImpl openWithSidOrUniqueName(String sidOrName);
    @Override
    public native SyncOptionsImpl withStrategy(SyncOptions.SynchronizationStrategy synchronizationStrategy);
    @Override
    public native SyncOptionsImpl withTtl(int ttlInSeconds);

    @Override
    public native String getSidOrUniqueName();
    @Override
    public native SyncOptions.OpenMode getOpenMode();
    @Override
    public native SyncOptions.SynchronizationStrategy getSynchronizationStrategy();
    @Override
    public native int getTtl();

    @Override
    public void dispose() {
        // A second dispose throws IllegalStateException before nativeDispose runs again.
        checkDisposed("dispose");
        nativeDispose();
        nativeHandle = 0;
        isDisposed = true;
    }

    private void checkDisposed(String fn) {
        if(isDisposed) {
            throw new IllegalStateException("Attempt to use a disposed object in SyncOptions#"+fn);
        }
    }

    private native long nativeInit();
    private native void nativeDispose();

    private long nativeHandle;
    private boolean isDisposed = false;
}
