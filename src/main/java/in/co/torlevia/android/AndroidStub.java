/*
 * Describes one device element and turns actions on it into steps for AndroidClient. Relation
 * methods build positional locators through the base class, while each action puts a command name
 * and its arguments in front of the element's own array, so click("Next") sends {"click", "Next",
 * ...element array} and then blocks until the device reports.
 */
package in.co.torlevia.android;

import net.sf.torlevia.client.ElementStubBase;

public class AndroidStub extends ElementStubBase {
    public AndroidStub(String elementType, Object[] args) {
        super(elementType, args);
    }

    public AndroidStub(String elementType) {
        super(elementType);
    }

    public ElementStubBase in(AndroidStub inEl) {
        return relation("in", inEl);
    }

    public ElementStubBase leftOf(AndroidStub nearEl) {
        return relation("leftOf", nearEl);
    }

    public ElementStubBase rightOf(AndroidStub nearEl) {
        return relation("rightOf", nearEl);
    }

    public ElementStubBase above(AndroidStub nearEl) {
        return relation("above", nearEl);
    }

    public ElementStubBase under(AndroidStub underEl) {
        return relation("under", underEl);
    }

    public void setValue(String value) {
        AndroidClient client = AndroidClient.getInstance();
        Object[] setValueArr = {"setValue", value};
        client.executeStep(mergeArrays(setValueArr, this.toArray()));
    }

    public void click() {
        AndroidClient client = AndroidClient.getInstance();
        Object[] clickArr = {"click"};
        client.executeStep(mergeArrays(clickArr, this.toArray()));
    }

    /**
     * The activity name sits between "click" and the element array, giving this step one more slot
     * than the plain click.
     */
    public void click(String nextActivityName) {
        AndroidClient client = AndroidClient.getInstance();
        Object[] clickActChngArr = {"click", nextActivityName};
        client.executeStep(mergeArrays(clickActChngArr , this.toArray()));
    }

    /**
     * Only this action passes the device's reported string back to the caller.
     */
    public String value() {
        AndroidClient client = AndroidClient.getInstance();
        Object[] valueArr = {"value"};
        return client.executeStep(mergeArrays(valueArr , this.toArray()));
    }

}
