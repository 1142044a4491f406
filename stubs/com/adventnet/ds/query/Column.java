// Stand-in for the Mickey framework's query column: a table's column with its definition.
package com.adventnet.ds.query;

import com.adventnet.db.persistence.metadata.ColumnDefinition;

public class Column {

    private final String tableName;
    private final String columnName;
    private ColumnDefinition definition;

    public Column(String tableName, String columnName) {
        this.tableName = tableName;
        this.columnName = columnName;
    }

    public ColumnDefinition getDefinition() {
        return definition;
    }

    public void setDefinition(ColumnDefinition definition) {
        this.definition = definition;
    }
}
