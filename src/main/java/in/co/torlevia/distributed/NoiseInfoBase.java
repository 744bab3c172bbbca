package in.co.torlevia.distributed;

/**
 * Load-run settings kept as strings in the map inherited from InfoBase, one key per property, as
 * in SuiteInfoBase. The noise threads ramp from min to max by incrementBy, one step every
 * interval seconds.
 */
public class NoiseInfoBase extends InfoBase {

	public void setNoisePath(String noisePath) { map.put("noisePath", noisePath); }
	public String noisePath() { return map.get("noisePath"); }

	public void setOriginalNoisePath(String originalNoisePath) { map.put("originalNoisePath", originalNoisePath); }
	public String originalNoisePath() { return map.get("originalNoisePath"); }

	public void setNoiseBrowserType(String noiseBrowserType) { map.put("noiseBrowserType", noiseBrowserType); }
	public String noiseBrowserType() { return map.get("noiseBrowserType"); }

	public void setMin(String min) { map.put("min", min); }
	public String min() { return map.get("min"); }

	public void setMax(String max) { map.put("max", max); }
	public String max() { return map.get("max"); }

	public void setIncrementBy(String incrementBy) { map.put("incrementBy", incrementBy); }
	public String incrementBy() { return map.get("incrementBy"); }

	public void setInterval(String interval) { map.put("interval", interval); }
	public String interval() { return map.get("interval"); }
}
