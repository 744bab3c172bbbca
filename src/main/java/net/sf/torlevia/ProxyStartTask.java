/*
 * Runnable that calls Proxy.start; an IOException is printed, and when failOnError is set it is
 * rethrown as a RuntimeException.
 */
package net.sf.torlevia;

import java.io.IOException;

final class ProxyStartTask implements Runnable {
	private Proxy proxy;
	private boolean failOnError;

	ProxyStartTask(Proxy proxy, boolean failOnError){
		this.proxy = proxy;
		this.failOnError = failOnError;
	}

	@Override
	public final void run() {
		try {
			proxy.start(failOnError);
		} catch (IOException e) {
			e.printStackTrace();
			if (failOnError) {
				throw new RuntimeException();
			}
		}
	}

}
