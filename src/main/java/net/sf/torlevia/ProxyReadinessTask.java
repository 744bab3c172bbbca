/*
 * Waits until the local proxy answers its own blank page, then starts the Windows agent if desktop
 * automation and the Windows start flag are both on.
 */
package net.sf.torlevia;

import net.sf.torlevia.config.Configuration;
import net.sf.torlevia.util.Utils;

final class ProxyReadinessTask implements Runnable {
	private Proxy proxy;

	ProxyReadinessTask(Proxy proxy){
		this.proxy = proxy;
	}

	@Override
	public final void run() {
		// Up to 6000 tries, with a 10 ms pause after each failed one, so about a minute plus the
		// time the requests take.
		for (int i=0; i < 6000; i++) {
        	try {
        		Utils.readURLThrowException("http://localhost:"+Configuration.getPort()+"/_s_/spr/blank.htm");
        		break;
        	} catch(Exception e) {
        		e.printStackTrace();
        	}
        	Utils.sleep(10);
        }

        // Reached both after a success and after every try has failed.
        if (Configuration.isDesktopAutomationEnabled() && Configuration.isSahiWindowsStart()) {
        	proxy.startSahiWinExe();
        }
	}

}
