// Stand-in for the Mickey framework's CreatePostgresDBUser: the product's login role, with CREATEDB, unless it exists.
package com.zoho.mickey.tools.postgres;

import com.adventnet.db.adapter.DBAdapter;
import com.zoho.mickey.tools.CreateDBUser;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

public class CreatePostgresDBUser implements CreateDBUser {

    @Override
    public void createUser(DBAdapter dbAdapter, String url, String superUser, String superPassword, String userName, String password, String userType) throws Exception {
        try (Connection connection = DriverManager.getConnection(url, superUser, superPassword);
             PreparedStatement statement = connection.prepareStatement("SELECT 1 FROM pg_roles WHERE rolname = ?")) {
            statement.setString(1, userName);
            try (ResultSet rs = statement.executeQuery()) {
                if (!rs.next()) {
                    try (Statement createStatement = connection.createStatement()) {
                        createStatement.execute("CREATE ROLE \"" + userName + "\" LOGIN CREATEDB PASSWORD '" + password.replace("'", "''") + "'");
                    }
                }
            }
        }
    }
}
