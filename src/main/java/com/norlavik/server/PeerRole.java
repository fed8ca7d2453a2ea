package com.norlavik.server;

/** Which side of a connection this end is. */
public enum PeerRole {
    SERVER, CLIENT
}
