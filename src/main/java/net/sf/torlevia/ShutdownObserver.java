/*
 * Callback contract: Proxy.callShutdownObservers invokes shutdown on every registered observer.
 */
package net.sf.torlevia;

public interface ShutdownObserver {
    public void shutdown();
}
