/*
 * Two urgency levels for requests; LOW has the lower ordinal and MEDIUM the higher.
 */
package com.pelronor.hybird.md.engine.net.okhttp.common;

/**
 * How urgent a request is: a higher priority gets a higher thread priority while it runs.
 */
public enum Priority {
    LOW,
    MEDIUM
}
