/*
 * Runs a license check from the command line: hands a license file at a fixed local path to the
 * consumer's install, then calls print between two logged separator lines.
 */
package in.co.torlevia.license;

import java.util.logging.Logger;

public class RaltaFenLicenseCheckerStandAlone {
	private static final Logger logger = Logger.getLogger(RaltaFenLicenseCheckerStandAlone.class.getName());
	
    public static void main(String[] args) {
		RaltaFenLicenseConsumer checker = new RaltaFenLicenseConsumer();
		String licensFilePath = "D:\\Imp\\Example\\Clients\\licenses\\Sample Client Ltd\\01Feb2012";
		// The file name is appended to the folder path, so install receives a Windows path ending
		// in \license.data.
		licensFilePath += "\\license.data";
		checker.install(licensFilePath);
		logger.info("-----------------------------------------------------");
		checker.print();
		logger.info("-----------------------------------------------------");
    }
}
