/*
 * Base of every row the solutions adapter binds; subclasses return their view type.
 */
package com.melvotia.Iraqclass6pdf;

/**
 * A row of the solutions list. getType() is the adapter's view type: 0 for a question, 1 for an
 * ad.
 */
public abstract class RecyclerViewItem {
    public abstract int getType();
}
