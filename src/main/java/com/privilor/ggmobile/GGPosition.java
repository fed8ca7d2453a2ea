/*
 * Holds three long coordinates and an accuracy, each defaulting to zero.
 */
package com.privilor.ggmobile;

public class GGPosition {
    public long x;
    public long y;
    public long z;
    public long accuracy;
}
