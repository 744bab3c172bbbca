/*
 * Runnable whose run only calls SahiDB.touch().
 */
package net.sf.torlevia;

import in.co.torlevia.datastore.SahiDB;

final class DbTouchTask implements Runnable {

	DbTouchTask(Proxy proxy){
	}

	@Override
	public final void run() {
		SahiDB.touch();
	}
}
