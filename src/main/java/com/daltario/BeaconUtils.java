/*
 * Stateless helpers that turn a beacon's calibrated tx power and RSSI into an estimated distance
 * in meters, map a distance to a proximity level from 0 to 3, and give that level's label. The
 * formulas and thresholds match the private copies in BeaconRangingService_Headless.
 */
package com.daltario;

public class BeaconUtils {
    /*
   Calculates distance in meters between beacon and device
    */
    public static double calculateAccuracy(int txPower, double rssi ) {
        if (rssi == 0) {
            return -1.0; // if we cannot determine accuracy, return -1.
        }
        // For txPower -59 and rssi -65 the ratio is about 1.10, so the second curve applies and
        // gives roughly 2.01 m.
        double ratio = rssi*1.0/txPower;
        if (ratio < 1.0) {
            return Math.pow(ratio,10);
        }
        else {
            double accuracy =  (0.89976)*Math.pow(ratio,7.7095) + 0.111;
            return accuracy;
        }
    }
    /*
        Calculates proximity status for the beacon
     */
    public static int getProximity(double distance ) {
        // 0.3 m gives 1, 2 m gives 2, and 4 m or more gives 3.
        if (distance < 0) {
            return 0;
        }
        else if (distance < 0.50) {
            return 1; // Immediate
        }
        else if (distance < 4) {
            return 2; // Near
        }
        else {
            return 3; // Far
        }
    }
    /*
        Get proximity string
     */
    public static String getProximityString(int proximity) {
        String proxString;
        switch (proximity) {
            case 1:
                proxString = "CLProximityImmediate";
                break;
            case 2:
                proxString = "CLProximityNear";
                break;
            case 3:
                proxString = "CLProximityFar";
                break;
            default:
                proxString = "CLProximityUnknown";
                break;
        }
        return proxString;
    }
}
