package net.sf.torlevia.playback;

/**
 * Mock URL based script which doesn't load anything.
 */
class MockURLScript extends URLScript {
	public MockURLScript(String fileName) {
		super(fileName);
	}

	@Override
	protected void loadScript(String fileName) {
		return;
	}
}
