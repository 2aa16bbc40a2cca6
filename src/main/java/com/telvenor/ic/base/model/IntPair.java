/*
 * Mutable holder for two ints, both zero until assigned.
 */
package com.telvenor.ic.base.model;

public final class IntPair {
    public int first;
    public int second;
}
