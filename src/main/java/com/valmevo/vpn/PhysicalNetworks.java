/*
 * Tracks the device's networks as immutable snapshots keyed by Network and in first-seen order,
 * and picks one to route through. Each update replaces the entry with a new Entry instead of
 * changing it, so lists already returned by snapshot() keep the state they had. Only seed() and
 * available() add entries, and only lost() and clear() remove them. preferred() scores the usable
 * entries and returns the best, and routingFingerprint() reduces an entry's routing to a
 * comparable string. Every method locks the same instance, so updates and reads never interleave.
 */
package com.valmevo.vpn;

import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.RouteInfo;
import android.os.Parcel;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class PhysicalNetworks {
    /**
     * The LinkedHashMap keeps insertion order, which decides ties in preferred().
     */
    private final Map<Network, Entry> entries = new LinkedHashMap<>();

    synchronized void seed(Network network, NetworkCapabilities caps, LinkProperties props) {
        // Overwrites any existing entry and sets blocked back to false.
        entries.put(network, new Entry(network, caps, props, false));
    }

    synchronized void available(Network network) {
        // Leaves an existing entry alone so its known state is not wiped; a new entry has no
        // capabilities or properties and stays unusable until both arrive.
        if (!entries.containsKey(network)) entries.put(network, new Entry(network, null, null, false));
    }

    synchronized void capabilities(Network network, NetworkCapabilities caps) {
        Entry entry = entries.get(network);
        // Updates for networks that were never added are dropped.
        if (entry != null) entries.put(network, new Entry(network, caps, entry.properties, entry.blocked));
    }

    synchronized void properties(Network network, LinkProperties props) {
        Entry entry = entries.get(network);
        if (entry != null) entries.put(network, new Entry(network, entry.capabilities, props, entry.blocked));
    }

    synchronized void blocked(Network network, boolean blocked) {
        Entry entry = entries.get(network);
        if (entry != null) entries.put(network, new Entry(network, entry.capabilities, entry.properties, blocked));
    }

    synchronized void lost(Network network) { entries.remove(network); }

    synchronized void clear() { entries.clear(); }

    synchronized List<Entry> snapshot() { return new ArrayList<>(entries.values()); }

    synchronized Entry preferred() {
        Entry out = null;
        for (Entry entry : entries.values()) {
            if (!entry.usable()) continue;
            // Uses strictly greater, so among equal scores the earliest-added entry wins; returns
            // null when no entry is usable.
            if (out == null || entry.preference() > out.preference()) out = entry;
        }
        return out;
    }

    static final class Entry {
        final Network network;
        final NetworkCapabilities capabilities;
        final LinkProperties properties;
        final boolean blocked;

        Entry(Network network, NetworkCapabilities capabilities, LinkProperties properties,
              boolean blocked) {
            this.network = network;
            // Copies the capabilities so the snapshot does not change when the framework changes
            // the original.
            this.capabilities = capabilities == null ? null : new NetworkCapabilities(capabilities);
            this.properties = properties == null ? null : copy(properties);
            this.blocked = blocked;
        }

        // Deep copy through a parcel so later changes by the framework don't leak into the snapshot.
        private static LinkProperties copy(LinkProperties value) {
            Parcel parcel = Parcel.obtain();
            try {
                value.writeToParcel(parcel, 0);
                parcel.setDataPosition(0);
                return LinkProperties.CREATOR.createFromParcel(parcel);
            } finally { parcel.recycle(); }
        }

        boolean usable() {
            // An entry is usable only when it is not blocked, both parts are known, its interface
            // has a name and at least one address, it offers internet, and it is not itself a VPN.
            return !blocked && capabilities != null && properties != null
                    && properties.getInterfaceName() != null
                    && !properties.getLinkAddresses().isEmpty()
                    && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    && !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
        }

        int preference() {
            // Validation adds 4 and Wi-Fi or Ethernet adds 2, so validated cellular (4) beats
            // unvalidated Wi-Fi (2), and validated Wi-Fi scores 6.
            return (capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) ? 4 : 0)
                    + (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                    || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ? 2 : 0);
        }

        String routingFingerprint() {
            // Returns an empty string while link properties are still unknown.
            if (properties == null) return "";
            List<String> routes = new ArrayList<>();
            List<String> dns = new ArrayList<>();
            for (RouteInfo route : properties.getRoutes()) routes.add(route.toString());
            for (InetAddress server : properties.getDnsServers()) dns.add(server.getHostAddress());
            // Sorting makes the result independent of list order, so equal routing gives an equal
            // string.
            Collections.sort(routes); Collections.sort(dns);
            return properties.getInterfaceName() + "|" + properties.getMtu() + "|" + routes + "|" + dns;
        }
    }
}
