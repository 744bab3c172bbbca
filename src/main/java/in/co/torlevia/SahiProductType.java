/*
 * Defines a fixed set of product kinds, each with display names, a license file name, a capability
 * label and a numeric id. Every constructor call registers the new instance in a static
 * insertion-ordered map keyed by short name, so the constants double as a lookup table. The static
 * methods read that map to resolve short names and ids. They also convert lists of kinds to and
 * from a pipe-separated string of short names.
 */
package in.co.torlevia;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SahiProductType {
	public final String shortName;
	public final String fullName;
	public final String fullRunnerName;
	public final String licenseFileName;
	public final String capabilityName;
	public final int id;
	public final int runnerId;
	
	/**
	 * Must stay declared above the constants: static initializers run in textual order, and each
	 * constructor writes to this map.
	 */
	private static Map<String, SahiProductType> map = new LinkedHashMap<String, SahiProductType>();

	private SahiProductType(String shortName, String fullName, String licenseFileName, int id, String capabilityName) {
		this.shortName = shortName;
		this.fullName = fullName;
		this.fullRunnerName = fullName + " Runner";
		this.licenseFileName = licenseFileName;
		this.id = id;
		// With the odd ids below, runner ids fall on the even numbers 2, 4, 6 and 8 and never
		// collide with a product id.
		this.runnerId = id + 1; // Getting this for granted 
		this.capabilityName = capabilityName;
		map.put(shortName, this);
	}
	public final static SahiProductType PRO = new SahiProductType("PRO", "Sahi Pro", "license.data",
			01, "Browser");
	public final static SahiProductType DESKTOP = new SahiProductType("DESKTOP", "Sahi Pro Desktop", "license_desktop.data",
			03, "Desktop");
	public final static SahiProductType MOBILE = new SahiProductType("MOBILE", "Sahi Pro Mobile", "license_mobile.data",
			05, "Mobile");
	public final static SahiProductType TFC_WEB = new SahiProductType("TFC_WEB", "Flowcharts Web", "license_tfc_web.data",
			07, "Flowcharts");
	
	/**
	 * Returns null for a null key or a short name that was never registered.
	 */
	public static SahiProductType getProductType(String key) {
		if(key == null) return null;
		return map.get(key);
	}
	
	/**
	 * Scans every registered kind and matches either the product id or the runner id; for example
	 * 4 matches DESKTOP's runner id and yields "Sahi Pro Desktop Runner", and an unknown id yields
	 * null.
	 */
	public static String getFullNameById(int id) {
		String returnName = null;
		for(SahiProductType productType : map.values()) {
			if(productType.id == id) returnName = productType.fullName;
			else if(productType.runnerId == id) returnName = productType.fullRunnerName;
		}
		return returnName;
	}
	
	public String toString() {
		return this.fullName;
	}
	
	/**
	 * Returns the map's values view rather than a copy, in registration order: PRO, DESKTOP,
	 * MOBILE, TFC_WEB.
	 */
	public static Collection<SahiProductType> getAll() {
		return map.values();
	}
	
	/**
	 * Joins short names with "|" and no trailing separator, so [PRO, MOBILE] gives "PRO|MOBILE"
	 * and an empty list gives "".
	 */
	public static String getShortNames(List<SahiProductType> productTypes) {
		String productTypeNames = "";
		for (int i = 0; i < productTypes.size(); i++) {
			SahiProductType productType = productTypes.get(i);
			if (i != 0) productTypeNames += "|";
			productTypeNames += productType.shortName;
		}
		return productTypeNames;
	}
	
	/**
	 * Reverses getShortNames; the pipe is escaped because split takes a regex. Unknown names are
	 * skipped, so "PRO|X" gives [PRO], and a null argument throws NullPointerException.
	 */
	public static ArrayList<SahiProductType> getProductTypesFromShortNames(String shortNames) {
		String[] split = shortNames.split("\\|");
		ArrayList<SahiProductType> types = new ArrayList<SahiProductType>(split.length);
		for(String shortName : split) {
			SahiProductType productType = getProductType(shortName);
			if (productType != null) types.add(productType);
		}
		return types;
	}
	
	/**
	 * Builds a fresh list holding only PRO on each call.
	 */
	public static ArrayList<SahiProductType> getDefaultProductTypes() {
		ArrayList<SahiProductType> types = new ArrayList<SahiProductType>(1);
		types.add(SahiProductType.PRO);
		return types;
	}
	
	
}
