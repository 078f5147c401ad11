/*
 * Stand-in for Google Play services (not on these machines): the Wear OS Data Layer, kept in
 * memory for each application. See README.md.
 */
package com.google.android.gms.wearable;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class NodeClient {
    private final Map<String, Node> nodes = new LinkedHashMap<>();
    private final Map<String, String> companionPackages = new HashMap<>();

    /** Watch side: a watch connects; companionPackage is the phone app that pairs with it. */
    public synchronized Node connect(final String id, String companionPackage) {
        Node node = () -> id;
        nodes.put(id, node);
        companionPackages.put(id, companionPackage);
        return node;
    }

    synchronized Node node(String id) {
        return nodes.get(id);
    }

    public synchronized Task<List<Node>> getConnectedNodes() {
        return Tasks.forResult((List<Node>) new ArrayList<>(nodes.values()));
    }

    public synchronized Task<String> getCompanionPackageForNode(String nodeId) {
        if (!nodes.containsKey(nodeId))
            return Tasks.forException(new IllegalArgumentException("No connected node " + nodeId));
        return Tasks.forResult(companionPackages.get(nodeId));
    }
}
