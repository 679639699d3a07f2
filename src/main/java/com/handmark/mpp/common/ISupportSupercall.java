package com.handmark.mpp.common;

/**
 * A command made of several server calls, reported through ISupportProgress.
 */
public interface ISupportSupercall {
}
