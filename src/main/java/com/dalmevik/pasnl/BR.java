/*
 * Holds data-binding field ids; only _all is defined, as zero.
 */
package com.dalmevik.pasnl;

public class BR {
    public static final int _all = 0;
}
