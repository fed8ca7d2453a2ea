package com.norlavik.radio.protocol;

/** The answers that flow back to the radio platform from the WiFi OOB stream's readers. */
public class OobResponse {
}
