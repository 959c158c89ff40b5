package com.pf.ymk.engine;

import b.a.h;

/**
 * A mutable public int, so whoever holds the reference can change the value.
 */
@h
public class ValueHolder
{
    public int value;
}
