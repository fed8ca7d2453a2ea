package com.norlavik.radio;

import com.norlavik.j.protocol.ScanMessages.ScanConfig.Priority;

/** Told each priority the platform grants. */
public interface PriorityObserver {
    void onPriorityChanged(Priority priority);
}
