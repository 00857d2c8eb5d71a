/*
 * Checks BeaconUtils at the edges of its ranges: the distance estimate from a reference power and
 * a received signal, and the proximity bucket and name chosen for a distance.
 */
package com.daltario;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BeaconUtilsTest {
    @Test
    public void accuracyFormulaAtItsBoundaries() {
        // A reading of 0 means no signal, so the estimate is -1.
        assertEquals(-1.0, BeaconUtils.calculateAccuracy(-59, 0), 0);
        assertEquals(Math.pow(50.0 / 59, 10), BeaconUtils.calculateAccuracy(-59, -50), 1e-12);
        // At a ratio of exactly 1, the expected value is 0.89976 + 0.111. The scaled curve takes
        // over from 1 upward.
        assertEquals(0.89976 + 0.111, BeaconUtils.calculateAccuracy(-59, -59), 1e-12);
        assertEquals(3.4724483, BeaconUtils.calculateAccuracy(-59, -70), 1e-6);
    }

    @Test
    public void proximityBucketsAtTheirBoundaries() {
        double[] distances = {-0.01, 0, 0.49, 0.5, 3.99, 4};
        // Negative distances are unknown (0), 0 up to below 0.5 is immediate (1), 0.5 up to below
        // 4 is near (2), and 4 or more is far (3).
        int[] buckets = {0, 1, 1, 2, 2, 3};
        String[] names = {"CLProximityUnknown", "CLProximityImmediate", "CLProximityImmediate", "CLProximityNear",
                "CLProximityNear", "CLProximityFar"};
        for (int i = 0; i < distances.length; i++) {
            assertEquals(buckets[i], BeaconUtils.getProximity(distances[i]));
            assertEquals(names[i], BeaconUtils.getProximityString(BeaconUtils.getProximity(distances[i])));
        }
    }
}
