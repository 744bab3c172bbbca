/*
 * Holds the shared path and version; the first load picks a CSV repository when the extension
 * contains "csv", else a script one, and getArKeyValMap reads from it.
 */
package net.sf.torlevia.record;

import java.util.LinkedHashMap;

public class AccessorRepositoryBase {
	String filePath;
    String version;
	AccessorRepositoryBase repo = null;

	public void load(String filePath, String version) {
		this.filePath = filePath;
        this.version = version;
		if (repo == null) {
			if ((filePath.substring(filePath.lastIndexOf(".")))
					.indexOf("csv") != -1)
				repo = new CSVAccessorRepository(filePath, version);
			else
				repo = new AccessorRepository(filePath);
		}
	}

	public LinkedHashMap<String, String> getArKeyValMap() {
		return repo.getArKeyValMap();
	}
}
