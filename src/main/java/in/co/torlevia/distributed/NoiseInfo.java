package in.co.torlevia.distributed;

import java.util.Map;

/**
 * The noise settings of a suite. It shares the suite's map, so its keys travel with the suite's
 * query string and a change on either side shows on the other.
 */
public class NoiseInfo extends NoiseInfoBase {

	public NoiseInfo(Map<String, String> map) {
		this.map = map;
	}
}
