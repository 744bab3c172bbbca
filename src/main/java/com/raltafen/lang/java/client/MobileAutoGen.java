/*
 * Supplies one factory method per mobile widget kind on top of BrowserAutoGen, turning a call such
 * as spinner("x") into a call to the inherited createElementStub with a fixed string key, this
 * instance and the caller's arguments. The class adds no fields of its own. Both constructors only
 * forward host, type and lookupCR to the superclass, so any connection or lookup state lives there
 * and is fixed once construction returns. Outside a few exceptions the key is an "a" in front of
 * the capitalized method name, so seekBar sends "aSeekBar". The six methods that override
 * inherited ones (button, checkbox, textbox, image, radio, label) send their bare lowercase name
 * instead, and _aView sends its own name unchanged.
 */
package com.raltafen.lang.java.client;

import net.sf.torlevia.playback.ApplicationType;

/**
 * Extending BrowserAutoGen rather than holding one means a MobileAutoGen can be used wherever a
 * BrowserAutoGen is expected, and virtual dispatch sends calls to the six overriding methods here
 * instead of the inherited ones.
 */
public class MobileAutoGen extends BrowserAutoGen{
    /**
     * Forwards host and type unchanged and leaves lookupCR to whatever the superclass two-argument
     * constructor does. Nothing is checked here, so a null host or type reaches super as it is.
     */
    public MobileAutoGen(String host, ApplicationType type){
        super(host, type);
    }

    /**
     * Same as the two-argument form but passes lookupCR through as well. Java requires super(...)
     * as the first statement, and this class has nothing else to set up, so either constructor
     * leaves the object exactly as BrowserAutoGen builds it.
     */
    public MobileAutoGen(String host, ApplicationType type, boolean lookupCR){
        super(host, type, lookupCR);
    }

    /**
     * Every factory below takes this same shape. Calling appWidgetHostView() with no arguments
     * passes an Object[] of length 0, while appWidgetHostView((Object[]) null) passes null itself;
     * neither case is checked before createElementStub receives it.
     */
    public ElementStub appWidgetHostView(Object... params){
        return createElementStub("aAppWidgetHostView",  this, params);
    }

    /**
     * Sends "aViewGroup", a different string from the compat keys further down such as
     * "aViewGroupCompatV4", so these methods never pass the same key.
     */
    public ElementStub viewGroup(Object... params){
        return createElementStub("aViewGroup",  this, params);
    }

    /**
     * Here the method name already starts with "_a", and the literal is the name itself, "_aView",
     * with no extra "a" in front. The key is a literal, so renaming the method would not change
     * what is sent.
     */
    public ElementStub _aView(Object... params){
        return createElementStub("_aView",  this, params);
    }

    public ElementStub absoluteLayout(Object... params){
        return createElementStub("aAbsoluteLayout",  this, params);
    }

    /**
     * Sends "aActionMenuView". actionMenuViewV7 further down sends "aActionMenuViewV7", and only
     * the suffix keeps the two keys apart.
     */
    public ElementStub actionMenuView(Object... params){
        return createElementStub("aActionMenuView",  this, params);
    }

    /**
     * Keys are written as literals and are not built from the method name at run time. absSeekBar
     * sends "aAbsSeekBar" and seekBar sends "aSeekBar", and the compiler cannot catch a literal
     * that drifts from its method's name.
     */
    public ElementStub absSeekBar(Object... params){
        return createElementStub("aAbsSeekBar",  this, params);
    }

    public ElementStub absSpinner(Object... params){
        return createElementStub("aAbsSpinner",  this, params);
    }

    /**
     * params is the array Java builds for the varargs call. adapter("a", 2) therefore passes a
     * two-element Object[] holding a String and an Integer, the int being autoboxed before the
     * call.
     */
    public ElementStub adapter(Object... params){
        return createElementStub("aAdapter",  this, params);
    }

    public ElementStub adapterView(Object... params){
        return createElementStub("aAdapterView",  this, params);
    }

    public ElementStub adapterViewAnimator(Object... params){
        return createElementStub("aAdapterViewAnimator",  this, params);
    }

    public ElementStub adapterViewFlipper(Object... params){
        return createElementStub("aAdapterViewFlipper",  this, params);
    }

    public ElementStub advanceable(Object... params){
        return createElementStub("aAdvanceable",  this, params);
    }

    public ElementStub alphabetIndexer(Object... params){
        return createElementStub("aAlphabetIndexer",  this, params);
    }

    public ElementStub analogClock(Object... params){
        return createElementStub("aAnalogClock",  this, params);
    }

    /**
     * Sends "aArrayAdapter". The caller's arguments go through in the same order and array they
     * arrived in, and no other work is done between the call and its return value.
     */
    public ElementStub arrayAdapter(Object... params){
        return createElementStub("aArrayAdapter",  this, params);
    }

    public ElementStub autoCompleteTextView(Object... params){
        return createElementStub("aAutoCompleteTextView",  this, params);
    }

    public ElementStub baseAdapter(Object... params){
        return createElementStub("aBaseAdapter",  this, params);
    }

    public ElementStub baseExpandableListAdapter(Object... params){
        return createElementStub("aBaseExpandableListAdapter",  this, params);
    }

    /**
     * Overrides the inherited button, so code holding a BrowserAutoGen reference that is really a
     * MobileAutoGen reaches this version. The key is the bare "button", not "aButton", as in the
     * other five overrides.
     */
    @Override
    public ElementStub button(Object... params){
        return createElementStub("button",  this, params);
    }

    public ElementStub calendarView(Object... params){
        return createElementStub("aCalendarView",  this, params);
    }

    /**
     * Override that sends the unprefixed "checkbox". The prefixed relative appCompatCheckBoxV7
     * further down is a separate method that sends "aAppCompatCheckBoxV7".
     */
    @Override
    public ElementStub checkbox(Object... params){
        return createElementStub("checkbox",  this, params);
    }

    public ElementStub checkedTextView(Object... params){
        return createElementStub("aCheckedTextView",  this, params);
    }

    public ElementStub chronometer(Object... params){
        return createElementStub("aChronometer",  this, params);
    }

    /**
     * Sends "aCompoundButton". The compat variants below (compoundButtonCompatV4,
     * compoundButtonCompatApi23V4, compoundButtonCompatLollipopV4) each send their own longer
     * literal, and the caller picks which one to use.
     */
    public ElementStub compoundButton(Object... params){
        return createElementStub("aCompoundButton",  this, params);
    }

    public ElementStub cursorAdapter(Object... params){
        return createElementStub("aCursorAdapter",  this, params);
    }

    public ElementStub cursorTreeAdapter(Object... params){
        return createElementStub("aCursorTreeAdapter",  this, params);
    }

    public ElementStub datePicker(Object... params){
        return createElementStub("aDatePicker",  this, params);
    }

    public ElementStub dialerFilter(Object... params){
        return createElementStub("aDialerFilter",  this, params);
    }

    public ElementStub digitalClock(Object... params){
        return createElementStub("aDigitalClock",  this, params);
    }

    public ElementStub edgeEffect(Object... params){
        return createElementStub("aEdgeEffect",  this, params);
    }

    /**
     * Override that sends "textbox". Edit-text style factories further down, such as
     * appCompatEditTextV7, are separate entry points with their own "a"-prefixed keys.
     */
    @Override
    public ElementStub textbox(Object... params){
        return createElementStub("textbox",  this, params);
    }

    public ElementStub expandableListAdapter(Object... params){
        return createElementStub("aExpandableListAdapter",  this, params);
    }

    public ElementStub expandableListView(Object... params){
        return createElementStub("aExpandableListView",  this, params);
    }

    public ElementStub filter(Object... params){
        return createElementStub("aFilter",  this, params);
    }

    public ElementStub filterable(Object... params){
        return createElementStub("aFilterable",  this, params);
    }

    public ElementStub filterQueryProvider(Object... params){
        return createElementStub("aFilterQueryProvider",  this, params);
    }

    /**
     * Sends "aFrameLayout". The fitWindowsFrameLayoutV7 and contentFrameLayoutV7 factories below
     * share part of this name but send distinct literals.
     */
    public ElementStub frameLayout(Object... params){
        return createElementStub("aFrameLayout",  this, params);
    }

    public ElementStub gallery(Object... params){
        return createElementStub("aGallery",  this, params);
    }

    /**
     * Sends "aGridLayout". gridLayoutV7 sends "aGridLayoutV7", so the V7 suffix is the only
     * difference between the two keys.
     */
    public ElementStub gridLayout(Object... params){
        return createElementStub("aGridLayout",  this, params);
    }

    public ElementStub headerViewListAdapter(Object... params){
        return createElementStub("aHeaderViewListAdapter",  this, params);
    }

    public ElementStub heterogeneousExpandableList(Object... params){
        return createElementStub("aHeterogeneousExpandableList",  this, params);
    }

    public ElementStub horizontalScrollView(Object... params){
        return createElementStub("aHorizontalScrollView",  this, params);
    }

    public ElementStub imageButton(Object... params){
        return createElementStub("aImageButton",  this, params);
    }

    public ElementStub imageSwitcher(Object... params){
        return createElementStub("aImageSwitcher",  this, params);
    }

    /**
     * Override that sends the bare "image". imageButton and imageSwitcher above send
     * "aImageButton" and "aImageSwitcher" and do not pass through this method.
     */
    @Override
    public ElementStub image(Object... params){
        return createElementStub("image",  this, params);
    }

    public ElementStub linearLayout(Object... params){
        return createElementStub("aLinearLayout",  this, params);
    }

    public ElementStub listAdapter(Object... params){
        return createElementStub("aListAdapter",  this, params);
    }

    /**
     * Three factories share this stem: listPopupWindow sends "aListPopupWindow",
     * listPopupWindowCompatV4 sends "aListPopupWindowCompatV4" and listPopupWindowV7 sends
     * "aListPopupWindowV7".
     */
    public ElementStub listPopupWindow(Object... params){
        return createElementStub("aListPopupWindow",  this, params);
    }

    public ElementStub listView(Object... params){
        return createElementStub("aListView",  this, params);
    }

    public ElementStub multiAutoCompleteTextView(Object... params){
        return createElementStub("aMultiAutoCompleteTextView",  this, params);
    }

    public ElementStub numberPicker(Object... params){
        return createElementStub("aNumberPicker",  this, params);
    }

    public ElementStub overScroller(Object... params){
        return createElementStub("aOverScroller",  this, params);
    }

    public ElementStub popupMenu(Object... params){
        return createElementStub("aPopupMenu",  this, params);
    }

    public ElementStub popupWindow(Object... params){
        return createElementStub("aPopupWindow",  this, params);
    }

    public ElementStub quickContactBadge(Object... params){
        return createElementStub("aQuickContactBadge",  this, params);
    }

    /**
     * Override with the bare key "radio". appCompatRadioButtonV7 further down is the prefixed
     * counterpart and a separate method.
     */
    @Override
    public ElementStub radio(Object... params){
        return createElementStub("radio",  this, params);
    }

    /**
     * Sends "aRadialTimePickerView", which is a different key from timePicker's "aTimePicker" even
     * though both names contain TimePicker.
     */
    public ElementStub radialTimePickerView(Object... params){
        return createElementStub("aRadialTimePickerView",  this, params);
    }

    public ElementStub ratingBar(Object... params){
        return createElementStub("aRatingBar",  this, params);
    }

    public ElementStub relativeLayout(Object... params){
        return createElementStub("aRelativeLayout",  this, params);
    }

    public ElementStub remoteViews(Object... params){
        return createElementStub("aRemoteViews",  this, params);
    }

    public ElementStub remoteViewsService(Object... params){
        return createElementStub("aRemoteViewsService",  this, params);
    }

    public ElementStub resourceCursorAdapter(Object... params){
        return createElementStub("aResourceCursorAdapter",  this, params);
    }

    public ElementStub resourceCursorTreeAdapter(Object... params){
        return createElementStub("aResourceCursorTreeAdapter",  this, params);
    }

    public ElementStub scroller(Object... params){
        return createElementStub("aScroller",  this, params);
    }

    public ElementStub sectionIndexer(Object... params){
        return createElementStub("aSectionIndexer",  this, params);
    }

    public ElementStub seekBar(Object... params){
        return createElementStub("aSeekBar",  this, params);
    }

    public ElementStub shareActionProvider(Object... params){
        return createElementStub("aShareActionProvider",  this, params);
    }

    public ElementStub simpleAdapter(Object... params){
        return createElementStub("aSimpleAdapter",  this, params);
    }

    public ElementStub simpleCursorAdapter(Object... params){
        return createElementStub("aSimpleCursorAdapter",  this, params);
    }

    public ElementStub simpleCursorTreeAdapter(Object... params){
        return createElementStub("aSimpleCursorTreeAdapter",  this, params);
    }

    public ElementStub simpleExpandableListAdapter(Object... params){
        return createElementStub("aSimpleExpandableListAdapter",  this, params);
    }

    public ElementStub slidingDrawer(Object... params){
        return createElementStub("aSlidingDrawer",  this, params);
    }

    /**
     * space, spaceV4 and spaceV7 each have their own factory and send "aSpace", "aSpaceV4" and
     * "aSpaceV7".
     */
    public ElementStub space(Object... params){
        return createElementStub("aSpace",  this, params);
    }

    public ElementStub spinner(Object... params){
        return createElementStub("aSpinner",  this, params);
    }

    public ElementStub spinnerAdapter(Object... params){
        return createElementStub("aSpinnerAdapter",  this, params);
    }

    public ElementStub stackView(Object... params){
        return createElementStub("aStackView",  this, params);
    }

    public ElementStub tabHost(Object... params){
        return createElementStub("aTabHost",  this, params);
    }

    public ElementStub tableLayout(Object... params){
        return createElementStub("aTableLayout",  this, params);
    }

    public ElementStub tableRow(Object... params){
        return createElementStub("aTableRow",  this, params);
    }

    public ElementStub textClock(Object... params){
        return createElementStub("aTextClock",  this, params);
    }

    public ElementStub textSwitcher(Object... params){
        return createElementStub("aTextSwitcher",  this, params);
    }

    /**
     * Last of the six overrides, sending "label". Like the rest, it passes this, so
     * createElementStub receives the MobileAutoGen instance and not some other BrowserAutoGen.
     */
    @Override
    public ElementStub label(Object... params){
        return createElementStub("label",  this, params);
    }

    public ElementStub themedSpinnerAdapter(Object... params){
        return createElementStub("aThemedSpinnerAdapter",  this, params);
    }

    public ElementStub timePicker(Object... params){
        return createElementStub("aTimePicker",  this, params);
    }

    /**
     * Sends "aToast". Nothing is cached, so two calls with equal arguments make two separate
     * createElementStub calls.
     */
    public ElementStub toast(Object... params){
        return createElementStub("aToast",  this, params);
    }

    public ElementStub toggleButton(Object... params){
        return createElementStub("aToggleButton",  this, params);
    }

    public ElementStub twoLineListItem(Object... params){
        return createElementStub("aTwoLineListItem",  this, params);
    }

    public ElementStub videoView(Object... params){
        return createElementStub("aVideoView",  this, params);
    }

    public ElementStub viewAnimator(Object... params){
        return createElementStub("aViewAnimator",  this, params);
    }

    public ElementStub viewFlipper(Object... params){
        return createElementStub("aViewFlipper",  this, params);
    }

    public ElementStub viewSwitcher(Object... params){
        return createElementStub("aViewSwitcher",  this, params);
    }

    public ElementStub wrapperListAdapter(Object... params){
        return createElementStub("aWrapperListAdapter",  this, params);
    }

    public ElementStub zoomButton(Object... params){
        return createElementStub("aZoomButton",  this, params);
    }

    public ElementStub zoomButtonsController(Object... params){
        return createElementStub("aZoomButtonsController",  this, params);
    }

    public ElementStub zoomControls(Object... params){
        return createElementStub("aZoomControls",  this, params);
    }

    public ElementStub circleImageView(Object... params){
        return createElementStub("aCircleImageView",  this, params);
    }

    /**
     * From here on most names end in V4 or V7, and the key rule stays the same:
     * contentLoadingProgressBarV4 sends "aContentLoadingProgressBarV4", suffix included.
     */
    public ElementStub contentLoadingProgressBarV4(Object... params){
        return createElementStub("aContentLoadingProgressBarV4",  this, params);
    }

    public ElementStub drawerLayoutV4(Object... params){
        return createElementStub("aDrawerLayoutV4",  this, params);
    }

    public ElementStub drawerLayoutImplV4(Object... params){
        return createElementStub("aDrawerLayoutImplV4",  this, params);
    }

    public ElementStub materialProgressDrawableV4(Object... params){
        return createElementStub("aMaterialProgressDrawableV4",  this, params);
    }

    public ElementStub nestedScrollViewV4(Object... params){
        return createElementStub("aNestedScrollViewV4",  this, params);
    }

    public ElementStub slidingPaneLayoutV4(Object... params){
        return createElementStub("aSlidingPaneLayoutV4",  this, params);
    }

    public ElementStub spaceV4(Object... params){
        return createElementStub("aSpaceV4",  this, params);
    }

    public ElementStub swipeProgressBarV4(Object... params){
        return createElementStub("aSwipeProgressBarV4",  this, params);
    }

    public ElementStub swipeRefreshLayoutV4(Object... params){
        return createElementStub("aSwipeRefreshLayoutV4",  this, params);
    }

    public ElementStub compoundButtonCompatV4(Object... params){
        return createElementStub("aCompoundButtonCompatV4",  this, params);
    }

    /**
     * Digits in the name are copied into the key as written: this sends
     * "aCompoundButtonCompatApi23V4". compoundButtonCompatV4 above sends
     * "aCompoundButtonCompatV4".
     */
    public ElementStub compoundButtonCompatApi23V4(Object... params){
        return createElementStub("aCompoundButtonCompatApi23V4",  this, params);
    }

    public ElementStub compoundButtonCompatLollipopV4(Object... params){
        return createElementStub("aCompoundButtonCompatLollipopV4",  this, params);
    }

    /**
     * Sends "aListPopupWindowCompatV4". The KitKat variant just below sends
     * "aListPopupWindowCompatKitKatV4", so each version of the widget needs its own method.
     */
    public ElementStub listPopupWindowCompatV4(Object... params){
        return createElementStub("aListPopupWindowCompatV4",  this, params);
    }

    public ElementStub listPopupWindowCompatKitKatV4(Object... params){
        return createElementStub("aListPopupWindowCompatKitKatV4",  this, params);
    }

    public ElementStub listViewCompatV4(Object... params){
        return createElementStub("aListViewCompatV4",  this, params);
    }

    public ElementStub listViewCompatKitKatV4(Object... params){
        return createElementStub("aListViewCompatKitKatV4",  this, params);
    }

    public ElementStub popupMenuCompatV4(Object... params){
        return createElementStub("aPopupMenuCompatV4",  this, params);
    }

    public ElementStub popupMenuCompatKitKatV4(Object... params){
        return createElementStub("aPopupMenuCompatKitKatV4",  this, params);
    }

    public ElementStub popupWindowCompatV4(Object... params){
        return createElementStub("aPopupWindowCompatV4",  this, params);
    }

    /**
     * The popupWindowCompat family has four factories (plain, Api21, Api23, KitKat), each with its
     * own literal, for example "aPopupWindowCompatApi21V4" here.
     */
    public ElementStub popupWindowCompatApi21V4(Object... params){
        return createElementStub("aPopupWindowCompatApi21V4",  this, params);
    }

    public ElementStub popupWindowCompatApi23V4(Object... params){
        return createElementStub("aPopupWindowCompatApi23V4",  this, params);
    }

    public ElementStub popupWindowCompatKitKatV4(Object... params){
        return createElementStub("aPopupWindowCompatKitKatV4",  this, params);
    }

    public ElementStub scrollerCompatV4(Object... params){
        return createElementStub("aScrollerCompatV4",  this, params);
    }

    public ElementStub searchViewCompatV4(Object... params){
        return createElementStub("aSearchViewCompatV4",  this, params);
    }

    public ElementStub textViewCompatV4(Object... params){
        return createElementStub("aTextViewCompatV4",  this, params);
    }

    public ElementStub textViewCompatApi23V4(Object... params){
        return createElementStub("aTextViewCompatApi23V4",  this, params);
    }

    /**
     * Letter case is copied exactly. This sends "aTextViewCompatJbV4", while viewCompatJBV4 below
     * sends "aViewCompatJBV4". Strings that differ only in case are different keys.
     */
    public ElementStub textViewCompatJbV4(Object... params){
        return createElementStub("aTextViewCompatJbV4",  this, params);
    }

    public ElementStub textViewCompatJbMr1V4(Object... params){
        return createElementStub("aTextViewCompatJbMr1V4",  this, params);
    }

    public ElementStub textViewCompatJbMr2V4(Object... params){
        return createElementStub("aTextViewCompatJbMr2V4",  this, params);
    }

    public ElementStub tintableCompoundButtonV4(Object... params){
        return createElementStub("aTintableCompoundButtonV4",  this, params);
    }

    public ElementStub viewPagerV4(Object... params){
        return createElementStub("aViewPagerV4",  this, params);
    }

    public ElementStub menuCompatV4(Object... params){
        return createElementStub("aMenuCompatV4",  this, params);
    }

    public ElementStub menuItemCompatV4(Object... params){
        return createElementStub("aMenuItemCompatV4",  this, params);
    }

    public ElementStub scrollingViewV4(Object... params){
        return createElementStub("aScrollingViewV4",  this, params);
    }

    public ElementStub viewCompatApi24V4(Object... params){
        return createElementStub("aViewCompatApi24V4",  this, params);
    }

    public ElementStub viewCompatBaseV4(Object... params){
        return createElementStub("aViewCompatBaseV4",  this, params);
    }

    /**
     * Sends "aViewCompatJBV4" with both letters of JB in capitals. Compare
     * viewPropertyAnimatorCompatJBV4, which also uses "JB", and textViewCompatJbV4, which uses
     * "Jb".
     */
    public ElementStub viewCompatJBV4(Object... params){
        return createElementStub("aViewCompatJBV4",  this, params);
    }

    public ElementStub viewCompatJellybeanMr1V4(Object... params){
        return createElementStub("aViewCompatJellybeanMr1V4",  this, params);
    }

    /**
     * Sends "aViewCompatJellybeanMr2V4" with "Mr2". viewGroupCompatJellybeanMR2V4 below uses
     * "MR2", so the two spellings must be kept as written.
     */
    public ElementStub viewCompatJellybeanMr2V4(Object... params){
        return createElementStub("aViewCompatJellybeanMr2V4",  this, params);
    }

    public ElementStub viewCompatKitKatV4(Object... params){
        return createElementStub("aViewCompatKitKatV4",  this, params);
    }

    public ElementStub viewCompatLollipopV4(Object... params){
        return createElementStub("aViewCompatLollipopV4",  this, params);
    }

    public ElementStub viewCompatMarshmallowV4(Object... params){
        return createElementStub("aViewCompatMarshmallowV4",  this, params);
    }

    public ElementStub viewGroupCompatV4(Object... params){
        return createElementStub("aViewGroupCompatV4",  this, params);
    }

    /**
     * Sends "aViewGroupCompatJellybeanMR2V4", with MR in capitals, unlike the "Mr2" in
     * viewCompatJellybeanMr2V4 above.
     */
    public ElementStub viewGroupCompatJellybeanMR2V4(Object... params){
        return createElementStub("aViewGroupCompatJellybeanMR2V4",  this, params);
    }

    public ElementStub viewGroupCompatLollipopV4(Object... params){
        return createElementStub("aViewGroupCompatLollipopV4",  this, params);
    }

    public ElementStub viewParentCompatV4(Object... params){
        return createElementStub("aViewParentCompatV4",  this, params);
    }

    public ElementStub viewParentCompatKitKatV4(Object... params){
        return createElementStub("aViewParentCompatKitKatV4",  this, params);
    }

    public ElementStub viewParentCompatLollipopV4(Object... params){
        return createElementStub("aViewParentCompatLollipopV4",  this, params);
    }

    public ElementStub windowCompatV4(Object... params){
        return createElementStub("aWindowCompatV4",  this, params);
    }

    /**
     * Sends "aViewCompatV4". It sits after windowCompatV4 rather than with the other viewCompat
     * methods, but order here has no effect because each method only returns its own call.
     */
    public ElementStub viewCompatV4(Object... params){
        return createElementStub("aViewCompatV4",  this, params);
    }

    public ElementStub viewConfigurationCompatV4(Object... params){
        return createElementStub("aViewConfigurationCompatV4",  this, params);
    }

    public ElementStub viewPropertyAnimatorCompatV4(Object... params){
        return createElementStub("aViewPropertyAnimatorCompatV4",  this, params);
    }

    public ElementStub viewPropertyAnimatorCompatJBV4(Object... params){
        return createElementStub("aViewPropertyAnimatorCompatJBV4",  this, params);
    }

    public ElementStub viewPropertyAnimatorCompatJellybeanMr2V4(Object... params){
        return createElementStub("aViewPropertyAnimatorCompatJellybeanMr2V4",  this, params);
    }

    /**
     * Sends "aViewPropertyAnimatorCompatKKV4". KK is kept as it stands in the key, just like the
     * other suffixes.
     */
    public ElementStub viewPropertyAnimatorCompatKKV4(Object... params){
        return createElementStub("aViewPropertyAnimatorCompatKKV4",  this, params);
    }

    public ElementStub viewPropertyAnimatorCompatLollipopV4(Object... params){
        return createElementStub("aViewPropertyAnimatorCompatLollipopV4",  this, params);
    }

    /**
     * Start of the V7-suffixed factories. Each still sends "a" plus the capitalized name, so
     * actionModeV7 sends "aActionModeV7".
     */
    public ElementStub actionModeV7(Object... params){
        return createElementStub("aActionModeV7",  this, params);
    }

    public ElementStub collapsibleActionViewV7(Object... params){
        return createElementStub("aCollapsibleActionViewV7",  this, params);
    }

    public ElementStub actionMenuItemV7(Object... params){
        return createElementStub("aActionMenuItemV7",  this, params);
    }

    public ElementStub actionMenuItemViewV7(Object... params){
        return createElementStub("aActionMenuItemViewV7",  this, params);
    }

    public ElementStub baseMenuPresenterV7(Object... params){
        return createElementStub("aBaseMenuPresenterV7",  this, params);
    }

    public ElementStub baseMenuWrapperV7(Object... params){
        return createElementStub("aBaseMenuWrapperV7",  this, params);
    }

    public ElementStub baseWrapperV7(Object... params){
        return createElementStub("aBaseWrapperV7",  this, params);
    }

    public ElementStub cascadingMenuPopupV7(Object... params){
        return createElementStub("aCascadingMenuPopupV7",  this, params);
    }

    public ElementStub expandedMenuViewV7(Object... params){
        return createElementStub("aExpandedMenuViewV7",  this, params);
    }

    public ElementStub listMenuItemViewV7(Object... params){
        return createElementStub("aListMenuItemViewV7",  this, params);
    }

    public ElementStub menuAdapterV7(Object... params){
        return createElementStub("aMenuAdapterV7",  this, params);
    }

    public ElementStub menuPopupV7(Object... params){
        return createElementStub("aMenuPopupV7",  this, params);
    }

    public ElementStub menuViewV7(Object... params){
        return createElementStub("aMenuViewV7",  this, params);
    }

    public ElementStub absActionBarViewV7(Object... params){
        return createElementStub("aAbsActionBarViewV7",  this, params);
    }

    public ElementStub actionBarContainerV7(Object... params){
        return createElementStub("aActionBarContainerV7",  this, params);
    }

    public ElementStub actionBarContextViewV7(Object... params){
        return createElementStub("aActionBarContextViewV7",  this, params);
    }

    public ElementStub actionBarOverlayLayoutV7(Object... params){
        return createElementStub("aActionBarOverlayLayoutV7",  this, params);
    }

    /**
     * Sends "aActionMenuViewV7", distinct from actionMenuView's "aActionMenuView" near the top.
     */
    public ElementStub actionMenuViewV7(Object... params){
        return createElementStub("aActionMenuViewV7",  this, params);
    }

    public ElementStub activityChooserModelV7(Object... params){
        return createElementStub("aActivityChooserModelV7",  this, params);
    }

    public ElementStub activityChooserViewV7(Object... params){
        return createElementStub("aActivityChooserViewV7",  this, params);
    }

    public ElementStub alertDialogLayoutV7(Object... params){
        return createElementStub("aAlertDialogLayoutV7",  this, params);
    }

    public ElementStub appCompatAutoCompleteTextViewV7(Object... params){
        return createElementStub("aAppCompatAutoCompleteTextViewV7",  this, params);
    }

    public ElementStub appCompatButtonV7(Object... params){
        return createElementStub("aAppCompatButtonV7",  this, params);
    }

    public ElementStub appCompatCheckBoxV7(Object... params){
        return createElementStub("aAppCompatCheckBoxV7",  this, params);
    }

    public ElementStub appCompatCheckedTextViewV7(Object... params){
        return createElementStub("aAppCompatCheckedTextViewV7",  this, params);
    }

    /**
     * Sends "aAppCompatEditTextV7". This factory and the textbox override both exist, and which
     * one a script calls decides which key is sent.
     */
    public ElementStub appCompatEditTextV7(Object... params){
        return createElementStub("aAppCompatEditTextV7",  this, params);
    }

    public ElementStub appCompatImageButtonV7(Object... params){
        return createElementStub("aAppCompatImageButtonV7",  this, params);
    }

    public ElementStub appCompatImageViewV7(Object... params){
        return createElementStub("aAppCompatImageViewV7",  this, params);
    }

    public ElementStub appCompatMultiAutoCompleteTextViewV7(Object... params){
        return createElementStub("aAppCompatMultiAutoCompleteTextViewV7",  this, params);
    }

    public ElementStub appCompatPopupWindowV7(Object... params){
        return createElementStub("aAppCompatPopupWindowV7",  this, params);
    }

    public ElementStub appCompatRadioButtonV7(Object... params){
        return createElementStub("aAppCompatRadioButtonV7",  this, params);
    }

    public ElementStub appCompatRatingBarV7(Object... params){
        return createElementStub("aAppCompatRatingBarV7",  this, params);
    }

    public ElementStub appCompatSeekBarV7(Object... params){
        return createElementStub("aAppCompatSeekBarV7",  this, params);
    }

    public ElementStub appCompatSpinnerV7(Object... params){
        return createElementStub("aAppCompatSpinnerV7",  this, params);
    }

    public ElementStub appCompatTextViewV7(Object... params){
        return createElementStub("aAppCompatTextViewV7",  this, params);
    }

    public ElementStub buttonBarLayoutV7(Object... params){
        return createElementStub("aButtonBarLayoutV7",  this, params);
    }

    public ElementStub contentFrameLayoutV7(Object... params){
        return createElementStub("aContentFrameLayoutV7",  this, params);
    }

    public ElementStub decorToolbarV7(Object... params){
        return createElementStub("aDecorToolbarV7",  this, params);
    }

    public ElementStub defaultItemAnimatorV7(Object... params){
        return createElementStub("aDefaultItemAnimatorV7",  this, params);
    }

    public ElementStub dialogTitleV7(Object... params){
        return createElementStub("aDialogTitleV7",  this, params);
    }

    public ElementStub dropDownListViewV7(Object... params){
        return createElementStub("aDropDownListViewV7",  this, params);
    }

    public ElementStub fitWindowsFrameLayoutV7(Object... params){
        return createElementStub("aFitWindowsFrameLayoutV7",  this, params);
    }

    public ElementStub fitWindowsLinearLayoutV7(Object... params){
        return createElementStub("aFitWindowsLinearLayoutV7",  this, params);
    }

    public ElementStub fitWindowsViewGroupV7(Object... params){
        return createElementStub("aFitWindowsViewGroupV7",  this, params);
    }

    public ElementStub linearLayoutCompatV7(Object... params){
        return createElementStub("aLinearLayoutCompatV7",  this, params);
    }

    public ElementStub listPopupWindowV7(Object... params){
        return createElementStub("aListPopupWindowV7",  this, params);
    }

    /**
     * Sends "aListViewCompatV7". listViewCompatV4 above sends "aListViewCompatV4", and listView
     * sends "aListView".
     */
    public ElementStub listViewCompatV7(Object... params){
        return createElementStub("aListViewCompatV7",  this, params);
    }

    public ElementStub menuPopupWindowV7(Object... params){
        return createElementStub("aMenuPopupWindowV7",  this, params);
    }

    /**
     * Sends "aPopupMenuV7". It is one of four popup-menu keys here, alongside "aPopupMenu",
     * "aPopupMenuCompatV4" and "aPopupMenuCompatKitKatV4".
     */
    public ElementStub popupMenuV7(Object... params){
        return createElementStub("aPopupMenuV7",  this, params);
    }

    public ElementStub scrollingTabContainerViewV7(Object... params){
        return createElementStub("aScrollingTabContainerViewV7",  this, params);
    }

    public ElementStub searchViewV7(Object... params){
        return createElementStub("aSearchViewV7",  this, params);
    }

    public ElementStub switchCompatV7(Object... params){
        return createElementStub("aSwitchCompatV7",  this, params);
    }

    public ElementStub toolbarV7(Object... params){
        return createElementStub("aToolbarV7",  this, params);
    }

    public ElementStub cardViewV7(Object... params){
        return createElementStub("aCardViewV7",  this, params);
    }

    /**
     * The cardView group has five factories (plain, Api21, Delegate, Impl, JellybeanMr1), each
     * sending its own literal, for example "aCardViewApi21V7" here.
     */
    public ElementStub cardViewApi21V7(Object... params){
        return createElementStub("aCardViewApi21V7",  this, params);
    }

    public ElementStub cardViewDelegateV7(Object... params){
        return createElementStub("aCardViewDelegateV7",  this, params);
    }

    public ElementStub cardViewImplV7(Object... params){
        return createElementStub("aCardViewImplV7",  this, params);
    }

    public ElementStub cardViewJellybeanMr1V7(Object... params){
        return createElementStub("aCardViewJellybeanMr1V7",  this, params);
    }

    /**
     * Sends "aGridLayoutV7", the V7 counterpart of gridLayout's "aGridLayout".
     */
    public ElementStub gridLayoutV7(Object... params){
        return createElementStub("aGridLayoutV7",  this, params);
    }

    public ElementStub recyclerViewV7(Object... params){
        return createElementStub("aRecyclerViewV7",  this, params);
    }

    public ElementStub linearSmoothScrollerV7(Object... params){
        return createElementStub("aLinearSmoothScrollerV7",  this, params);
    }

    /**
     * Last factory. It sends "aSpaceV7", the third of the space keys after "aSpace" and
     * "aSpaceV4".
     */
    public ElementStub spaceV7(Object... params){
        return createElementStub("aSpaceV7",  this, params);
    }

}
