package com.cyrelor.base;

/**
 * An item whose purchase state views follow: they observe it and bind their buttons to it.
 */
public abstract class ItemState extends BaseItemObservable {
}
