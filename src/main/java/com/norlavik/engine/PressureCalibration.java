package com.norlavik.engine;

/** The calibration of the pressure sensor that AltitudeEstimator keeps. */
public class PressureCalibration {
}
