package com.norlavik.model;

/** A wall: an edge that blocks the way. */
public class Wall extends Edge {
}
