/*
 * Wraps an element locator so that each action, query and assertion on it goes to a BrowserAutoGen
 * instance. Action and query methods pass getElementStub() to the browser method of the same name
 * and return its result unchanged. Assertion methods build a script call such as
 * _assertTrue(_exists(...)) from browser.quoted pieces and hand that string to browser.libEval.
 * The relation methods (near, in, rightOf, under and the rest) each append one nested ElementStub
 * to the identifiers array and return this same object, so they change the receiver in place and
 * can be chained. Every action, query and assertion dereferences the browser field, which only the
 * three-argument constructor sets.
 */
package com.raltafen.lang.java.client;

/**
 * No method here checks its arguments; each passes them on as given, and every failure surfaces
 * either as ExecutionException from the browser or as a plain Java exception raised before the
 * call. Because relation casts this to ElementStub, the chaining methods work only on objects
 * whose runtime class is ElementStub or a subclass of it.
 */
public class ElementStubAutoGen extends ElementStubBase {
    /**
     * Target of every forwarded call. It is null after the first two constructors, and then any
     * action, query or assertion throws NullPointerException before anything reaches the browser.
     * relation copies this reference, null or not, into each nested stub it creates.
     */
    protected BrowserAutoGen browser;

    /**
     * Leaves browser null, so only the relation methods, which pass browser along without calling
     * it, can be used on such an instance without a NullPointerException.
     */
    public ElementStubAutoGen(String type) {
        super(type);
    }

    /**
     * Passes type and the varargs identifiers to ElementStubBase and leaves browser null. A call
     * with no trailing arguments, such as new ElementStubAutoGen("div"), matches the one-argument
     * constructor instead, because Java prefers a non-varargs overload when one applies.
     */
    public ElementStubAutoGen(String type, Object ... args) {
        super(type, args);
    }

    /**
     * Only constructor that sets browser, so a stub meant to act on a page must be built through
     * it. For new ElementStubAutoGen("div", b, 0), b binds to browser only when its static type is
     * BrowserAutoGen; if b is typed as Object it goes to the two-argument varargs constructor as
     * an identifier, and browser stays null.
     */
    public ElementStubAutoGen(String type, BrowserAutoGen browser, Object ... args) {
        super(type, args);
        this.browser = browser;
    }


    /**
     * Shorthand for the one-offset public overloads: the single offset is sent as both px and py.
     * For example rightOf(rel, 10) becomes relation("rightOf", rel, 10, 10, null) and yields the
     * pair {10, 10}. px is a primitive int, so an Integer passed by a caller is unboxed at the
     * call site and a null one throws NullPointerException there.
     */
    protected ElementStub relation(String relation, ElementStub rel, int px) {
        return relation(relation, rel, px, px, null);
    }

    /**
     * Two-offset form without an index. The ints are boxed into the five-argument version, and
     * since both are non-null and index is null, it always takes the middle branch and sends {rel,
     * {px, py}}.
     */
    protected ElementStub relation(String relation, ElementStub rel, int px, int py) {
        return relation(relation, rel, px, py, null);
    }

    /**
     * No-offset form: all three optional values are null, so the five-argument version takes its
     * first branch and wraps only rel.
     */
    protected ElementStub relation(String relation, ElementStub rel) {
        return relation(relation, rel, null, null, null);
    }

    /**
     * Grows the identifiers array by one and appends a nested ElementStub built from the relation
     * name, the shared browser and an argument list whose length depends on which optionals are
     * set. The new array replaces identifiers, so this object is changed in place and returned for
     * chaining; earlier identifiers keep their order and each call adds exactly one element. The
     * cast at the end needs this to be an ElementStub at runtime, otherwise ClassCastException is
     * thrown after identifiers has already been replaced.
     */
    protected ElementStub relation(String relation, ElementStub rel, Integer px, Integer py, Integer index) {
        // Example: with two existing identifiers, idents has length 3, slots 0 and 1 receive the
        // copied entries and slot 2 receives the relation stub built below.
        Object[] idents = new Object[identifiers.length + 1];
        System.arraycopy(identifiers, 0, idents, 0, identifiers.length);
        // All three optionals null selects the bare form {rel}, so no offsets or index are sent.
        if(px == null && py == null && index == null) {
            idents[identifiers.length] = new ElementStub(relation, browser, new Object[] { rel });
        } else if(index == null) {
            // Reached when index is null but px or py is set. Both are unboxed into the int array,
            // so a null in either throws NullPointerException, for example px = 5 with py = null.
            idents[identifiers.length] = new ElementStub(relation, browser, new Object[] { rel, new int[] { px, py } });
        } else {
            // index is set, so the argument list grows to three items, {rel, {px, py}, index}. The
            // offsets are still unboxed here, so an index given without both offsets throws
            // NullPointerException.
            idents[identifiers.length] = new ElementStub(relation, browser, new Object[] { rel, new int[] { px, py }, index });
        }
        // The array is swapped in only after the nested stub is fully built, so an exception in
        // any branch above leaves identifiers unchanged.
        identifiers = idents;
        // Returns the same instance, not a copy, so after stub.near(a) both stub and the returned
        // value carry the extra identifier.
        return (ElementStub) this;
    }

    /**
     * Actions pass getElementStub() to the browser, whereas the assertion methods further down
     * pass this to browser.quoted. options is forwarded as given, including null.
     */
    public void click(String options) throws ExecutionException {
         browser.click(getElementStub(), options);
    }

    /**
     * No-options overload; it calls a separate one-argument browser.click rather than passing
     * null, so any default for options is decided by BrowserAutoGen.
     */
    public void click() throws ExecutionException {
         browser.click(getElementStub());
    }

    /**
     * Same forwarding pattern as click, with the double-click browser method and the options
     * string passed through unchanged.
     */
    public void doubleClick(String options) throws ExecutionException {
         browser.doubleClick(getElementStub(), options);
    }

    /**
     * Calls the one-argument browser overload, leaving any default behaviour to the browser.
     */
    public void doubleClick() throws ExecutionException {
         browser.doubleClick(getElementStub());
    }

    /**
     * Right-click counterpart of click; options, when given, is handed over without inspection.
     */
    public void rightClick(String options) throws ExecutionException {
         browser.rightClick(getElementStub(), options);
    }

    /**
     * One-argument browser overload, chosen instead of sending a null options string.
     */
    public void rightClick() throws ExecutionException {
         browser.rightClick(getElementStub());
    }

    /**
     * altKey is a Boolean object and is never unboxed here, so null passes through to the browser
     * along with button.
     */
    public void mouseDown(Boolean altKey, String button) throws ExecutionException {
         browser.mouseDown(getElementStub(), altKey, button);
    }

    /**
     * Drops button; the browser overload with two arguments receives only the stub and altKey.
     */
    public void mouseDown(Boolean altKey) throws ExecutionException {
         browser.mouseDown(getElementStub(), altKey);
    }

    /**
     * Drops both optional arguments, so the browser applies its own defaults for altKey and
     * button.
     */
    public void mouseDown() throws ExecutionException {
         browser.mouseDown(getElementStub());
    }

    /**
     * Release counterpart of mouseDown with the same argument order and the same three arities.
     * The class holds no state between a mouseDown and a mouseUp, so pairing them is left to the
     * caller.
     */
    public void mouseUp(Boolean altKey, String button) throws ExecutionException {
         browser.mouseUp(getElementStub(), altKey, button);
    }

    /**
     * altKey only; button is left to the browser overload.
     */
    public void mouseUp(Boolean altKey) throws ExecutionException {
         browser.mouseUp(getElementStub(), altKey);
    }

    /**
     * No-argument release, forwarded to the one-argument browser overload.
     */
    public void mouseUp() throws ExecutionException {
         browser.mouseUp(getElementStub());
    }

    /**
     * Hover action; options is forwarded without inspection.
     */
    public void mouseOver(String options) throws ExecutionException {
         browser.mouseOver(getElementStub(), options);
    }

    /**
     * Hover without options, mapped to the browser's one-argument overload.
     */
    public void mouseOver() throws ExecutionException {
         browser.mouseOver(getElementStub());
    }

    /**
     * Takes no value argument: the target state is implied by which browser method is called,
     * check here and uncheck below.
     */
    public void check() throws ExecutionException {
         browser.check(getElementStub());
    }

    /**
     * Counterpart of check, forwarded with only the element stub.
     */
    public void uncheck() throws ExecutionException {
         browser.uncheck(getElementStub());
    }

    /**
     * choose is overloaded on String, Integer, String[] and Integer[] values and Java picks the
     * overload from the static type. Because of that, choose(null) does not compile, as the
     * single-argument overloads match it equally.
     */
    public void choose(String value, Boolean force) throws ExecutionException {
         browser.choose(getElementStub(), value, force);
    }

    /**
     * String value without the force flag; the browser receives two arguments and decides the
     * default itself.
     */
    public void choose(String value) throws ExecutionException {
         browser.choose(getElementStub(), value);
    }

    /**
     * Numeric form: choose(2, true) boxes 2 to Integer and lands here rather than in the String
     * version, so a number and its text spelling reach different browser overloads.
     */
    public void choose(Integer value, Boolean force) throws ExecutionException {
         browser.choose(getElementStub(), value, force);
    }

    /**
     * Integer value without force.
     */
    public void choose(Integer value) throws ExecutionException {
         browser.choose(getElementStub(), value);
    }

    /**
     * Array form sends several values in one browser call; the array is passed along by reference
     * with its length unchanged.
     */
    public void choose(String[] value, Boolean force) throws ExecutionException {
         browser.choose(getElementStub(), value, force);
    }

    /**
     * String array without force.
     */
    public void choose(String[] value) throws ExecutionException {
         browser.choose(getElementStub(), value);
    }

    /**
     * Integer array with the force flag, which is a Boolean object and may be null.
     */
    public void choose(Integer[] value, Boolean force) throws ExecutionException {
         browser.choose(getElementStub(), value, force);
    }

    /**
     * Integer array without force.
     */
    public void choose(Integer[] value) throws ExecutionException {
         browser.choose(getElementStub(), value);
    }

    /**
     * Argument order is getElementStub() first and stub second, so the receiver is the element
     * being dragged and stub is the drop target in the browser call.
     */
    public void dragDrop(ElementStub stub, String options) throws ExecutionException {
         browser.dragDrop(getElementStub(), stub, options);
    }

    /**
     * Same as above without options, using the browser's two-argument overload.
     */
    public void dragDrop(ElementStub stub) throws ExecutionException {
         browser.dragDrop(getElementStub(), stub);
    }

    /**
     * x and y are boxed Integers forwarded without range or null checks; force is an optional
     * third flag with its own overload.
     */
    public void dragDropXY(Integer x, Integer y, Boolean force) throws ExecutionException {
         browser.dragDropXY(getElementStub(), x, y, force);
    }

    /**
     * Coordinates only; force is left to the browser overload.
     */
    public void dragDropXY(Integer x, Integer y) throws ExecutionException {
         browser.dragDropXY(getElementStub(), x, y);
    }

    /**
     * count is forwarded as a boxed Integer; the no-argument overload below lets the browser
     * choose the count.
     */
    public void tap(Integer count) throws ExecutionException {
         browser.tap(getElementStub(), count);
    }

    /**
     * Single-argument tap, with no count sent.
     */
    public void tap() throws ExecutionException {
         browser.tap(getElementStub());
    }

    /**
     * Touch counterpart of tap, forwarded with the optional count.
     */
    public void touch(Integer count) throws ExecutionException {
         browser.touch(getElementStub(), count);
    }

    /**
     * Touch without a count.
     */
    public void touch() throws ExecutionException {
         browser.touch(getElementStub());
    }

    /**
     * Each of the touch phase methods forwards one phase on its own. No state is kept here between
     * touchStart, touchMove and touchEnd, so the order of a gesture is entirely the caller's to
     * keep.
     */
    public void touchStart() throws ExecutionException {
         browser.touchStart(getElementStub());
    }

    /**
     * End phase, sent with only the element stub.
     */
    public void touchEnd() throws ExecutionException {
         browser.touchEnd(getElementStub());
    }

    /**
     * Cancel phase, sent with only the element stub.
     */
    public void touchCancel() throws ExecutionException {
         browser.touchCancel(getElementStub());
    }

    /**
     * Move phase with target coordinates and an optional force flag, all forwarded as boxed
     * values.
     */
    public void touchMove(Integer x, Integer y, Boolean force) throws ExecutionException {
         browser.touchMove(getElementStub(), x, y, force);
    }

    /**
     * Move without force.
     */
    public void touchMove(Integer x, Integer y) throws ExecutionException {
         browser.touchMove(getElementStub(), x, y);
    }

    /**
     * Unlike touchMove, swipe has only this three-argument form, so force must always be supplied,
     * possibly as null.
     */
    public void swipe(Integer x, Integer y, Boolean force) throws ExecutionException {
         browser.swipe(getElementStub(), x, y, force);
    }

    /**
     * force is typed Object rather than Boolean, so any value compiles and is forwarded unchanged;
     * the browser decides how to read it.
     */
    public void setValue(String value, Object force) throws ExecutionException {
         browser.setValue(getElementStub(), value, force);
    }

    /**
     * Value only; the browser overload supplies any default for force.
     */
    public void setValue(String value) throws ExecutionException {
         browser.setValue(getElementStub(), value);
    }

    /**
     * keyDown has text-based and code-based overloads: keyDown("a") selects the String text form,
     * while keyDown(65) boxes 65 to Integer and selects the charCode form.
     */
    public void keyDown(String text, String options) throws ExecutionException {
         browser.keyDown(getElementStub(), text, options);
    }

    /**
     * Text without options.
     */
    public void keyDown(String text) throws ExecutionException {
         browser.keyDown(getElementStub(), text);
    }

    /**
     * charCode plus a key string; the String second argument distinguishes this from the charCode
     * and keyCode overload below.
     */
    public void keyDown(Integer charCode, String key) throws ExecutionException {
         browser.keyDown(getElementStub(), charCode, key);
    }

    /**
     * charCode only.
     */
    public void keyDown(Integer charCode) throws ExecutionException {
         browser.keyDown(getElementStub(), charCode);
    }

    /**
     * Full code form with charCode, keyCode and key, all forwarded in that order.
     */
    public void keyDown(Integer charCode, Integer keyCode, String key) throws ExecutionException {
         browser.keyDown(getElementStub(), charCode, keyCode, key);
    }

    /**
     * charCode and keyCode without the key string; both Integer arguments may be null and are not
     * unboxed here.
     */
    public void keyDown(Integer charCode, Integer keyCode) throws ExecutionException {
         browser.keyDown(getElementStub(), charCode, keyCode);
    }

    /**
     * Release counterpart of keyDown with the same overload set and argument order.
     */
    public void keyUp(String text, String options) throws ExecutionException {
         browser.keyUp(getElementStub(), text, options);
    }

    /**
     * Text only.
     */
    public void keyUp(String text) throws ExecutionException {
         browser.keyUp(getElementStub(), text);
    }

    /**
     * charCode with key string.
     */
    public void keyUp(Integer charCode, String key) throws ExecutionException {
         browser.keyUp(getElementStub(), charCode, key);
    }

    /**
     * charCode only.
     */
    public void keyUp(Integer charCode) throws ExecutionException {
         browser.keyUp(getElementStub(), charCode);
    }

    /**
     * charCode, keyCode and key.
     */
    public void keyUp(Integer charCode, Integer keyCode, String key) throws ExecutionException {
         browser.keyUp(getElementStub(), charCode, keyCode, key);
    }

    /**
     * charCode and keyCode.
     */
    public void keyUp(Integer charCode, Integer keyCode) throws ExecutionException {
         browser.keyUp(getElementStub(), charCode, keyCode);
    }

    /**
     * Press counterpart of keyDown; for a given overload the browser receives the same arguments
     * in the same order.
     */
    public void keyPress(String text, String options) throws ExecutionException {
         browser.keyPress(getElementStub(), text, options);
    }

    /**
     * Text only.
     */
    public void keyPress(String text) throws ExecutionException {
         browser.keyPress(getElementStub(), text);
    }

    /**
     * charCode with key string.
     */
    public void keyPress(Integer charCode, String key) throws ExecutionException {
         browser.keyPress(getElementStub(), charCode, key);
    }

    /**
     * charCode only.
     */
    public void keyPress(Integer charCode) throws ExecutionException {
         browser.keyPress(getElementStub(), charCode);
    }

    /**
     * Array form sends several char codes in one browser call; among keyDown, keyUp and keyPress
     * it exists only for keyPress.
     */
    public void keyPress(Integer[] charCode, String key) throws ExecutionException {
         browser.keyPress(getElementStub(), charCode, key);
    }

    /**
     * Array of char codes without the key string.
     */
    public void keyPress(Integer[] charCode) throws ExecutionException {
         browser.keyPress(getElementStub(), charCode);
    }

    /**
     * Forwards text in one call; splitting it into key events, if any, happens in the browser.
     */
    public void type(String text) throws ExecutionException {
         browser.type(getElementStub(), text);
    }

    /**
     * Same shape as type, routed to the browser's setPassword method.
     */
    public void setPassword(String text) throws ExecutionException {
         browser.setPassword(getElementStub(), text);
    }

    /**
     * Focus-related calls take only the element stub; each maps to a browser method of the same
     * name.
     */
    public void focus() throws ExecutionException {
         browser.focus(getElementStub());
    }

    /**
     * Forwarded as its own browser call, separate from blur below.
     */
    public void removeFocus() throws ExecutionException {
         browser.removeFocus(getElementStub());
    }

    /**
     * Forwarded with the element stub only.
     */
    public void blur() throws ExecutionException {
         browser.blur(getElementStub());
    }

    /**
     * Both indices are boxed Integers passed through without ordering or range checks, so a start
     * greater than the end reaches the browser as given.
     */
    public void selectRange(Integer startIndex, Integer endIndex) throws ExecutionException {
         browser.selectRange(getElementStub(), startIndex, endIndex);
    }

    /**
     * Selection bounded by text rather than indices; both strings are forwarded unchanged.
     */
    public void selectTextRange(String startText, String endText) throws ExecutionException {
         browser.selectTextRange(getElementStub(), startText, endText);
    }

    /**
     * Start text only; the browser overload decides where the selection ends.
     */
    public void selectTextRange(String startText) throws ExecutionException {
         browser.selectTextRange(getElementStub(), startText);
    }

    /**
     * The native variants take an optional propName and, for clickNative only, scrollIntoView and
     * shift flags. Trailing arguments are dropped right to left across the overloads, each
     * reaching a browser overload of matching arity.
     */
    public void clickNative(String propName, Boolean scrollIntoView, Boolean shift) throws ExecutionException {
         browser.clickNative(getElementStub(), propName, scrollIntoView, shift);
    }

    /**
     * Drops shift.
     */
    public void clickNative(String propName, Boolean scrollIntoView) throws ExecutionException {
         browser.clickNative(getElementStub(), propName, scrollIntoView);
    }

    /**
     * Drops both flags, keeping propName.
     */
    public void clickNative(String propName) throws ExecutionException {
         browser.clickNative(getElementStub(), propName);
    }

    /**
     * No arguments beyond the stub.
     */
    public void clickNative() throws ExecutionException {
         browser.clickNative(getElementStub());
    }

    /**
     * Native right-click with an optional propName and no flag arguments.
     */
    public void rightClickNative(String propName) throws ExecutionException {
         browser.rightClickNative(getElementStub(), propName);
    }

    /**
     * Native right-click with only the stub.
     */
    public void rightClickNative() throws ExecutionException {
         browser.rightClickNative(getElementStub());
    }

    /**
     * Native double-click with an optional propName.
     */
    public void doubleClickNative(String propName) throws ExecutionException {
         browser.doubleClickNative(getElementStub(), propName);
    }

    /**
     * Native double-click with only the stub.
     */
    public void doubleClickNative() throws ExecutionException {
         browser.doubleClickNative(getElementStub());
    }

    /**
     * Native hover with an optional propName.
     */
    public void mouseOverNative(String propName) throws ExecutionException {
         browser.mouseOverNative(getElementStub(), propName);
    }

    /**
     * Native hover with only the stub.
     */
    public void mouseOverNative() throws ExecutionException {
         browser.mouseOverNative(getElementStub());
    }

    /**
     * Receiver first, stub second, matching the argument order of dragDrop.
     */
    public void dragDropNative(ElementStub stub) throws ExecutionException {
         browser.dragDropNative(getElementStub(), stub);
    }

    /**
     * fileinput and value are forwarded as Strings without checks; whether the browser reads
     * fileinput as a path is up to BrowserAutoGen.
     */
    public void setFile(String fileinput, String value) throws ExecutionException {
         browser.setFile(getElementStub(), fileinput, value);
    }

    /**
     * Single-argument variant without value.
     */
    public void setFile(String fileinput) throws ExecutionException {
         browser.setFile(getElementStub(), fileinput);
    }

    /**
     * setFile2 has String and String[] forms of fileinput, each with four arities that drop
     * validate, force and value in turn. A bare null first argument is ambiguous between the
     * String and String[] overloads and does not compile.
     */
    public void setFile2(String fileinput, String value, Boolean force, Boolean validate) throws ExecutionException {
         browser.setFile2(getElementStub(), fileinput, value, force, validate);
    }

    /**
     * Drops validate.
     */
    public void setFile2(String fileinput, String value, Boolean force) throws ExecutionException {
         browser.setFile2(getElementStub(), fileinput, value, force);
    }

    /**
     * Drops force and validate.
     */
    public void setFile2(String fileinput, String value) throws ExecutionException {
         browser.setFile2(getElementStub(), fileinput, value);
    }

    /**
     * fileinput only.
     */
    public void setFile2(String fileinput) throws ExecutionException {
         browser.setFile2(getElementStub(), fileinput);
    }

    /**
     * Array form sends several fileinput entries in one browser call, with the same optional
     * trailing arguments as the String form.
     */
    public void setFile2(String[] fileinput, String value, Boolean force, Boolean validate) throws ExecutionException {
         browser.setFile2(getElementStub(), fileinput, value, force, validate);
    }

    /**
     * Array form without validate.
     */
    public void setFile2(String[] fileinput, String value, Boolean force) throws ExecutionException {
         browser.setFile2(getElementStub(), fileinput, value, force);
    }

    /**
     * Array form with value only.
     */
    public void setFile2(String[] fileinput, String value) throws ExecutionException {
         browser.setFile2(getElementStub(), fileinput, value);
    }

    /**
     * Array form with no optional arguments.
     */
    public void setFile2(String[] fileinput) throws ExecutionException {
         browser.setFile2(getElementStub(), fileinput);
    }

    /**
     * Assertions run in the browser instead of returning a value: the string has the shape
     * _assertTrue(_areHorizontallyAligned(S, elms, props, leftPadding, rightPadding), message),
     * each piece produced by browser.quoted, with S being browser.quoted(this). Nothing here
     * inspects the outcome of libEval.
     */
    public void assertAreHorizontallyAligned(ElementStub elms, String props, Integer[] leftPadding, Integer[] rightPadding, String message) throws ExecutionException {
          browser.libEval("_assertTrue(" + "_areHorizontallyAligned(" + browser.quoted(this) + ", " + browser.quoted(elms) + ", " + browser.quoted(props) + ", " + browser.quoted(leftPadding) + ", " + browser.quoted(rightPadding) + ")" +  ", " + browser.quoted(message) + ")");
    }

    /**
     * Without message, the closing parenthesis of _assertTrue follows the inner call directly,
     * giving _assertTrue(_areHorizontallyAligned(...)) with one argument.
     */
    public void assertAreHorizontallyAligned(ElementStub elms, String props, Integer[] leftPadding, Integer[] rightPadding) throws ExecutionException {
          browser.libEval("_assertTrue(" + "_areHorizontallyAligned(" + browser.quoted(this) + ", " + browser.quoted(elms) + ", " + browser.quoted(props) + ", " + browser.quoted(leftPadding) + ", " + browser.quoted(rightPadding) + ")" +  ")");
    }

    /**
     * Negated form wraps the same inner call in _assertFalse; apart from that name the script
     * equals the positive version for the same arguments.
     */
    public void assertNotAreHorizontallyAligned(ElementStub elms, String props, Integer[] leftPadding, Integer[] rightPadding, String message) throws ExecutionException {
          browser.libEval("_assertFalse(" + "_areHorizontallyAligned(" + browser.quoted(this) + ", " + browser.quoted(elms) + ", " + browser.quoted(props) + ", " + browser.quoted(leftPadding) + ", " + browser.quoted(rightPadding) + ")" +  ", " + browser.quoted(message) + ")");
    }

    /**
     * Negated form without message.
     */
    public void assertNotAreHorizontallyAligned(ElementStub elms, String props, Integer[] leftPadding, Integer[] rightPadding) throws ExecutionException {
          browser.libEval("_assertFalse(" + "_areHorizontallyAligned(" + browser.quoted(this) + ", " + browser.quoted(elms) + ", " + browser.quoted(props) + ", " + browser.quoted(leftPadding) + ", " + browser.quoted(rightPadding) + ")" +  ")");
    }

    /**
     * Integer rightPadding overload: the script has the same layout as the Integer[] version, and
     * only the browser.quoted overload chosen for rightPadding differs, fixed at compile time by
     * the static type.
     */
    public void assertAreHorizontallyAligned(ElementStub elms, String props, Integer[] leftPadding, Integer rightPadding, String message) throws ExecutionException {
          browser.libEval("_assertTrue(" + "_areHorizontallyAligned(" + browser.quoted(this) + ", " + browser.quoted(elms) + ", " + browser.quoted(props) + ", " + browser.quoted(leftPadding) + ", " + browser.quoted(rightPadding) + ")" +  ", " + browser.quoted(message) + ")");
    }

    /**
     * Integer rightPadding without message.
     */
    public void assertAreHorizontallyAligned(ElementStub elms, String props, Integer[] leftPadding, Integer rightPadding) throws ExecutionException {
          browser.libEval("_assertTrue(" + "_areHorizontallyAligned(" + browser.quoted(this) + ", " + browser.quoted(elms) + ", " + browser.quoted(props) + ", " + browser.quoted(leftPadding) + ", " + browser.quoted(rightPadding) + ")" +  ")");
    }

    /**
     * Negated Integer rightPadding form with message.
     */
    public void assertNotAreHorizontallyAligned(ElementStub elms, String props, Integer[] leftPadding, Integer rightPadding, String message) throws ExecutionException {
          browser.libEval("_assertFalse(" + "_areHorizontallyAligned(" + browser.quoted(this) + ", " + browser.quoted(elms) + ", " + browser.quoted(props) + ", " + browser.quoted(leftPadding) + ", " + browser.quoted(rightPadding) + ")" +  ", " + browser.quoted(message) + ")");
    }

    /**
     * Negated Integer rightPadding form without message.
     */
    public void assertNotAreHorizontallyAligned(ElementStub elms, String props, Integer[] leftPadding, Integer rightPadding) throws ExecutionException {
          browser.libEval("_assertFalse(" + "_areHorizontallyAligned(" + browser.quoted(this) + ", " + browser.quoted(elms) + ", " + browser.quoted(props) + ", " + browser.quoted(leftPadding) + ", " + browser.quoted(rightPadding) + ")" +  ")");
    }

    /**
     * Shorter forms leave trailing arguments out of the script instead of sending null, so this
     * call produces _areHorizontallyAligned(S, elms, props, leftPadding) with four inner arguments
     * rather than five. No message overload exists at this arity.
     */
    public void assertAreHorizontallyAligned(ElementStub elms, String props, Integer[] leftPadding) throws ExecutionException {
          browser.libEval("_assertTrue(" + "_areHorizontallyAligned(" + browser.quoted(this) + ", " + browser.quoted(elms) + ", " + browser.quoted(props) + ", " + browser.quoted(leftPadding) +  ")" +  ")");
    }

    /**
     * Negated three-argument form; also without a message overload.
     */
    public void assertNotAreHorizontallyAligned(ElementStub elms, String props, Integer[] leftPadding) throws ExecutionException {
          browser.libEval("_assertFalse(" + "_areHorizontallyAligned(" + browser.quoted(this) + ", " + browser.quoted(elms) + ", " + browser.quoted(props) + ", " + browser.quoted(leftPadding) +  ")" +  ")");
    }

    /**
     * Scalar leftPadding with an array rightPadding; the text layout matches the other
     * five-argument forms.
     */
    public void assertAreHorizontallyAligned(ElementStub elms, String props, Integer leftPadding, Integer[] rightPadding, String message) throws ExecutionException {
          browser.libEval("_assertTrue(" + "_areHorizontallyAligned(" + browser.quoted(this) + ", " + browser.quoted(elms) + ", " + browser.quoted(props) + ", " + browser.quoted(leftPadding) + ", " + browser.quoted(rightPadding) +  ")" +  ", " + browser.quoted(message) + ")");
    }

    /**
     * Same without message.
     */
    public void assertAreHorizontallyAligned(ElementStub elms, String props, Integer leftPadding, Integer[] rightPadding) throws ExecutionException {
          browser.libEval("_assertTrue(" + "_areHorizontallyAligned(" + browser.quoted(this) + ", " + browser.quoted(elms) + ", " + browser.quoted(props) + ", " + browser.quoted(leftPadding) + ", " + browser.quoted(rightPadding) +  ")" +  ")");
    }

    /**
     * Negated scalar-left, array-right form with message.
     */
    public void assertNotAreHorizontallyAligned(ElementStub elms, String props, Integer leftPadding, Integer[] rightPadding, String message) throws ExecutionException {
          browser.libEval("_assertFalse(" + "_areHorizontallyAligned(" + browser.quoted(this) + ", " + browser.quoted(elms) + ", " + browser.quoted(props) + ", " + browser.quoted(leftPadding) + ", " + browser.quoted(rightPadding) +  ")" +  ", " + browser.quoted(message) + ")");
    }

    /**
     * Negated scalar-left, array-right form without message.
     */
    public void assertNotAreHorizontallyAligned(ElementStub elms, String props, Integer leftPadding, Integer[] rightPadding) throws ExecutionException {
          browser.libEval("_assertFalse(" + "_areHorizontallyAligned(" + browser.quoted(this) + ", " + browser.quoted(elms) + ", " + browser.quoted(props) + ", " + browser.quoted(leftPadding) + ", " + browser.quoted(rightPadding) +  ")" +  ")");
    }

    /**
     * Both paddings scalar.
     */
    public void assertAreHorizontallyAligned(ElementStub elms, String props, Integer leftPadding, Integer rightPadding, String message) throws ExecutionException {
          browser.libEval("_assertTrue(" + "_areHorizontallyAligned(" + browser.quoted(this) + ", " + browser.quoted(elms) + ", " + browser.quoted(props) + ", " + browser.quoted(leftPadding) + ", " + browser.quoted(rightPadding) +  ")" +  ", " + browser.quoted(message) + ")");
    }

    /**
     * Both paddings scalar, no message.
     */
    public void assertAreHorizontallyAligned(ElementStub elms, String props, Integer leftPadding, Integer rightPadding) throws ExecutionException {
          browser.libEval("_assertTrue(" + "_areHorizontallyAligned(" + browser.quoted(this) + ", " + browser.quoted(elms) + ", " + browser.quoted(props) + ", " + browser.quoted(leftPadding) + ", " + browser.quoted(rightPadding) +  ")" +  ")");
    }

    /**
     * Negated, both scalar, with message.
     */
    public void assertNotAreHorizontallyAligned(ElementStub elms, String props, Integer leftPadding, Integer rightPadding, String message) throws ExecutionException {
          browser.libEval("_assertFalse(" + "_areHorizontallyAligned(" + browser.quoted(this) + ", " + browser.quoted(elms) + ", " + browser.quoted(props) + ", " + browser.quoted(leftPadding) + ", " + browser.quoted(rightPadding) +  ")" +  ", " + browser.quoted(message) + ")");
    }

    /**
     * Negated, both scalar, without message.
     */
    public void assertNotAreHorizontallyAligned(ElementStub elms, String props, Integer leftPadding, Integer rightPadding) throws ExecutionException {
          browser.libEval("_assertFalse(" + "_areHorizontallyAligned(" + browser.quoted(this) + ", " + browser.quoted(elms) + ", " + browser.quoted(props) + ", " + browser.quoted(leftPadding) + ", " + browser.quoted(rightPadding) +  ")" +  ")");
    }

    /**
     * A bare null for leftPadding is ambiguous between this Integer overload and the Integer[] one
     * and does not compile; casting the null picks one.
     */
    public void assertAreHorizontallyAligned(ElementStub elms, String props, Integer leftPadding) throws ExecutionException {
          browser.libEval("_assertTrue(" + "_areHorizontallyAligned(" + browser.quoted(this) + ", " + browser.quoted(elms) + ", " + browser.quoted(props) + ", " + browser.quoted(leftPadding) +  ")" +  ")");
    }

    /**
     * Negated scalar-left three-argument form.
     */
    public void assertNotAreHorizontallyAligned(ElementStub elms, String props, Integer leftPadding) throws ExecutionException {
          browser.libEval("_assertFalse(" + "_areHorizontallyAligned(" + browser.quoted(this) + ", " + browser.quoted(elms) + ", " + browser.quoted(props) + ", " + browser.quoted(leftPadding) +  ")" +  ")");
    }

    /**
     * Sends only S, elms and props to the inner call.
     */
    public void assertAreHorizontallyAligned(ElementStub elms, String props) throws ExecutionException {
          browser.libEval("_assertTrue(" + "_areHorizontallyAligned(" + browser.quoted(this) + ", " + browser.quoted(elms) + ", " + browser.quoted(props) +  ")" +  ")");
    }

    /**
     * Negated props-only form.
     */
    public void assertNotAreHorizontallyAligned(ElementStub elms, String props) throws ExecutionException {
          browser.libEval("_assertFalse(" + "_areHorizontallyAligned(" + browser.quoted(this) + ", " + browser.quoted(elms) + ", " + browser.quoted(props) +  ")" +  ")");
    }

    /**
     * Minimal form: the inner call is _areHorizontallyAligned(S, elms) with no props or paddings.
     */
    public void assertAreHorizontallyAligned(ElementStub elms) throws ExecutionException {
          browser.libEval("_assertTrue(" + "_areHorizontallyAligned(" + browser.quoted(this) + ", " + browser.quoted(elms) +  ")" +  ")");
    }

    /**
     * Negated minimal form.
     */
    public void assertNotAreHorizontallyAligned(ElementStub elms) throws ExecutionException {
          browser.libEval("_assertFalse(" + "_areHorizontallyAligned(" + browser.quoted(this) + ", " + browser.quoted(elms) +  ")" +  ")");
    }

    /**
     * Vertical counterpart of the horizontal family with topPadding and bottomPadding in place of
     * left and right; script layout, message placement and overload set match the horizontal
     * methods one for one.
     */
    public void assertAreVerticallyAligned(ElementStub elms, String props, Integer[] topPadding, Integer[] bottomPadding, String message) throws ExecutionException {
          browser.libEval("_assertTrue(" + "_areVerticallyAligned(" + browser.quoted(this) + ", " + browser.quoted(elms) + ", " + browser.quoted(props) + ", " + browser.quoted(topPadding) + ", " + browser.quoted(bottomPadding) + ")" +  ", " + browser.quoted(message) + ")");
    }

    /**
     * Same without message.
     */
    public void assertAreVerticallyAligned(ElementStub elms, String props, Integer[] topPadding, Integer[] bottomPadding) throws ExecutionException {
          browser.libEval("_assertTrue(" + "_areVerticallyAligned(" + browser.quoted(this) + ", " + browser.quoted(elms) + ", " + browser.quoted(props) + ", " + browser.quoted(topPadding) + ", " + browser.quoted(bottomPadding) + ")" +  ")");
    }

    /**
     * Negated with _assertFalse and a message.
     */
    public void assertNotAreVerticallyAligned(ElementStub elms, String props, Integer[] topPadding, Integer[] bottomPadding, String message) throws ExecutionException {
          browser.libEval("_assertFalse(" + "_areVerticallyAligned(" + browser.quoted(this) + ", " + browser.quoted(elms) + ", " + browser.quoted(props) + ", " + browser.quoted(topPadding) + ", " + browser.quoted(bottomPadding) + ")" +  ", " + browser.quoted(message) + ")");
    }

    /**
     * Negated without message.
     */
    public void assertNotAreVerticallyAligned(ElementStub elms, String props, Integer[] topPadding, Integer[] bottomPadding) throws ExecutionException {
          browser.libEval("_assertFalse(" + "_areVerticallyAligned(" + browser.quoted(this) + ", " + browser.quoted(elms) + ", " + browser.quoted(props) + ", " + browser.quoted(topPadding) + ", " + browser.quoted(bottomPadding) + ")" +  ")");
    }

    /**
     * Scalar bottomPadding; only the quoted overload for it changes.
     */
    public void assertAreVerticallyAligned(ElementStub elms, String props, Integer[] topPadding, Integer bottomPadding, String message) throws ExecutionException {
          browser.libEval("_assertTrue(" + "_areVerticallyAligned(" + browser.quoted(this) + ", " + browser.quoted(elms) + ", " + browser.quoted(props) + ", " + browser.quoted(topPadding) + ", " + browser.quoted(bottomPadding) + ")" +  ", " + browser.quoted(message) + ")");
    }

    /**
     * Scalar bottomPadding, no message.
     */
    public void assertAreVerticallyAligned(ElementStub elms, String props, Integer[] topPadding, Integer bottomPadding) throws ExecutionException {
          browser.libEval("_assertTrue(" + "_areVerticallyAligned(" + browser.quoted(this) + ", " + browser.quoted(elms) + ", " + browser.quoted(props) + ", " + browser.quoted(topPadding) + ", " + browser.quoted(bottomPadding) + ")" +  ")");
    }

    /**
     * Negated scalar bottomPadding with message.
     */
    public void assertNotAreVerticallyAligned(ElementStub elms, String props, Integer[] topPadding, Integer bottomPadding, String message) throws ExecutionException {
          browser.libEval("_assertFalse(" + "_areVerticallyAligned(" + browser.quoted(this) + ", " + browser.quoted(elms) + ", " + browser.quoted(props) + ", " + browser.quoted(topPadding) + ", " + browser.quoted(bottomPadding) + ")" +  ", " + browser.quoted(message) + ")");
    }

    /**
     * Negated scalar bottomPadding without message.
     */
    public void assertNotAreVerticallyAligned(ElementStub elms, String props, Integer[] topPadding, Integer bottomPadding) throws ExecutionException {
          browser.libEval("_assertFalse(" + "_areVerticallyAligned(" + browser.quoted(this) + ", " + browser.quoted(elms) + ", " + browser.quoted(props) + ", " + browser.quoted(topPadding) + ", " + browser.quoted(bottomPadding) + ")" +  ")");
    }

    /**
     * topPadding only, sent as the fourth inner argument; no message overload at this arity.
     */
    public void assertAreVerticallyAligned(ElementStub elms, String props, Integer[] topPadding) throws ExecutionException {
          browser.libEval("_assertTrue(" + "_areVerticallyAligned(" + browser.quoted(this) + ", " + browser.quoted(elms) + ", " + browser.quoted(props) + ", " + browser.quoted(topPadding) +  ")" +  ")");
    }

    /**
     * Negated topPadding-only form.
     */
    public void assertNotAreVerticallyAligned(ElementStub elms, String props, Integer[] topPadding) throws ExecutionException {
          browser.libEval("_assertFalse(" + "_areVerticallyAligned(" + browser.quoted(this) + ", " + browser.quoted(elms) + ", " + browser.quoted(props) + ", " + browser.quoted(topPadding) +  ")" +  ")");
    }

    /**
     * Scalar topPadding with array bottomPadding.
     */
    public void assertAreVerticallyAligned(ElementStub elms, String props, Integer topPadding, Integer[] bottomPadding, String message) throws ExecutionException {
          browser.libEval("_assertTrue(" + "_areVerticallyAligned(" + browser.quoted(this) + ", " + browser.quoted(elms) + ", " + browser.quoted(props) + ", " + browser.quoted(topPadding) + ", " + browser.quoted(bottomPadding) +  ")" +  ", " + browser.quoted(message) + ")");
    }

    /**
     * Same without message.
     */
    public void assertAreVerticallyAligned(ElementStub elms, String props, Integer topPadding, Integer[] bottomPadding) throws ExecutionException {
          browser.libEval("_assertTrue(" + "_areVerticallyAligned(" + browser.quoted(this) + ", " + browser.quoted(elms) + ", " + browser.quoted(props) + ", " + browser.quoted(topPadding) + ", " + browser.quoted(bottomPadding) +  ")" +  ")");
    }

    /**
     * Negated with message.
     */
    public void assertNotAreVerticallyAligned(ElementStub elms, String props, Integer topPadding, Integer[] bottomPadding, String message) throws ExecutionException {
          browser.libEval("_assertFalse(" + "_areVerticallyAligned(" + browser.quoted(this) + ", " + browser.quoted(elms) + ", " + browser.quoted(props) + ", " + browser.quoted(topPadding) + ", " + browser.quoted(bottomPadding) +  ")" +  ", " + browser.quoted(message) + ")");
    }

    /**
     * Negated without message.
     */
    public void assertNotAreVerticallyAligned(ElementStub elms, String props, Integer topPadding, Integer[] bottomPadding) throws ExecutionException {
          browser.libEval("_assertFalse(" + "_areVerticallyAligned(" + browser.quoted(this) + ", " + browser.quoted(elms) + ", " + browser.quoted(props) + ", " + browser.quoted(topPadding) + ", " + browser.quoted(bottomPadding) +  ")" +  ")");
    }

    /**
     * Both paddings scalar.
     */
    public void assertAreVerticallyAligned(ElementStub elms, String props, Integer topPadding, Integer bottomPadding, String message) throws ExecutionException {
          browser.libEval("_assertTrue(" + "_areVerticallyAligned(" + browser.quoted(this) + ", " + browser.quoted(elms) + ", " + browser.quoted(props) + ", " + browser.quoted(topPadding) + ", " + browser.quoted(bottomPadding) +  ")" +  ", " + browser.quoted(message) + ")");
    }

    /**
     * Both scalar, no message.
     */
    public void assertAreVerticallyAligned(ElementStub elms, String props, Integer topPadding, Integer bottomPadding) throws ExecutionException {
          browser.libEval("_assertTrue(" + "_areVerticallyAligned(" + browser.quoted(this) + ", " + browser.quoted(elms) + ", " + browser.quoted(props) + ", " + browser.quoted(topPadding) + ", " + browser.quoted(bottomPadding) +  ")" +  ")");
    }

    /**
     * Negated, both scalar, with message.
     */
    public void assertNotAreVerticallyAligned(ElementStub elms, String props, Integer topPadding, Integer bottomPadding, String message) throws ExecutionException {
          browser.libEval("_assertFalse(" + "_areVerticallyAligned(" + browser.quoted(this) + ", " + browser.quoted(elms) + ", " + browser.quoted(props) + ", " + browser.quoted(topPadding) + ", " + browser.quoted(bottomPadding) +  ")" +  ", " + browser.quoted(message) + ")");
    }

    /**
     * Negated, both scalar, without message.
     */
    public void assertNotAreVerticallyAligned(ElementStub elms, String props, Integer topPadding, Integer bottomPadding) throws ExecutionException {
          browser.libEval("_assertFalse(" + "_areVerticallyAligned(" + browser.quoted(this) + ", " + browser.quoted(elms) + ", " + browser.quoted(props) + ", " + browser.quoted(topPadding) + ", " + browser.quoted(bottomPadding) +  ")" +  ")");
    }

    /**
     * Scalar topPadding only; a bare null here is ambiguous with the Integer[] overload.
     */
    public void assertAreVerticallyAligned(ElementStub elms, String props, Integer topPadding) throws ExecutionException {
          browser.libEval("_assertTrue(" + "_areVerticallyAligned(" + browser.quoted(this) + ", " + browser.quoted(elms) + ", " + browser.quoted(props) + ", " + browser.quoted(topPadding) +  ")" +  ")");
    }

    /**
     * Negated scalar topPadding form.
     */
    public void assertNotAreVerticallyAligned(ElementStub elms, String props, Integer topPadding) throws ExecutionException {
          browser.libEval("_assertFalse(" + "_areVerticallyAligned(" + browser.quoted(this) + ", " + browser.quoted(elms) + ", " + browser.quoted(props) + ", " + browser.quoted(topPadding) +  ")" +  ")");
    }

    /**
     * props only.
     */
    public void assertAreVerticallyAligned(ElementStub elms, String props) throws ExecutionException {
          browser.libEval("_assertTrue(" + "_areVerticallyAligned(" + browser.quoted(this) + ", " + browser.quoted(elms) + ", " + browser.quoted(props) +  ")" +  ")");
    }

    /**
     * Negated props-only form.
     */
    public void assertNotAreVerticallyAligned(ElementStub elms, String props) throws ExecutionException {
          browser.libEval("_assertFalse(" + "_areVerticallyAligned(" + browser.quoted(this) + ", " + browser.quoted(elms) + ", " + browser.quoted(props) +  ")" +  ")");
    }

    /**
     * Minimal vertical form with S and elms.
     */
    public void assertAreVerticallyAligned(ElementStub elms) throws ExecutionException {
          browser.libEval("_assertTrue(" + "_areVerticallyAligned(" + browser.quoted(this) + ", " + browser.quoted(elms) +  ")" +  ")");
    }

    /**
     * Negated minimal vertical form.
     */
    public void assertNotAreVerticallyAligned(ElementStub elms) throws ExecutionException {
          browser.libEval("_assertFalse(" + "_areVerticallyAligned(" + browser.quoted(this) + ", " + browser.quoted(elms) +  ")" +  ")");
    }

    /**
     * Builds _assertTrue(_isCentered(S, elms, tolerance), message): tolerance is the third
     * argument of the inner call and message is the second argument of _assertTrue.
     */
    public void assertCentered(ElementStub elms, String tolerance, String message) throws ExecutionException {
          browser.libEval("_assertTrue(" + "_isCentered(" + browser.quoted(this) + ", " + browser.quoted(elms) + ", " + browser.quoted(tolerance) +  ")" +  ", " + browser.quoted(message) + ")");
    }

    /**
     * Same inner call without the message argument.
     */
    public void assertCentered(ElementStub elms, String tolerance) throws ExecutionException {
          browser.libEval("_assertTrue(" + "_isCentered(" + browser.quoted(this) + ", " + browser.quoted(elms) + ", " + browser.quoted(tolerance) +  ")" +  ")");
    }

    /**
     * Negated centred check with message.
     */
    public void assertNotCentered(ElementStub elms, String tolerance, String message) throws ExecutionException {
          browser.libEval("_assertFalse(" + "_isCentered(" + browser.quoted(this) + ", " + browser.quoted(elms) + ", " + browser.quoted(tolerance) +  ")" +  ", " + browser.quoted(message) + ")");
    }

    /**
     * Negated centred check without message.
     */
    public void assertNotCentered(ElementStub elms, String tolerance) throws ExecutionException {
          browser.libEval("_assertFalse(" + "_isCentered(" + browser.quoted(this) + ", " + browser.quoted(elms) + ", " + browser.quoted(tolerance) +  ")" +  ")");
    }

    /**
     * Builds _assertTrue(_isVisiblyInside(S, elms), tolerance): the inner call closes after elms
     * and tolerance becomes the second argument of _assertTrue.
     */
    public void assertVisiblyInside(ElementStub elms, String tolerance) throws ExecutionException {
          browser.libEval("_assertTrue(" + "_isVisiblyInside(" + browser.quoted(this) + ", " + browser.quoted(elms) +  ")" +  ", " + browser.quoted(tolerance) + ")");
    }

    /**
     * Inner call with S and elms only, no second argument to _assertTrue.
     */
    public void assertVisiblyInside(ElementStub elms) throws ExecutionException {
          browser.libEval("_assertTrue(" + "_isVisiblyInside(" + browser.quoted(this) + ", " + browser.quoted(elms) +  ")" +  ")");
    }

    /**
     * Negated form, with tolerance placed as the second argument of _assertFalse.
     */
    public void assertNotVisiblyInside(ElementStub elms, String tolerance) throws ExecutionException {
          browser.libEval("_assertFalse(" + "_isVisiblyInside(" + browser.quoted(this) + ", " + browser.quoted(elms) +  ")" +  ", " + browser.quoted(tolerance) + ")");
    }

    /**
     * Negated form without tolerance.
     */
    public void assertNotVisiblyInside(ElementStub elms) throws ExecutionException {
          browser.libEval("_assertFalse(" + "_isVisiblyInside(" + browser.quoted(this) + ", " + browser.quoted(elms) +  ")" +  ")");
    }

    /**
     * Outside counterpart with the same layout, _assertTrue(_isVisiblyOutside(S, elms),
     * tolerance).
     */
    public void assertVisiblyOutside(ElementStub elms, String tolerance) throws ExecutionException {
          browser.libEval("_assertTrue(" + "_isVisiblyOutside(" + browser.quoted(this) + ", " + browser.quoted(elms) +  ")" +  ", " + browser.quoted(tolerance) + ")");
    }

    /**
     * Without tolerance.
     */
    public void assertVisiblyOutside(ElementStub elms) throws ExecutionException {
          browser.libEval("_assertTrue(" + "_isVisiblyOutside(" + browser.quoted(this) + ", " + browser.quoted(elms) +  ")" +  ")");
    }

    /**
     * Negated with tolerance.
     */
    public void assertNotVisiblyOutside(ElementStub elms, String tolerance) throws ExecutionException {
          browser.libEval("_assertFalse(" + "_isVisiblyOutside(" + browser.quoted(this) + ", " + browser.quoted(elms) +  ")" +  ", " + browser.quoted(tolerance) + ")");
    }

    /**
     * Negated without tolerance.
     */
    public void assertNotVisiblyOutside(ElementStub elms) throws ExecutionException {
          browser.libEval("_assertFalse(" + "_isVisiblyOutside(" + browser.quoted(this) + ", " + browser.quoted(elms) +  ")" +  ")");
    }

    /**
     * Each of the four edge arguments can be an Integer or an Integer[], and there is an overload
     * for every combination; Java picks it from the static types while the script keeps one shape,
     * _isVisiblyOn(S, element, left, top, right, bottom) inside _assertTrue, with tolerance as the
     * optional second argument of _assertTrue.
     */
    public void assertVisiblyOn(ElementStub element, Integer[] leftHeight, Integer[] topWidth, Integer[] rightHeight, Integer[] bottomWidth, String tolerance) throws ExecutionException {
          browser.libEval("_assertTrue(" + "_isVisiblyOn(" + browser.quoted(this) + ", " + browser.quoted(element) + ", " + browser.quoted(leftHeight) + ", " + browser.quoted(topWidth) + ", " + browser.quoted(rightHeight) + ", " + browser.quoted(bottomWidth) +  ")" +  ", " + browser.quoted(tolerance) + ")");
    }

    /**
     * All-array edges without tolerance.
     */
    public void assertVisiblyOn(ElementStub element, Integer[] leftHeight, Integer[] topWidth, Integer[] rightHeight, Integer[] bottomWidth) throws ExecutionException {
          browser.libEval("_assertTrue(" + "_isVisiblyOn(" + browser.quoted(this) + ", " + browser.quoted(element) + ", " + browser.quoted(leftHeight) + ", " + browser.quoted(topWidth) + ", " + browser.quoted(rightHeight) + ", " + browser.quoted(bottomWidth) +  ")" +  ")");
    }

    /**
     * Negated all-array form with tolerance.
     */
    public void assertNotVisiblyOn(ElementStub element, Integer[] leftHeight, Integer[] topWidth, Integer[] rightHeight, Integer[] bottomWidth, String tolerance) throws ExecutionException {
          browser.libEval("_assertFalse(" + "_isVisiblyOn(" + browser.quoted(this) + ", " + browser.quoted(element) + ", " + browser.quoted(leftHeight) + ", " + browser.quoted(topWidth) + ", " + browser.quoted(rightHeight) + ", " + browser.quoted(bottomWidth) +  ")" +  ", " + browser.quoted(tolerance) + ")");
    }

    /**
     * Negated all-array form without tolerance.
     */
    public void assertNotVisiblyOn(ElementStub element, Integer[] leftHeight, Integer[] topWidth, Integer[] rightHeight, Integer[] bottomWidth) throws ExecutionException {
          browser.libEval("_assertFalse(" + "_isVisiblyOn(" + browser.quoted(this) + ", " + browser.quoted(element) + ", " + browser.quoted(leftHeight) + ", " + browser.quoted(topWidth) + ", " + browser.quoted(rightHeight) + ", " + browser.quoted(bottomWidth) +  ")" +  ")");
    }

    /**
     * Scalar bottom; only the quoted form of the last edge changes.
     */
    public void assertVisiblyOn(ElementStub element, Integer[] leftHeight, Integer[] topWidth, Integer[] rightHeight, Integer bottom, String tolerance) throws ExecutionException {
          browser.libEval("_assertTrue(" + "_isVisiblyOn(" + browser.quoted(this) + ", " + browser.quoted(element) + ", " + browser.quoted(leftHeight) + ", " + browser.quoted(topWidth) + ", " + browser.quoted(rightHeight) + ", " + browser.quoted(bottom) +  ")" +  ", " + browser.quoted(tolerance) + ")");
    }

    /**
     * Scalar bottom without tolerance.
     */
    public void assertVisiblyOn(ElementStub element, Integer[] leftHeight, Integer[] topWidth, Integer[] rightHeight, Integer bottom) throws ExecutionException {
          browser.libEval("_assertTrue(" + "_isVisiblyOn(" + browser.quoted(this) + ", " + browser.quoted(element) + ", " + browser.quoted(leftHeight) + ", " + browser.quoted(topWidth) + ", " + browser.quoted(rightHeight) + ", " + browser.quoted(bottom) +  ")" +  ")");
    }

    /**
     * Negated scalar bottom with tolerance.
     */
    public void assertNotVisiblyOn(ElementStub element, Integer[] leftHeight, Integer[] topWidth, Integer[] rightHeight, Integer bottom, String tolerance) throws ExecutionException {
          browser.libEval("_assertFalse(" + "_isVisiblyOn(" + browser.quoted(this) + ", " + browser.quoted(element) + ", " + browser.quoted(leftHeight) + ", " + browser.quoted(topWidth) + ", " + browser.quoted(rightHeight) + ", " + browser.quoted(bottom) +  ")" +  ", " + browser.quoted(tolerance) + ")");
    }

    /**
     * Negated scalar bottom without tolerance.
     */
    public void assertNotVisiblyOn(ElementStub element, Integer[] leftHeight, Integer[] topWidth, Integer[] rightHeight, Integer bottom) throws ExecutionException {
          browser.libEval("_assertFalse(" + "_isVisiblyOn(" + browser.quoted(this) + ", " + browser.quoted(element) + ", " + browser.quoted(leftHeight) + ", " + browser.quoted(topWidth) + ", " + browser.quoted(rightHeight) + ", " + browser.quoted(bottom) +  ")" +  ")");
    }

    /**
     * Three-edge forms end the inner call after the right edge and have no tolerance variant.
     */
    public void assertVisiblyOn(ElementStub element, Integer[] leftHeight, Integer[] topWidth, Integer[] rightHeight) throws ExecutionException {
          browser.libEval("_assertTrue(" + "_isVisiblyOn(" + browser.quoted(this) + ", " + browser.quoted(element) + ", " + browser.quoted(leftHeight) + ", " + browser.quoted(topWidth) + ", " + browser.quoted(rightHeight) +  ")" +  ")");
    }

    /**
     * Negated three-edge array form.
     */
    public void assertNotVisiblyOn(ElementStub element, Integer[] leftHeight, Integer[] topWidth, Integer[] rightHeight) throws ExecutionException {
          browser.libEval("_assertFalse(" + "_isVisiblyOn(" + browser.quoted(this) + ", " + browser.quoted(element) + ", " + browser.quoted(leftHeight) + ", " + browser.quoted(topWidth) + ", " + browser.quoted(rightHeight) +  ")" +  ")");
    }

    /**
     * Scalar right edge between array edges.
     */
    public void assertVisiblyOn(ElementStub element, Integer[] leftHeight, Integer[] topWidth, Integer right, Integer[] bottomWidth, String tolerance) throws ExecutionException {
          browser.libEval("_assertTrue(" + "_isVisiblyOn(" + browser.quoted(this) + ", " + browser.quoted(element) + ", " + browser.quoted(leftHeight) + ", " + browser.quoted(topWidth) + ", " + browser.quoted(right) + ", " + browser.quoted(bottomWidth) +  ")" +  ", " + browser.quoted(tolerance) + ")");
    }

    /**
     * Scalar right without tolerance.
     */
    public void assertVisiblyOn(ElementStub element, Integer[] leftHeight, Integer[] topWidth, Integer right, Integer[] bottomWidth) throws ExecutionException {
          browser.libEval("_assertTrue(" + "_isVisiblyOn(" + browser.quoted(this) + ", " + browser.quoted(element) + ", " + browser.quoted(leftHeight) + ", " + browser.quoted(topWidth) + ", " + browser.quoted(right) + ", " + browser.quoted(bottomWidth) +  ")" +  ")");
    }

    /**
     * Negated scalar right with tolerance.
     */
    public void assertNotVisiblyOn(ElementStub element, Integer[] leftHeight, Integer[] topWidth, Integer right, Integer[] bottomWidth, String tolerance) throws ExecutionException {
          browser.libEval("_assertFalse(" + "_isVisiblyOn(" + browser.quoted(this) + ", " + browser.quoted(element) + ", " + browser.quoted(leftHeight) + ", " + browser.quoted(topWidth) + ", " + browser.quoted(right) + ", " + browser.quoted(bottomWidth) +  ")" +  ", " + browser.quoted(tolerance) + ")");
    }

    /**
     * Negated scalar right without tolerance.
     */
    public void assertNotVisiblyOn(ElementStub element, Integer[] leftHeight, Integer[] topWidth, Integer right, Integer[] bottomWidth) throws ExecutionException {
          browser.libEval("_assertFalse(" + "_isVisiblyOn(" + browser.quoted(this) + ", " + browser.quoted(element) + ", " + browser.quoted(leftHeight) + ", " + browser.quoted(topWidth) + ", " + browser.quoted(right) + ", " + browser.quoted(bottomWidth) +  ")" +  ")");
    }

    /**
     * Scalar right and bottom.
     */
    public void assertVisiblyOn(ElementStub element, Integer[] leftHeight, Integer[] topWidth, Integer right, Integer bottom, String tolerance) throws ExecutionException {
          browser.libEval("_assertTrue(" + "_isVisiblyOn(" + browser.quoted(this) + ", " + browser.quoted(element) + ", " + browser.quoted(leftHeight) + ", " + browser.quoted(topWidth) + ", " + browser.quoted(right) + ", " + browser.quoted(bottom) +  ")" +  ", " + browser.quoted(tolerance) + ")");
    }

    /**
     * Scalar right and bottom, no tolerance.
     */
    public void assertVisiblyOn(ElementStub element, Integer[] leftHeight, Integer[] topWidth, Integer right, Integer bottom) throws ExecutionException {
          browser.libEval("_assertTrue(" + "_isVisiblyOn(" + browser.quoted(this) + ", " + browser.quoted(element) + ", " + browser.quoted(leftHeight) + ", " + browser.quoted(topWidth) + ", " + browser.quoted(right) + ", " + browser.quoted(bottom) +  ")" +  ")");
    }

    /**
     * Negated scalar right and bottom with tolerance.
     */
    public void assertNotVisiblyOn(ElementStub element, Integer[] leftHeight, Integer[] topWidth, Integer right, Integer bottom, String tolerance) throws ExecutionException {
          browser.libEval("_assertFalse(" + "_isVisiblyOn(" + browser.quoted(this) + ", " + browser.quoted(element) + ", " + browser.quoted(leftHeight) + ", " + browser.quoted(topWidth) + ", " + browser.quoted(right) + ", " + browser.quoted(bottom) +  ")" +  ", " + browser.quoted(tolerance) + ")");
    }

    /**
     * Negated scalar right and bottom without tolerance.
     */
    public void assertNotVisiblyOn(ElementStub element, Integer[] leftHeight, Integer[] topWidth, Integer right, Integer bottom) throws ExecutionException {
          browser.libEval("_assertFalse(" + "_isVisiblyOn(" + browser.quoted(this) + ", " + browser.quoted(element) + ", " + browser.quoted(leftHeight) + ", " + browser.quoted(topWidth) + ", " + browser.quoted(right) + ", " + browser.quoted(bottom) +  ")" +  ")");
    }

    /**
     * Three edges with scalar right.
     */
    public void assertVisiblyOn(ElementStub element, Integer[] leftHeight, Integer[] topWidth, Integer right) throws ExecutionException {
          browser.libEval("_assertTrue(" + "_isVisiblyOn(" + browser.quoted(this) + ", " + browser.quoted(element) + ", " + browser.quoted(leftHeight) + ", " + browser.quoted(topWidth) + ", " + browser.quoted(right) +  ")" +  ")");
    }

    /**
     * Negated three edges with scalar right.
     */
    public void assertNotVisiblyOn(ElementStub element, Integer[] leftHeight, Integer[] topWidth, Integer right) throws ExecutionException {
          browser.libEval("_assertFalse(" + "_isVisiblyOn(" + browser.quoted(this) + ", " + browser.quoted(element) + ", " + browser.quoted(leftHeight) + ", " + browser.quoted(topWidth) + ", " + browser.quoted(right) +  ")" +  ")");
    }

    /**
     * Two-edge form: the inner call is _isVisiblyOn(S, element, leftHeight, topWidth).
     */
    public void assertVisiblyOn(ElementStub element, Integer[] leftHeight, Integer[] topWidth) throws ExecutionException {
          browser.libEval("_assertTrue(" + "_isVisiblyOn(" + browser.quoted(this) + ", " + browser.quoted(element) + ", " + browser.quoted(leftHeight) + ", " + browser.quoted(topWidth) +  ")" +  ")");
    }

    /**
     * Negated two-edge array form.
     */
    public void assertNotVisiblyOn(ElementStub element, Integer[] leftHeight, Integer[] topWidth) throws ExecutionException {
          browser.libEval("_assertFalse(" + "_isVisiblyOn(" + browser.quoted(this) + ", " + browser.quoted(element) + ", " + browser.quoted(leftHeight) + ", " + browser.quoted(topWidth) +  ")" +  ")");
    }

    /**
     * Scalar top with array left, right and bottom.
     */
    public void assertVisiblyOn(ElementStub element, Integer[] leftHeight, Integer top, Integer[] rightHeight, Integer[] bottomWidth, String tolerance) throws ExecutionException {
          browser.libEval("_assertTrue(" + "_isVisiblyOn(" + browser.quoted(this) + ", " + browser.quoted(element) + ", " + browser.quoted(leftHeight) + ", " + browser.quoted(top) + ", " + browser.quoted(rightHeight) + ", " + browser.quoted(bottomWidth) +  ")" +  ", " + browser.quoted(tolerance) + ")");
    }

    /**
     * Scalar top without tolerance.
     */
    public void assertVisiblyOn(ElementStub element, Integer[] leftHeight, Integer top, Integer[] rightHeight, Integer[] bottomWidth) throws ExecutionException {
          browser.libEval("_assertTrue(" + "_isVisiblyOn(" + browser.quoted(this) + ", " + browser.quoted(element) + ", " + browser.quoted(leftHeight) + ", " + browser.quoted(top) + ", " + browser.quoted(rightHeight) + ", " + browser.quoted(bottomWidth) +  ")" +  ")");
    }

    /**
     * Negated scalar top with tolerance.
     */
    public void assertNotVisiblyOn(ElementStub element, Integer[] leftHeight, Integer top, Integer[] rightHeight, Integer[] bottomWidth, String tolerance) throws ExecutionException {
          browser.libEval("_assertFalse(" + "_isVisiblyOn(" + browser.quoted(this) + ", " + browser.quoted(element) + ", " + browser.quoted(leftHeight) + ", " + browser.quoted(top) + ", " + browser.quoted(rightHeight) + ", " + browser.quoted(bottomWidth) +  ")" +  ", " + browser.quoted(tolerance) + ")");
    }

    /**
     * Negated scalar top without tolerance.
     */
    public void assertNotVisiblyOn(ElementStub element, Integer[] leftHeight, Integer top, Integer[] rightHeight, Integer[] bottomWidth) throws ExecutionException {
          browser.libEval("_assertFalse(" + "_isVisiblyOn(" + browser.quoted(this) + ", " + browser.quoted(element) + ", " + browser.quoted(leftHeight) + ", " + browser.quoted(top) + ", " + browser.quoted(rightHeight) + ", " + browser.quoted(bottomWidth) +  ")" +  ")");
    }

    /**
     * Scalar top and bottom.
     */
    public void assertVisiblyOn(ElementStub element, Integer[] leftHeight, Integer top, Integer[] rightHeight, Integer bottom, String tolerance) throws ExecutionException {
          browser.libEval("_assertTrue(" + "_isVisiblyOn(" + browser.quoted(this) + ", " + browser.quoted(element) + ", " + browser.quoted(leftHeight) + ", " + browser.quoted(top) + ", " + browser.quoted(rightHeight) + ", " + browser.quoted(bottom) +  ")" +  ", " + browser.quoted(tolerance) + ")");
    }

    /**
     * Scalar top and bottom, no tolerance.
     */
    public void assertVisiblyOn(ElementStub element, Integer[] leftHeight, Integer top, Integer[] rightHeight, Integer bottom) throws ExecutionException {
          browser.libEval("_assertTrue(" + "_isVisiblyOn(" + browser.quoted(this) + ", " + browser.quoted(element) + ", " + browser.quoted(leftHeight) + ", " + browser.quoted(top) + ", " + browser.quoted(rightHeight) + ", " + browser.quoted(bottom) +  ")" +  ")");
    }

    /**
     * Negated scalar top and bottom with tolerance.
     */
    public void assertNotVisiblyOn(ElementStub element, Integer[] leftHeight, Integer top, Integer[] rightHeight, Integer bottom, String tolerance) throws ExecutionException {
          browser.libEval("_assertFalse(" + "_isVisiblyOn(" + browser.quoted(this) + ", " + browser.quoted(element) + ", " + browser.quoted(leftHeight) + ", " + browser.quoted(top) + ", " + browser.quoted(rightHeight) + ", " + browser.quoted(bottom) +  ")" +  ", " + browser.quoted(tolerance) + ")");
    }

    /**
     * Negated scalar top and bottom without tolerance.
     */
    public void assertNotVisiblyOn(ElementStub element, Integer[] leftHeight, Integer top, Integer[] rightHeight, Integer bottom) throws ExecutionException {
          browser.libEval("_assertFalse(" + "_isVisiblyOn(" + browser.quoted(this) + ", " + browser.quoted(element) + ", " + browser.quoted(leftHeight) + ", " + browser.quoted(top) + ", " + browser.quoted(rightHeight) + ", " + browser.quoted(bottom) +  ")" +  ")");
    }

    /**
     * Three edges, scalar top.
     */
    public void assertVisiblyOn(ElementStub element, Integer[] leftHeight, Integer top, Integer[] rightHeight) throws ExecutionException {
          browser.libEval("_assertTrue(" + "_isVisiblyOn(" + browser.quoted(this) + ", " + browser.quoted(element) + ", " + browser.quoted(leftHeight) + ", " + browser.quoted(top) + ", " + browser.quoted(rightHeight) +  ")" +  ")");
    }

    /**
     * Negated three edges, scalar top.
     */
    public void assertNotVisiblyOn(ElementStub element, Integer[] leftHeight, Integer top, Integer[] rightHeight) throws ExecutionException {
          browser.libEval("_assertFalse(" + "_isVisiblyOn(" + browser.quoted(this) + ", " + browser.quoted(element) + ", " + browser.quoted(leftHeight) + ", " + browser.quoted(top) + ", " + browser.quoted(rightHeight) +  ")" +  ")");
    }

    /**
     * Scalar top and right.
     */
    public void assertVisiblyOn(ElementStub element, Integer[] leftHeight, Integer top, Integer right, Integer[] bottomWidth, String tolerance) throws ExecutionException {
          browser.libEval("_assertTrue(" + "_isVisiblyOn(" + browser.quoted(this) + ", " + browser.quoted(element) + ", " + browser.quoted(leftHeight) + ", " + browser.quoted(top) + ", " + browser.quoted(right) + ", " + browser.quoted(bottomWidth) +  ")" +  ", " + browser.quoted(tolerance) + ")");
    }

    /**
     * Scalar top and right, no tolerance.
     */
    public void assertVisiblyOn(ElementStub element, Integer[] leftHeight, Integer top, Integer right, Integer[] bottomWidth) throws ExecutionException {
          browser.libEval("_assertTrue(" + "_isVisiblyOn(" + browser.quoted(this) + ", " + browser.quoted(element) + ", " + browser.quoted(leftHeight) + ", " + browser.quoted(top) + ", " + browser.quoted(right) + ", " + browser.quoted(bottomWidth) +  ")" +  ")");
    }

    /**
     * Negated scalar top and right with tolerance.
     */
    public void assertNotVisiblyOn(ElementStub element, Integer[] leftHeight, Integer top, Integer right, Integer[] bottomWidth, String tolerance) throws ExecutionException {
          browser.libEval("_assertFalse(" + "_isVisiblyOn(" + browser.quoted(this) + ", " + browser.quoted(element) + ", " + browser.quoted(leftHeight) + ", " + browser.quoted(top) + ", " + browser.quoted(right) + ", " + browser.quoted(bottomWidth) +  ")" +  ", " + browser.quoted(tolerance) + ")");
    }

    /**
     * Negated scalar top and right without tolerance.
     */
    public void assertNotVisiblyOn(ElementStub element, Integer[] leftHeight, Integer top, Integer right, Integer[] bottomWidth) throws ExecutionException {
          browser.libEval("_assertFalse(" + "_isVisiblyOn(" + browser.quoted(this) + ", " + browser.quoted(element) + ", " + browser.quoted(leftHeight) + ", " + browser.quoted(top) + ", " + browser.quoted(right) + ", " + browser.quoted(bottomWidth) +  ")" +  ")");
    }

    /**
     * Only leftHeight is an array.
     */
    public void assertVisiblyOn(ElementStub element, Integer[] leftHeight, Integer top, Integer right, Integer bottom, String tolerance) throws ExecutionException {
          browser.libEval("_assertTrue(" + "_isVisiblyOn(" + browser.quoted(this) + ", " + browser.quoted(element) + ", " + browser.quoted(leftHeight) + ", " + browser.quoted(top) + ", " + browser.quoted(right) + ", " + browser.quoted(bottom) +  ")" +  ", " + browser.quoted(tolerance) + ")");
    }

    /**
     * Only leftHeight an array, no tolerance.
     */
    public void assertVisiblyOn(ElementStub element, Integer[] leftHeight, Integer top, Integer right, Integer bottom) throws ExecutionException {
          browser.libEval("_assertTrue(" + "_isVisiblyOn(" + browser.quoted(this) + ", " + browser.quoted(element) + ", " + browser.quoted(leftHeight) + ", " + browser.quoted(top) + ", " + browser.quoted(right) + ", " + browser.quoted(bottom) +  ")" +  ")");
    }

    /**
     * Negated, only leftHeight an array, with tolerance.
     */
    public void assertNotVisiblyOn(ElementStub element, Integer[] leftHeight, Integer top, Integer right, Integer bottom, String tolerance) throws ExecutionException {
          browser.libEval("_assertFalse(" + "_isVisiblyOn(" + browser.quoted(this) + ", " + browser.quoted(element) + ", " + browser.quoted(leftHeight) + ", " + browser.quoted(top) + ", " + browser.quoted(right) + ", " + browser.quoted(bottom) +  ")" +  ", " + browser.quoted(tolerance) + ")");
    }

    /**
     * Negated, only leftHeight an array, without tolerance.
     */
    public void assertNotVisiblyOn(ElementStub element, Integer[] leftHeight, Integer top, Integer right, Integer bottom) throws ExecutionException {
          browser.libEval("_assertFalse(" + "_isVisiblyOn(" + browser.quoted(this) + ", " + browser.quoted(element) + ", " + browser.quoted(leftHeight) + ", " + browser.quoted(top) + ", " + browser.quoted(right) + ", " + browser.quoted(bottom) +  ")" +  ")");
    }

    /**
     * Three edges, scalar top and right.
     */
    public void assertVisiblyOn(ElementStub element, Integer[] leftHeight, Integer top, Integer right) throws ExecutionException {
          browser.libEval("_assertTrue(" + "_isVisiblyOn(" + browser.quoted(this) + ", " + browser.quoted(element) + ", " + browser.quoted(leftHeight) + ", " + browser.quoted(top) + ", " + browser.quoted(right) +  ")" +  ")");
    }

    /**
     * Negated three edges, scalar top and right.
     */
    public void assertNotVisiblyOn(ElementStub element, Integer[] leftHeight, Integer top, Integer right) throws ExecutionException {
          browser.libEval("_assertFalse(" + "_isVisiblyOn(" + browser.quoted(this) + ", " + browser.quoted(element) + ", " + browser.quoted(leftHeight) + ", " + browser.quoted(top) + ", " + browser.quoted(right) +  ")" +  ")");
    }

    /**
     * Two edges, scalar top.
     */
    public void assertVisiblyOn(ElementStub element, Integer[] leftHeight, Integer top) throws ExecutionException {
          browser.libEval("_assertTrue(" + "_isVisiblyOn(" + browser.quoted(this) + ", " + browser.quoted(element) + ", " + browser.quoted(leftHeight) + ", " + browser.quoted(top) +  ")" +  ")");
    }

    /**
     * Negated two edges, scalar top.
     */
    public void assertNotVisiblyOn(ElementStub element, Integer[] leftHeight, Integer top) throws ExecutionException {
          browser.libEval("_assertFalse(" + "_isVisiblyOn(" + browser.quoted(this) + ", " + browser.quoted(element) + ", " + browser.quoted(leftHeight) + ", " + browser.quoted(top) +  ")" +  ")");
    }

    /**
     * One edge: the inner call carries S, element and leftHeight only.
     */
    public void assertVisiblyOn(ElementStub element, Integer[] leftHeight) throws ExecutionException {
          browser.libEval("_assertTrue(" + "_isVisiblyOn(" + browser.quoted(this) + ", " + browser.quoted(element) + ", " + browser.quoted(leftHeight) +  ")" +  ")");
    }

    /**
     * Negated one-edge array form.
     */
    public void assertNotVisiblyOn(ElementStub element, Integer[] leftHeight) throws ExecutionException {
          browser.libEval("_assertFalse(" + "_isVisiblyOn(" + browser.quoted(this) + ", " + browser.quoted(element) + ", " + browser.quoted(leftHeight) +  ")" +  ")");
    }

    /**
     * Scalar left edge with array top, right and bottom; the scalar-left group repeats every
     * combination of the array-left group above.
     */
    public void assertVisiblyOn(ElementStub element, Integer left, Integer[] topWidth, Integer[] rightHeight, Integer[] bottomWidth, String tolerance) throws ExecutionException {
          browser.libEval("_assertTrue(" + "_isVisiblyOn(" + browser.quoted(this) + ", " + browser.quoted(element) + ", " + browser.quoted(left) + ", " + browser.quoted(topWidth) + ", " + browser.quoted(rightHeight) + ", " + browser.quoted(bottomWidth) +  ")" +  ", " + browser.quoted(tolerance) + ")");
    }

    /**
     * Scalar left, no tolerance.
     */
    public void assertVisiblyOn(ElementStub element, Integer left, Integer[] topWidth, Integer[] rightHeight, Integer[] bottomWidth) throws ExecutionException {
          browser.libEval("_assertTrue(" + "_isVisiblyOn(" + browser.quoted(this) + ", " + browser.quoted(element) + ", " + browser.quoted(left) + ", " + browser.quoted(topWidth) + ", " + browser.quoted(rightHeight) + ", " + browser.quoted(bottomWidth) +  ")" +  ")");
    }

    /**
     * Negated scalar left with tolerance.
     */
    public void assertNotVisiblyOn(ElementStub element, Integer left, Integer[] topWidth, Integer[] rightHeight, Integer[] bottomWidth, String tolerance) throws ExecutionException {
          browser.libEval("_assertFalse(" + "_isVisiblyOn(" + browser.quoted(this) + ", " + browser.quoted(element) + ", " + browser.quoted(left) + ", " + browser.quoted(topWidth) + ", " + browser.quoted(rightHeight) + ", " + browser.quoted(bottomWidth) +  ")" +  ", " + browser.quoted(tolerance) + ")");
    }

    /**
     * Negated scalar left without tolerance.
     */
    public void assertNotVisiblyOn(ElementStub element, Integer left, Integer[] topWidth, Integer[] rightHeight, Integer[] bottomWidth) throws ExecutionException {
          browser.libEval("_assertFalse(" + "_isVisiblyOn(" + browser.quoted(this) + ", " + browser.quoted(element) + ", " + browser.quoted(left) + ", " + browser.quoted(topWidth) + ", " + browser.quoted(rightHeight) + ", " + browser.quoted(bottomWidth) +  ")" +  ")");
    }

    /**
     * Scalar left and bottom.
     */
    public void assertVisiblyOn(ElementStub element, Integer left, Integer[] topWidth, Integer[] rightHeight, Integer bottom, String tolerance) throws ExecutionException {
          browser.libEval("_assertTrue(" + "_isVisiblyOn(" + browser.quoted(this) + ", " + browser.quoted(element) + ", " + browser.quoted(left) + ", " + browser.quoted(topWidth) + ", " + browser.quoted(rightHeight) + ", " + browser.quoted(bottom) +  ")" +  ", " + browser.quoted(tolerance) + ")");
    }

    /**
     * Scalar left and bottom, no tolerance.
     */
    public void assertVisiblyOn(ElementStub element, Integer left, Integer[] topWidth, Integer[] rightHeight, Integer bottom) throws ExecutionException {
          browser.libEval("_assertTrue(" + "_isVisiblyOn(" + browser.quoted(this) + ", " + browser.quoted(element) + ", " + browser.quoted(left) + ", " + browser.quoted(topWidth) + ", " + browser.quoted(rightHeight) + ", " + browser.quoted(bottom) +  ")" +  ")");
    }

    /**
     * Negated scalar left and bottom with tolerance.
     */
    public void assertNotVisiblyOn(ElementStub element, Integer left, Integer[] topWidth, Integer[] rightHeight, Integer bottom, String tolerance) throws ExecutionException {
          browser.libEval("_assertFalse(" + "_isVisiblyOn(" + browser.quoted(this) + ", " + browser.quoted(element) + ", " + browser.quoted(left) + ", " + browser.quoted(topWidth) + ", " + browser.quoted(rightHeight) + ", " + browser.quoted(bottom) +  ")" +  ", " + browser.quoted(tolerance) + ")");
    }

    /**
     * Negated scalar left and bottom without tolerance.
     */
    public void assertNotVisiblyOn(ElementStub element, Integer left, Integer[] topWidth, Integer[] rightHeight, Integer bottom) throws ExecutionException {
          browser.libEval("_assertFalse(" + "_isVisiblyOn(" + browser.quoted(this) + ", " + browser.quoted(element) + ", " + browser.quoted(left) + ", " + browser.quoted(topWidth) + ", " + browser.quoted(rightHeight) + ", " + browser.quoted(bottom) +  ")" +  ")");
    }

    /**
     * Three edges, scalar left.
     */
    public void assertVisiblyOn(ElementStub element, Integer left, Integer[] topWidth, Integer[] rightHeight) throws ExecutionException {
          browser.libEval("_assertTrue(" + "_isVisiblyOn(" + browser.quoted(this) + ", " + browser.quoted(element) + ", " + browser.quoted(left) + ", " + browser.quoted(topWidth) + ", " + browser.quoted(rightHeight) +  ")" +  ")");
    }

    /**
     * Negated three edges, scalar left.
     */
    public void assertNotVisiblyOn(ElementStub element, Integer left, Integer[] topWidth, Integer[] rightHeight) throws ExecutionException {
          browser.libEval("_assertFalse(" + "_isVisiblyOn(" + browser.quoted(this) + ", " + browser.quoted(element) + ", " + browser.quoted(left) + ", " + browser.quoted(topWidth) + ", " + browser.quoted(rightHeight) +  ")" +  ")");
    }

    /**
     * Scalar left and right.
     */
    public void assertVisiblyOn(ElementStub element, Integer left, Integer[] topWidth, Integer right, Integer[] bottomWidth, String tolerance) throws ExecutionException {
          browser.libEval("_assertTrue(" + "_isVisiblyOn(" + browser.quoted(this) + ", " + browser.quoted(element) + ", " + browser.quoted(left) + ", " + browser.quoted(topWidth) + ", " + browser.quoted(right) + ", " + browser.quoted(bottomWidth) +  ")" +  ", " + browser.quoted(tolerance) + ")");
    }

    /**
     * Scalar left and right, no tolerance.
     */
    public void assertVisiblyOn(ElementStub element, Integer left, Integer[] topWidth, Integer right, Integer[] bottomWidth) throws ExecutionException {
          browser.libEval("_assertTrue(" + "_isVisiblyOn(" + browser.quoted(this) + ", " + browser.quoted(element) + ", " + browser.quoted(left) + ", " + browser.quoted(topWidth) + ", " + browser.quoted(right) + ", " + browser.quoted(bottomWidth) +  ")" +  ")");
    }

    /**
     * Negated scalar left and right with tolerance.
     */
    public void assertNotVisiblyOn(ElementStub element, Integer left, Integer[] topWidth, Integer right, Integer[] bottomWidth, String tolerance) throws ExecutionException {
          browser.libEval("_assertFalse(" + "_isVisiblyOn(" + browser.quoted(this) + ", " + browser.quoted(element) + ", " + browser.quoted(left) + ", " + browser.quoted(topWidth) + ", " + browser.quoted(right) + ", " + browser.quoted(bottomWidth) +  ")" +  ", " + browser.quoted(tolerance) + ")");
    }

    /**
     * Negated scalar left and right without tolerance.
     */
    public void assertNotVisiblyOn(ElementStub element, Integer left, Integer[] topWidth, Integer right, Integer[] bottomWidth) throws ExecutionException {
          browser.libEval("_assertFalse(" + "_isVisiblyOn(" + browser.quoted(this) + ", " + browser.quoted(element) + ", " + browser.quoted(left) + ", " + browser.quoted(topWidth) + ", " + browser.quoted(right) + ", " + browser.quoted(bottomWidth) +  ")" +  ")");
    }

    /**
     * Only topWidth is an array.
     */
    public void assertVisiblyOn(ElementStub element, Integer left, Integer[] topWidth, Integer right, Integer bottom, String tolerance) throws ExecutionException {
          browser.libEval("_assertTrue(" + "_isVisiblyOn(" + browser.quoted(this) + ", " + browser.quoted(element) + ", " + browser.quoted(left) + ", " + browser.quoted(topWidth) + ", " + browser.quoted(right) + ", " + browser.quoted(bottom) +  ")" +  ", " + browser.quoted(tolerance) + ")");
    }

    /**
     * Only topWidth an array, no tolerance.
     */
    public void assertVisiblyOn(ElementStub element, Integer left, Integer[] topWidth, Integer right, Integer bottom) throws ExecutionException {
          browser.libEval("_assertTrue(" + "_isVisiblyOn(" + browser.quoted(this) + ", " + browser.quoted(element) + ", " + browser.quoted(left) + ", " + browser.quoted(topWidth) + ", " + browser.quoted(right) + ", " + browser.quoted(bottom) +  ")" +  ")");
    }

    /**
     * Negated, only topWidth an array, with tolerance.
     */
    public void assertNotVisiblyOn(ElementStub element, Integer left, Integer[] topWidth, Integer right, Integer bottom, String tolerance) throws ExecutionException {
          browser.libEval("_assertFalse(" + "_isVisiblyOn(" + browser.quoted(this) + ", " + browser.quoted(element) + ", " + browser.quoted(left) + ", " + browser.quoted(topWidth) + ", " + browser.quoted(right) + ", " + browser.quoted(bottom) +  ")" +  ", " + browser.quoted(tolerance) + ")");
    }

    /**
     * Negated, only topWidth an array, without tolerance.
     */
    public void assertNotVisiblyOn(ElementStub element, Integer left, Integer[] topWidth, Integer right, Integer bottom) throws ExecutionException {
          browser.libEval("_assertFalse(" + "_isVisiblyOn(" + browser.quoted(this) + ", " + browser.quoted(element) + ", " + browser.quoted(left) + ", " + browser.quoted(topWidth) + ", " + browser.quoted(right) + ", " + browser.quoted(bottom) +  ")" +  ")");
    }

    /**
     * Three edges with array top.
     */
    public void assertVisiblyOn(ElementStub element, Integer left, Integer[] topWidth, Integer right) throws ExecutionException {
          browser.libEval("_assertTrue(" + "_isVisiblyOn(" + browser.quoted(this) + ", " + browser.quoted(element) + ", " + browser.quoted(left) + ", " + browser.quoted(topWidth) + ", " + browser.quoted(right) +  ")" +  ")");
    }

    /**
     * Negated three edges with array top.
     */
    public void assertNotVisiblyOn(ElementStub element, Integer left, Integer[] topWidth, Integer right) throws ExecutionException {
          browser.libEval("_assertFalse(" + "_isVisiblyOn(" + browser.quoted(this) + ", " + browser.quoted(element) + ", " + browser.quoted(left) + ", " + browser.quoted(topWidth) + ", " + browser.quoted(right) +  ")" +  ")");
    }

    /**
     * Two edges, scalar left and array top.
     */
    public void assertVisiblyOn(ElementStub element, Integer left, Integer[] topWidth) throws ExecutionException {
          browser.libEval("_assertTrue(" + "_isVisiblyOn(" + browser.quoted(this) + ", " + browser.quoted(element) + ", " + browser.quoted(left) + ", " + browser.quoted(topWidth) +  ")" +  ")");
    }

    /**
     * Negated two edges, scalar left and array top.
     */
    public void assertNotVisiblyOn(ElementStub element, Integer left, Integer[] topWidth) throws ExecutionException {
          browser.libEval("_assertFalse(" + "_isVisiblyOn(" + browser.quoted(this) + ", " + browser.quoted(element) + ", " + browser.quoted(left) + ", " + browser.quoted(topWidth) +  ")" +  ")");
    }

    /**
     * Scalar left and top, array right and bottom.
     */
    public void assertVisiblyOn(ElementStub element, Integer left, Integer top, Integer[] rightHeight, Integer[] bottomWidth, String tolerance) throws ExecutionException {
          browser.libEval("_assertTrue(" + "_isVisiblyOn(" + browser.quoted(this) + ", " + browser.quoted(element) + ", " + browser.quoted(left) + ", " + browser.quoted(top) + ", " + browser.quoted(rightHeight) + ", " + browser.quoted(bottomWidth) +  ")" +  ", " + browser.quoted(tolerance) + ")");
    }

    /**
     * Same without tolerance.
     */
    public void assertVisiblyOn(ElementStub element, Integer left, Integer top, Integer[] rightHeight, Integer[] bottomWidth) throws ExecutionException {
          browser.libEval("_assertTrue(" + "_isVisiblyOn(" + browser.quoted(this) + ", " + browser.quoted(element) + ", " + browser.quoted(left) + ", " + browser.quoted(top) + ", " + browser.quoted(rightHeight) + ", " + browser.quoted(bottomWidth) +  ")" +  ")");
    }

    /**
     * Negated with tolerance.
     */
    public void assertNotVisiblyOn(ElementStub element, Integer left, Integer top, Integer[] rightHeight, Integer[] bottomWidth, String tolerance) throws ExecutionException {
          browser.libEval("_assertFalse(" + "_isVisiblyOn(" + browser.quoted(this) + ", " + browser.quoted(element) + ", " + browser.quoted(left) + ", " + browser.quoted(top) + ", " + browser.quoted(rightHeight) + ", " + browser.quoted(bottomWidth) +  ")" +  ", " + browser.quoted(tolerance) + ")");
    }

    /**
     * Negated without tolerance.
     */
    public void assertNotVisiblyOn(ElementStub element, Integer left, Integer top, Integer[] rightHeight, Integer[] bottomWidth) throws ExecutionException {
          browser.libEval("_assertFalse(" + "_isVisiblyOn(" + browser.quoted(this) + ", " + browser.quoted(element) + ", " + browser.quoted(left) + ", " + browser.quoted(top) + ", " + browser.quoted(rightHeight) + ", " + browser.quoted(bottomWidth) +  ")" +  ")");
    }

    /**
     * Only rightHeight is an array.
     */
    public void assertVisiblyOn(ElementStub element, Integer left, Integer top, Integer[] rightHeight, Integer bottom, String tolerance) throws ExecutionException {
          browser.libEval("_assertTrue(" + "_isVisiblyOn(" + browser.quoted(this) + ", " + browser.quoted(element) + ", " + browser.quoted(left) + ", " + browser.quoted(top) + ", " + browser.quoted(rightHeight) + ", " + browser.quoted(bottom) +  ")" +  ", " + browser.quoted(tolerance) + ")");
    }

    /**
     * Only rightHeight an array, no tolerance.
     */
    public void assertVisiblyOn(ElementStub element, Integer left, Integer top, Integer[] rightHeight, Integer bottom) throws ExecutionException {
          browser.libEval("_assertTrue(" + "_isVisiblyOn(" + browser.quoted(this) + ", " + browser.quoted(element) + ", " + browser.quoted(left) + ", " + browser.quoted(top) + ", " + browser.quoted(rightHeight) + ", " + browser.quoted(bottom) +  ")" +  ")");
    }

    /**
     * Negated, only rightHeight an array, with tolerance.
     */
    public void assertNotVisiblyOn(ElementStub element, Integer left, Integer top, Integer[] rightHeight, Integer bottom, String tolerance) throws ExecutionException {
          browser.libEval("_assertFalse(" + "_isVisiblyOn(" + browser.quoted(this) + ", " + browser.quoted(element) + ", " + browser.quoted(left) + ", " + browser.quoted(top) + ", " + browser.quoted(rightHeight) + ", " + browser.quoted(bottom) +  ")" +  ", " + browser.quoted(tolerance) + ")");
    }

    /**
     * Negated, only rightHeight an array, without tolerance.
     */
    public void assertNotVisiblyOn(ElementStub element, Integer left, Integer top, Integer[] rightHeight, Integer bottom) throws ExecutionException {
          browser.libEval("_assertFalse(" + "_isVisiblyOn(" + browser.quoted(this) + ", " + browser.quoted(element) + ", " + browser.quoted(left) + ", " + browser.quoted(top) + ", " + browser.quoted(rightHeight) + ", " + browser.quoted(bottom) +  ")" +  ")");
    }

    /**
     * Three edges, array right.
     */
    public void assertVisiblyOn(ElementStub element, Integer left, Integer top, Integer[] rightHeight) throws ExecutionException {
          browser.libEval("_assertTrue(" + "_isVisiblyOn(" + browser.quoted(this) + ", " + browser.quoted(element) + ", " + browser.quoted(left) + ", " + browser.quoted(top) + ", " + browser.quoted(rightHeight) +  ")" +  ")");
    }

    /**
     * Negated three edges, array right.
     */
    public void assertNotVisiblyOn(ElementStub element, Integer left, Integer top, Integer[] rightHeight) throws ExecutionException {
          browser.libEval("_assertFalse(" + "_isVisiblyOn(" + browser.quoted(this) + ", " + browser.quoted(element) + ", " + browser.quoted(left) + ", " + browser.quoted(top) + ", " + browser.quoted(rightHeight) +  ")" +  ")");
    }

    /**
     * Only bottomWidth is an array.
     */
    public void assertVisiblyOn(ElementStub element, Integer left, Integer top, Integer right, Integer[] bottomWidth, String tolerance) throws ExecutionException {
          browser.libEval("_assertTrue(" + "_isVisiblyOn(" + browser.quoted(this) + ", " + browser.quoted(element) + ", " + browser.quoted(left) + ", " + browser.quoted(top) + ", " + browser.quoted(right) + ", " + browser.quoted(bottomWidth) +  ")" +  ", " + browser.quoted(tolerance) + ")");
    }

    /**
     * Only bottomWidth an array, no tolerance.
     */
    public void assertVisiblyOn(ElementStub element, Integer left, Integer top, Integer right, Integer[] bottomWidth) throws ExecutionException {
          browser.libEval("_assertTrue(" + "_isVisiblyOn(" + browser.quoted(this) + ", " + browser.quoted(element) + ", " + browser.quoted(left) + ", " + browser.quoted(top) + ", " + browser.quoted(right) + ", " + browser.quoted(bottomWidth) +  ")" +  ")");
    }

    /**
     * Negated, only bottomWidth an array, with tolerance.
     */
    public void assertNotVisiblyOn(ElementStub element, Integer left, Integer top, Integer right, Integer[] bottomWidth, String tolerance) throws ExecutionException {
          browser.libEval("_assertFalse(" + "_isVisiblyOn(" + browser.quoted(this) + ", " + browser.quoted(element) + ", " + browser.quoted(left) + ", " + browser.quoted(top) + ", " + browser.quoted(right) + ", " + browser.quoted(bottomWidth) +  ")" +  ", " + browser.quoted(tolerance) + ")");
    }

    /**
     * Negated, only bottomWidth an array, without tolerance.
     */
    public void assertNotVisiblyOn(ElementStub element, Integer left, Integer top, Integer right, Integer[] bottomWidth) throws ExecutionException {
          browser.libEval("_assertFalse(" + "_isVisiblyOn(" + browser.quoted(this) + ", " + browser.quoted(element) + ", " + browser.quoted(left) + ", " + browser.quoted(top) + ", " + browser.quoted(right) + ", " + browser.quoted(bottomWidth) +  ")" +  ")");
    }

    /**
     * All four edges scalar.
     */
    public void assertVisiblyOn(ElementStub element, Integer left, Integer top, Integer right, Integer bottom, String tolerance) throws ExecutionException {
          browser.libEval("_assertTrue(" + "_isVisiblyOn(" + browser.quoted(this) + ", " + browser.quoted(element) + ", " + browser.quoted(left) + ", " + browser.quoted(top) + ", " + browser.quoted(right) + ", " + browser.quoted(bottom) +  ")" +  ", " + browser.quoted(tolerance) + ")");
    }

    /**
     * All scalar, no tolerance.
     */
    public void assertVisiblyOn(ElementStub element, Integer left, Integer top, Integer right, Integer bottom) throws ExecutionException {
          browser.libEval("_assertTrue(" + "_isVisiblyOn(" + browser.quoted(this) + ", " + browser.quoted(element) + ", " + browser.quoted(left) + ", " + browser.quoted(top) + ", " + browser.quoted(right) + ", " + browser.quoted(bottom) +  ")" +  ")");
    }

    /**
     * Negated all-scalar form with tolerance.
     */
    public void assertNotVisiblyOn(ElementStub element, Integer left, Integer top, Integer right, Integer bottom, String tolerance) throws ExecutionException {
          browser.libEval("_assertFalse(" + "_isVisiblyOn(" + browser.quoted(this) + ", " + browser.quoted(element) + ", " + browser.quoted(left) + ", " + browser.quoted(top) + ", " + browser.quoted(right) + ", " + browser.quoted(bottom) +  ")" +  ", " + browser.quoted(tolerance) + ")");
    }

    /**
     * Negated all-scalar form without tolerance.
     */
    public void assertNotVisiblyOn(ElementStub element, Integer left, Integer top, Integer right, Integer bottom) throws ExecutionException {
          browser.libEval("_assertFalse(" + "_isVisiblyOn(" + browser.quoted(this) + ", " + browser.quoted(element) + ", " + browser.quoted(left) + ", " + browser.quoted(top) + ", " + browser.quoted(right) + ", " + browser.quoted(bottom) +  ")" +  ")");
    }

    /**
     * Three scalar edges.
     */
    public void assertVisiblyOn(ElementStub element, Integer left, Integer top, Integer right) throws ExecutionException {
          browser.libEval("_assertTrue(" + "_isVisiblyOn(" + browser.quoted(this) + ", " + browser.quoted(element) + ", " + browser.quoted(left) + ", " + browser.quoted(top) + ", " + browser.quoted(right) +  ")" +  ")");
    }

    /**
     * Negated three scalar edges.
     */
    public void assertNotVisiblyOn(ElementStub element, Integer left, Integer top, Integer right) throws ExecutionException {
          browser.libEval("_assertFalse(" + "_isVisiblyOn(" + browser.quoted(this) + ", " + browser.quoted(element) + ", " + browser.quoted(left) + ", " + browser.quoted(top) + ", " + browser.quoted(right) +  ")" +  ")");
    }

    /**
     * Two scalar edges.
     */
    public void assertVisiblyOn(ElementStub element, Integer left, Integer top) throws ExecutionException {
          browser.libEval("_assertTrue(" + "_isVisiblyOn(" + browser.quoted(this) + ", " + browser.quoted(element) + ", " + browser.quoted(left) + ", " + browser.quoted(top) +  ")" +  ")");
    }

    /**
     * Negated two scalar edges.
     */
    public void assertNotVisiblyOn(ElementStub element, Integer left, Integer top) throws ExecutionException {
          browser.libEval("_assertFalse(" + "_isVisiblyOn(" + browser.quoted(this) + ", " + browser.quoted(element) + ", " + browser.quoted(left) + ", " + browser.quoted(top) +  ")" +  ")");
    }

    /**
     * One scalar edge; a bare null here is ambiguous with the Integer[] one-edge overload.
     */
    public void assertVisiblyOn(ElementStub element, Integer left) throws ExecutionException {
          browser.libEval("_assertTrue(" + "_isVisiblyOn(" + browser.quoted(this) + ", " + browser.quoted(element) + ", " + browser.quoted(left) +  ")" +  ")");
    }

    /**
     * Negated one scalar edge.
     */
    public void assertNotVisiblyOn(ElementStub element, Integer left) throws ExecutionException {
          browser.libEval("_assertFalse(" + "_isVisiblyOn(" + browser.quoted(this) + ", " + browser.quoted(element) + ", " + browser.quoted(left) +  ")" +  ")");
    }

    /**
     * Minimal form with S and element only.
     */
    public void assertVisiblyOn(ElementStub element) throws ExecutionException {
          browser.libEval("_assertTrue(" + "_isVisiblyOn(" + browser.quoted(this) + ", " + browser.quoted(element) +  ")" +  ")");
    }

    /**
     * Negated minimal form.
     */
    public void assertNotVisiblyOn(ElementStub element) throws ExecutionException {
          browser.libEval("_assertFalse(" + "_isVisiblyOn(" + browser.quoted(this) + ", " + browser.quoted(element) +  ")" +  ")");
    }

    /**
     * Builds _assertTrue(_fitsWidth(S, byref, minLeftSpace, minRightSpace), tolerance); as in the
     * visibly-on family, tolerance follows the closed inner call as the second argument of
     * _assertTrue.
     */
    public void assertFitsWidth(ElementStub byref, Integer[] minLeftSpace, Integer[] minRightSpace, String tolerance) throws ExecutionException {
          browser.libEval("_assertTrue(" + "_fitsWidth(" + browser.quoted(this) + ", " + browser.quoted(byref) + ", " + browser.quoted(minLeftSpace) + ", " + browser.quoted(minRightSpace) +  ")" +  ", " + browser.quoted(tolerance) + ")");
    }

    /**
     * Array spaces without tolerance.
     */
    public void assertFitsWidth(ElementStub byref, Integer[] minLeftSpace, Integer[] minRightSpace) throws ExecutionException {
          browser.libEval("_assertTrue(" + "_fitsWidth(" + browser.quoted(this) + ", " + browser.quoted(byref) + ", " + browser.quoted(minLeftSpace) + ", " + browser.quoted(minRightSpace) +  ")" +  ")");
    }

    /**
     * Negated array form with tolerance.
     */
    public void assertNotFitsWidth(ElementStub byref, Integer[] minLeftSpace, Integer[] minRightSpace, String tolerance) throws ExecutionException {
          browser.libEval("_assertFalse(" + "_fitsWidth(" + browser.quoted(this) + ", " + browser.quoted(byref) + ", " + browser.quoted(minLeftSpace) + ", " + browser.quoted(minRightSpace) +  ")" +  ", " + browser.quoted(tolerance) + ")");
    }

    /**
     * Negated array form without tolerance.
     */
    public void assertNotFitsWidth(ElementStub byref, Integer[] minLeftSpace, Integer[] minRightSpace) throws ExecutionException {
          browser.libEval("_assertFalse(" + "_fitsWidth(" + browser.quoted(this) + ", " + browser.quoted(byref) + ", " + browser.quoted(minLeftSpace) + ", " + browser.quoted(minRightSpace) +  ")" +  ")");
    }

    /**
     * Scalar minRightSpace; only its quoted overload changes.
     */
    public void assertFitsWidth(ElementStub byref, Integer[] minLeftSpace, Integer minRightSpace, String tolerance) throws ExecutionException {
          browser.libEval("_assertTrue(" + "_fitsWidth(" + browser.quoted(this) + ", " + browser.quoted(byref) + ", " + browser.quoted(minLeftSpace) + ", " + browser.quoted(minRightSpace) +  ")" +  ", " + browser.quoted(tolerance) + ")");
    }

    /**
     * Scalar right space, no tolerance.
     */
    public void assertFitsWidth(ElementStub byref, Integer[] minLeftSpace, Integer minRightSpace) throws ExecutionException {
          browser.libEval("_assertTrue(" + "_fitsWidth(" + browser.quoted(this) + ", " + browser.quoted(byref) + ", " + browser.quoted(minLeftSpace) + ", " + browser.quoted(minRightSpace) +  ")" +  ")");
    }

    /**
     * Negated scalar right space with tolerance.
     */
    public void assertNotFitsWidth(ElementStub byref, Integer[] minLeftSpace, Integer minRightSpace, String tolerance) throws ExecutionException {
          browser.libEval("_assertFalse(" + "_fitsWidth(" + browser.quoted(this) + ", " + browser.quoted(byref) + ", " + browser.quoted(minLeftSpace) + ", " + browser.quoted(minRightSpace) +  ")" +  ", " + browser.quoted(tolerance) + ")");
    }

    /**
     * Negated scalar right space without tolerance.
     */
    public void assertNotFitsWidth(ElementStub byref, Integer[] minLeftSpace, Integer minRightSpace) throws ExecutionException {
          browser.libEval("_assertFalse(" + "_fitsWidth(" + browser.quoted(this) + ", " + browser.quoted(byref) + ", " + browser.quoted(minLeftSpace) + ", " + browser.quoted(minRightSpace) +  ")" +  ")");
    }

    /**
     * Left space only, no tolerance overload at this arity.
     */
    public void assertFitsWidth(ElementStub byref, Integer[] minLeftSpace) throws ExecutionException {
          browser.libEval("_assertTrue(" + "_fitsWidth(" + browser.quoted(this) + ", " + browser.quoted(byref) + ", " + browser.quoted(minLeftSpace) +  ")" +  ")");
    }

    /**
     * Negated left-space-only array form.
     */
    public void assertNotFitsWidth(ElementStub byref, Integer[] minLeftSpace) throws ExecutionException {
          browser.libEval("_assertFalse(" + "_fitsWidth(" + browser.quoted(this) + ", " + browser.quoted(byref) + ", " + browser.quoted(minLeftSpace) +  ")" +  ")");
    }

    /**
     * Scalar left, array right.
     */
    public void assertFitsWidth(ElementStub byref, Integer minLeftSpace, Integer[] minRightSpace, String tolerance) throws ExecutionException {
          browser.libEval("_assertTrue(" + "_fitsWidth(" + browser.quoted(this) + ", " + browser.quoted(byref) + ", " + browser.quoted(minLeftSpace) + ", " + browser.quoted(minRightSpace) +  ")" +  ", " + browser.quoted(tolerance) + ")");
    }

    /**
     * Scalar left, array right, no tolerance.
     */
    public void assertFitsWidth(ElementStub byref, Integer minLeftSpace, Integer[] minRightSpace) throws ExecutionException {
          browser.libEval("_assertTrue(" + "_fitsWidth(" + browser.quoted(this) + ", " + browser.quoted(byref) + ", " + browser.quoted(minLeftSpace) + ", " + browser.quoted(minRightSpace) +  ")" +  ")");
    }

    /**
     * Negated scalar left, array right, with tolerance.
     */
    public void assertNotFitsWidth(ElementStub byref, Integer minLeftSpace, Integer[] minRightSpace, String tolerance) throws ExecutionException {
          browser.libEval("_assertFalse(" + "_fitsWidth(" + browser.quoted(this) + ", " + browser.quoted(byref) + ", " + browser.quoted(minLeftSpace) + ", " + browser.quoted(minRightSpace) +  ")" +  ", " + browser.quoted(tolerance) + ")");
    }

    /**
     * Negated scalar left, array right, without tolerance.
     */
    public void assertNotFitsWidth(ElementStub byref, Integer minLeftSpace, Integer[] minRightSpace) throws ExecutionException {
          browser.libEval("_assertFalse(" + "_fitsWidth(" + browser.quoted(this) + ", " + browser.quoted(byref) + ", " + browser.quoted(minLeftSpace) + ", " + browser.quoted(minRightSpace) +  ")" +  ")");
    }

    /**
     * Both spaces scalar.
     */
    public void assertFitsWidth(ElementStub byref, Integer minLeftSpace, Integer minRightSpace, String tolerance) throws ExecutionException {
          browser.libEval("_assertTrue(" + "_fitsWidth(" + browser.quoted(this) + ", " + browser.quoted(byref) + ", " + browser.quoted(minLeftSpace) + ", " + browser.quoted(minRightSpace) +  ")" +  ", " + browser.quoted(tolerance) + ")");
    }

    /**
     * Both scalar, no tolerance.
     */
    public void assertFitsWidth(ElementStub byref, Integer minLeftSpace, Integer minRightSpace) throws ExecutionException {
          browser.libEval("_assertTrue(" + "_fitsWidth(" + browser.quoted(this) + ", " + browser.quoted(byref) + ", " + browser.quoted(minLeftSpace) + ", " + browser.quoted(minRightSpace) +  ")" +  ")");
    }

    /**
     * Negated, both scalar, with tolerance.
     */
    public void assertNotFitsWidth(ElementStub byref, Integer minLeftSpace, Integer minRightSpace, String tolerance) throws ExecutionException {
          browser.libEval("_assertFalse(" + "_fitsWidth(" + browser.quoted(this) + ", " + browser.quoted(byref) + ", " + browser.quoted(minLeftSpace) + ", " + browser.quoted(minRightSpace) +  ")" +  ", " + browser.quoted(tolerance) + ")");
    }

    /**
     * Negated, both scalar, without tolerance.
     */
    public void assertNotFitsWidth(ElementStub byref, Integer minLeftSpace, Integer minRightSpace) throws ExecutionException {
          browser.libEval("_assertFalse(" + "_fitsWidth(" + browser.quoted(this) + ", " + browser.quoted(byref) + ", " + browser.quoted(minLeftSpace) + ", " + browser.quoted(minRightSpace) +  ")" +  ")");
    }

    /**
     * Scalar left space only; a bare null is ambiguous with the Integer[] overload.
     */
    public void assertFitsWidth(ElementStub byref, Integer minLeftSpace) throws ExecutionException {
          browser.libEval("_assertTrue(" + "_fitsWidth(" + browser.quoted(this) + ", " + browser.quoted(byref) + ", " + browser.quoted(minLeftSpace) +  ")" +  ")");
    }

    /**
     * Negated scalar left space only.
     */
    public void assertNotFitsWidth(ElementStub byref, Integer minLeftSpace) throws ExecutionException {
          browser.libEval("_assertFalse(" + "_fitsWidth(" + browser.quoted(this) + ", " + browser.quoted(byref) + ", " + browser.quoted(minLeftSpace) +  ")" +  ")");
    }

    /**
     * Minimal form with S and byref.
     */
    public void assertFitsWidth(ElementStub byref) throws ExecutionException {
          browser.libEval("_assertTrue(" + "_fitsWidth(" + browser.quoted(this) + ", " + browser.quoted(byref) +  ")" +  ")");
    }

    /**
     * Negated minimal form.
     */
    public void assertNotFitsWidth(ElementStub byref) throws ExecutionException {
          browser.libEval("_assertFalse(" + "_fitsWidth(" + browser.quoted(this) + ", " + browser.quoted(byref) +  ")" +  ")");
    }

    /**
     * Vertical counterpart of the fitsWidth family with minTopSpace and minBottomSpace, the same
     * layout and tolerance as the second argument of _assertTrue.
     */
    public void assertFitsHeight(ElementStub byref, Integer[] minTopSpace, Integer[] minBottomSpace, String tolerance) throws ExecutionException {
          browser.libEval("_assertTrue(" + "_fitsHeight(" + browser.quoted(this) + ", " + browser.quoted(byref) + ", " + browser.quoted(minTopSpace) + ", " + browser.quoted(minBottomSpace) +  ")" +  ", " + browser.quoted(tolerance) + ")");
    }

    /**
     * Array spaces without tolerance.
     */
    public void assertFitsHeight(ElementStub byref, Integer[] minTopSpace, Integer[] minBottomSpace) throws ExecutionException {
          browser.libEval("_assertTrue(" + "_fitsHeight(" + browser.quoted(this) + ", " + browser.quoted(byref) + ", " + browser.quoted(minTopSpace) + ", " + browser.quoted(minBottomSpace) +  ")" +  ")");
    }

    /**
     * Negated with tolerance.
     */
    public void assertNotFitsHeight(ElementStub byref, Integer[] minTopSpace, Integer[] minBottomSpace, String tolerance) throws ExecutionException {
          browser.libEval("_assertFalse(" + "_fitsHeight(" + browser.quoted(this) + ", " + browser.quoted(byref) + ", " + browser.quoted(minTopSpace) + ", " + browser.quoted(minBottomSpace) +  ")" +  ", " + browser.quoted(tolerance) + ")");
    }

    /**
     * Negated without tolerance.
     */
    public void assertNotFitsHeight(ElementStub byref, Integer[] minTopSpace, Integer[] minBottomSpace) throws ExecutionException {
          browser.libEval("_assertFalse(" + "_fitsHeight(" + browser.quoted(this) + ", " + browser.quoted(byref) + ", " + browser.quoted(minTopSpace) + ", " + browser.quoted(minBottomSpace) +  ")" +  ")");
    }

    /**
     * Scalar bottom space.
     */
    public void assertFitsHeight(ElementStub byref, Integer[] minTopSpace, Integer minBottomSpace, String tolerance) throws ExecutionException {
          browser.libEval("_assertTrue(" + "_fitsHeight(" + browser.quoted(this) + ", " + browser.quoted(byref) + ", " + browser.quoted(minTopSpace) + ", " + browser.quoted(minBottomSpace) +  ")" +  ", " + browser.quoted(tolerance) + ")");
    }

    /**
     * Scalar bottom space, no tolerance.
     */
    public void assertFitsHeight(ElementStub byref, Integer[] minTopSpace, Integer minBottomSpace) throws ExecutionException {
          browser.libEval("_assertTrue(" + "_fitsHeight(" + browser.quoted(this) + ", " + browser.quoted(byref) + ", " + browser.quoted(minTopSpace) + ", " + browser.quoted(minBottomSpace) +  ")" +  ")");
    }

    /**
     * Negated scalar bottom space with tolerance.
     */
    public void assertNotFitsHeight(ElementStub byref, Integer[] minTopSpace, Integer minBottomSpace, String tolerance) throws ExecutionException {
          browser.libEval("_assertFalse(" + "_fitsHeight(" + browser.quoted(this) + ", " + browser.quoted(byref) + ", " + browser.quoted(minTopSpace) + ", " + browser.quoted(minBottomSpace) +  ")" +  ", " + browser.quoted(tolerance) + ")");
    }

    /**
     * Negated scalar bottom space without tolerance.
     */
    public void assertNotFitsHeight(ElementStub byref, Integer[] minTopSpace, Integer minBottomSpace) throws ExecutionException {
          browser.libEval("_assertFalse(" + "_fitsHeight(" + browser.quoted(this) + ", " + browser.quoted(byref) + ", " + browser.quoted(minTopSpace) + ", " + browser.quoted(minBottomSpace) +  ")" +  ")");
    }

    /**
     * Top space only.
     */
    public void assertFitsHeight(ElementStub byref, Integer[] minTopSpace) throws ExecutionException {
          browser.libEval("_assertTrue(" + "_fitsHeight(" + browser.quoted(this) + ", " + browser.quoted(byref) + ", " + browser.quoted(minTopSpace) +  ")" +  ")");
    }

    /**
     * Negated top space only.
     */
    public void assertNotFitsHeight(ElementStub byref, Integer[] minTopSpace) throws ExecutionException {
          browser.libEval("_assertFalse(" + "_fitsHeight(" + browser.quoted(this) + ", " + browser.quoted(byref) + ", " + browser.quoted(minTopSpace) +  ")" +  ")");
    }

    /**
     * Scalar top, array bottom.
     */
    public void assertFitsHeight(ElementStub byref, Integer minTopSpace, Integer[] minBottomSpace, String tolerance) throws ExecutionException {
          browser.libEval("_assertTrue(" + "_fitsHeight(" + browser.quoted(this) + ", " + browser.quoted(byref) + ", " + browser.quoted(minTopSpace) + ", " + browser.quoted(minBottomSpace) +  ")" +  ", " + browser.quoted(tolerance) + ")");
    }

    /**
     * Scalar top, array bottom, no tolerance.
     */
    public void assertFitsHeight(ElementStub byref, Integer minTopSpace, Integer[] minBottomSpace) throws ExecutionException {
          browser.libEval("_assertTrue(" + "_fitsHeight(" + browser.quoted(this) + ", " + browser.quoted(byref) + ", " + browser.quoted(minTopSpace) + ", " + browser.quoted(minBottomSpace) +  ")" +  ")");
    }

    /**
     * Negated scalar top, array bottom, with tolerance.
     */
    public void assertNotFitsHeight(ElementStub byref, Integer minTopSpace, Integer[] minBottomSpace, String tolerance) throws ExecutionException {
          browser.libEval("_assertFalse(" + "_fitsHeight(" + browser.quoted(this) + ", " + browser.quoted(byref) + ", " + browser.quoted(minTopSpace) + ", " + browser.quoted(minBottomSpace) +  ")" +  ", " + browser.quoted(tolerance) + ")");
    }

    /**
     * Negated scalar top, array bottom, without tolerance.
     */
    public void assertNotFitsHeight(ElementStub byref, Integer minTopSpace, Integer[] minBottomSpace) throws ExecutionException {
          browser.libEval("_assertFalse(" + "_fitsHeight(" + browser.quoted(this) + ", " + browser.quoted(byref) + ", " + browser.quoted(minTopSpace) + ", " + browser.quoted(minBottomSpace) +  ")" +  ")");
    }

    /**
     * Both spaces scalar.
     */
    public void assertFitsHeight(ElementStub byref, Integer minTopSpace, Integer minBottomSpace, String tolerance) throws ExecutionException {
          browser.libEval("_assertTrue(" + "_fitsHeight(" + browser.quoted(this) + ", " + browser.quoted(byref) + ", " + browser.quoted(minTopSpace) + ", " + browser.quoted(minBottomSpace) +  ")" +  ", " + browser.quoted(tolerance) + ")");
    }

    /**
     * Both scalar, no tolerance.
     */
    public void assertFitsHeight(ElementStub byref, Integer minTopSpace, Integer minBottomSpace) throws ExecutionException {
          browser.libEval("_assertTrue(" + "_fitsHeight(" + browser.quoted(this) + ", " + browser.quoted(byref) + ", " + browser.quoted(minTopSpace) + ", " + browser.quoted(minBottomSpace) +  ")" +  ")");
    }

    /**
     * Negated, both scalar, with tolerance.
     */
    public void assertNotFitsHeight(ElementStub byref, Integer minTopSpace, Integer minBottomSpace, String tolerance) throws ExecutionException {
          browser.libEval("_assertFalse(" + "_fitsHeight(" + browser.quoted(this) + ", " + browser.quoted(byref) + ", " + browser.quoted(minTopSpace) + ", " + browser.quoted(minBottomSpace) +  ")" +  ", " + browser.quoted(tolerance) + ")");
    }

    /**
     * Negated, both scalar, without tolerance.
     */
    public void assertNotFitsHeight(ElementStub byref, Integer minTopSpace, Integer minBottomSpace) throws ExecutionException {
          browser.libEval("_assertFalse(" + "_fitsHeight(" + browser.quoted(this) + ", " + browser.quoted(byref) + ", " + browser.quoted(minTopSpace) + ", " + browser.quoted(minBottomSpace) +  ")" +  ")");
    }

    /**
     * Scalar top space only.
     */
    public void assertFitsHeight(ElementStub byref, Integer minTopSpace) throws ExecutionException {
          browser.libEval("_assertTrue(" + "_fitsHeight(" + browser.quoted(this) + ", " + browser.quoted(byref) + ", " + browser.quoted(minTopSpace) +  ")" +  ")");
    }

    /**
     * Negated scalar top space only.
     */
    public void assertNotFitsHeight(ElementStub byref, Integer minTopSpace) throws ExecutionException {
          browser.libEval("_assertFalse(" + "_fitsHeight(" + browser.quoted(this) + ", " + browser.quoted(byref) + ", " + browser.quoted(minTopSpace) +  ")" +  ")");
    }

    /**
     * Minimal form with S and byref.
     */
    public void assertFitsHeight(ElementStub byref) throws ExecutionException {
          browser.libEval("_assertTrue(" + "_fitsHeight(" + browser.quoted(this) + ", " + browser.quoted(byref) +  ")" +  ")");
    }

    /**
     * Negated minimal form.
     */
    public void assertNotFitsHeight(ElementStub byref) throws ExecutionException {
          browser.libEval("_assertFalse(" + "_fitsHeight(" + browser.quoted(this) + ", " + browser.quoted(byref) +  ")" +  ")");
    }

    /**
     * Scroll methods return the browser's result as a Boolean object, so assigning it to a
     * primitive boolean unboxes it and throws NullPointerException if it is null. delay is
     * forwarded unchecked.
     */
    public Boolean scrollLeftMost(Integer delay) throws ExecutionException {
         return browser.scrollLeftMost(getElementStub(), delay);
    }

    /**
     * Without delay, mapped to the browser's one-argument overload.
     */
    public Boolean scrollLeftMost() throws ExecutionException {
         return browser.scrollLeftMost(getElementStub());
    }

    /**
     * Right-edge counterpart with an optional delay.
     */
    public Boolean scrollRightMost(Integer delay) throws ExecutionException {
         return browser.scrollRightMost(getElementStub(), delay);
    }

    /**
     * Right-edge scroll without delay.
     */
    public Boolean scrollRightMost() throws ExecutionException {
         return browser.scrollRightMost(getElementStub());
    }

    /**
     * Top-edge counterpart with an optional delay.
     */
    public Boolean scrollTopMost(Integer delay) throws ExecutionException {
         return browser.scrollTopMost(getElementStub(), delay);
    }

    /**
     * Top-edge scroll without delay.
     */
    public Boolean scrollTopMost() throws ExecutionException {
         return browser.scrollTopMost(getElementStub());
    }

    /**
     * Bottom-edge counterpart with an optional delay.
     */
    public Boolean scrollBottomMost(Integer delay) throws ExecutionException {
         return browser.scrollBottomMost(getElementStub(), delay);
    }

    /**
     * Bottom-edge scroll without delay.
     */
    public Boolean scrollBottomMost() throws ExecutionException {
         return browser.scrollBottomMost(getElementStub());
    }

    /**
     * elementAt is typed Object, so any value compiles; scrollLeft(5) binds 5 to elementAt through
     * the one-argument overload, not to delay.
     */
    public Boolean scrollLeft(Object elementAt, Integer delay) throws ExecutionException {
         return browser.scrollLeft(getElementStub(), elementAt, delay);
    }

    /**
     * elementAt without delay.
     */
    public Boolean scrollLeft(Object elementAt) throws ExecutionException {
         return browser.scrollLeft(getElementStub(), elementAt);
    }

    /**
     * No arguments beyond the stub.
     */
    public Boolean scrollLeft() throws ExecutionException {
         return browser.scrollLeft(getElementStub());
    }

    /**
     * Same argument rules as scrollLeft, routed to scrollRight.
     */
    public Boolean scrollRight(Object elementAt, Integer delay) throws ExecutionException {
         return browser.scrollRight(getElementStub(), elementAt, delay);
    }

    /**
     * elementAt only.
     */
    public Boolean scrollRight(Object elementAt) throws ExecutionException {
         return browser.scrollRight(getElementStub(), elementAt);
    }

    /**
     * No extra arguments.
     */
    public Boolean scrollRight() throws ExecutionException {
         return browser.scrollRight(getElementStub());
    }

    /**
     * Vertical scroll with the same Object elementAt and Integer delay.
     */
    public Boolean scrollUp(Object elementAt, Integer delay) throws ExecutionException {
         return browser.scrollUp(getElementStub(), elementAt, delay);
    }

    /**
     * elementAt only.
     */
    public Boolean scrollUp(Object elementAt) throws ExecutionException {
         return browser.scrollUp(getElementStub(), elementAt);
    }

    /**
     * No extra arguments.
     */
    public Boolean scrollUp() throws ExecutionException {
         return browser.scrollUp(getElementStub());
    }

    /**
     * Downward scroll with the same argument rules.
     */
    public Boolean scrollDown(Object elementAt, Integer delay) throws ExecutionException {
         return browser.scrollDown(getElementStub(), elementAt, delay);
    }

    /**
     * elementAt only.
     */
    public Boolean scrollDown(Object elementAt) throws ExecutionException {
         return browser.scrollDown(getElementStub(), elementAt);
    }

    /**
     * No extra arguments.
     */
    public Boolean scrollDown() throws ExecutionException {
         return browser.scrollDown(getElementStub());
    }

    /**
     * Visual and tree-state helpers each take only the element stub.
     */
    public void highlight() throws ExecutionException {
         browser.highlight(getElementStub());
    }

    /**
     * Forwarded with only the stub.
     */
    public void expand() throws ExecutionException {
         browser.expand(getElementStub());
    }

    /**
     * Forwarded with only the stub.
     */
    public void collapse() throws ExecutionException {
         browser.collapse(getElementStub());
    }

    /**
     * Returns the browser's String directly; the assertValue methods below read the value inside
     * the browser through _getValue instead of calling this method.
     */
    public String getValue() throws ExecutionException {
         return browser.getValue(getElementStub());
    }

    /**
     * Builds _assertEqual(value, _getValue(S), message) with the expected value first and the live
     * value second, so the comparison happens in the browser, not in Java.
     */
    public void assertValue(String value, String message) throws ExecutionException {
         browser.libEval("_assertEqual(" + browser.quoted(value) + ", " + "_getValue(" + browser.quoted(this) + ")" +  ", " + browser.quoted(message) + ")");
    }

    /**
     * Same comparison without message.
     */
    public void assertValue(String value) throws ExecutionException {
         browser.libEval("_assertEqual(" + browser.quoted(value) + ", " + "_getValue(" + browser.quoted(this) + ")" +  ")");
    }

    /**
     * _assertNotEqual with the same argument order as assertValue.
     */
    public void assertNotValue(String value, String message) throws ExecutionException {
         browser.libEval("_assertNotEqual(" + browser.quoted(value) + ", " + "_getValue(" + browser.quoted(this) + ")" +  ", " + browser.quoted(message) + ")");
    }

    /**
     * Negated form without message.
     */
    public void assertNotValue(String value) throws ExecutionException {
         browser.libEval("_assertNotEqual(" + browser.quoted(value) + ", " + "_getValue(" + browser.quoted(this) + ")" +  ")");
    }

    /**
     * Text query returning the browser's String as is.
     */
    public String getText() throws ExecutionException {
         return browser.getText(getElementStub());
    }

    /**
     * Expected text first, _getText(S) second, message last.
     */
    public void assertText(String value, String message) throws ExecutionException {
         browser.libEval("_assertEqual(" + browser.quoted(value) + ", " + "_getText(" + browser.quoted(this) + ")" +  ", " + browser.quoted(message) + ")");
    }

    /**
     * Without message.
     */
    public void assertText(String value) throws ExecutionException {
         browser.libEval("_assertEqual(" + browser.quoted(value) + ", " + "_getText(" + browser.quoted(this) + ")" +  ")");
    }

    /**
     * Negated with message.
     */
    public void assertNotText(String value, String message) throws ExecutionException {
         browser.libEval("_assertNotEqual(" + browser.quoted(value) + ", " + "_getText(" + browser.quoted(this) + ")" +  ", " + browser.quoted(message) + ")");
    }

    /**
     * Negated without message.
     */
    public void assertNotText(String value) throws ExecutionException {
         browser.libEval("_assertNotEqual(" + browser.quoted(value) + ", " + "_getText(" + browser.quoted(this) + ")" +  ")");
    }

    /**
     * type is forwarded unchanged to the browser; getOptions() further down omits it and uses the
     * one-argument overload.
     */
    public String[] getOptions(String type) throws ExecutionException {
         return browser.getOptions(getElementStub(), type);
    }

    /**
     * Compares the String[] value against _getOptions(S, type); the whole array goes through one
     * browser.quoted call.
     */
    public void assertOptions(String type, String[] value, String message) throws ExecutionException {
         browser.libEval("_assertEqual(" + browser.quoted(value) + ", " + "_getOptions(" + browser.quoted(this) +  ", " + browser.quoted(type) + ")" +  ", " + browser.quoted(message) + ")");
    }

    /**
     * Without message.
     */
    public void assertOptions(String type, String[] value) throws ExecutionException {
         browser.libEval("_assertEqual(" + browser.quoted(value) + ", " + "_getOptions(" + browser.quoted(this) +  ", " + browser.quoted(type) + ")" +  ")");
    }

    /**
     * Negated with message.
     */
    public void assertNotOptions(String type, String[] value, String message) throws ExecutionException {
         browser.libEval("_assertNotEqual(" + browser.quoted(value) + ", " + "_getOptions(" + browser.quoted(this) +  ", " + browser.quoted(type) + ")" +  ", " + browser.quoted(message) + ")");
    }

    /**
     * Negated without message.
     */
    public void assertNotOptions(String type, String[] value) throws ExecutionException {
         browser.libEval("_assertNotEqual(" + browser.quoted(value) + ", " + "_getOptions(" + browser.quoted(this) +  ", " + browser.quoted(type) + ")" +  ")");
    }

    /**
     * Options query without a type argument.
     */
    public String[] getOptions() throws ExecutionException {
         return browser.getOptions(getElementStub());
    }

    /**
     * Returns an array, one entry per item the browser reports as selected.
     */
    public String[] getSelectedText() throws ExecutionException {
         return browser.getSelectedText(getElementStub());
    }

    /**
     * Takes a comma-separated String rather than an array and splits it before quoting, so the
     * browser compares an array against _getSelectedText(S).
     */
    public void assertSelectedText(String value, String message) throws ExecutionException {
         // String.split treats "," as a regular expression and drops trailing empty strings: "a,b"
         // gives [a, b], "a,,b" gives [a, , b], "a,b," gives [a, b], and "a, b" keeps the space
         // before b. A null value throws NullPointerException here, before anything is sent.
         String[] value1 = value.split(",");
         browser.libEval("_assertEqual(" + browser.quoted(value1) + ", " + "_getSelectedText(" + browser.quoted(this) +  ")" +  ", " + browser.quoted(message) + ")");
    }

    /**
     * Same split without message.
     */
    public void assertSelectedText(String value) throws ExecutionException {
         String[] value1 = value.split(",");
         browser.libEval("_assertEqual(" + browser.quoted(value1) + ", " + "_getSelectedText(" + browser.quoted(this) +  ")" +  ")");
    }


    /**
     * Negated form with the same split rules.
     */
    public void assertNotSelectedText(String value, String message) throws ExecutionException {
         String[] value1 = value.split(",");
         browser.libEval("_assertNotEqual(" + browser.quoted(value1) + ", " + "_getSelectedText(" + browser.quoted(this) +  ")" +  ", " + browser.quoted(message) + ")");
    }

    /**
     * Negated form without message.
     */
    public void assertNotSelectedText(String value) throws ExecutionException {
         String[] value1 = value.split(",");
         browser.libEval("_assertNotEqual(" + browser.quoted(value1) + ", " + "_getSelectedText(" + browser.quoted(this) +  ")" +  ")");
    }

    /**
     * attribute is forwarded as given and the browser's String is returned unchanged.
     */
    public String getAttribute(String attribute) throws ExecutionException {
         return browser.getAttribute(getElementStub(), attribute);
    }

    /**
     * Presence query returning the browser's Boolean object.
     */
    public Boolean exists() throws ExecutionException {
         return browser.exists(getElementStub());
    }

    /**
     * Example: assertExists("m") sends _assertTrue(_exists(S), M), where S is browser.quoted(this)
     * and M is browser.quoted("m").
     */
    public void assertExists(String message) throws ExecutionException {
         browser.libEval("_assertTrue(" + "_exists(" + browser.quoted(this) +  ")" +  ", " + browser.quoted(message) + ")");
    }

    /**
     * Without message.
     */
    public void assertExists() throws ExecutionException {
         browser.libEval("_assertTrue(" + "_exists(" + browser.quoted(this) +  ")" +  ")");
    }

    /**
     * Negated presence check with message.
     */
    public void assertNotExists(String message) throws ExecutionException {
         browser.libEval("_assertFalse(" + "_exists(" + browser.quoted(this) +  ")" +  ", " + browser.quoted(message) + ")");
    }

    /**
     * Negated presence check without message.
     */
    public void assertNotExists() throws ExecutionException {
         browser.libEval("_assertFalse(" + "_exists(" + browser.quoted(this) +  ")" +  ")");
    }

    /**
     * Both flags are Boolean objects forwarded without unboxing, so either may be null.
     */
    public Boolean isVisible(Boolean checkOnScreen, Boolean checkFullyInView) throws ExecutionException {
         return browser.isVisible(getElementStub(), checkOnScreen, checkFullyInView);
    }

    /**
     * _isVisible receives S and both flags; message is the second argument of _assertTrue.
     */
    public void assertVisible(Boolean checkOnScreen, Boolean checkFullyInView, String message) throws ExecutionException {
         browser.libEval("_assertTrue(" + "_isVisible(" + browser.quoted(this) +  ", " + browser.quoted(checkOnScreen) + ", " + browser.quoted(checkFullyInView) + ")" +  ", " + browser.quoted(message) + ")");
    }

    /**
     * Both flags, no message.
     */
    public void assertVisible(Boolean checkOnScreen, Boolean checkFullyInView) throws ExecutionException {
         browser.libEval("_assertTrue(" + "_isVisible(" + browser.quoted(this) +  ", " + browser.quoted(checkOnScreen) + ", " + browser.quoted(checkFullyInView) + ")" +  ")");
    }

    /**
     * Negated with both flags and message.
     */
    public void assertNotVisible(Boolean checkOnScreen, Boolean checkFullyInView, String message) throws ExecutionException {
         browser.libEval("_assertFalse(" + "_isVisible(" + browser.quoted(this) +  ", " + browser.quoted(checkOnScreen) + ", " + browser.quoted(checkFullyInView) + ")" +  ", " + browser.quoted(message) + ")");
    }

    /**
     * Negated with both flags, no message.
     */
    public void assertNotVisible(Boolean checkOnScreen, Boolean checkFullyInView) throws ExecutionException {
         browser.libEval("_assertFalse(" + "_isVisible(" + browser.quoted(this) +  ", " + browser.quoted(checkOnScreen) + ", " + browser.quoted(checkFullyInView) + ")" +  ")");
    }

    /**
     * One-flag query.
     */
    public Boolean isVisible(Boolean checkOnScreen) throws ExecutionException {
         return browser.isVisible(getElementStub(), checkOnScreen);
    }

    /**
     * The one-flag and no-flag assertions have no message overload.
     */
    public void assertVisible(Boolean checkOnScreen) throws ExecutionException {
         browser.libEval("_assertTrue(" + "_isVisible(" + browser.quoted(this) +  ", " + browser.quoted(checkOnScreen) + ")" +  ")");
    }

    /**
     * Negated one-flag form.
     */
    public void assertNotVisible(Boolean checkOnScreen) throws ExecutionException {
         browser.libEval("_assertFalse(" + "_isVisible(" + browser.quoted(this) +  ", " + browser.quoted(checkOnScreen) + ")" +  ")");
    }

    /**
     * Flagless query, left to the browser's defaults.
     */
    public Boolean isVisible() throws ExecutionException {
         return browser.isVisible(getElementStub());
    }

    /**
     * Flagless assertion: _assertTrue(_isVisible(S)).
     */
    public void assertVisible() throws ExecutionException {
         browser.libEval("_assertTrue(" + "_isVisible(" + browser.quoted(this) +  ")" +  ")");
    }

    /**
     * Negated flagless assertion.
     */
    public void assertNotVisible() throws ExecutionException {
         browser.libEval("_assertFalse(" + "_isVisible(" + browser.quoted(this) +  ")" +  ")");
    }

    /**
     * Checked-state query returning a Boolean object.
     */
    public Boolean isChecked() throws ExecutionException {
         return browser.isChecked(getElementStub());
    }

    /**
     * _isChecked(S) inside _assertTrue, with message.
     */
    public void assertChecked(String message) throws ExecutionException {
         browser.libEval("_assertTrue(" + "_isChecked(" + browser.quoted(this) +  ")" +  ", " + browser.quoted(message) + ")");
    }

    /**
     * Without message.
     */
    public void assertChecked() throws ExecutionException {
         browser.libEval("_assertTrue(" + "_isChecked(" + browser.quoted(this) +  ")" +  ")");
    }

    /**
     * Negated with message.
     */
    public void assertNotChecked(String message) throws ExecutionException {
         browser.libEval("_assertFalse(" + "_isChecked(" + browser.quoted(this) +  ")" +  ", " + browser.quoted(message) + ")");
    }

    /**
     * Negated without message.
     */
    public void assertNotChecked() throws ExecutionException {
         browser.libEval("_assertFalse(" + "_isChecked(" + browser.quoted(this) +  ")" +  ")");
    }

    /**
     * Query only; no assertion counterpart for it is built in this class.
     */
    public Boolean isEnabled() throws ExecutionException {
         return browser.isEnabled(getElementStub());
    }

    /**
     * text is forwarded unchanged.
     */
    public Boolean containsText(String text) throws ExecutionException {
         return browser.containsText(getElementStub(), text);
    }

    /**
     * Builds _assertTrue(_containsText(S, text), message).
     */
    public void assertContainsText(String text, String message) throws ExecutionException {
         browser.libEval("_assertTrue(" + "_containsText(" + browser.quoted(this) +  ", " + browser.quoted(text) + ")" +  ", " + browser.quoted(message) + ")");
    }

    /**
     * Without message.
     */
    public void assertContainsText(String text) throws ExecutionException {
         browser.libEval("_assertTrue(" + "_containsText(" + browser.quoted(this) +  ", " + browser.quoted(text) + ")" +  ")");
    }

    /**
     * Negated with message.
     */
    public void assertNotContainsText(String text, String message) throws ExecutionException {
         browser.libEval("_assertFalse(" + "_containsText(" + browser.quoted(this) +  ", " + browser.quoted(text) + ")" +  ", " + browser.quoted(message) + ")");
    }

    /**
     * Negated without message.
     */
    public void assertNotContainsText(String text) throws ExecutionException {
         browser.libEval("_assertFalse(" + "_containsText(" + browser.quoted(this) +  ", " + browser.quoted(text) + ")" +  ")");
    }

    /**
     * html is forwarded as given.
     */
    public Boolean containsHTML(String html) throws ExecutionException {
         return browser.containsHTML(getElementStub(), html);
    }

    /**
     * Receiver's stub first and elementStub second in the browser call.
     */
    public Boolean contains(ElementStub elementStub) throws ExecutionException {
         return browser.contains(getElementStub(), elementStub);
    }

    /**
     * Returns the browser's String for the given expression without parsing it.
     */
    public String style(String stylePropertyExpr) throws ExecutionException {
         return browser.style(getElementStub(), stylePropertyExpr);
    }

    /**
     * Returns the browser's Integer[] as is; frameRelative is a Boolean object and may be null
     * when forwarded.
     */
    public Integer[] position(Boolean frameRelative) throws ExecutionException {
         return browser.position(getElementStub(), frameRelative);
    }

    /**
     * Compares the expected Integer[] value with _position(S, frameRelative) in the browser.
     */
    public void assertPosition(Boolean frameRelative, Integer[] value, String message) throws ExecutionException {
         browser.libEval("_assertEqual(" + browser.quoted(value) + ", " + "_position(" + browser.quoted(this) +  ", " + browser.quoted(frameRelative) + ")" +  ", " + browser.quoted(message) + ")");
    }

    /**
     * Without message.
     */
    public void assertPosition(Boolean frameRelative, Integer[] value) throws ExecutionException {
         browser.libEval("_assertEqual(" + browser.quoted(value) + ", " + "_position(" + browser.quoted(this) +  ", " + browser.quoted(frameRelative) + ")" +  ")");
    }

    /**
     * Negated with message.
     */
    public void assertNotPosition(Boolean frameRelative, Integer[] value, String message) throws ExecutionException {
         browser.libEval("_assertNotEqual(" + browser.quoted(value) + ", " + "_position(" + browser.quoted(this) +  ", " + browser.quoted(frameRelative) + ")" +  ", " + browser.quoted(message) + ")");
    }

    /**
     * Negated without message.
     */
    public void assertNotPosition(Boolean frameRelative, Integer[] value) throws ExecutionException {
         browser.libEval("_assertNotEqual(" + browser.quoted(value) + ", " + "_position(" + browser.quoted(this) +  ", " + browser.quoted(frameRelative) + ")" +  ")");
    }

    /**
     * Position without the frameRelative flag.
     */
    public Integer[] position() throws ExecutionException {
         return browser.position(getElementStub());
    }

    /**
     * Native position query returning the browser's Integer[].
     */
    public Integer[] positionNative() throws ExecutionException {
         return browser.positionNative(getElementStub());
    }

    /**
     * Reads _getSelectionText(S) in the script; this class has no Java getter for it, so the value
     * is only checked inside the browser.
     */
    public void assertSelectionText(String value, String message) throws ExecutionException {
         browser.libEval("_assertEqual(" + browser.quoted(value) + ", " + "_getSelectionText(" + browser.quoted(this) +  ")" +  ", " + browser.quoted(message) + ")");
    }

    /**
     * Without message.
     */
    public void assertSelectionText(String value) throws ExecutionException {
         browser.libEval("_assertEqual(" + browser.quoted(value) + ", " + "_getSelectionText(" + browser.quoted(this) +  ")" +  ")");
    }

    /**
     * Negated with message.
     */
    public void assertNotSelectionText(String value, String message) throws ExecutionException {
         browser.libEval("_assertNotEqual(" + browser.quoted(value) + ", " + "_getSelectionText(" + browser.quoted(this) +  ")" +  ", " + browser.quoted(message) + ")");
    }

    /**
     * Negated without message.
     */
    public void assertNotSelectionText(String value) throws ExecutionException {
         browser.libEval("_assertNotEqual(" + browser.quoted(value) + ", " + "_getSelectionText(" + browser.quoted(this) +  ")" +  ")");
    }

    /**
     * Forwarded with only the stub.
     */
    public void twoFingerTap() throws ExecutionException {
         browser.twoFingerTap(getElementStub());
    }

    /**
     * Both counts are boxed Integers forwarded unchecked.
     */
    public void tapWithNumberOfTapsNumberOfTouches(Integer noOfTaps, Integer noOfTouches) throws ExecutionException {
         browser.tapWithNumberOfTapsNumberOfTouches(getElementStub(), noOfTaps, noOfTouches);
    }

    /**
     * touches and options are typed Object and passed through without inspection.
     */
    public void rotate(Object touches, Object options) throws ExecutionException {
         browser.rotate(getElementStub(), touches, options);
    }

    /**
     * Selection query returning a Boolean object.
     */
    public Boolean isSelected() throws ExecutionException {
         return browser.isSelected(getElementStub());
    }

    /**
     * Drag and drop are separate calls here; no state is kept between dragNative and dropNative,
     * so pairing source and target is left to the caller.
     */
    public void dragNative() throws ExecutionException {
         browser.dragNative(getElementStub());
    }

    /**
     * Drop half of the pair, forwarded with only the stub.
     */
    public void dropNative() throws ExecutionException {
         browser.dropNative(getElementStub());
    }

    /**
     * delay is optional and forwarded unchecked.
     */
    public void longClick(Integer delay) throws ExecutionException {
         browser.longClick(getElementStub(), delay);
    }

    /**
     * Without delay.
     */
    public void longClick() throws ExecutionException {
         browser.longClick(getElementStub());
    }

    /**
     * An Integer second argument picks this delay overload because Integer is more specific than
     * Object, and a bare null picks it too; any other type, or a null cast to Object, picks the
     * location overload below.
     */
    public void pinchOpen(Object scaleFactor, Integer delay) throws ExecutionException {
         browser.pinchOpen(getElementStub(), scaleFactor, delay);
    }

    /**
     * scaleFactor and location are both Object and forwarded unchanged.
     */
    public void pinchOpen(Object scaleFactor, Object location) throws ExecutionException {
         browser.pinchOpen(getElementStub(), scaleFactor, location);
    }

    /**
     * Same overload rules as pinchOpen, with delay.
     */
    public void pinchClose(Object scaleFactor, Integer delay) throws ExecutionException {
         browser.pinchClose(getElementStub(), scaleFactor, delay);
    }

    /**
     * Same overload rules as pinchOpen, with location.
     */
    public void pinchClose(Object scaleFactor, Object location) throws ExecutionException {
         browser.pinchClose(getElementStub(), scaleFactor, location);
    }

    /**
     * The public relation methods return the receiver itself after appending one identifier, so
     * a.near(b).under(c) leaves a with two extra identifiers, near first and under second.
     */
    public ElementStub near(ElementStub rel) {
         return relation("near", rel);
    }

    /**
     * Bare relation with no offsets, like near.
     */
    public ElementStub in(ElementStub rel) {
         return relation("in", rel);
    }

    /**
     * px and py are unboxed to int for the four-argument relation, so a null in either throws
     * NullPointerException; use rightOf(rel) to send no offsets.
     */
    public ElementStub rightOf(ElementStub rel, Integer px, Integer py) {
         return relation("rightOf", rel, px, py);
    }

    /**
     * Single offset is copied to both positions: rightOf(rel, 20) sends {20, 20}.
     */
    public ElementStub rightOf(ElementStub rel, Integer px) {
         return relation("rightOf", rel, px);
    }

    /**
     * Bare form sending only rel.
     */
    public ElementStub rightOf(ElementStub rel) {
         return relation("rightOf", rel);
    }

    /**
     * Same unboxing rule as rightOf for both offsets.
     */
    public ElementStub leftOf(ElementStub rel, Integer px, Integer py) {
         return relation("leftOf", rel, px, py);
    }

    /**
     * Offset duplicated into both positions.
     */
    public ElementStub leftOf(ElementStub rel, Integer px) {
         return relation("leftOf", rel, px);
    }

    /**
     * Bare form.
     */
    public ElementStub leftOf(ElementStub rel) {
         return relation("leftOf", rel);
    }

    /**
     * Same offset rules as rightOf and leftOf.
     */
    public ElementStub leftOrRightOf(ElementStub rel, Integer px, Integer py) {
         return relation("leftOrRightOf", rel, px, py);
    }

    /**
     * Offset duplicated into both positions.
     */
    public ElementStub leftOrRightOf(ElementStub rel, Integer px) {
         return relation("leftOrRightOf", rel, px);
    }

    /**
     * Bare form.
     */
    public ElementStub leftOrRightOf(ElementStub rel) {
         return relation("leftOrRightOf", rel);
    }

    /**
     * Only under and above accept an index, passed as an Integer straight to the five-argument
     * relation. If px, py and index are all null the result equals under(rel); if index is set,
     * both offsets must be non-null.
     */
    public ElementStub under(ElementStub rel, Integer px, Integer py, Integer index) {
         return relation("under", rel, px, py, index);
    }

    /**
     * Two offsets go through the int overload, so nulls throw here.
     */
    public ElementStub under(ElementStub rel, Integer px, Integer py) {
         return relation("under", rel, px, py);
    }

    /**
     * Offset duplicated into both positions.
     */
    public ElementStub under(ElementStub rel, Integer px) {
         return relation("under", rel, px);
    }

    /**
     * Bare form.
     */
    public ElementStub under(ElementStub rel) {
         return relation("under", rel);
    }

    /**
     * Same index and null rules as under.
     */
    public ElementStub above(ElementStub rel, Integer px, Integer py, Integer index) {
         return relation("above", rel, px, py, index);
    }

    /**
     * Two offsets, unboxed.
     */
    public ElementStub above(ElementStub rel, Integer px, Integer py) {
         return relation("above", rel, px, py);
    }

    /**
     * Offset duplicated into both positions.
     */
    public ElementStub above(ElementStub rel, Integer px) {
         return relation("above", rel, px);
    }

    /**
     * Bare form.
     */
    public ElementStub above(ElementStub rel) {
         return relation("above", rel);
    }

    /**
     * Has no index overload, unlike under and above.
     */
    public ElementStub aboveOrUnder(ElementStub rel, Integer px, Integer py) {
         return relation("aboveOrUnder", rel, px, py);
    }

    /**
     * Offset duplicated into both positions.
     */
    public ElementStub aboveOrUnder(ElementStub rel, Integer px) {
         return relation("aboveOrUnder", rel, px);
    }

    /**
     * Bare form.
     */
    public ElementStub aboveOrUnder(ElementStub rel) {
         return relation("aboveOrUnder", rel);
    }

    /**
     * Returns the browser's String for the element's text.
     */
    public String rteText() throws ExecutionException {
         return browser.rteText(getElementStub());
    }

    /**
     * Returns the browser's String for the element's markup.
     */
    public String rteHTML() throws ExecutionException {
         return browser.rteHTML(getElementStub());
    }

    /**
     * content is forwarded unchanged.
     */
    public void rteWrite(String content) throws ExecutionException {
         browser.rteWrite(getElementStub(), content);
    }

    /**
     * content is forwarded unchanged to setCell.
     */
    public void setCell(String content) throws ExecutionException {
         browser.setCell(getElementStub(), content);
    }

    /**
     * Same shape as setCell, routed to typeCell.
     */
    public void typeCell(String content) throws ExecutionException {
         browser.typeCell(getElementStub(), content);
    }

    /**
     * Like dragNative, drag and drop here are separate calls with no state kept between them.
     */
    public void drag() throws ExecutionException {
         browser.drag(getElementStub());
    }

    /**
     * Drop half of the pair, forwarded with only the stub.
     */
    public void drop() throws ExecutionException {
         browser.drop(getElementStub());
    }



}
