package com.norlavik.engine;

/** The callback the location notifier holds for its clients. */
public interface ClientCallback {
}
