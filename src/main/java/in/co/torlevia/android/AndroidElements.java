/*
 * Supplies locator factories that tag an AndroidStub with an element type, plus two steps,
 * starting an activity and dumping, that block in AndroidClient until the device reports back.
 */
package in.co.torlevia.android;

public class AndroidElements {
    public AndroidStub button(Object... args) { return new AndroidStub("button", args);  }
    public AndroidStub textbox(Object... args) { return new AndroidStub("textbox", args); }
    public AndroidStub text(Object... args) { return new AndroidStub("text", args); }
    public AndroidStub label(Object... args) { return new AndroidStub("label", args); }
    public AndroidStub textbox() { return new AndroidStub("textbox");  }

    public void startActivity(String activityName) {
        AndroidClient client = AndroidClient.getInstance();
        Object[] startActivityArr = {"startActivity", activityName};
        client.executeStep(startActivityArr);
    }

    public String dump() {
        AndroidClient client = AndroidClient.getInstance();
        // The null slot keeps the array two long; the device's reported return value is handed
        // back.
        Object[] rDumpArr = {"dump", null};
        return client.executeStep(rDumpArr);
    }
}
