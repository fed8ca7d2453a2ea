package com.norlavik.service;

/**
 * A polygon is a closed region that is initialized with an array of points.
 * The last point in the array is implicitly connected to the first point to
 * enclose the polygon.
 */
public class Polygon
{

  /** The array of x coordinates for this polygon. */
  public int[] xpoints;

  /** The array of y coordinates for this polygon. */
  public int[] ypoints;

  /**
   * The number of points in this polygon.
   */
  public int npoints;
  
  /**
   * Initializes a new instance of <code>Polygon</code> to contain no points.
   */
  public Polygon()
  {
    // Capacity for four points but npoints stays 0, so contains always returns false until points
    // are set.
    xpoints = new int[4];
    ypoints = new int[4];
  }

  /**
   * Initializes a new instance of <code>Polygon</code> with the first
   * <code>npoints</code> points of the given coordinate arrays.
   *
   * @param xpoints the x coordinates of the points
   * @param ypoints the y coordinates of the points
   * @param npoints the number of points to copy
   */
  public Polygon(int[] xpoints, int[] ypoints, int npoints)
  {
    if (npoints > xpoints.length || npoints > ypoints.length)
      throw new IndexOutOfBoundsException("npoints > xpoints.length || npoints > ypoints.length");
    if (npoints < 0)
      throw new NegativeArraySizeException("npoints < 0");
    // The coordinates are copied, so later changes to the caller's arrays do not affect this
    // polygon.
    this.npoints = npoints;
    this.xpoints = new int[npoints];
    this.ypoints = new int[npoints];
    System.arraycopy(xpoints, 0, this.xpoints, 0, npoints);
    System.arraycopy(ypoints, 0, this.ypoints, 0, npoints);
  }

  /**
   * Determine if the point described by the ints given is contained within
   * this polygon.
   * 
   * @param x x cord
   * @param y y cord
   * @return true if the point is inside this polygon
   */
  public boolean contains(int x, int y)
  {
    return  contains((double)x, (double)y);
  }
  /**
   * Determine if the point described by the doubles given is contained within
   * this polygon.
   * 
   * @param x x cord
   * @param y y cord
   * @return true if the point is inside this polygon
   */
  public boolean contains(double x, double y)
  {
    // Fewer than three points enclose no area.
    if (npoints <= 2)
      return false;
    int hits = 0;

    // Starting from the last vertex makes the first edge the closing edge back to vertex 0.
    int lastx = xpoints[npoints - 1];
    int lasty = ypoints[npoints - 1];
    int curx, cury;

    // Walk the edges of the polygon
    for (int i = 0; i < npoints; lastx = curx, lasty = cury, i++)
      {
        curx = xpoints[i];
        cury = ypoints[i];

        // Horizontal edges are skipped because the horizontal ray can never cross them at a single
        // point.
        if (cury == lasty)
          continue;

        int leftx;
        // The ray runs toward +x, so an edge lying wholly at or left of x is skipped.
        if (curx < lastx)
          {
            if (x >= lastx)
              continue;
            leftx = curx;
          }
        else
          {
            if (x >= curx)
              continue;
            leftx = lastx;
          }

        double test1, test2;
        if (cury < lasty)
          {
            // The half-open y range counts a vertex shared by two edges only once.
            if (y < cury || y >= lasty)
              continue;
            if (x < leftx)
              {
                hits++;
                continue;
              }
            test1 = x - curx;
            test2 = y - cury;
          }
        else
          {
            if (y < lasty || y >= cury)
              continue;
            if (x < leftx)
              {
                hits++;
                continue;
              }
            test1 = x - lastx;
            test2 = y - lasty;
          }

        // Compares x against the edge's x at height y. Edge (0,0)-(4,8), point (1,4): test1=1, and
        // 4/8*4=2, so 1<2 counts a crossing.
        if (test1 < (test2 / (lasty - cury) * (lastx - curx)))
          hits++;
      }

    // An odd number of crossings means the point is inside.
    return ((hits & 1) != 0);
  }
}
