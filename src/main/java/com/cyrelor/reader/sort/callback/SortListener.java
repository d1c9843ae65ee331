package com.cyrelor.reader.sort.callback;

/**
 * The interface Sort listener.
 */
public interface SortListener {

  /**
   * On sort selected.
   *
   * @param sortType the sort type
   */
  void onSortSelected(int sortType);
}
