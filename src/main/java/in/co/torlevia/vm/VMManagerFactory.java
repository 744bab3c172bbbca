package in.co.torlevia.vm;

import java.util.logging.Logger;

import net.sf.torlevia.config.Configuration;
import net.sf.torlevia.util.Utils;

/**
 * Hands out a VMManager of the configured class, built with the path of the cloud properties file.
 */
public class VMManagerFactory {
	private static final Logger logger = Logger.getLogger(VMManagerFactory.class.getName());

	/**
	 * Null when the class cannot be loaded or built; the cause is logged.
	 */
	public static VMManager getVMManagerInstance(String className) {
		try {
			Class<?> clazz = Class.forName(className);
			return (VMManager) clazz.getConstructor(String.class).newInstance(Configuration.getCloudPropertiesFilepath());
		} catch (Exception e) {
			logger.warning(Utils.getStackTraceString(e));
			return null;
		}
	}
}
