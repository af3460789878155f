/*
 * Holds a fixed set of enabled input capabilities that is built once from a collection and then
 * only queried. baseline() enables every DInputCapability constant.
 */
package gartavel.d.common.config;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

import gartavel.d.common.DInputCapability;

public final class DCapabilityManifest {
    private final EnumSet<DInputCapability> enabled;

    public DCapabilityManifest(Collection<DInputCapability> capabilities) {
        // A null collection gives an empty set. A non-null collection must be an EnumSet or hold
        // at least one capability, because EnumSet.copyOf requires this.
        this.enabled = capabilities == null
                ? EnumSet.noneOf(DInputCapability.class)
                : EnumSet.copyOf(capabilities);
    }

    public Set<DInputCapability> all() {
        return Collections.unmodifiableSet(enabled);
    }

    public boolean enabled(DInputCapability capability) {
        return enabled.contains(capability);
    }

    public static DCapabilityManifest baseline() {
        return new DCapabilityManifest(Arrays.asList(DInputCapability.values()));
    }
}
