/*
 * Runs as an upgrade step over a template userdata folder and a live userdata folder named on the
 * command line. When the live folder already exists, it first copies selected subfolders and
 * top-level config files into a timestamped sibling backup and logs each copy there. It then
 * deletes folders that the template will replace and, when older report folders sit beside the
 * live folder, patches several config files. Last, it copies template content into the live
 * folder, overwriting some files and only filling in others. Any exception ends the run early with
 * a printed stack trace.
 */
package net.sf.torlevia.installer;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import net.sf.torlevia.util.FileUtils;
import net.sf.torlevia.util.Utils;

public class PostInstall {

	public static void main(String[] args) {
		// Backslashes become forward slashes so that the "/"-joined paths below use one separator
		// on every platform. args[0] is the template folder and args[1] the live folder; with
		// fewer than two arguments this throws before the try block is reached.
		String userdataTemplatePath = args[0].replace("\\", "/");
		String userdataPath = args[1].replace("\\", "/");

		SimpleDateFormat date = new SimpleDateFormat("dd-MM-yyyy'_'HH-mm-ss");
		// The backup is a sibling named after the live folder plus a
		// day-month-year_hour-minute-second stamp, so runs a second or more apart get separate
		// backup folders.
		String userdataBackup = userdataPath + "_" + date.format(new Date());
		// The log lives inside the backup folder and is written only by the backup and delete
		// steps; the later template copy steps print to the console but do not log.
		String installTextPath = userdataBackup + "/installer_log.txt";

		try {
			// The backup, delete and patch steps run only when the live folder is already a
			// directory; on a fresh install control goes straight to the template copy.
			if (new File(userdataPath).isDirectory()) {
				//do backup
				if (new File(userdataPath + "/bin").exists()) {
					System.out.println("Creating backup of userdata/bin folder");
					FileUtils.copyDir(userdataPath + "/bin", userdataBackup + "/bin");
					Utils.writeFile("Copied " + userdataPath + "/bin to " + userdataBackup + "\n",
							installTextPath, false);
				}

				if (new File(userdataPath + "/certgen").exists()) {
					System.out.println("Creating backup of userdata/certgen folder");
					FileUtils.copyDir(userdataPath + "/certgen", userdataBackup + "/certgen");
					Utils.writeFile("Copied " + userdataPath + "/certgen to " + userdataBackup + "\n",
							installTextPath, false);
				}

				if (new File(userdataPath + "/extlib").exists()) {
					System.out.println("Creating backup of userdata/extlib folder");
					FileUtils.copyDir(userdataPath + "/extlib", userdataBackup + "/extlib");
					Utils.writeFile("Copied " + userdataPath + "/extlib to " + userdataBackup + "\n",
							installTextPath, false);
				}

				if (new File(userdataPath + "/extrajs").exists()) {
					System.out.println("Creating backup of userdata/extrajs folder");
					FileUtils.copyDir(userdataPath + "/extrajs", userdataBackup + "/extrajs");
					Utils.writeFile("Copied " + userdataPath + "/extrajs to " + userdataBackup + "\n",
							installTextPath, false);
				}

				if (new File(userdataPath + "/scripts").exists()) {
					System.out.println("Creating backup of userdata/scripts folder");
					FileUtils.copyDir(userdataPath + "/scripts", userdataBackup + "/scripts");
					Utils.writeFile("Copied " + userdataPath + "/scripts to " + userdataBackup + "\n",
							installTextPath, false);
				}

				// config/db and config/reports are copied here before they are deleted further
				// down; that order keeps their contents recoverable from the backup.
				if (new File(userdataPath + "/config/db").exists()) {
					System.out.println("Creating backup of userdata/config/db folder");
					FileUtils.copyDir(userdataPath + "/config/db", userdataBackup + "/config/db");
					Utils.writeFile("Copied " + userdataPath + "/config/db to " + userdataBackup + "\n",
							installTextPath, false);
				}

				if (new File(userdataPath + "/config/reports").exists()) {
					System.out.println("Creating backup of userdata/config/reports folder");
					FileUtils.copyDir(userdataPath + "/config/reports", userdataBackup + "/config/reports");
					Utils.writeFile("Copied " + userdataPath + "/config/reports to " + userdataBackup + "\n",
							installTextPath, false);
				}

				File configFolder = new File(userdataPath + "/config");
				// When userdata/config does not exist, listFiles returns null and there is nothing
				// to back up here.
				File[] listOfFiles = configFolder.listFiles();
				if (listOfFiles == null) {
					listOfFiles = new File[0];
				}

				// Only plain files directly under config are backed up here; subfolders of config
				// other than db and reports are not copied.
				for (File file : listOfFiles) {

					if (!file.isDirectory()) {
						String fileName = file.getName();
						String dest = userdataBackup + "/config/" + fileName;
						System.out.println("Creating backup of userdata/config/" + fileName);
						FileUtils.copyFile(file, new File(dest));
						Utils.writeFile("Copied " + file + " to " + dest + "\n", installTextPath, false);
					}
				}

				// The browser folder is deleted without any backup copy, while extlib/support
				// below was already copied as part of extlib.
				if (new File(userdataPath + "/browser").exists()) {
					System.out.println("Deleting userdata/browser folder");
					Utils.deleteDir(new File(userdataPath + "/browser"));
					Utils.writeFile("Deleted " + userdataPath + "/browser\n", installTextPath, false);
				}

				if (new File(userdataPath + "/config/db").exists()) {
					System.out.println("Deleting userdata/config/db folder");
					Utils.deleteDir(new File(userdataPath + "/config/db"));
					Utils.writeFile("Deleted " + userdataPath + "/config/db\n", installTextPath, false);
				}

				if (new File(userdataPath + "/config/reports").exists()) {
					System.out.println("Deleting userdata/config/reports folder");
					Utils.deleteDir(new File(userdataPath + "/config/reports"));
					Utils.writeFile("Deleted " + userdataPath + "/config/reports\n", installTextPath, false);
				}

				if (new File(userdataPath + "/extlib/support").exists()) {
					System.out.println("Deleting userdata/extlib/support folder");
					Utils.deleteDir(new File(userdataPath + "/extlib/support"));
					Utils.writeFile("Deleted " + userdataPath + "/extlib/support\n", installTextPath, false);
				}

				// The parent of the live folder is checked for two older report folders; finding
				// either one sets isSahiV9, which is the only trigger for the config patches
				// below.
				File sahiDir = new File(userdataPath).getParentFile();
				boolean isSahiV9 = false;

				if (sahiDir != null && sahiDir.exists()) {
					if (new File(sahiDir + "/config/reports/html_flash").exists()) {
						isSahiV9 = true;
						System.out.println("Deleting config/reports/html_flash folder");
						Utils.deleteDir(new File(sahiDir + "/config/reports/html_flash"));
						Utils.writeFile(
								"Deleted " + sahiDir + "/config/reports/html_flash\n",
								installTextPath, false);
					}

					if (new File(sahiDir + "/config/reports/tm6").exists()) {
						isSahiV9 = true;
						System.out.println("Deleting config/reports/tm6 folder");
						Utils.deleteDir(new File(sahiDir + "/config/reports/tm6"));
						Utils.writeFile("Deleted " + sahiDir + "/config/reports/tm6\n", installTextPath, false);
					}
				}

				File browserTypesFile = new File(userdataPath + "/config/browser_types.xml");

				// Patches apply only when an older layout was found and browser_types.xml exists;
				// otherwise the passthrough, streaming and properties edits are skipped even if
				// those files are present.
				if (isSahiV9 && browserTypesFile.exists()) {
					File passThroughFile = new File(userdataPath + "/config/passthrough_ws_ssh_domains.txt");

					if (passThroughFile.exists()) {
						String domains = Utils.readFileAsString(passThroughFile);

						// The presence check keeps reruns from adding the same pattern twice.
						if (domains.indexOf(".*optimizationguide[-]pa[.]googleapis[.]com.*") == -1) {
							Utils.writeFile(System.lineSeparator()
									+ ".*optimizationguide[-]pa[.]googleapis[.]com.*",
									userdataPath + "/config/passthrough_ws_ssh_domains.txt", false);
						}
					}

					String browserTypes = Utils.readFileAsString(browserTypesFile);
					// Any existing occurrence of this flag prefix skips the edit, so a second run
					// leaves the file unchanged.
					if (browserTypes.indexOf("--disable-features=Optimization") == -1) {
						// Windows looks for the backslash form of the profile path and other
						// platforms for the slash form; the file text is matched literally.
						String searchStr = "browser\\chrome\\profiles\\sahi$threadNo";
						String appendStr = " --disable-features=OptimizationGuideModelDownloading,OptimizationHintsFetching,OptimizationTargetPrediction,OptimizationHints";

						if (Utils.isWindows()) {
							int index = browserTypes.indexOf(searchStr);

							if (index != -1) {
								// 37 is the length of searchStr in both branches, so the flags
								// land right after the match: for a match at index 120 the text is
								// split at 157 and appendStr goes between the halves. Only the
								// first match is patched.
								index += 37;
								String modifiedStr = browserTypes.substring(0, index) + appendStr
										+ browserTypes.substring(index);
								Utils.writeFile(modifiedStr, userdataPath + "/config/browser_types.xml", true);
							}
						} else {
							searchStr = "browser/chrome/profiles/sahi$threadNo";
							int index = browserTypes.indexOf(searchStr);

							if (index != -1) {
								index += 37;
								String modifiedStr = browserTypes.substring(0, index) + appendStr
										+ browserTypes.substring(index);
								Utils.writeFile(modifiedStr, userdataPath + "/config/browser_types.xml", true);
							}
						}
					}

					File streamingUrlsFile = new File(userdataPath + "/config/streaming_urls.txt");

					if (streamingUrlsFile.exists()) {
						String domains = Utils.readFileAsString(streamingUrlsFile);

						// Only the last of the three patterns is checked, so if it is already
						// present none of them are added, even when the other two are missing.
						if (domains.indexOf(".*edgeassetservice[.]azureedge[.]net.*") == -1) {
							Utils.writeFile(
									System.lineSeparator() + ".*smartscreen[.]microsoft[.]com.*"
											+ System.lineSeparator() + ".*edge[.]microsoft[.]com.*"
											+ System.lineSeparator()
											+ ".*edgeassetservice[.]azureedge[.]net.*",
									userdataPath + "/config/streaming_urls.txt", false);
						}
					}

					File userdataHiddenPropsFile = new File(userdataPath + "/config/userdata_hidden.properties");

					if (userdataHiddenPropsFile.exists()) {
						// The property is set to true whenever the file exists, whatever its
						// current value.
						Utils.writePropertyKeyValue(userdataPath
								+ "/config/userdata_hidden.properties",
								"script.playback.from_url.enabled", "true", true);
					}
				}
			}

			// The template copy runs whether or not a backup happened, so a fresh install and an
			// upgrade receive the same template content.
			if (new File(userdataTemplatePath + "/bin").exists()) {
				System.out.println("Creating userdata/bin folder");
				FileUtils.copyDir(userdataTemplatePath + "/bin", userdataPath + "/bin");
			}

			if (new File(userdataTemplatePath + "/config/accessor_metadata").exists()) {
				System.out.println("Creating userdata/config/accessor_metadata folder");
				FileUtils.copyDir(userdataTemplatePath + "/config/accessor_metadata", userdataPath + "/config/accessor_metadata");
			}

			if (new File(userdataTemplatePath + "/config/reports/README.txt").exists()) {
				System.out.println("Creating userdata/config/reports/README.txt");
				FileUtils.copyFile(new File(userdataTemplatePath + "/config/reports/README.txt"), new File(userdataPath + "/config/reports/README.txt"));
			}

			//copy files from userdata_template/config to current_userdata/config
			File userdataTemplateConfigFolder = new File(userdataTemplatePath + "/config");
			File[] listOfFiles = userdataTemplateConfigFolder.listFiles();

			// Needs userdataTemplatePath/config to exist. Otherwise listFiles returns null, the loop
			// throws, and every remaining step is skipped by the catch.
			for (File file : listOfFiles) {

				if (!file.isDirectory()) {
					String fileName = file.getName();
					File dest = new File(userdataPath + "/config/" + fileName);

					// user_extensions.js is always copied over the live one; after that copy dest
					// exists, so the check below does not copy it again. Every other top-level
					// template file is copied only when missing, which keeps user edits.
					if ("user_extensions.js".equals(fileName)) {
						System.out.println("Creating userdata/config/" + fileName);
						FileUtils.copyFile(file, dest);
					}

					if (!dest.exists()) {
						System.out.println("Creating userdata/config/" + fileName);
						FileUtils.copyFile(file, dest);
					}
				}
			}

			// The device lists come from the template's parent folder and replace any live copies
			// on every run.
			if (new File(userdataTemplatePath + "/../android_devices.xml").exists()) {
				System.out.println("Creating userdata/config/android_devices.xml");
				FileUtils.copyFile(new File(userdataTemplatePath + "/../android_devices.xml"), new File(userdataPath + "/config/android_devices.xml"));
			}

			if (new File(userdataTemplatePath + "/../ios_devices.xml").exists()) {
				System.out.println("Creating userdata/config/ios_devices.xml");
				FileUtils.copyFile(new File(userdataTemplatePath + "/../ios_devices.xml"), new File(userdataPath + "/config/ios_devices.xml"));
			}

			if (new File(userdataTemplatePath + "/logs").exists()) {
				System.out.println("Creating userdata/logs folder");
				FileUtils.copyDir(userdataTemplatePath + "/logs", userdataPath + "/logs");
			}

			// If the live scripts folder exists, global_include.sah is only filled in when
			// missing, while apis.sah and polymer-apis.sah are always replaced; otherwise the
			// whole template scripts folder is copied.
			if (new File(userdataTemplatePath + "/scripts").exists()) {
				if (new File(userdataPath + "/scripts").exists()) {
					File src = new File(userdataTemplatePath + "/scripts/global_include.sah");
					File dest = new File(userdataPath + "/scripts/global_include.sah");

					if (src.exists() && !dest.exists()) {
						System.out.println("Creating userdata/scripts/global_include.sah");
						FileUtils.copyFile(src, dest);
					}

					src = new File(userdataTemplatePath + "/scripts/apis.sah");

					if (src.exists()) {
						dest = new File(userdataPath + "/scripts/apis.sah");
						System.out.println("Creating userdata/scripts/apis.sah");
						FileUtils.copyFile(src, dest);
					}

					src = new File(userdataTemplatePath + "/scripts/polymer-apis.sah");

					if (src.exists()) {
						dest = new File(userdataPath + "/scripts/polymer-apis.sah");
						System.out.println("Creating userdata/scripts/polymer-apis.sah");
						FileUtils.copyFile(src, dest);
					}
				} else {
					System.out.println("Creating userdata/scripts folder");
					FileUtils.copyDir(userdataTemplatePath + "/scripts", userdataPath + "/scripts");
				}
			}

			File gitIgnore = new File(userdataTemplatePath + "/.gitignore");

			// .gitignore is overwritten from the template on every run.
			if (gitIgnore.exists()) {
				System.out.println("Creating userdata/.gitignore");
				FileUtils.copyFile(gitIgnore, new File(userdataPath + "/.gitignore"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
