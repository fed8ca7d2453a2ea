package com.norlavik.model;

import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnore;

import lombok.Getter;
import lombok.Setter;

/** A line on a floor made of ordered edge points. */
@Getter
@Setter
public class Edge {
    private long id;
    /** Not written as JSON: the floor holds this edge among its walls. */
    @Getter(onMethod_ = @JsonIgnore)
    private Floor floor;
    private List<EdgePoint> edgePoints;
}
