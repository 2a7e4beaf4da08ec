/*
 * Declares the options for opening a sync object: a sid or unique name, an open mode, a
 * synchronization strategy and a time-to-live in seconds. create delegates to SyncOptionsImpl, and
 * the with* methods return SyncOptions so calls chain. Both nested enums carry int codes, which
 * getValue exposes and fromInt maps back to constants.
 */
package com.twilio.sync;

public interface SyncOptions {
    /**
     * Each call gives a fresh object; with* methods return SyncOptions, so calls can
     * be chained.
     */
    static SyncOptions create() {
        return SyncOptionsImpl.create();
    }

    SyncOptions createWithUniqueName(String uniqueName);
    SyncOptions withUniqueName(String uniqueName);
    SyncOptions withUniqueName(String uniqueName, OpenMode openMode);
    SyncOptions openWithSidOrUniqueName(String sidOrName);
    SyncOptions withStrategy(SynchronizationStrategy synchronizationStrategy);
    SyncOptions withTtl(int ttlInSeconds);

    String getSidOrUniqueName();
    OpenMode getOpenMode();
    SynchronizationStrategy getSynchronizationStrategy();
    int getTtl();

    /**
     * Zero seconds is the ttl this interface names as infinite; compare getTtl against it.
     */
    static final int INFINITE_DURATION = 0;

    /**
     * Type of the document open mode.
     */
    enum OpenMode {
        OPEN_OR_CREATE(0),
        OPEN_EXISTING(1),
        CREATE_NEW(2);

        /**
         * Codes are 0, 1 and 2 and distinct, so the scan in fromInt finds at most one match.
         */
        private final int value;

        private OpenMode(int value) {
            this.value = value;
        }

        int getValue() {
            return value;
        }

        /**
         * Linear scan over values(): fromInt(2) returns CREATE_NEW, while fromInt(3) throws
         * IllegalStateException instead of returning null.
         */
        static OpenMode fromInt(int v) {
            for(OpenMode t : OpenMode.values()) {
                if(t.getValue() == v) {
                    return t;
                }
            }

            throw new IllegalStateException("Invalid value "+v+" for OpenMode");
        }
    }

    /**
     * Type of the synchronization strategy.
     */
    enum SynchronizationStrategy {
        /**
         * Use the default synchronization strategy.
         */
        DEFAULT(0),

        /**
         * Enables the aggressive synchronization strategy.
         */
        AGGRESSIVE(1);

        private final int value;

        private SynchronizationStrategy(int value) {
            this.value = value;
        }

        int getValue() {
            return value;
        }

        /**
         * Same scan as OpenMode.fromInt: 0 gives DEFAULT, 1 gives AGGRESSIVE, and any other code
         * throws.
         */
        static SynchronizationStrategy fromInt(int v) {
            for (SynchronizationStrategy t : SynchronizationStrategy.values()) {
                if (t.getValue() == v) {
                    return t;
                }
            }

            throw new IllegalStateException("Invalid value " + v + " for SynchronizationStrategy");
        }
    }
}
