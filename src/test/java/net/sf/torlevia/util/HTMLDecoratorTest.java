/*
 * Runs HTMLDecorator.main on a layout, a navigation csv, a pages folder and an output folder, all
 * written under a temporary root, then checks the decorated pages. The write helper creates parent
 * folders so that paths under pages/ work, and both helpers use UTF-8.
 */
package net.sf.torlevia.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HTMLDecoratorTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File write(String name, String content) throws IOException {
		File file = new File(tmp.getRoot(), name);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	private String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void mainDecoratesHtmlAndTextilePages() throws Exception {
		// The @title@, @sideNav@ and @content@ placeholders are filled for each page.
		File layout = write("layout.html", "<title>@title@</title><nav>@sideNav@</nav><main>@content@</main>");
		// Rows are backtick-separated; the second and third fields become the link text and
		// target, as the expected intro.html list item shows.
		File nav = write("nav.csv", "0`Intro`intro.html\n0`Guide`guide.html\n");
		// The leading HTML comment supplies the title, so "Intro Page" fills @title@.
		write("pages/intro.html", "<!-- Intro Page -->\n<h2>Hello</h2>\n<info>Note</info>\n");
		File textile = write("pages/guide.textile", "<!-- Guide -->\nh1. Start\n");
		File out = tmp.newFolder("out");

		HTMLDecorator.main(new String[] { layout.getPath(), nav.getPath(), new File(tmp.getRoot(), "pages").getPath(), out.getPath() });

		String intro = read(new File(out, "intro.html"));
		assertTrue(intro, intro.startsWith("<title>Intro Page</title><nav><ul><li><a href='intro.html'>Intro</a>"));
		// An h2 heading gets a named anchor with class headinganchor2 around its text.
		assertTrue(intro, intro.contains("<h2><a name=\"Hello\" class=\"headinganchor2\" hideFocus=\"hideFocus\">Hello</a></h2>"));
		// An info tag becomes a div of class info with a strong heading.
		assertTrue(intro, intro.contains("<div class=\"info\"><strong class='heading'>info</strong>Note</div>"));
		String guide = read(new File(out, "guide.html"));
		// The textile h1 line comes out as an anchored h1 in guide.html.
		assertTrue(guide, guide.contains("<h1><a name=\"Start\""));
		// the textile source is replaced by its html
		assertFalse(textile.exists());
	}
}
