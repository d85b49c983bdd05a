package com.ralrovik.adsdk;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * The SDK singleton: its configuration and the registry of placements, from which each format's
 * next placement is drawn at random in proportion to the placements' weights. Thread-safe.
 */
public final class AhmAdSdk {
    private static volatile AhmAdSdk instance;

    private final AhmAdConfig config;
    private final Map<String, AhmPlacement> placements = new LinkedHashMap<>();
    private final Random random = new Random();

    private AhmAdSdk(AhmAdConfig config) {
        this.config = config;
    }

    /** Starts the SDK, or replaces its configuration; registered placements are kept. */
    public static synchronized void initialize(Context context, AhmAdConfig config) {
        AhmAdSdk next = new AhmAdSdk(config);
        if (instance != null) {
            synchronized (instance) {
                next.placements.putAll(instance.placements);
            }
        }
        instance = next;
    }

    public static boolean isInitialized() {
        return instance != null;
    }

    /** The SDK; throws IllegalStateException before initialize. */
    public static AhmAdSdk getInstance() {
        AhmAdSdk sdk = instance;
        if (sdk == null) {
            throw new IllegalStateException("AhmAdSdk is not initialized");
        }
        return sdk;
    }

    public AhmAdConfig getConfig() {
        return config;
    }

    /** Adds the placement, replacing one with the same id. */
    public synchronized void registerPlacement(AhmPlacement placement) {
        placements.put(placement.getId(), placement);
    }

    public synchronized void clearPlacements() {
        placements.clear();
    }

    public synchronized AhmPlacement getPlacement(String id) {
        return placements.get(id);
    }

    public AhmPlacement getNextPlacement(AhmAdFormat format) {
        return getNextPlacement(format, Collections.emptySet());
    }

    /**
     * A placement of the format not among excludedIds, drawn with probability weight / total
     * weight; null when none is left.
     */
    public synchronized AhmPlacement getNextPlacement(AhmAdFormat format, Set<String> excludedIds) {
        List<AhmPlacement> candidates = new ArrayList<>();
        int total = 0;
        for (AhmPlacement placement : placements.values()) {
            if (placement.getFormat() == format
                    && (excludedIds == null || !excludedIds.contains(placement.getId()))) {
                candidates.add(placement);
                total += placement.getWeight();
            }
        }
        if (candidates.isEmpty()) {
            return null;
        }
        int pick = random.nextInt(total);
        for (AhmPlacement placement : candidates) {
            pick -= placement.getWeight();
            if (pick < 0) {
                return placement;
            }
        }
        return candidates.get(candidates.size() - 1);
    }
}
