/*
 * Receives DataSetEvent callbacks for four kinds of change: structure, updated data, inserted rows
 * and removed rows.
 */
package com.lansalix.xapi.data;

import java.util.EventListener;

public abstract interface DataSetListener extends EventListener
{
	 void structureChanged(DataSetEvent event);
	  void dataUpdated(DataSetEvent event);
	  void rowInserted(DataSetEvent event);
	  void rowRemoved(DataSetEvent event);
}
