// Stand-in for the Mickey framework's SQL generator for PostgreSQL: names as they are, SCHAR columns through pgcrypto.
package com.adventnet.db.adapter;

import com.adventnet.ds.query.Column;

public class SQLGenerator {

    // The stand-in's key; stubs/server-home.sh encrypts the audit row with it too
    private static final String KEY = "'mickey-standin-key'";

    public String getDBSpecificTableName(String tableName) {
        return tableName;
    }

    public String getDBSpecificColumnName(String columnName) {
        return columnName;
    }

    public String getDBSpecificEncryptionString(Column column, String value) {
        return isEncrypted(column) ? "pgp_sym_encrypt(" + value + ", " + KEY + ")" : value;
    }

    public String getDBSpecificDecryptionString(Column column, String columnName) {
        return isEncrypted(column) ? "pgp_sym_decrypt(" + columnName + ", " + KEY + ")" : columnName;
    }

    private static boolean isEncrypted(Column column) {
        return "SCHAR".equals(column.getDefinition().getDataType());
    }
}
