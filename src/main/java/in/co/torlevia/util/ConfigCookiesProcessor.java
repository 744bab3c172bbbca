/*
 * Reads a cookie header holding JSON-style key:value pairs and sets each public boolean field
 * whose name matches a key. It then passes every public field to an XSL transformer as a
 * visibility parameter. Parsing happens in the constructor, so the fields are set by the time
 * construction returns. Unknown keys are ignored, and fields not named in the header stay false.
 */
package in.co.torlevia.util;

import java.lang.reflect.Field;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.torlevia.util.Utils;

/*
 * Converts the JSON config cookie into public boolean properties.
 * 
 */
public class ConfigCookiesProcessor {

	private static final Logger logger = Logger.getLogger("in.co.torlevia.util.ConfigCookiesProcessor");
	
    // Raw header
    private final String cookieHeader;	
    /**
     * Group 1 is a quoted key. Group 2 is everything up to the next quote, so it can include a
     * trailing comma or brace. For "a":true,"b":false} the matches give a with true, and b with
     * false}.
     */
    private final String regex = "\"([^\"]+)\"\\s*:\\s*([^\"]+),?";
    private final Pattern pattern = Pattern.compile(regex);

    //
    // JSON config_* cookie keys.
    //
    
    // config_history table columns ( Note: Add each new public property for each new config_history column ).
    public boolean config_cols_base_url = false;	
    public boolean config_cols_browser = false;
    public boolean config_cols_android = false;
    public boolean config_cols_ios = false;
    public boolean config_cols_start_end_time = false;
    public boolean config_cols_time_taken = false;
    public boolean config_cols_origin_machine = false;
    public boolean config_cols_comment = false;		
    
	public ConfigCookiesProcessor(String cookieHeader) {
		this.cookieHeader = cookieHeader;		
		processCookieHeader();
	}
	
	private void processCookieHeader() {
		if (Utils.isBlankOrNull(cookieHeader)) {
			return;
		}		
	
		processConfigColumns();
	}
	

	private void processConfigColumns() {			
        final Matcher matcher = pattern.matcher(cookieHeader);
        while( matcher.find() ) {
            if( matcher.groupCount() == 2 ) {
            	String jsonKey = matcher.group(1);
            	try {
            		// getField finds only public fields, so private members such as the pattern
            		// can never be set. An unknown key throws and is skipped with a fine-level
            		// log.
            		Field field = this.getClass().getField(jsonKey);
            		// Only the prefix is tested, so both true, and true} count as true, and any
            		// other value sets false.
            		boolean jsonValue = matcher.group(2).startsWith("true");
            		field.set(this, jsonValue);
            	} catch (Exception e) {
            		logger.fine( "Not processing JSON key " + jsonKey + " for Configure Column JSON" );
            	}
            }
        }
	}
	
	/**
	 * A true field becomes an empty-string parameter and a false one becomes hidden, so columns
	 * missing from the cookie, or a blank header, give hidden.
	 */
	public void setTransformerParams(XSLTransformer transformer) {
		Field[] fields = this.getClass().getFields();
		String name;
		boolean value;
		for(Field field : fields) {
			try {
				name = field.getName();
				value = (Boolean)field.get(this);
				transformer.setParameter(name, value ? "" : "hidden");
			} catch (Exception e) {
				logger.warning(Utils.getStackTraceString(e));
			}
		}
	}
}
