/*
 * Turns the byte counts passed on each read into a per-second rate, recomputing it whenever more
 * than a second has accumulated.
 */
package com.seltavel.downloader;

public class SpeedMeter {
    private long sTime = System.currentTimeMillis();
    private int speedValue;
    private long cTime;
    private long elapsedTime;
    private int steps;

    public boolean update(int deltaSteps) {
        boolean isValueUpdate = false;
        cTime = System.currentTimeMillis();
        elapsedTime += cTime - sTime;
        steps += deltaSteps;
        if (elapsedTime > 1000) {
            // For example, 30000 bytes over 2500 ms gives 30000 / 2 = 15000, keeping 500 ms for
            // the next window.
            speedValue = steps / (int) (elapsedTime / 1000);
            steps = 0;
            elapsedTime %= 1000;
            isValueUpdate = true;
        }
        sTime = cTime;
        return isValueUpdate;
    }

    public int getSpeedValue() {
        return speedValue;
    }
}
