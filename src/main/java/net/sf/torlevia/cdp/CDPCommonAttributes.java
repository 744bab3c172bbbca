package net.sf.torlevia.cdp;

/**
 * The state of one DevTools command sent by CDPExecutor: open until its reply, matched by id,
 * arrives and is stored as the result. The reply is set on the WebSocket's thread and read by the
 * waiting one.
 */
public class CDPCommonAttributes {
	private int id;
	private volatile boolean open = true;
	private volatile String result;

	public CDPCommonAttributes(int id) {
		this.id = id;
	}

	public boolean isOpen() {
		return open;
	}

	public void setOpen(boolean open) {
		this.open = open;
	}

	public String getResult() {
		return result;
	}

	public void setResult(String result) {
		this.result = result;
	}
}
