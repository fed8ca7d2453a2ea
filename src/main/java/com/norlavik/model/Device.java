package com.norlavik.model;

import lombok.Getter;
import lombok.Setter;

/** A device known to the map, by id. */
@Getter
@Setter
public class Device {
    private long id;
    private String name;
}
