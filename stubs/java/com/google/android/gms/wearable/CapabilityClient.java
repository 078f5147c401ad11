/*
 * Stand-in for Google Play services (not on these machines): the Wear OS Data Layer, kept in
 * memory for each application. See README.md.
 */
package com.google.android.gms.wearable;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CapabilityClient {
    public interface OnCapabilityChangedListener {
        void onCapabilityChanged(CapabilityInfo capabilityInfo);
    }

    private final NodeClient nodeClient;
    private final Map<String, Set<String>> nodeIds = new HashMap<>();
    private final Map<String, List<OnCapabilityChangedListener>> listeners = new HashMap<>();

    CapabilityClient(NodeClient nodeClient) {
        this.nodeClient = nodeClient;
    }

    public synchronized Task<Void> addListener(OnCapabilityChangedListener listener, String capability) {
        listeners.computeIfAbsent(capability, k -> new ArrayList<>()).add(listener);
        return Tasks.forResult(null);
    }

    public synchronized Task<Boolean> removeListener(OnCapabilityChangedListener listener, String capability) {
        List<OnCapabilityChangedListener> l = listeners.get(capability);
        return Tasks.forResult(l != null && l.remove(listener));
    }

    public synchronized Task<CapabilityInfo> getCapability(String capability, int filter) {
        // The filter is ignored, so FILTER_REACHABLE gives the same nodes as FILTER_ALL; in Play
        // services it leaves out nodes that can't be reached now.
        return Tasks.forResult(info(capability));
    }

    /** Watch side: node nodeId gains or loses the capability; listeners hear of it on the main thread. */
    public void setCapability(String nodeId, String capability, boolean present) {
        final CapabilityInfo info;
        final List<OnCapabilityChangedListener> toCall;
        synchronized (this) {
            Set<String> ids = nodeIds.computeIfAbsent(capability, k -> new HashSet<>());
            if (present) ids.add(nodeId);
            else ids.remove(nodeId);
            info = info(capability);
            toCall = new ArrayList<>(listeners.getOrDefault(capability, new ArrayList<>()));
        }
        new Handler(Looper.getMainLooper()).post(() -> {
            for (OnCapabilityChangedListener l : toCall) l.onCapabilityChanged(info);
        });
    }

    private CapabilityInfo info(final String capability) {
        final Set<Node> nodes = new LinkedHashSet<>();
        for (String id : nodeIds.getOrDefault(capability, new HashSet<>())) {
            Node node = nodeClient.node(id);
            if (node != null) nodes.add(node);
        }
        return new CapabilityInfo() {
            public Set<Node> getNodes() { return nodes; }
        };
    }
}
