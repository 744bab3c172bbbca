import com.raltafen.lang.java.client.Browser;

/**
 * Drives a browser through the server on localhost:9999 with the client library: the server
 * launches Chromium (its "chromium" browser type) at the page, then the example fills the two
 * fields, clicks Add and reads the sum that the page computed. See README.md for how to run it.
 */
public class BrowserExample {
	public static void main(String[] args) {
		String page = args.length > 0 ? args[0] : "http://127.0.0.1:8000/calc.html";
		Browser browser = new Browser("localhost", "chromium", page);
		browser.navigateTo(page);
		browser.textbox("a").setValue("2");
		browser.textbox("b").setValue("3");
		browser.button("Add").click();
		System.out.println("2 + 3 = " + browser.textbox("sum").getValue());
	}
}
