// Stand-in for the framework's transaction manager. The persistence replacement runs each DataAccess call as one JDBC
// transaction of its own, without a timeout, so the timeouts callers set have nothing to act on.
package com.zoho.cp;

public class TxMgr {

	private static final TxMgr MGR = new TxMgr();

	public static TxMgr getInstance() {
		return MGR;
	}

	public void setDefaultTxnTimeout(int seconds) {
	}

	public void setTransactionTimeout(int seconds) {
	}
}
