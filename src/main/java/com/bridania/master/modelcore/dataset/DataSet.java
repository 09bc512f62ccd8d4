package com.bridania.master.modelcore.dataset;

/**
 * Marks a class that holds one loaded set of model objects.
 */
public interface DataSet {
}
