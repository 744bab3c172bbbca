/*
 * Reads one version column of a CSV accessor repository into an ordered key-to-value map, once, in
 * the constructor, and lists the versions a file offers. The first row containing the version name
 * is the header, and only rows after it are read.
 */
package net.sf.torlevia.record;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import net.sf.torlevia.util.CSV;
import net.sf.torlevia.util.Utils;

public class CSVAccessorRepository extends AccessorRepositoryBase {
	private LinkedHashMap<String, String> arMap = null;
	String filePath;
	String version;

	public CSVAccessorRepository(String filePath, String version) {
		this.filePath = filePath;
		this.version = version;
		createARKeyValMaps();
	}

	private void createARKeyValMaps() {
		// A blank, null or "undefined" version falls back to the "Application V_1.0" column.
		if(Utils.isBlankOrNull(version)|| version.equals("undefined")){
			version = "Application V_1.0";
		}
	     List<List<String>> csvList =  CSV.readCSVDataAs2DList(filePath, false);
		arMap = new LinkedHashMap<String, String>();
		boolean found = false;
		int versionPosition = 1;
		for (int i = 0; i < csvList.size(); i++) {
			List<String> arValue = csvList.get(i);
            if(arValue != null && !arValue.isEmpty()&&(arValue.contains(version) || found)){
               if(!found){
                   for(int j=0;j<arValue.size();j++){
                      if(arValue.get(j).equals(version)){
                          versionPosition = j;
                          found = true;
                          break;
                      }
                   }
               }else if(versionPosition < arValue.size() && !Utils.isBlankOrNull(arValue.get(0))&& !Utils.isBlankOrNull(arValue.get(versionPosition))){
                   arMap.put(arValue.get(0), arValue.get(versionPosition));
				}
			}
		}
	}

	/** The version names of the header row: the first non-empty row, after its key column. */
	public static List<String> getAvailableVersions(String filePath) {
		List<String> versions = new ArrayList<String>();
		for (List<String> row : CSV.readCSVDataAs2DList(filePath, false)) {
			if (row == null || row.isEmpty()) continue;
			for (int j = 1; j < row.size(); j++) {
				if (!Utils.isBlankOrNull(row.get(j))) versions.add(row.get(j));
			}
			break;
		}
		return versions;
	}

	public LinkedHashMap<String, String> getArKeyValMap() {
		return arMap;
	}
}
