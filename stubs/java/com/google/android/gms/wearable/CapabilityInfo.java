/*
 * Stand-in for Google Play services (not on these machines): the Wear OS Data Layer, kept in
 * memory for each application. See README.md.
 */
package com.google.android.gms.wearable;

import java.util.Set;

/**
 * Play services' CapabilityInfo also has getName, which this lacks.
 */
public interface CapabilityInfo {
    Set<Node> getNodes();
}
