/*
 * Decides at startup whether the product may run, using an offline license file or a license
 * server, then re-checks while it runs. verifyProductTypes calls checkProductsAndLicense once,
 * which leads to checkLicense. An offline product key file in the userdata config directory takes
 * precedence and is checked for time window, stored verified flag, MAC address, playback mode and
 * per-product date ranges. Otherwise a product key is required and loadLicense asks
 * LicenseServerClient, with checkOnlineLicense falling back to a cached license file. Results are
 * shared through static fields: licenseActive, the "|"-separated pendingMessages queue, and the
 * timer and polling threads. Failures lead to the license dialog or to exitSahi.
 */
package in.co.torlevia.license;

import com.raltafen.audit.client.Auditer;

import in.co.torlevia.SahiProductType;
import in.co.torlevia.util.de.schlichtherle.util.ObfuscatedString;

import java.io.File;
import java.io.IOException;
import java.net.ProxySelector;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import net.sf.torlevia.PacProxySelector;
import net.sf.torlevia.Proxy;
import net.sf.torlevia.RemoteRequestProcessor;
import net.sf.torlevia.config.Configuration;
import net.sf.torlevia.util.Utils;

public final class LicenseCheckerNew {

	/**
	 * Also used by LicenseCheckerNew$SahiLicensePreference to log the errors it swallows.
	 */
	static final Logger logger = Logger.getLogger(LicenseCheckerNew.class.getName());
	/**
	 * File name of the offline license inside the userdata config directory. The revoke command
	 * looks for the same name.
	 */
	static final String productKeyFileName;
	/**
	 * File name of the cached license that checkOnlineLicense reads when the server cannot be
	 * used.
	 */
	static final String licenseFileName;
	private static final String licenseErrorMessage;
	/**
	 * Separates the start and end date in a product's license value. It is passed to String.split,
	 * so it is read as a regular expression.
	 */
	private static final String dateSeparator;
	private static final String notStartedMessage;
	private static final String expiredMessage;
	/**
	 * The daysLeft value in a server refusal that makes schedulePolling start polling. It is
	 * parsed once when the class loads, so an unparsable value would fail class initialisation.
	 */
	private static final int pollingCheckCode;
	
	/**
	 * Enabled product types captured when the class loads. Dialogs use this copy, while validation
	 * re-reads the current configuration each time.
	 */
	private static final List enabledProductTypes;
	
	static String licenseMessage = "";
	private static String expiryMessage = "";
	/**
	 * Messages collected during validation, separated by "|". printAndClearMessages prints them
	 * and empties the queue.
	 */
	private static String pendingMessages = "";
	private static Thread licenseThread = null;
	/**
	 * Set true when startLicenseTimer starts a timer thread, and set false by releaseLicense just
	 * before it interrupts that thread.
	 */
	static boolean running = false;
	static Thread pollingThread = null;
	/**
	 * Counts the polling threads started. It is compared with Configuration.licensePollingCount
	 * and is not reset in this class.
	 */
	private static int pollingCount = 0;
	static boolean pollingSuppressed = false;
	static boolean productTypesOverridden = false;
	static String partialLeaseMessage = "";
	static String lastLicenseMessage;
	/**
	 * Recorded by checkLicense. When true, releaseLicense skips notifying the license server.
	 */
	private static boolean offlineLicenseFound = false;
	static boolean suppressStop = false;
	/** The message shown at startup when the server licensed only some add-ons. */
	static String startupMessage = "";
	static boolean collectStartupMessages = false;
	private static boolean productTypesVerified;
	/**
	 * True once a server lease or an offline validation has passed. It decides whether startup
	 * messages print and whether a server refusal calls exitSahi.
	 */
	private static boolean licenseActive;

	static {
		productKeyFileName = new ObfuscatedString(new long[] { 5679573829223164433L, -1231954921696406414L, -2408581336625111170L, -6167562362610262785L, 5258226373225931761L }).toString();
		licenseFileName = new ObfuscatedString(new long[] { 2184710424555033537L, 2915594672275134026L, 2954921179587915710L, -4184292959964791449L }).toString();
		licenseErrorMessage = new ObfuscatedString(new long[] { -2403681913575245421L, -7921504419564872289L, -1380262071890314618L }).toString();
		dateSeparator = new ObfuscatedString(new long[] { 5341004188073639554L, 8730425325548325224L, 94749943405202649L, 8250468598167991096L }).toString();
		notStartedMessage = new ObfuscatedString(new long[] { 9078665684680071355L, -2005815484784434738L, -919645473886026948L, 615165872010291750L, -8177072086774551166L, 5769397753471267020L }).toString();
		expiredMessage = new ObfuscatedString(new long[] { -535695531516738131L, -4200724242134814392L, 910258917077607953L, -3342015150369665234L, 796260532655886914L }).toString();
		pollingCheckCode = Integer.parseInt(new ObfuscatedString(new long[] { -5905777578487457416L, 2277995558380346623L }).toString());
		productTypesVerified = false;
		licenseActive = false;
		enabledProductTypes = Configuration.getEnabledProductTypes();
		// The external proxy is set up when the class loads, before any server request. A PAC
		// selector, when one is available, becomes the default for the whole JVM.
		RemoteRequestProcessor.configureExternalProxy();
		final PacProxySelector proxySelector = PacProxySelector.getProxySelector();
		if (proxySelector != null) {
			ProxySelector.setDefault(proxySelector);
		}
	}
	
	final void checkLicense() {
		// The offline file wins whenever it exists, and checkLicense returns whatever verification
		// decides.
		offlineLicenseFound = isProductKeyFilePresent();
		if (offlineLicenseFound) {
			verifyOfflineLicense();
			return;
		}
		final String productKeyPath = Configuration.productKeyFilePath();
		final File prodkeyFile = new File(productKeyPath);
		// A missing product key file is created empty and the dialog asks for a key. If creating
		// it throws IOException, control falls through to the blank-content check below.
		if (!prodkeyFile.exists()) {
			try {
				Utils.createNewFile(Configuration.productKeyFilePath());
				showLicenseDialog(true, null, false, "");
				return;
			} catch (final IOException ex) {}
		}
		if (Utils.isBlankOrNull(Utils.readFileAsString(Configuration.productKeyFilePath()))) {
			showLicenseDialog(true, null, false, "");
			return;
		}
		try {
			// A LicenseException means the server answered with a refusal. Any other exception is
			// treated as the server being unreachable.
			loadLicense();
		} catch (LicenseException e) {
			// A refusal while a lease is active stops the program before any dialog appears.
			if (licenseActive) {
				exitSahi();
			}
			final LicenseResponse info = e.response;
			final String message = e.getMessage() + info.daysLeft;
			System.out.println(message);
			// Only one polling thread is ever created here, and schedulePolling adds further
			// conditions.
			if (pollingThread == null) {
				schedulePolling(info.daysLeft);
			}
			showLicenseDialog(false, info.productStatuses, false, info.message);
		} catch (Exception e2) {
			// With an active lease, an unreachable server falls back to the cached file with
			// showError set, which exits if the cache does not validate.
			if (licenseActive) {
				checkOnlineLicense(true);
				return;
			}
			final boolean check = checkOnlineLicense(false);
			if (!check) {
				System.out.println("Could not connect to the license server.");
				LicenseServerClient.printDivider();
				System.out.println("\nIf you use an external proxy to connect to the internet, please go through the below link to configure Sahi Pro.");
				System.out.println("http://product.example/docs/configuration-basic.html#External%20Proxy");
				showLicenseDialog(false, null, false, "Could not connect to the license server.");
			}
		}
	}

	final LicenseResponse loadLicense() throws LicenseException, IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException,
			NoSuchPaddingException {
		final LicenseServerClient licenseUtil = new LicenseServerClient((byte) 0);
		final LicenseResponse serverResult = licenseUtil.checkLicense();
		final long licenseExpiryTime = serverResult.expiryTime;
		// Stores the server URL under lastLicenseServer in the "net.sf.Proxy" user preference
		// node.
		Preferences.userRoot().node("net.sf.Proxy").put("lastLicenseServer", Configuration.licenseServerUrl);
		licenseActive = true;
		expiryMessage = licenseUtil.getExpiryMessages();
		if (licenseActive && serverResult.partial) {
			// For a partial lease, only the first line of partialLeaseMessage goes to the console.
			// The stored message is then rewrapped as HTML with a <br/> in place of each newline.
			final String message = partialLeaseMessage.split("\n")[0];
			System.out.println(message);
			LicenseServerClient.printDivider();
			partialLeaseMessage = "<html>" + partialLeaseMessage.replaceAll("\n", "<br/>") + "</html>";
		}
		// The timer is given the expiry time returned by the server.
		startLicenseTimer(licenseExpiryTime);
		return serverResult;
	}

	void schedulePolling(final int daysLeft) {
		// The conditions short-circuit, so pollingCount increases only when the earlier ones hold.
		// For example, with licensePollingCount 3, the first three qualifying calls start threads
		// and later ones do not.
		if (Configuration.isLicensePollingEnabled() && !pollingSuppressed && daysLeft == pollingCheckCode && ++pollingCount <= Configuration.licensePollingCount()) {
			pollingThread = new Thread(new LicensePollingTask(this));
			pollingThread.start();
		}
	}

	private void startLicenseTimer(final long licenseExpiryTime) {
		running = true;
		// Each call starts a new DelayedLicenseCheck thread and replaces the licenseThread
		// reference that releaseLicense interrupts.
		licenseThread = new Thread(new DelayedLicenseCheck(this, licenseExpiryTime));
		licenseThread.start();
	}

	private static boolean isProductKeyFilePresent() {
		final String path = getProductKeyFilePath();
		final File productKeyFile = new File(path);
		return productKeyFile.exists();
	}

	private final boolean verifyOfflineLicense() {
		try {
			final String path = getProductKeyFilePath();
			final Path pathToLicense = Paths.get(path, new String[0]);
			final byte[] fileContent = Files.readAllBytes(pathToLicense);
			final LicenseCipher cipher = new LicenseCipher();
			final String jsonLicenseData = cipher.decrypt(fileContent);
			final Map licenseData = Utils.stringToMap(jsonLicenseData);
			final String productKey = (String)licenseData.get(new ObfuscatedString(new long[] { 7770302633047843400L, 7785483692927880602L, 2865551063560121885L }).toString());
			// The key from the license is written to the configured product key path before any
			// check, so it stays there even if validation fails.
			Utils.writeFile(productKey, Configuration.productKeyFilePath(), true);
			final Long startTime = Long.parseLong((String)licenseData.get(new ObfuscatedString(new long[] { -7854810829671062851L, 8245109118727557538L, 3671460613874486846L }).toString()));
			final Long endTime = Long.parseLong((String)licenseData.get(new ObfuscatedString(new long[] { 8621002142435744468L, -8289690234984256378L, -8074210951208692631L, 2879929334531694291L }).toString()));
			boolean isVerifiedLicense = LicenseCheckerNew$SahiLicensePreference.isVerifiedLicense();
			// The verified flag is set only when the current time is less than endTime
			// milliseconds away from startTime, on either side. Once stored, the flag stays true
			// and later runs skip the time test. For example, startTime 1,000,000 and endTime
			// 600,000 pass at 1,500,000 but fail at 1,700,000.
			if (isTimeWithin(startTime, endTime) && !isVerifiedLicense) {
				LicenseCheckerNew$SahiLicensePreference.verifyLicense();
				isVerifiedLicense = LicenseCheckerNew$SahiLicensePreference.isVerifiedLicense();
			}
			if (isVerifiedLicense) {
				LicenseServerClient.printDivider();
				return validateLicenseData(licenseData);
			}
			LicenseServerClient.printDivider();
			System.out.println(licenseErrorMessage);
			LicenseServerClient.printDivider();
			// exitSahi never returns normally. When it throws, the catch below prints the error
			// and calls exitSahi again, and that second throw leaves this method.
			exitSahi();
			return false;
		} catch (Exception ex) {
			LicenseServerClient.printDivider();
			System.out.println(licenseErrorMessage);
			LicenseServerClient.printDivider();
			exitSahi();
			return false;
		}
	}

	private final boolean checkOnlineLicense(final boolean showError) {
		boolean valid = false;
		// The cached license sits in the same userdata config directory, under licenseFileName.
		final String path = Utils.makePathOSIndependent(Utils.concatPaths(Configuration.getUserdataConfigPath(), LicenseCheckerNew.licenseFileName));
		final Path pathToLicense = Paths.get(path, new String[0]);
		final File licenseFile = new File(path);
		LicenseServerClient.printDivider();
		if (licenseFile.exists()) {
			try {
				final byte[] fileContent = Files.readAllBytes(pathToLicense);
				final LicenseCipher cipher = new LicenseCipher();
				final String jsonLicenseData = cipher.decrypt(fileContent);
				final Map licenseData = Utils.stringToMap(jsonLicenseData);
				final Long startTime = Long.parseLong((String)licenseData.get(new ObfuscatedString(new long[] { -7854810829671062851L, 8245109118727557538L, 3671460613874486846L }).toString()));
				final Long endTime = Long.parseLong((String)licenseData.get(new ObfuscatedString(new long[] { 8621002142435744468L, -8289690234984256378L, -8074210951208692631L, 2879929334531694291L }).toString()));
				// The cache counts only within the same time window as the offline file and when
				// validateOfflineData passes. Any read, decrypt or parse exception leaves valid
				// false.
				if (isTimeWithin(startTime, endTime)) {
					valid = validateOfflineData(licenseData);
				}
			} catch (Exception ex) {}
		}
		if (!valid) {
			final boolean applyProxy;
			final ProxyConfigurer serverConnectivity = new ProxyConfigurer();
			// On Windows, a proxy that ProxyConfigurer applies triggers a full rerun of
			// checkLicense, but that result does not change the value returned here.
			if (Utils.isWindows() && (applyProxy = serverConnectivity.applyProxy())) {
				checkLicense();
			} else if (showError) {
				System.out.println("Could not connect to the license server.");
				System.out.println("\nIf you use an external proxy to connect to the internet, please go through the below link to configure Sahi Pro.");
				System.out.println("http://product.example/docs/configuration-basic.html#External%20Proxy");
				LicenseServerClient.printDivider();
				exitSahi();
			}
		}
		return valid;
	}

	/**
	 * Checks run in order: the playback flag, then the MAC address, then each product's dates. A
	 * failure of either of the first two prints a message and calls exitSahi.
	 */
	private final boolean validateLicenseData(final Map licenseData) throws ParseException {
		final DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		final String macAddressInLicense = (String)licenseData.get(new ObfuscatedString(new long[] { -3274114195887396912L, -2282035576348852876L }).toString());
		String clientMacAddress = null;
		boolean macAddressVerified = false;
		clientMacAddress = Auditer.getMacAddress();
		// The address reported by Auditer must equal the license value exactly, as a string.
		macAddressVerified = clientMacAddress.equals(macAddressInLicense);
		String useDate = null;
		String expiryMessage = null;
		useDate = (String)licenseData.get(new ObfuscatedString(new long[] { -7171220992858760323L, -3364726972056208459L, 2617360820118588691L }).toString());
		expiryMessage = (String)licenseData.get(new ObfuscatedString(new long[] { -4019997451746610853L, 7557636164926925174L, 5079622489911798335L }).toString());
		final Map productStatuses = new HashMap();
		final Map expiryInfo = new HashMap();
		boolean pass = true;
		final boolean playbackDataValid = checkPlaybackOnly((String)licenseData.get(new ObfuscatedString(new long[] { 8127444877840469205L, 5197494319193088005L, 4627516568121666827L }).toString()));
		if (playbackDataValid) {
			if (macAddressVerified) {
				final String missingDateMessage = new ObfuscatedString(new long[] { 3275081569927450341L, -8319858083743742016L, 6120139527325516855L, 7193226360758727290L, 1399200089454679869L, 1919063988419565604L }).toString();
				// Uses the product types enabled now, not the class-load copy. Each one needs a
				// value made of two yyyy-MM-dd dates joined by dateSeparator. A blank value fails
				// and queues the missing-date message.
				for (final Iterator iterator = Configuration.getEnabledProductTypes().iterator(); iterator.hasNext();) {
					final SahiProductType capability = (SahiProductType)iterator.next();
					final String name = capability.fullName;
					final String timeStamp = (String)licenseData.get(name);
					if (Utils.isBlankOrNull(timeStamp)) {
						pass = false;
						pendingMessages = pendingMessages + capability + missingDateMessage;
					} else {
						final String[] dates = timeStamp.split(LicenseCheckerNew.dateSeparator);
						final Date startDate = df.parse(dates[0]);
						final Date endDate = df.parse(dates[1]);
						final boolean valid = checkProductDates(name, startDate, endDate);
						productStatuses.put(name, valid);
						pass = (pass && valid);
						// Stores whole days left until the end date, as text, for
						// LicenseServerClient.buildExpiryMessages.
						expiryInfo.put(name, Integer.valueOf(daysUntil(endDate)).toString());
					}
				}
			} else {
				pass = false;
				LicenseServerClient.printDivider();
				final String message = new ObfuscatedString(new long[] { 8311238283659191857L, -6656758015566959186L, 3452988989052345538L, 2634082151932411466L, -1499133408515559308L, -1080061145067654724L, 6582059286167128196L }).toString();
				System.out.println(message);
				LicenseServerClient.printDivider();
				exitSahi();
			}
		} else {
			pass = false;
			LicenseServerClient.printDivider();
			final String message = new ObfuscatedString(new long[] { 7830101701479819746L, -8185240065006975132L, -3328743287041525154L, -7655912052277729246L }).toString();
			System.out.println(message);
			LicenseServerClient.printDivider();
			exitSahi();
		}
		if (pass) {
			// Messages print only on the first success. Timer re-checks that run while
			// licenseActive is true stay silent.
			if (!licenseActive) {
				LicenseServerClient.buildExpiryMessages(expiryInfo);
				LicenseServerClient.printMessages(useDate, expiryMessage);
				printAndClearMessages();
			}
			licenseActive = true;
			// Schedules the next check for 3,600,000 ms, which is one hour.
			startLicenseTimer(3600000L);
		} else {
			printAndClearMessages();
			showLicenseDialog(false, productStatuses, true, licenseErrorMessage);
		}
		return pass;
	}

	// Stops Sahi either by exiting the JVM or by stopping the proxy and aborting the caller
	private static void exitSahi() {
		if (Configuration.isSahiCloseBySystemExitEnabled()) {
			System.exit(0);
		} else {
			Proxy.stopCurrentIntanceWithOutExit();
			// Neither branch returns normally, so statements after an exitSahi call never run. The
			// exception unwinds to the nearest enclosing catch.
			throw new RuntimeException();
		}
	}

	/**
	 * Returns true when the decrypted content starts with "tfcOnline". Any decrypt failure prints
	 * its stack trace and returns false.
	 */
	public static boolean isOnlineTFCKey(final byte[] content) {
		boolean pro = false;
		try {
			final LicenseCipher cipher = new LicenseCipher();
			final String productKey = cipher.decrypt(content);
			pro = productKey.startsWith("tfcOnline");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return pro;
	}

	public static void showConfigureLicenseDialog() {
		// The class-load copy of product types is used when a partial license has overridden them.
		// Otherwise the current configuration is used.
		final List enabledProdTypes = productTypesOverridden ? LicenseCheckerNew.enabledProductTypes : Configuration.getEnabledProductTypes();
		final LicenseDialogBase licenseDialog = new LicenseDialogBase(enabledProdTypes, null);
		licenseDialog.showLicenseDialog(enabledProdTypes, false, false, null, true, true);
	}

	private void showLicenseDialog(final boolean showEnterLicense, final Map productStatuses, final boolean showStatus, final String message) {
		// With popups disabled, exitSahi ends or aborts the check here and no dialog is built.
		if (!Configuration.isLicensePopupEnabled()) {
			exitSahi();
		}
		final LicenseActivationHandler licenseDialog1 = new LicenseActivationHandler(this, Configuration.getEnabledProductTypes(), productStatuses);
		final LicenseDialogBase licenseDialog2;
		if (Proxy.hasRunningIntance()) {
			licenseDialog2 = licenseDialog1;
			// When a server instance is running, the dialog is told to exit after 600,000 ms,
			// which is ten minutes.
			licenseDialog2.scheduleExit(600000L);
		}
		if (showEnterLicense) {
			LicenseServerClient.printDivider();
			System.out.println("Please enter your product key.");
			LicenseServerClient.printDivider();
		}
		// If the dialog returns false and suppressStop is not set, the running proxy instance is
		// stopped.
		if (!licenseDialog1.showLicenseDialog(LicenseCheckerNew.enabledProductTypes, showEnterLicense, showStatus, message, false, false) && !LicenseCheckerNew.suppressStop) {
			Proxy.stopCurrentIntance();
		}
	}

	private static String getProductKeyFilePath() {
		return Utils.makePathOSIndependent(Utils.concatPaths(Configuration.getUserdataConfigPath(), LicenseCheckerNew.productKeyFileName));
	}

	final void checkProductsAndLicense() {
		// With no capability selected, only the dialog is shown and no license check runs.
		if (Configuration.getEnabledProductTypes().isEmpty()) {
			final String message = "Please select at least one Sahi Pro Capability.";
			LicenseServerClient.printDivider();
			System.out.println(message);
			LicenseServerClient.printDivider();
			showLicenseDialog(false, null, false, message);
		} else {
			checkLicense();
		}
	}

	public final boolean isLicenseVerified() {
		final List enabledProdTypes = Configuration.getEnabledProductTypes();
		if (enabledProdTypes.isEmpty()) {
			return false;
		}
		final LicenseServerClient licenseUtil = new LicenseServerClient((byte) 0);
		try {
			final boolean isProductKeyFilePresent;
			// The offline file takes precedence. Otherwise the result is the server's valid flag.
			if (isProductKeyFilePresent = isProductKeyFilePresent()) {
				return verifyOfflineLicense();
			}
			return licenseUtil.checkLicense().valid;
		} catch (Exception e) {
			// Any failure, including a server refusal, consults the cache with showError set,
			// which can exit. The method still returns false even when the cache validates.
			checkOnlineLicense(true);
			return false;
		}
	}

	private final boolean validateOfflineData(final Map licenseData) throws ParseException {
		final DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		final String clientMacAddress = Auditer.getMacAddress();
		final String macAddressInLicense = (String)licenseData.get(new ObfuscatedString(new long[] { -3274114195887396912L, -2282035576348852876L }).toString());
		final boolean macAddressVerified = clientMacAddress.equals(macAddressInLicense);
		final String productKey = Configuration.getProductKey();
		final String productKeyInLicense = (String)licenseData.get(new ObfuscatedString(new long[] { -3258236814716536975L, 4727391223367442296L, -7019884444926789778L }).toString());
		// The product key in the cached license must equal the one in the configuration.
		final boolean productKeyVerified = productKey.equals(productKeyInLicense);
		final String useDate = (String)licenseData.get(new ObfuscatedString(new long[] { -7171220992858760323L, -3364726972056208459L, 2617360820118588691L }).toString());
		final String expiryMessage = (String)licenseData.get(new ObfuscatedString(new long[] { -4019997451746610853L, 7557636164926925174L, 5079622489911798335L }).toString());
		final Map productStatuses = new HashMap();
		final Map expiryInfo = new HashMap();
		boolean pass = true;
		final boolean playbackDataValid = checkPlaybackOnly((String)licenseData.get(new ObfuscatedString(new long[] { 8127444877840469205L, 5197494319193088005L, 4627516568121666827L }).toString()));
		if (productKeyVerified && macAddressVerified && playbackDataValid) {
			for (final Iterator iterator = Configuration.getEnabledProductTypes().iterator(); iterator.hasNext();) {
				final SahiProductType capability = (SahiProductType)iterator.next();
				final String name = capability.fullName;
				final String timeStamp = (String)licenseData.get(name);
				// Unlike validateLicenseData, a blank date value fails here without queuing a
				// message.
				if (!Utils.isBlankOrNull(timeStamp)) {
					final String[] dates = timeStamp.split(LicenseCheckerNew.dateSeparator);
					final Date startDate = df.parse(dates[0]);
					final Date endDate = df.parse(dates[1]);
					final boolean valid = checkProductDates(name, startDate, endDate);
					productStatuses.put(name, valid);
					pass = (pass && valid);
					expiryInfo.put(name, Integer.valueOf(daysUntil(endDate)).toString());
				} else {
					pass = false;
				}
			}
		}
		// On success, this follows the same print-once and one-hour-timer steps as
		// validateLicenseData.
		if (pass) {
			if (!licenseActive) {
				LicenseServerClient.buildExpiryMessages(expiryInfo);
				LicenseServerClient.printMessages(useDate, expiryMessage);
				printAndClearMessages();
			}
			licenseActive = true;
			startLicenseTimer(3600000L);
		}
		return pass;
	}

	public static void releaseLicense() {
		// Only server leases are released, and only after one became active. The timer thread is
		// stopped only when closing does not go through System.exit.
		if (licenseActive && !offlineLicenseFound) {
			final LicenseServerClient licenseUtil = new LicenseServerClient((byte) 0);
			licenseUtil.notifyLicenseServer();
			if (!Configuration.isSahiCloseBySystemExitEnabled()) {
				running = false;
				licenseThread.interrupt();
			}
		}
	}

	public static String getExpiryMessage() {
		// The renewal line is added only when an expiry message exists. Otherwise the empty string
		// is returned.
		return Utils.isBlankOrNull(expiryMessage) ? "" : (expiryMessage + "\nPlease visit http://product.example/ to buy/renew your license.");
	}

	/** Some add-ons were disabled for a partial license: the enabled product types no longer match the configured ones. */
	static void setAddonsDisabled(final boolean disabled) {
		productTypesOverridden = disabled;
	}

	/** Polling found the license valid again. */
	static void setLicenseValid(final boolean valid) {
		licenseActive = valid;
	}

	/** A product key was entered: polling for the license stops. */
	static void setLicenseActivated(final boolean activated) {
		pollingSuppressed = activated;
	}

	public static String getPartialLeaseMessage() {
		return partialLeaseMessage;
	}

	private static boolean checkPlaybackOnly(final String playbackOnlyLicense) {
		boolean license = false;
		if (!Utils.isBlankOrNull(playbackOnlyLicense)) {
			// Only the exact text "Y" marks a playback-only license. The check passes when the
			// configuration setting matches, so a "Y" license with playback-only disabled fails.
			license = playbackOnlyLicense.equals("Y");
		}
		return Configuration.isSahiPlaybackOnlyEnabled() == license;
	}

	// Compares the license dates with today's midnight and queues a message for each failed check
	private static boolean checkProductDates(final String name, final Date startDate, final Date endDate) {
		final Calendar cal = Calendar.getInstance();
		// Calendar fields 11 to 14 are HOUR_OF_DAY, MINUTE, SECOND and MILLISECOND, so now becomes
		// local midnight today. Parsed license dates are also midnight, so a product starting
		// today counts as started and one ending today counts as not yet expired.
		cal.set(11, 0);
		cal.set(12, 0);
		cal.set(13, 0);
		cal.set(14, 0);
		final Date now = cal.getTime();
		final int startCheck = startDate.compareTo(now);
		final int endCheck = endDate.compareTo(now);
		final boolean started = startCheck <= 0;
		final boolean notExpired = endCheck >= 0;
		final SimpleDateFormat sdf = new SimpleDateFormat("dd MMMM yyyy");
		if (!started) {
			// Both messages can be queued for one product, and each ends with the "|" separator.
			LicenseCheckerNew.pendingMessages = LicenseCheckerNew.pendingMessages + name + LicenseCheckerNew.notStartedMessage + sdf.format(startDate) + "|";
		}
		if (!notExpired) {
			LicenseCheckerNew.pendingMessages = LicenseCheckerNew.pendingMessages + name + LicenseCheckerNew.expiredMessage + sdf.format(endDate) + "|";
		}
		return started && notExpired;
	}

	private static void printAndClearMessages() {
		final String[] messages;
		// The pipe is escaped because split takes a regular expression. Empty pieces, such as the
		// one after a trailing "|", are skipped.
		final String[] pendingMessageArray = messages = LicenseCheckerNew.pendingMessages.split("\\|");
		for (final String message : pendingMessageArray) {
			if (!Utils.isBlankOrNull(message)) {
				System.out.println(message);
				LicenseServerClient.printDivider();
			}
		}
		LicenseCheckerNew.pendingMessages = "";
	}

	private int daysUntil(final Date date) {
		final Date today = new Date();
		final long difference = date.getTime() - today.getTime();
		// Integer division truncates toward zero. An end date at tomorrow's midnight checked at
		// 18:00 today is 6 hours away, so this gives 0, and past dates give zero or negative
		// values.
		return (int)(difference / 86400000L);
	}

	public static final void verifyProductTypes() {
		if (productTypesVerified) {
			return;
		}
		// The flag is set only after the check returns. A RuntimeException from exitSahi leaves it
		// false, so a later call runs the check again.
		new LicenseCheckerNew().checkProductsAndLicense();
		productTypesVerified = true;
	}

	private static synchronized boolean isTimeWithin(final long approxTime, final long interval) {
		// The comparison is strict and works in either direction. For example, approxTime five
		// seconds ago with an interval of 5,000 ms gives false.
		if (Math.abs(approxTime - System.currentTimeMillis()) < interval) {
			return true;
		}
		return false;
	}

	public static boolean isIgnoreMacAddress(final String macAddress) {
		final byte[] ignoreMacAddress = Configuration.getIgnoreMacAddressInfo();
		try {
			// The configured bytes decrypt to a comma-separated list. Each entry is trimmed and
			// compared exactly, and any decrypt error gives false.
			final String decrypt = new LicenseCipher().decrypt(ignoreMacAddress);
			final String[] ignoreAddresses = decrypt.split(",");
			final String[] addresses;
			final int length = (addresses = ignoreAddresses).length;
			for (int index = 0; index < length; ++index) {
				String ignoreAddress = addresses[index];
				ignoreAddress = ignoreAddress.trim();
				if (ignoreAddress.equals(macAddress)) {
					return true;
				}
			}
		} catch (Exception ex) {
		}
		return false;
	}
}
