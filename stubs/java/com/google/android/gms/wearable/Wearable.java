/*
 * Stand-in for Google Play services (not on these machines): the Wear OS Data Layer, kept in
 * memory for each application. See README.md.
 */
package com.google.android.gms.wearable;

import android.content.Context;

import java.util.Map;
import java.util.WeakHashMap;

public class Wearable {
    /** One Data Layer per application, as Google Play services keeps one per device. */
    private static final Map<Context, Object[]> CLIENTS = new WeakHashMap<>();

    private static synchronized Object[] clients(Context context) {
        Context app = context.getApplicationContext();
        Object[] c = CLIENTS.get(app);
        if (c == null) {
            NodeClient nodeClient = new NodeClient();
            c = new Object[] {new DataClient(), nodeClient, new CapabilityClient(nodeClient)};
            CLIENTS.put(app, c);
        }
        return c;
    }

    public static DataClient getDataClient(Context context) {
        return (DataClient) clients(context)[0];
    }

    public static NodeClient getNodeClient(Context context) {
        return (NodeClient) clients(context)[1];
    }

    public static CapabilityClient getCapabilityClient(Context context) {
        return (CapabilityClient) clients(context)[2];
    }
}
