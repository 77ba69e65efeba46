package com.norterix.tracmo;

import java.net.URI;

import standin.cloud.CloudServer;

/** The stand-in cloud of the test run, started once on the port that the setting tracmo.cloud names. */
public final class StandInCloud {
    private static CloudServer server;

    private StandInCloud() {
    }

    public static synchronized CloudServer get() {
        if (server == null) {
            try {
                server = new CloudServer(URI.create(System.getProperty("tracmo.cloud")).getPort()).start();
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return server;
    }
}
