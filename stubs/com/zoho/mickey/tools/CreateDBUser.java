// Stand-in for the Mickey framework's CreateDBUser.
package com.zoho.mickey.tools;

import com.adventnet.db.adapter.DBAdapter;

public interface CreateDBUser {

    void createUser(DBAdapter dbAdapter, String url, String superUser, String superPassword, String userName, String password, String userType) throws Exception;
}
