/*
 * install decrypts the file's bytes with LicenseCipher and keeps the resulting text as a map;
 * print logs one "key: value" line per entry, so install must succeed first.
 */
package in.co.torlevia.license;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Logger;

import net.sf.torlevia.util.Utils;

/**
 * Reads a license file (encrypted with LicenseCipher) and logs its entries.
 */
public class RaltaFenLicenseConsumer {
	private static final Logger logger = Logger.getLogger(RaltaFenLicenseConsumer.class.getName());
	private Map licenseData;

	public void install(String licenseFilePath) {
		try {
			licenseData = Utils.stringToMap(new LicenseCipher().decrypt(Files.readAllBytes(Paths.get(licenseFilePath))));
		} catch (Exception e) {
			logger.warning(Utils.getStackTraceString(e));
		}
	}

	public void print() {
		if (licenseData == null) {
			logger.info("No license installed.");
			return;
		}
		for (Iterator iterator = licenseData.entrySet().iterator(); iterator.hasNext();) {
			Map.Entry entry = (Map.Entry) iterator.next();
			logger.info(entry.getKey() + ": " + entry.getValue());
		}
	}
}
