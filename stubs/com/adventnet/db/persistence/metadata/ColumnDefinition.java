// Stand-in for the Mickey framework's column metadata: name and data type.
package com.adventnet.db.persistence.metadata;

public class ColumnDefinition {

    private String columnName;
    private String dataType;

    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }
}
