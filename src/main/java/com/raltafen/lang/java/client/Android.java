/*
 * Gives test scripts a typed entry point for Android sessions. Each constructor forwards a session
 * name, a host and port, a new-session flag or a script runner to BrowserAutoGen, together with
 * the shared ANDROID application type. Every element method hands createElementStub its own string
 * literal, this instance and the caller's varargs unchanged, and returns the stub it gets back, so
 * each stub is tied to the Android object that created it. The one other method, disconnectDevice,
 * passes a fixed script string to executeSahi and lets its ExecutionException reach the caller.
 */
package com.raltafen.lang.java.client;

import net.sf.torlevia.playback.ApplicationType;
import net.sf.torlevia.rhino.RhinoScriptRunner;

public class Android extends BrowserAutoGen {
   /**
    * Static rather than instance, because the constructors pass it as an argument to super(...)
    * and Java does not allow an instance field to be read before the superclass constructor has
    * run. Every constructor path sends this one value, ApplicationType.ANDROID.
    */
   private static ApplicationType applicationType = ApplicationType.ANDROID;

   /**
    * Creates Android Instance
    */
   public Android() {
      // Delegates to the String constructor, so a no-argument instance makes the same super call
      // as Android("default").
      this("default");
   }

   /**
    * Creates Android Instance
    */
   public Android(String host, int port) {
      // Chains through the four-argument constructor with session name "default". The host and
      // port are forwarded without checks, so a null host or a negative port reaches
      // BrowserAutoGen as given.
      this("default", host, port);
   }

   /**
    * Creates Android Instance
    *
    * @param sessionName name of this session
    */
   public Android(String sessionName) {
      // Reads the static applicationType rather than naming ApplicationType.ANDROID again, so all
      // six constructors take the type from one place.
      super(sessionName, applicationType);
   }

   /**
    * Creates Android Instance
    *
    * @param sessionName name of this session
    */
   public Android(String sessionName, String host, int port) {
      // The only constructor that takes both a custom session name and a host and port;
      // Android(host, port) also ends up here.
      super(sessionName, applicationType, host, port);
   }

   /**
    * Creates Android Instance
    */
   public Android(boolean isNewSession) {
      // Calls super directly with "default" instead of chaining through Android(String), because
      // it needs the superclass constructor that also takes the isNewSession flag. The flag is
      // passed through as given.
      super("default", applicationType, isNewSession);
   }

   /**
    * Creates Android Instance
    *
    * @param singleRunner instance of RhinoScriptRunner
    */
   public Android(RhinoScriptRunner singleRunner) {
      // The only constructor that supplies no session name; BrowserAutoGen receives just the type
      // and the given runner.
      super(applicationType, singleRunner);
   }

   /**
    * Takes no arguments and returns nothing. It only sends the fixed script string
    * "_sahi.disconnectDevice()" through executeSahi, and any ExecutionException that call raises
    * is passed to the caller.
    */
   public void disconnectDevice() throws ExecutionException {
      executeSahi("_sahi.disconnectDevice()");
   }

   //android class methods start
   public ElementStub appWidgetHostView(Object... parameters) {
      // Every element method below has this shape. When appWidgetHostView() is called with no
      // arguments, parameters is an empty array of length 0. When it is called as
      // appWidgetHostView(null), parameters is itself null. When it is called as
      // appWidgetHostView((Object) null), parameters is a one-element array holding null.
      return createElementStub("aAppWidgetHostView", this, parameters);
   }

   public ElementStub viewGroup(Object... parameters) {
      // The string is passed on exactly as written, so the leading "a" in "aViewGroup" is part of
      // what createElementStub receives. Nothing derives it from the method name, and dropping it
      // changes the call.
      return createElementStub("aViewGroup", this, parameters);
   }

   public ElementStub view(Object... parameters) {
      // Sends an "m"-prefixed literal, "mView", where most neighbours use "a". The prefix is not
      // computed anywhere, so each method's literal has to be kept exactly as written.
      return createElementStub("mView", this, parameters);
   }

   public ElementStub absoluteLayout(Object... parameters) {
      // Worked example: absoluteLayout("x", 1) autoboxes the int, so createElementStub receives
      // new Object[]{"x", Integer.valueOf(1)} as its third argument.
      return createElementStub("aAbsoluteLayout", this, parameters);
   }

   public ElementStub actionMenuView(Object... parameters) {
      // actionMenuView and actionMenuViewV7 further down send different literals,
      // "aActionMenuView" and "aActionMenuViewV7", so callers get different stubs from the two.
      return createElementStub("aActionMenuView", this, parameters);
   }

   public ElementStub absSeekBar(Object... parameters) {
      return createElementStub("aAbsSeekBar", this, parameters);
   }

   public ElementStub absSpinner(Object... parameters) {
      return createElementStub("aAbsSpinner", this, parameters);
   }

   public ElementStub adapter(Object... parameters) {
      return createElementStub("aAdapter", this, parameters);
   }

   public ElementStub adapterView(Object... parameters) {
      return createElementStub("aAdapterView", this, parameters);
   }

   public ElementStub adapterViewAnimator(Object... parameters) {
      return createElementStub("aAdapterViewAnimator", this, parameters);
   }

   public ElementStub adapterViewFlipper(Object... parameters) {
      return createElementStub("aAdapterViewFlipper", this, parameters);
   }

   public ElementStub advanceable(Object... parameters) {
      return createElementStub("aAdvanceable", this, parameters);
   }

   public ElementStub alphabetIndexer(Object... parameters) {
      return createElementStub("aAlphabetIndexer", this, parameters);
   }

   public ElementStub analogClock(Object... parameters) {
      return createElementStub("aAnalogClock", this, parameters);
   }

   public ElementStub arrayAdapter(Object... parameters) {
      // By Java's varargs rules, passing an existing Object[] as the single argument, as in
      // arrayAdapter(arr), hands that same array reference on instead of wrapping it in a new
      // one-element array.
      return createElementStub("aArrayAdapter", this, parameters);
   }

   public ElementStub autoCompleteTextView(Object... parameters) {
      return createElementStub("aAutoCompleteTextView", this, parameters);
   }

   public ElementStub baseAdapter(Object... parameters) {
      return createElementStub("aBaseAdapter", this, parameters);
   }

   public ElementStub baseExpandableListAdapter(Object... parameters) {
      return createElementStub("aBaseExpandableListAdapter", this, parameters);
   }

   @Override
   public ElementStub button(Object... parameters) {
      // One of the six overrides that send a bare, unprefixed name. For example, button("Save")
      // calls createElementStub("button", this, new Object[]{"Save"}), while
      // appCompatButtonV7("Save") further down sends "aAppCompatButtonV7".
      return createElementStub("button", this, parameters);
   }

   public ElementStub calendarView(Object... parameters) {
      return createElementStub("aCalendarView", this, parameters);
   }

   @Override
   public ElementStub checkbox(Object... parameters) {
      // The bare lower-case "checkbox" differs from appCompatCheckBoxV7's "aAppCompatCheckBoxV7".
      // The letter case of each literal is part of the string handed on.
      return createElementStub("checkbox", this, parameters);
   }

   public ElementStub checkedTextView(Object... parameters) {
      return createElementStub("aCheckedTextView", this, parameters);
   }

   public ElementStub chronometer(Object... parameters) {
      return createElementStub("aChronometer", this, parameters);
   }

   public ElementStub compoundButton(Object... parameters) {
      // compoundButton sends "aCompoundButton". The three compoundButtonCompat…V4 methods further
      // down each send their own longer literal, so none of them returns the stub this one does.
      return createElementStub("aCompoundButton", this, parameters);
   }

   public ElementStub cursorAdapter(Object... parameters) {
      return createElementStub("aCursorAdapter", this, parameters);
   }

   public ElementStub cursorTreeAdapter(Object... parameters) {
      return createElementStub("aCursorTreeAdapter", this, parameters);
   }

   public ElementStub datePicker(Object... parameters) {
      return createElementStub("aDatePicker", this, parameters);
   }

   public ElementStub dialerFilter(Object... parameters) {
      return createElementStub("aDialerFilter", this, parameters);
   }

   public ElementStub digitalClock(Object... parameters) {
      return createElementStub("aDigitalClock", this, parameters);
   }

   public ElementStub edgeEffect(Object... parameters) {
      return createElementStub("aEdgeEffect", this, parameters);
   }

   @Override
   public ElementStub textbox(Object... parameters) {
      // An override with the bare "textbox". It shares no literal with appCompatEditTextV7 or any
      // other method in the class.
      return createElementStub("textbox", this, parameters);
   }

   public ElementStub expandableListAdapter(Object... parameters) {
      return createElementStub("aExpandableListAdapter", this, parameters);
   }

   public ElementStub expandableListView(Object... parameters) {
      return createElementStub("aExpandableListView", this, parameters);
   }

   public ElementStub filter(Object... parameters) {
      return createElementStub("aFilter", this, parameters);
   }

   public ElementStub filterable(Object... parameters) {
      return createElementStub("aFilterable", this, parameters);
   }

   public ElementStub filterQueryProvider(Object... parameters) {
      return createElementStub("aFilterQueryProvider", this, parameters);
   }

   public ElementStub frameLayout(Object... parameters) {
      return createElementStub("aFrameLayout", this, parameters);
   }

   public ElementStub gallery(Object... parameters) {
      return createElementStub("aGallery", this, parameters);
   }

   public ElementStub gridLayout(Object... parameters) {
      return createElementStub("aGridLayout", this, parameters);
   }

   public ElementStub gridView(Object... parameters) {
      // gridView sends "mGridView", while gridLayout above and gridLayoutV7 below send
      // "aGridLayout" and "aGridLayoutV7". These are three distinct strings despite the similar
      // names.
      return createElementStub("mGridView", this, parameters);
   }

   public ElementStub headerViewListAdapter(Object... parameters) {
      return createElementStub("aHeaderViewListAdapter", this, parameters);
   }

   public ElementStub heterogeneousExpandableList(Object... parameters) {
      return createElementStub("aHeterogeneousExpandableList", this, parameters);
   }

   public ElementStub horizontalScrollView(Object... parameters) {
      return createElementStub("aHorizontalScrollView", this, parameters);
   }

   public ElementStub imageButton(Object... parameters) {
      return createElementStub("aImageButton", this, parameters);
   }

   public ElementStub imageSwitcher(Object... parameters) {
      return createElementStub("aImageSwitcher", this, parameters);
   }

   @Override
   public ElementStub image(Object... parameters) {
      // An override with the bare "image", unlike imageButton's "aImageButton" and
      // appCompatImageViewV7's "aAppCompatImageViewV7".
      return createElementStub("image", this, parameters);
   }

   public ElementStub linearLayout(Object... parameters) {
      return createElementStub("aLinearLayout", this, parameters);
   }

   public ElementStub listAdapter(Object... parameters) {
      return createElementStub("aListAdapter", this, parameters);
   }

   public ElementStub listPopupWindow(Object... parameters) {
      // There are three separate list-popup methods: this one sends "aListPopupWindow",
      // listPopupWindowCompatV4 sends "aListPopupWindowCompatV4" and listPopupWindowV7 sends
      // "aListPopupWindowV7".
      return createElementStub("aListPopupWindow", this, parameters);
   }

   public ElementStub listView(Object... parameters) {
      return createElementStub("aListView", this, parameters);
   }

   public ElementStub multiAutoCompleteTextView(Object... parameters) {
      return createElementStub("aMultiAutoCompleteTextView", this, parameters);
   }

   public ElementStub numberPicker(Object... parameters) {
      return createElementStub("aNumberPicker", this, parameters);
   }

   public ElementStub overScroller(Object... parameters) {
      return createElementStub("aOverScroller", this, parameters);
   }

   public ElementStub popupMenu(Object... parameters) {
      return createElementStub("aPopupMenu", this, parameters);
   }

   public ElementStub popupWindow(Object... parameters) {
      return createElementStub("aPopupWindow", this, parameters);
   }

   public ElementStub progressBar(Object... parameters) {
      // Uses the "m" prefix ("mProgressBar"), whereas contentLoadingProgressBarV4 and
      // swipeProgressBarV4 below use "a"-prefixed literals.
      return createElementStub("mProgressBar", this, parameters);
   }

   public ElementStub quickContactBadge(Object... parameters) {
      return createElementStub("aQuickContactBadge", this, parameters);
   }

   @Override
   public ElementStub radio(Object... parameters) {
      // An override with the bare "radio". The very next method, radioGroup, uses "mRadioGroup",
      // so adjacent methods can differ in both prefix and form.
      return createElementStub("radio", this, parameters);
   }

   public ElementStub radioGroup(Object... parameters) {
      return createElementStub("mRadioGroup", this, parameters);
   }

   public ElementStub radialTimePickerView(Object... parameters) {
      return createElementStub("aRadialTimePickerView", this, parameters);
   }

   public ElementStub ratingBar(Object... parameters) {
      return createElementStub("aRatingBar", this, parameters);
   }

   public ElementStub relativeLayout(Object... parameters) {
      return createElementStub("aRelativeLayout", this, parameters);
   }

   public ElementStub remoteViews(Object... parameters) {
      return createElementStub("aRemoteViews", this, parameters);
   }

   public ElementStub remoteViewsService(Object... parameters) {
      return createElementStub("aRemoteViewsService", this, parameters);
   }

   public ElementStub resourceCursorAdapter(Object... parameters) {
      return createElementStub("aResourceCursorAdapter", this, parameters);
   }

   public ElementStub resourceCursorTreeAdapter(Object... parameters) {
      return createElementStub("aResourceCursorTreeAdapter", this, parameters);
   }

   public ElementStub scroller(Object... parameters) {
      return createElementStub("aScroller", this, parameters);
   }

   public ElementStub scrollView(Object... parameters) {
      return createElementStub("mScrollView", this, parameters);
   }

   public ElementStub searchView(Object... parameters) {
      // searchView sends "mSearchView", searchViewCompatV4 sends "aSearchViewCompatV4" and
      // searchViewV7 sends "aSearchViewV7". Each name maps to its own literal.
      return createElementStub("mSearchView", this, parameters);
   }

   public ElementStub sectionIndexer(Object... parameters) {
      return createElementStub("aSectionIndexer", this, parameters);
   }

   public ElementStub seekBar(Object... parameters) {
      return createElementStub("aSeekBar", this, parameters);
   }

   public ElementStub shareActionProvider(Object... parameters) {
      return createElementStub("aShareActionProvider", this, parameters);
   }

   public ElementStub simpleAdapter(Object... parameters) {
      return createElementStub("aSimpleAdapter", this, parameters);
   }

   public ElementStub simpleCursorAdapter(Object... parameters) {
      return createElementStub("aSimpleCursorAdapter", this, parameters);
   }

   public ElementStub simpleCursorTreeAdapter(Object... parameters) {
      return createElementStub("aSimpleCursorTreeAdapter", this, parameters);
   }

   public ElementStub simpleExpandableListAdapter(Object... parameters) {
      return createElementStub("aSimpleExpandableListAdapter", this, parameters);
   }

   public ElementStub slidingDrawer(Object... parameters) {
      return createElementStub("aSlidingDrawer", this, parameters);
   }

   public ElementStub space(Object... parameters) {
      // space, spaceV4 and spaceV7 send "aSpace", "aSpaceV4" and "aSpaceV7" respectively.
      return createElementStub("aSpace", this, parameters);
   }

   public ElementStub spinner(Object... parameters) {
      return createElementStub("aSpinner", this, parameters);
   }

   public ElementStub spinnerAdapter(Object... parameters) {
      return createElementStub("aSpinnerAdapter", this, parameters);
   }

   public ElementStub stackView(Object... parameters) {
      return createElementStub("aStackView", this, parameters);
   }

   public ElementStub mSwitch(Object... parameters) {
      // Named mSwitch because switch is a reserved word in Java and cannot be a method name. The
      // literal is also "mSwitch", whereas switchCompatV7 sends "aSwitchCompatV7".
      return createElementStub("mSwitch", this, parameters);
   }

   public ElementStub tabHost(Object... parameters) {
      return createElementStub("aTabHost", this, parameters);
   }

   public ElementStub tableLayout(Object... parameters) {
      return createElementStub("aTableLayout", this, parameters);
   }

   public ElementStub tableRow(Object... parameters) {
      return createElementStub("aTableRow", this, parameters);
   }

   public ElementStub tabWidget(Object... parameters) {
      // tabWidget uses "mTabWidget", whereas tabHost just above uses "aTabHost". The prefix has to
      // be checked per method, not per family.
      return createElementStub("mTabWidget", this, parameters);
   }

   public ElementStub textClock(Object... parameters) {
      return createElementStub("aTextClock", this, parameters);
   }

   public ElementStub textSwitcher(Object... parameters) {
      return createElementStub("aTextSwitcher", this, parameters);
   }

   @Override
   public ElementStub label(Object... parameters) {
      // The last of the six overrides with a bare name, here "label". No other method in the class
      // sends it.
      return createElementStub("label", this, parameters);
   }

   public ElementStub themedSpinnerAdapter(Object... parameters) {
      return createElementStub("aThemedSpinnerAdapter", this, parameters);
   }

   public ElementStub timePicker(Object... parameters) {
      return createElementStub("aTimePicker", this, parameters);
   }

   public ElementStub toast(Object... parameters) {
      return createElementStub("aToast", this, parameters);
   }

   public ElementStub toggleButton(Object... parameters) {
      return createElementStub("aToggleButton", this, parameters);
   }

   public ElementStub toolbar(Object... parameters) {
      // toolbar sends "mToolbar" and toolbarV7 sends "aToolbarV7", so the two calls build stubs
      // from different strings.
      return createElementStub("mToolbar", this, parameters);
   }

   public ElementStub twoLineListItem(Object... parameters) {
      return createElementStub("aTwoLineListItem", this, parameters);
   }

   public ElementStub videoView(Object... parameters) {
      return createElementStub("aVideoView", this, parameters);
   }

   public ElementStub viewAnimator(Object... parameters) {
      return createElementStub("aViewAnimator", this, parameters);
   }

   public ElementStub viewFlipper(Object... parameters) {
      return createElementStub("aViewFlipper", this, parameters);
   }

   public ElementStub viewSwitcher(Object... parameters) {
      return createElementStub("aViewSwitcher", this, parameters);
   }

   public ElementStub wrapperListAdapter(Object... parameters) {
      return createElementStub("aWrapperListAdapter", this, parameters);
   }

   public ElementStub zoomButton(Object... parameters) {
      return createElementStub("aZoomButton", this, parameters);
   }

   public ElementStub zoomButtonsController(Object... parameters) {
      return createElementStub("aZoomButtonsController", this, parameters);
   }

   public ElementStub zoomControls(Object... parameters) {
      return createElementStub("aZoomControls", this, parameters);
   }

   public ElementStub webView(Object... parameters) {
      // The tenth and last method here to send an "m"-prefixed literal. The others are view,
      // gridView, progressBar, radioGroup, scrollView, searchView, mSwitch, tabWidget and toolbar.
      return createElementStub("mWebView", this, parameters);
   }

   public ElementStub circleImageView(Object... parameters) {
      // Ends without a V4 or V7 suffix, unlike the methods that follow, and sends
      // "aCircleImageView".
      return createElementStub("aCircleImageView", this, parameters);
   }

   public ElementStub contentLoadingProgressBarV4(Object... parameters) {
      // From here through viewPropertyAnimatorCompatLollipopV4, each literal is "a" followed by
      // the method name with its first letter capitalised. For example,
      // contentLoadingProgressBarV4 gives "aContentLoadingProgressBarV4". Any method added to this
      // group has to keep that mapping by hand.
      return createElementStub("aContentLoadingProgressBarV4", this, parameters);
   }

   public ElementStub drawerLayoutV4(Object... parameters) {
      return createElementStub("aDrawerLayoutV4", this, parameters);
   }

   public ElementStub drawerLayoutImplV4(Object... parameters) {
      return createElementStub("aDrawerLayoutImplV4", this, parameters);
   }

   public ElementStub materialProgressDrawableV4(Object... parameters) {
      return createElementStub("aMaterialProgressDrawableV4", this, parameters);
   }

   public ElementStub nestedScrollViewV4(Object... parameters) {
      return createElementStub("aNestedScrollViewV4", this, parameters);
   }

   public ElementStub slidingPaneLayoutV4(Object... parameters) {
      return createElementStub("aSlidingPaneLayoutV4", this, parameters);
   }

   public ElementStub spaceV4(Object... parameters) {
      return createElementStub("aSpaceV4", this, parameters);
   }

   public ElementStub swipeProgressBarV4(Object... parameters) {
      return createElementStub("aSwipeProgressBarV4", this, parameters);
   }

   public ElementStub swipeRefreshLayoutV4(Object... parameters) {
      return createElementStub("aSwipeRefreshLayoutV4", this, parameters);
   }

   public ElementStub compoundButtonCompatV4(Object... parameters) {
      return createElementStub("aCompoundButtonCompatV4", this, parameters);
   }

   public ElementStub compoundButtonCompatApi23V4(Object... parameters) {
      return createElementStub("aCompoundButtonCompatApi23V4", this, parameters);
   }

   public ElementStub compoundButtonCompatLollipopV4(Object... parameters) {
      // compoundButtonCompatV4, compoundButtonCompatApi23V4 and this method differ only in their
      // middle part, and each sends its whole name with the "a" prefix.
      return createElementStub("aCompoundButtonCompatLollipopV4", this, parameters);
   }

   public ElementStub listPopupWindowCompatV4(Object... parameters) {
      return createElementStub("aListPopupWindowCompatV4", this, parameters);
   }

   public ElementStub listPopupWindowCompatKitKatV4(Object... parameters) {
      return createElementStub("aListPopupWindowCompatKitKatV4", this, parameters);
   }

   public ElementStub listViewCompatV4(Object... parameters) {
      return createElementStub("aListViewCompatV4", this, parameters);
   }

   public ElementStub listViewCompatKitKatV4(Object... parameters) {
      return createElementStub("aListViewCompatKitKatV4", this, parameters);
   }

   public ElementStub popupMenuCompatV4(Object... parameters) {
      return createElementStub("aPopupMenuCompatV4", this, parameters);
   }

   public ElementStub popupMenuCompatKitKatV4(Object... parameters) {
      return createElementStub("aPopupMenuCompatKitKatV4", this, parameters);
   }

   public ElementStub popupWindowCompatV4(Object... parameters) {
      return createElementStub("aPopupWindowCompatV4", this, parameters);
   }

   public ElementStub popupWindowCompatApi21V4(Object... parameters) {
      // The Api21 and Api23 variants of popupWindowCompat are separate methods with separate
      // literals; neither falls back to popupWindowCompatV4.
      return createElementStub("aPopupWindowCompatApi21V4", this, parameters);
   }

   public ElementStub popupWindowCompatApi23V4(Object... parameters) {
      return createElementStub("aPopupWindowCompatApi23V4", this, parameters);
   }

   public ElementStub popupWindowCompatKitKatV4(Object... parameters) {
      return createElementStub("aPopupWindowCompatKitKatV4", this, parameters);
   }

   public ElementStub scrollerCompatV4(Object... parameters) {
      return createElementStub("aScrollerCompatV4", this, parameters);
   }

   public ElementStub searchViewCompatV4(Object... parameters) {
      return createElementStub("aSearchViewCompatV4", this, parameters);
   }

   public ElementStub textViewCompatV4(Object... parameters) {
      return createElementStub("aTextViewCompatV4", this, parameters);
   }

   public ElementStub textViewCompatApi23V4(Object... parameters) {
      return createElementStub("aTextViewCompatApi23V4", this, parameters);
   }

   public ElementStub textViewCompatJbV4(Object... parameters) {
      // Uses "Jb" in mixed case. viewCompatJBV4 further down uses "JB", and each literal keeps the
      // case of its own method name.
      return createElementStub("aTextViewCompatJbV4", this, parameters);
   }

   public ElementStub textViewCompatJbMr1V4(Object... parameters) {
      return createElementStub("aTextViewCompatJbMr1V4", this, parameters);
   }

   public ElementStub textViewCompatJbMr2V4(Object... parameters) {
      return createElementStub("aTextViewCompatJbMr2V4", this, parameters);
   }

   public ElementStub tintableCompoundButtonV4(Object... parameters) {
      return createElementStub("aTintableCompoundButtonV4", this, parameters);
   }

   public ElementStub viewPagerV4(Object... parameters) {
      return createElementStub("aViewPagerV4", this, parameters);
   }

   public ElementStub menuCompatV4(Object... parameters) {
      return createElementStub("aMenuCompatV4", this, parameters);
   }

   public ElementStub menuItemCompatV4(Object... parameters) {
      return createElementStub("aMenuItemCompatV4", this, parameters);
   }

   public ElementStub scrollingViewV4(Object... parameters) {
      return createElementStub("aScrollingViewV4", this, parameters);
   }

   public ElementStub viewCompatApi24V4(Object... parameters) {
      return createElementStub("aViewCompatApi24V4", this, parameters);
   }

   public ElementStub viewCompatBaseV4(Object... parameters) {
      return createElementStub("aViewCompatBaseV4", this, parameters);
   }

   public ElementStub viewCompatJBV4(Object... parameters) {
      // "JB" here is in capitals, whereas textViewCompatJbV4 has "Jb". Normalising either spelling
      // would change the string sent.
      return createElementStub("aViewCompatJBV4", this, parameters);
   }

   public ElementStub viewCompatJellybeanMr1V4(Object... parameters) {
      return createElementStub("aViewCompatJellybeanMr1V4", this, parameters);
   }

   public ElementStub viewCompatJellybeanMr2V4(Object... parameters) {
      // Spelled "Mr2". viewGroupCompatJellybeanMR2V4 below spells it "MR2", and each literal
      // copies its own method name's case.
      return createElementStub("aViewCompatJellybeanMr2V4", this, parameters);
   }

   public ElementStub viewCompatKitKatV4(Object... parameters) {
      return createElementStub("aViewCompatKitKatV4", this, parameters);
   }

   public ElementStub viewCompatLollipopV4(Object... parameters) {
      return createElementStub("aViewCompatLollipopV4", this, parameters);
   }

   public ElementStub viewCompatMarshmallowV4(Object... parameters) {
      return createElementStub("aViewCompatMarshmallowV4", this, parameters);
   }

   public ElementStub viewGroupCompatV4(Object... parameters) {
      return createElementStub("aViewGroupCompatV4", this, parameters);
   }

   public ElementStub viewGroupCompatJellybeanMR2V4(Object... parameters) {
      // "MR2" in capitals follows the same rule: the literal is "aViewGroupCompatJellybeanMR2V4",
      // matching this method name exactly.
      return createElementStub("aViewGroupCompatJellybeanMR2V4", this, parameters);
   }

   public ElementStub viewGroupCompatLollipopV4(Object... parameters) {
      return createElementStub("aViewGroupCompatLollipopV4", this, parameters);
   }

   public ElementStub viewParentCompatV4(Object... parameters) {
      return createElementStub("aViewParentCompatV4", this, parameters);
   }

   public ElementStub viewParentCompatKitKatV4(Object... parameters) {
      return createElementStub("aViewParentCompatKitKatV4", this, parameters);
   }

   public ElementStub viewParentCompatLollipopV4(Object... parameters) {
      return createElementStub("aViewParentCompatLollipopV4", this, parameters);
   }

   public ElementStub windowCompatV4(Object... parameters) {
      return createElementStub("aWindowCompatV4", this, parameters);
   }

   public ElementStub viewCompatV4(Object... parameters) {
      // Declared after the viewCompat…V4 variants. The order of method declarations in a Java
      // class does not affect which literal each sends.
      return createElementStub("aViewCompatV4", this, parameters);
   }

   public ElementStub viewConfigurationCompatV4(Object... parameters) {
      return createElementStub("aViewConfigurationCompatV4", this, parameters);
   }

   public ElementStub viewPropertyAnimatorCompatV4(Object... parameters) {
      return createElementStub("aViewPropertyAnimatorCompatV4", this, parameters);
   }

   public ElementStub viewPropertyAnimatorCompatJBV4(Object... parameters) {
      return createElementStub("aViewPropertyAnimatorCompatJBV4", this, parameters);
   }

   public ElementStub viewPropertyAnimatorCompatJellybeanMr2V4(Object... parameters) {
      return createElementStub("aViewPropertyAnimatorCompatJellybeanMr2V4", this, parameters);
   }

   public ElementStub viewPropertyAnimatorCompatKKV4(Object... parameters) {
      // "KK" is kept as it stands in both the method name and the literal
      // "aViewPropertyAnimatorCompatKKV4".
      return createElementStub("aViewPropertyAnimatorCompatKKV4", this, parameters);
   }

   public ElementStub viewPropertyAnimatorCompatLollipopV4(Object... parameters) {
      return createElementStub("aViewPropertyAnimatorCompatLollipopV4", this, parameters);
   }

   public ElementStub actionModeV7(Object... parameters) {
      // From here to the end, every method name ends in V7 and its literal is "a" plus the
      // capitalised method name. For example, actionModeV7 gives "aActionModeV7".
      return createElementStub("aActionModeV7", this, parameters);
   }

   public ElementStub collapsibleActionViewV7(Object... parameters) {
      return createElementStub("aCollapsibleActionViewV7", this, parameters);
   }

   public ElementStub actionMenuItemV7(Object... parameters) {
      return createElementStub("aActionMenuItemV7", this, parameters);
   }

   public ElementStub actionMenuItemViewV7(Object... parameters) {
      return createElementStub("aActionMenuItemViewV7", this, parameters);
   }

   public ElementStub baseMenuPresenterV7(Object... parameters) {
      return createElementStub("aBaseMenuPresenterV7", this, parameters);
   }

   public ElementStub baseMenuWrapperV7(Object... parameters) {
      return createElementStub("aBaseMenuWrapperV7", this, parameters);
   }

   public ElementStub baseWrapperV7(Object... parameters) {
      return createElementStub("aBaseWrapperV7", this, parameters);
   }

   public ElementStub cascadingMenuPopupV7(Object... parameters) {
      return createElementStub("aCascadingMenuPopupV7", this, parameters);
   }

   public ElementStub expandedMenuViewV7(Object... parameters) {
      return createElementStub("aExpandedMenuViewV7", this, parameters);
   }

   public ElementStub listMenuItemViewV7(Object... parameters) {
      return createElementStub("aListMenuItemViewV7", this, parameters);
   }

   public ElementStub menuAdapterV7(Object... parameters) {
      return createElementStub("aMenuAdapterV7", this, parameters);
   }

   public ElementStub menuPopupV7(Object... parameters) {
      return createElementStub("aMenuPopupV7", this, parameters);
   }

   public ElementStub menuViewV7(Object... parameters) {
      return createElementStub("aMenuViewV7", this, parameters);
   }

   public ElementStub absActionBarViewV7(Object... parameters) {
      return createElementStub("aAbsActionBarViewV7", this, parameters);
   }

   public ElementStub actionBarContainerV7(Object... parameters) {
      return createElementStub("aActionBarContainerV7", this, parameters);
   }

   public ElementStub actionBarContextViewV7(Object... parameters) {
      return createElementStub("aActionBarContextViewV7", this, parameters);
   }

   public ElementStub actionBarOverlayLayoutV7(Object... parameters) {
      return createElementStub("aActionBarOverlayLayoutV7", this, parameters);
   }

   public ElementStub actionMenuViewV7(Object... parameters) {
      return createElementStub("aActionMenuViewV7", this, parameters);
   }

   public ElementStub activityChooserModelV7(Object... parameters) {
      return createElementStub("aActivityChooserModelV7", this, parameters);
   }

   public ElementStub activityChooserViewV7(Object... parameters) {
      return createElementStub("aActivityChooserViewV7", this, parameters);
   }

   public ElementStub alertDialogLayoutV7(Object... parameters) {
      return createElementStub("aAlertDialogLayoutV7", this, parameters);
   }

   public ElementStub appCompatAutoCompleteTextViewV7(Object... parameters) {
      return createElementStub("aAppCompatAutoCompleteTextViewV7", this, parameters);
   }

   public ElementStub appCompatButtonV7(Object... parameters) {
      // Sends "aAppCompatButtonV7", not "button". This method and the overridden button return
      // stubs built from different strings.
      return createElementStub("aAppCompatButtonV7", this, parameters);
   }

   public ElementStub appCompatCheckBoxV7(Object... parameters) {
      return createElementStub("aAppCompatCheckBoxV7", this, parameters);
   }

   public ElementStub appCompatCheckedTextViewV7(Object... parameters) {
      return createElementStub("aAppCompatCheckedTextViewV7", this, parameters);
   }

   public ElementStub appCompatEditTextV7(Object... parameters) {
      return createElementStub("aAppCompatEditTextV7", this, parameters);
   }

   public ElementStub appCompatImageButtonV7(Object... parameters) {
      return createElementStub("aAppCompatImageButtonV7", this, parameters);
   }

   public ElementStub appCompatImageViewV7(Object... parameters) {
      // appCompatImageViewV7 and the overridden image send different literals, so switching a
      // script between them changes the stub it receives.
      return createElementStub("aAppCompatImageViewV7", this, parameters);
   }

   public ElementStub appCompatMultiAutoCompleteTextViewV7(Object... parameters) {
      return createElementStub("aAppCompatMultiAutoCompleteTextViewV7", this, parameters);
   }

   public ElementStub appCompatPopupWindowV7(Object... parameters) {
      return createElementStub("aAppCompatPopupWindowV7", this, parameters);
   }

   public ElementStub appCompatRadioButtonV7(Object... parameters) {
      return createElementStub("aAppCompatRadioButtonV7", this, parameters);
   }

   public ElementStub appCompatRatingBarV7(Object... parameters) {
      return createElementStub("aAppCompatRatingBarV7", this, parameters);
   }

   public ElementStub appCompatSeekBarV7(Object... parameters) {
      return createElementStub("aAppCompatSeekBarV7", this, parameters);
   }

   public ElementStub appCompatSpinnerV7(Object... parameters) {
      // Distinct from spinner above: that one sends "aSpinner", this one "aAppCompatSpinnerV7".
      return createElementStub("aAppCompatSpinnerV7", this, parameters);
   }

   public ElementStub appCompatTextViewV7(Object... parameters) {
      return createElementStub("aAppCompatTextViewV7", this, parameters);
   }

   public ElementStub buttonBarLayoutV7(Object... parameters) {
      return createElementStub("aButtonBarLayoutV7", this, parameters);
   }

   public ElementStub contentFrameLayoutV7(Object... parameters) {
      return createElementStub("aContentFrameLayoutV7", this, parameters);
   }

   public ElementStub decorToolbarV7(Object... parameters) {
      return createElementStub("aDecorToolbarV7", this, parameters);
   }

   public ElementStub defaultItemAnimatorV7(Object... parameters) {
      return createElementStub("aDefaultItemAnimatorV7", this, parameters);
   }

   public ElementStub dialogTitleV7(Object... parameters) {
      return createElementStub("aDialogTitleV7", this, parameters);
   }

   public ElementStub dropDownListViewV7(Object... parameters) {
      return createElementStub("aDropDownListViewV7", this, parameters);
   }

   public ElementStub fitWindowsFrameLayoutV7(Object... parameters) {
      return createElementStub("aFitWindowsFrameLayoutV7", this, parameters);
   }

   public ElementStub fitWindowsLinearLayoutV7(Object... parameters) {
      return createElementStub("aFitWindowsLinearLayoutV7", this, parameters);
   }

   public ElementStub fitWindowsViewGroupV7(Object... parameters) {
      return createElementStub("aFitWindowsViewGroupV7", this, parameters);
   }

   public ElementStub linearLayoutCompatV7(Object... parameters) {
      return createElementStub("aLinearLayoutCompatV7", this, parameters);
   }

   public ElementStub listPopupWindowV7(Object... parameters) {
      return createElementStub("aListPopupWindowV7", this, parameters);
   }

   public ElementStub listViewCompatV7(Object... parameters) {
      return createElementStub("aListViewCompatV7", this, parameters);
   }

   public ElementStub menuPopupWindowV7(Object... parameters) {
      return createElementStub("aMenuPopupWindowV7", this, parameters);
   }

   public ElementStub popupMenuV7(Object... parameters) {
      return createElementStub("aPopupMenuV7", this, parameters);
   }

   public ElementStub scrollingTabContainerViewV7(Object... parameters) {
      return createElementStub("aScrollingTabContainerViewV7", this, parameters);
   }

   public ElementStub searchViewV7(Object... parameters) {
      return createElementStub("aSearchViewV7", this, parameters);
   }

   public ElementStub switchCompatV7(Object... parameters) {
      // The V7 counterpart to mSwitch. Its literal has the "a" prefix and the full name,
      // "aSwitchCompatV7".
      return createElementStub("aSwitchCompatV7", this, parameters);
   }

   public ElementStub toolbarV7(Object... parameters) {
      return createElementStub("aToolbarV7", this, parameters);
   }

   public ElementStub cardViewV7(Object... parameters) {
      return createElementStub("aCardViewV7", this, parameters);
   }

   public ElementStub cardViewApi21V7(Object... parameters) {
      // cardViewV7, cardViewApi21V7, cardViewDelegateV7, cardViewImplV7 and cardViewJellybeanMr1V7
      // each send their own full literal; none delegates to another.
      return createElementStub("aCardViewApi21V7", this, parameters);
   }

   public ElementStub cardViewDelegateV7(Object... parameters) {
      return createElementStub("aCardViewDelegateV7", this, parameters);
   }

   public ElementStub cardViewImplV7(Object... parameters) {
      return createElementStub("aCardViewImplV7", this, parameters);
   }

   public ElementStub cardViewJellybeanMr1V7(Object... parameters) {
      return createElementStub("aCardViewJellybeanMr1V7", this, parameters);
   }

   public ElementStub gridLayoutV7(Object... parameters) {
      return createElementStub("aGridLayoutV7", this, parameters);
   }

   public ElementStub recyclerViewV7(Object... parameters) {
      // Like every element method, this returns whatever createElementStub produces and adds no
      // handling of its own for empty or null varargs.
      return createElementStub("aRecyclerViewV7", this, parameters);
   }

   public ElementStub linearSmoothScrollerV7(Object... parameters) {
      return createElementStub("aLinearSmoothScrollerV7", this, parameters);
   }

   public ElementStub spaceV7(Object... parameters) {
      // The last element method. A new one added after it needs its own literal, this instance and
      // the varargs passed to createElementStub in the same order.
      return createElementStub("aSpaceV7", this, parameters);
   }

   //android class methods end
}
