/*
 * Value object for one logged reading: time, temperature, heat and fan are fixed at construction,
 * and only autoBy can change afterwards.
 */
package com.norvinex.cloudbeanmobile.data;

/**
 * One row of a roast log: the time in seconds since the roast started, the temperature, and the
 * heat and fan levels. autoBy tells what makes this tick the target when a profile is played:
 * 1 its temperature, 2 its time, 0 unset.
 */
public class Tick {
    private int time;
    private double temp;
    private double heat;
    private double fan;
    /**
     * Not set by the constructor, so it stays 0 until setAutoBy is called.
     */
    private int autoBy;

    public Tick(int time, double temp, double heat, double fan) {
        this.time = time;
        this.temp = temp;
        this.heat = heat;
        this.fan = fan;
    }

    public int getTime() {
        return time;
    }

    /**
     * Returns a boxed Double; comparing two results with != would compare references, so callers
     * compare them against primitives.
     */
    public Double getTemp() {
        return temp;
    }

    public Double getHeat() {
        return heat;
    }

    public Double getFan() {
        return fan;
    }

    public int getAutoBy() {
        return autoBy;
    }

    public void setAutoBy(int autoBy) {
        this.autoBy = autoBy;
    }
}
