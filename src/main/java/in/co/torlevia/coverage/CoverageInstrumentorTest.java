/*
 * Builds the expected output once in this thread, then runs five threads given the same input,
 * folder path, expected text and a shared one-slot error array; after joining them all, it deletes
 * the folder and passes only if that slot is still null.
 */
package in.co.torlevia.coverage;

import java.io.File;

import junit.framework.TestCase;

import net.sf.torlevia.util.Utils;

/** Threads instrumenting the same script into one folder all read the same instrumented file. */
public class CoverageInstrumentorTest extends TestCase {
	public void testSameScriptFromManyThreads() throws Exception {
		String input = "var a = 1;\nif (a > 0) {\n\ta = 2;\n}\n";
		File dir = File.createTempFile("coverage", "");
		// Deleting the new temp file leaves a unique path that does not exist yet.
		dir.delete();
		String expected = new CoverageInstrumentor("", input).getInstrumented().replace("\r\n", "\n");
		Object[] error = new Object[1];
		Thread[] threads = new Thread[5];
		for (int i = 0; i < threads.length; i++) {
			threads[i] = new Thread(new InstrumentCheck(this, input, dir.getPath(), expected, error));
			threads[i].start();
		}
		for (Thread thread : threads) {
			thread.join();
		}
		Utils.deleteDir(dir);
		assertNull(error[0]);
	}

	void print(String expected, String generated) {
		System.out.println("Expected:\n" + expected + "\nGenerated:\n" + generated);
	}
}
