// Replacement for the authentication framework's AuthUtil: creates a user account from its rows (see MickeyLiteUtil.constructAddUserDO).
package com.adventnet.authentication.util;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;

public class AuthUtil {

	public static DataObject createUserAccount(DataObject userDO) throws Exception {
		return DataAccess.add(userDO);
	}
}
