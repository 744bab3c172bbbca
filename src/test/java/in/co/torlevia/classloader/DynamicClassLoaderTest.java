/*
 * Compiles a small class at run time into the middle one of three class folders and checks that
 * the loader, given the folder roots, finds it and that its method runs.
 */
package in.co.torlevia.classloader;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;

import javax.tools.ToolProvider;

import org.junit.Test;

/**
 * The loader over several java folders (each with classes/ and lib/), as ClassUtils builds it for
 * the script roots.
 */
public class DynamicClassLoaderTest {
	@Test
	public void findsAClassInTheSecondOfThreeFolders() throws Exception {
		Path root = Files.createTempDirectory("java");
		ArrayList<String> dirs = new ArrayList<String>();
		// Each folder gets only classes/; lib/ is left absent.
		for (int i = 0; i < 3; i++) {
			Files.createDirectories(root.resolve(i + "/classes"));
			dirs.add(root.resolve("" + i).toString());
		}
		Path source = Files.createDirectories(root.resolve("src/userlib")).resolve("Adder.java");
		Files.write(source, "package userlib; public class Adder { public int add(int a, int b) { return a + b; } }".getBytes(StandardCharsets.UTF_8));
		// Exit code 0 means the compile succeeded; -d puts userlib/Adder.class under folder 1
		// only, so folders 0 and 2 hold nothing.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", root.resolve("1/classes").toString(), source.toString()));
		Class adder = new DynamicClassLoader(dirs).loadClass("userlib.Adder");
		// invoke returns the boxed result, so 2 + 3 must come back as Integer 5.
		assertEquals(5, adder.getMethod("add", int.class, int.class).invoke(adder.getDeclaredConstructor().newInstance(), 2, 3));
	}
}
