package com.norlavik.coordinates;

import java.io.Serializable;

/** A coordinate with a fixed number of dimensions. */
public interface NDCoordinate extends Serializable {
    double[] getCoordinateData();

    void setCoordinateData(double[] coordinateData);

    void copyCoordinateData(NDCoordinate source);

    int getNDimensions();

    double getComponent(int component);

    void setComponent(int component, double val);
}
