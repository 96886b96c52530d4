// Stand-in for OpManager's own copy of the platform's DBParamsParser: the same reading of conf/database_params.conf.
package com.adventnet.opm.util;

import java.io.File;
import java.io.IOException;

public class DBParamsParser extends com.adventnet.nms.util.DBParamsParser {

	private DBParamsParser(File file) throws IOException {
		super(file);
	}

	public static DBParamsParser getInstance(File file) throws IOException {
		return new DBParamsParser(file);
	}
}
