/*
 * Collects open options in plain fields through chained calls, each of which returns this. The
 * three name setters all go through withUniqueName(name, mode), which sets the name and open mode
 * together, so the last such call wins. If no name setter is called, the defaults are CREATE_NEW,
 * the DEFAULT strategy and a ttl of INFINITE_DURATION. dispose only sets the flag.
 */
package com.twilio.sync;

/**
 * Options kept in Java fields; the client reads them when it opens an object. Without a name the
 * object is created new, known by its sid only.
 */
class SyncOptionsImpl implements SyncOptions, Disposable {
    /**
     * Each call returns a new instance, so chained settings on one object never leak into another.
     */
    public static SyncOptions create() {
        return new SyncOptionsImpl();
    }

    /**
     * Private, so instances come only from create.
     */
    private SyncOptionsImpl() {
    }

    /**
     * Return types are narrowed to SyncOptionsImpl, which still satisfies the SyncOptions
     * signatures.
     */
    @Override
    public SyncOptionsImpl createWithUniqueName(String uniqueName) {
        return withUniqueName(uniqueName, OpenMode.CREATE_NEW);
    }
    @Override
    public SyncOptionsImpl withUniqueName(String uniqueName) {
        return withUniqueName(uniqueName, OpenMode.OPEN_OR_CREATE);
    }
    @Override
    public SyncOptionsImpl withUniqueName(String uniqueName, SyncOptions.OpenMode openMode) {
        // The new pair replaces both earlier values. For example, createWithUniqueName("a")
        // followed by withUniqueName("b") leaves "b" with OPEN_OR_CREATE.
        this.sidOrUniqueName = uniqueName;
        this.openMode = openMode;
        return this;
    }
    @Override
    public SyncOptionsImpl openWithSidOrUniqueName(String sidOrName) {
        // A sid and a unique name share the one field, and OPEN_EXISTING marks that the object
        // must already exist.
        return withUniqueName(sidOrName, OpenMode.OPEN_EXISTING);
    }
    @Override
    public SyncOptionsImpl withStrategy(SyncOptions.SynchronizationStrategy synchronizationStrategy) {
        this.synchronizationStrategy = synchronizationStrategy;
        return this;
    }
    @Override
    public SyncOptionsImpl withTtl(int ttlInSeconds) {
        // The value is stored as given; 0 (INFINITE_DURATION) means no limit.
        this.ttl = ttlInSeconds;
        return this;
    }

    @Override
    public String getSidOrUniqueName() {
        return sidOrUniqueName;
    }
    @Override
    public SyncOptions.OpenMode getOpenMode() {
        return openMode;
    }
    @Override
    public SyncOptions.SynchronizationStrategy getSynchronizationStrategy() {
        return synchronizationStrategy;
    }
    @Override
    public int getTtl() {
        return ttl;
    }

    @Override
    public void dispose() {
        // A second dispose throws IllegalStateException.
        checkDisposed("dispose");
        isDisposed = true;
    }

    private void checkDisposed(String fn) {
        if(isDisposed) {
            throw new IllegalStateException("Attempt to use a disposed object in SyncOptions#"+fn);
        }
    }

    private String sidOrUniqueName;
    /**
     * Applies while no name is set, matching a new object known only by its sid.
     */
    private SyncOptions.OpenMode openMode = OpenMode.CREATE_NEW;
    private SyncOptions.SynchronizationStrategy synchronizationStrategy = SynchronizationStrategy.DEFAULT;
    private int ttl = INFINITE_DURATION;
    private boolean isDisposed = false;
}
