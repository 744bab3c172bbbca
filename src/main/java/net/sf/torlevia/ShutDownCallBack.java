/*
 * Called by the JVM shutdown hook and by shutDownCallBack: notifies shutdown observers, releases
 * the license only in TFC mode, logs a stop audit event and restores the system proxy.
 */
package net.sf.torlevia;

import com.raltafen.audit.client.AuditEventType;
import com.raltafen.audit.client.Auditer;

import in.co.torlevia.license.LicenseCheckerNew;

import net.sf.torlevia.config.Configuration;
import net.sf.torlevia.util.ProxySwitcher;

class ShutDownCallBack implements Runnable {

	@Override
	public void run() {
		Proxy.callShutdownObservers();
		if(Configuration.isTFCModeEnabled()){
			LicenseCheckerNew.releaseLicense();
		}
		Auditer.log(AuditEventType.SAHI_STOP, "", Configuration.getEnabledProductTypes());
		ProxySwitcher.revertSystemProxy(true);
	}
}
