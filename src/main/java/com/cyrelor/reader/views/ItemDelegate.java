/*
 * Defines a row delegate's contract: bind draws one section entry at a row from the shared item
 * map, using the listener, inflater and parent.
 */
package com.cyrelor.reader.views;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.cyrelor.base.net.models.Item;
import com.cyrelor.reader.ItemAdapter;
import com.cyrelor.reader.SectionAdapter;

import java.util.HashMap;

public interface ItemDelegate {

  void release();

  void bind(int row, SectionAdapter.Entry item, boolean clear, HashMap<String, Item> items, ItemAdapter.OnItemClickListener listener, LayoutInflater inflater, ViewGroup parent);
  
  boolean hasContent();

}
