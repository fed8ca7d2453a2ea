package com.norlavik.model;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;

/** A position report of this device, sent to the server as JSON. */
@Getter
@Setter
public class Mobile {
    private int x;
    private int y;
    private int level;
    private Building building;
    private int accuracy;
    private Date lastUpdated;
}
