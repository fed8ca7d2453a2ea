/*
 * Holds a point with any positive number of dimensions as a double array and checks the bounds of
 * every component access. Each public or protected constructor except the int one goes through
 * initFromArray, which copies the source into a new array. The setters use the same path, so the
 * number of dimensions stays fixed after construction.
 */
package com.norlavik.coordinates;

import com.google.common.base.Preconditions;

import java.util.Arrays;

public class CoordinateND implements NDCoordinate {

	private static final long serialVersionUID = -5520444229248296327L;
	protected double[] coordinateData;

	/**
	 * Returns the stored array itself, so writing into it changes this coordinate.
	 */
	public double[] getCoordinateData() {
		return coordinateData;
	}

	/**
	 * Keeps the current number of dimensions. A longer array is cut to that length, so a 2-D
	 * coordinate given {1,2,3} stores {1,2}. A shorter array throws IndexOutOfBoundsException.
	 */
	public void setCoordinateData(double[] coordinateData) {
		initFromArray(getNDimensions(), coordinateData);
	}

	public void copyCoordinateData(NDCoordinate source) {
		setCoordinateData(source.getCoordinateData());
	}

	public int getNDimensions() {
		return coordinateData.length;
	}

	/**
	 * An index outside 0 to dimensions minus one throws IndexOutOfBoundsException.
	 */
	public double getComponent(int component) {
		Preconditions.checkElementIndex(component, coordinateData.length, "Trying to get component " + component + " which is out of range [0,"
				+ coordinateData.length + "]");
		return this.coordinateData[component];
	}

	public void setComponent(int component, double val) {
		Preconditions.checkElementIndex(component, coordinateData.length, "Trying to set component " + component + " which is out of range [0,"
				+ coordinateData.length + "]");
		this.coordinateData[component] = val;
	}

	public CoordinateND(int nDim) {
		Preconditions.checkArgument(0 < nDim, "Number of dimensions %s is not > 0", nDim);
		coordinateData = new double[nDim];
	}

	public CoordinateND(double... coords) {
		initFromArray(coords.length, coords);
	}

	public CoordinateND(CoordinateND coord) {
		initFromArray(coord.getNDimensions(), coord.coordinateData);
	}

	protected CoordinateND(int nDim, double... coords) {
		initFromArray(nDim, coords);
	}

	/**
	 * Leaves coordinateData null, and toString allows for that.
	 */
	private CoordinateND() {
	}

	protected void initFromArray(int nDim, double... coords) {
		Preconditions.checkArgument(0 < nDim, "Number of dimensions %s is not > 0", nDim);
		// nDim may not exceed coords.length. Arrays.copyOf then copies only the first nDim entries
		// into a fresh array.
		Preconditions.checkPositionIndex(nDim, coords.length, "Source is coordinateData of size " + coords.length + " -  must have at least " + nDim
				+ " entries");
		coordinateData = Arrays.copyOf(coords, nDim);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + Arrays.hashCode(coordinateData);
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Requires exactly the same class, so a subclass instance never equals a CoordinateND that
		// holds the same values.
		if (getClass() != obj.getClass())
			return false;
		CoordinateND other = (CoordinateND) obj;
		if (!Arrays.equals(coordinateData, other.coordinateData))
			return false;
		return true;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("CoordinateND [");
		if (coordinateData != null) {
			builder.append("coordinateData=").append(Arrays.toString(coordinateData));
		}
		builder.append("]");
		return builder.toString();
	}

}
