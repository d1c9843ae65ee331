/*
 * Adds only the sections list to everything Item already carries.
 */
package com.cyrelor.base.net.models;

import java.util.List;

/**
 * An Item sold as one, whose contents are listed as sections of categories.
 */
public class ItemBundle extends Item {
    public List<Category> sections;
}
