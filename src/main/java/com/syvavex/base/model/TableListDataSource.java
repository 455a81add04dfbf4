/*
 * A source of the table list, together with a version number for it.
 */
package com.syvavex.base.model;

import java.util.List;

public interface TableListDataSource {
	public int getTablesListVersion();

	public List<BaseTable> getTables();
}
