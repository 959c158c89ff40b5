/*
 * Mutable single-int holder; @Keep protects it from shrinking and renaming.
 */
package com.pf.ymk.engine;

import android.support.annotation.Keep;

@Keep
public class ValueHolder
{
    public int value;
}
