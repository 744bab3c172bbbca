/*
 * Runnable test step that instruments an input into a given directory with an empty url, then
 * reads back instrumented.js with CRLF turned into LF and asserts it equals the expected text. An
 * assertion Error is stored in the shared error array for the launching thread, and the owner
 * prints expected against generated.
 */
package in.co.torlevia.coverage;

import junit.framework.TestCase;

import net.sf.torlevia.util.Utils;

class InstrumentCheck implements Runnable{
	final String input;
	final String dir;
	final String expected;
	final Object[] error;
	final CoverageInstrumentorTest owner;
	
	InstrumentCheck(final CoverageInstrumentorTest owner, final String input, final String dir, final String expected, final Object[] error) {
		this.owner = owner;
		this.input = input;
		this.dir = dir;
		this.expected = expected;
		this.error = error;
	}

	@Override
	public void run() {
		// The return value is ignored; the check reads the file, so it tests what was cached on
		// disk.
		CoverageInstrumentor.instrument("", input, dir);
		String generated = null;
		try {
			Thread.sleep(10);
			generated = Utils.readFileAsString(Utils.concatPaths(dir, "instrumented.js")).replace("\r\n", "\n");
			TestCase.assertEquals(expected, generated);
		}catch(Error e) {
			error[0] = e;
			owner.print(expected, generated);
		}catch(InterruptedException e) {
			e.printStackTrace();
		}
	}
}
