package com.renlalin.openvpn;

import java.util.List;
import java.util.PriorityQueue;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Collects included and excluded networks and resolves overlaps into a disjoint list.
 */
public class NetworkSpace {
    private List<Network> networks = new CopyOnWriteArrayList<>();

    public NetworkSpace copy() {
        NetworkSpace result = new NetworkSpace();
        result.networks = new CopyOnWriteArrayList<>();
        result.networks.addAll(networks);
        return result;
    }

    public void addNetwork(CIDR addr, boolean included) {
        networks.add(new Network(addr, included));
    }

    /**
     * Signatures are joined with no separator.
     */
    public String config() {
        StringBuilder result = new StringBuilder();
        for(Network network: networks) {
            result.append(network.signature());
        }
        return result.toString();
    }

    /**
     * return empty list if network's set is empty
     * return {@link Network} networks from networks array, sorted by addresses
     */
    public List<Network> getNetworks() {
        CopyOnWriteArrayList<Network> result = new CopyOnWriteArrayList<>();

        // Polls in start order, narrower networks first at the same start.
        PriorityQueue<Network> q = new PriorityQueue<>(networks);

        Network prevNetwork = q.poll();
        Network nextNetwork;
        while (prevNetwork != null) {
            nextNetwork = q.poll();
            // non-intersecting network
            if (nextNetwork == null || prevNetwork.getLastAddress().compareTo(nextNetwork.getFirstAddress())<0) {
                result.add(prevNetwork);
                prevNetwork = nextNetwork;
                continue;
            }
            // When next starts later or is narrower inside prev, prev is split; same-type overlaps
            // just drop next.
            if (nextNetwork.getFirstAddress().compareTo(prevNetwork.getFirstAddress()) != 0
                    || prevNetwork.getMask() < nextNetwork.getMask()) {
                // intersecting networks of opposite type: split the previous one and requeue the remaining parts
                if (prevNetwork.isIncluded() != nextNetwork.isIncluded()) {
                    Network[] splitPrev = prevNetwork.split();
                    if (splitPrev[1].getMask() == nextNetwork.getMask()) {
                        q.add(nextNetwork);
                    } else {
                        q.add(splitPrev[1]);
                        q.add(nextNetwork);
                    }
                    prevNetwork = splitPrev[0];
                }
                continue;
            }

            //If nextNetwork masks intersect and they are opposite type, we can just split and merge remaining parts
            if (prevNetwork.isIncluded() != nextNetwork.isIncluded()) {
                Network[] splitNext = nextNetwork.split();
                // contains uses Network.equals, preventing the same half from being queued twice.
                if (!q.contains(splitNext[1])) {
                    q.add(splitNext[1]);
                }
                if (splitNext[0].getLastAddress().compareTo(prevNetwork.getLastAddress())!=0
                        && !q.contains(splitNext[0])) {
                    q.add(splitNext[0]);
                }
                continue;
            }

            // Same start, same type: keep next.
            prevNetwork = nextNetwork;
        }

        return result;
    }

    /**
     * @return List<Network> included networks, sorted by addresses
     */
    public List<Network> getIncludedRoutes() {
        // Excluded networks are resolved first, then filtered out here.
        List<Network> networks = getNetworks();
        List<Network> result = new CopyOnWriteArrayList<>();
        for (Network network: networks) {
            if (network.isIncluded()) {
                result.add(network);
            }
        }
        return result;
    }
}
