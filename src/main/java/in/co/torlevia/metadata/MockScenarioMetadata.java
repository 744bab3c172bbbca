/*
 * Records what a ScenarioMetadata parse would persist in five public in-memory maps instead of the
 * database, so the results can be read back directly. Each persist method builds a string-valued
 * field map, with numbers converted through String.valueOf, and stores it under the entry's name.
 * A later entry with the same name therefore replaces the earlier one. deleteEntries empties every
 * map at once.
 */
package in.co.torlevia.metadata;

import java.util.HashMap;
import java.util.Map;

class MockScenarioMetadata extends ScenarioMetadata {
  /**
   * Keyed by function name; each value holds the fields written by persistFunctionDefinition,
   * including "arguments" and "jsDoc".
   */
  public Map<String, Map<String, String>> functionDefinitions = new HashMap();
  public Map<String, Map<String, String>> includes = new HashMap();
  public Map<String, Map<String, String>> javaImports = new HashMap();
  public Map<String, Map<String, String>> functionCalls = new HashMap();
  public Map<String, Map<String, String>> variables = new HashMap();

  public MockScenarioMetadata(String scriptPath) {
    super(scriptPath);
  }

  /**
   * The value passed as variableName becomes both the "name" field and the key, so of two
   * definitions with one name only the last is kept.
   */
  public void persistFunctionDefinition(String variableName, String line, int lineNo, int lineStartIx, int lineEndIx, int contentStartIx,
                                        int contentEndIx, String arguments, int columnNo, String jsdoc) {
    Map<String, String> fields = new HashMap();
    fields.put("name", variableName);
    fields.put("line", line);
    fields.put("lineNo", String.valueOf(lineNo));
    fields.put("lineStartIx", String.valueOf(lineStartIx));
    fields.put("lineEndIx", String.valueOf(lineEndIx));
    fields.put("contentStartIx", String.valueOf(contentStartIx));
    fields.put("contentEndIx", String.valueOf(contentEndIx));
    fields.put("arguments", arguments);
    fields.put("columnNo", String.valueOf(columnNo));
    fields.put("jsDoc", jsdoc);
    this.functionDefinitions.put(variableName, fields);
  }

  /**
   * Keyed by the included relative path; isResource is stored as "true" or "false", and
   * valueColumn is stored as given, even when null.
   */
  public void persistInclude(String includedRel, boolean isResource, String valueColumn) {
    Map<String, String> fields = new HashMap();
    fields.put("name", includedRel);
    fields.put("isResource", String.valueOf(isResource));
    fields.put("valueColumn", valueColumn);
    this.includes.put(includedRel, fields);
  }

  /**
   * Same layout as persistInclude but without a value column.
   */
  public void persistJavaImport(String includedRel, boolean isResource) {
    Map<String, String> fields = new HashMap();
    fields.put("name", includedRel);
    fields.put("isResource", String.valueOf(isResource));
    this.javaImports.put(includedRel, fields);
  }

  /**
   * Keyed by the called name, so repeated calls to one function keep only the position of the last
   * call recorded.
   */
  public void persistFunctionCall(String variableName, String line, int lineNo, int lineStartIx, int lineEndIx, int contentStartIx, int contentEndIx, int columnNo) {
    Map<String, String> fields = new HashMap();
    fields.put("name", variableName);
    fields.put("line", line);
    fields.put("lineNo", String.valueOf(lineNo));
    fields.put("lineStartIx", String.valueOf(lineStartIx));
    fields.put("lineEndIx", String.valueOf(lineEndIx));
    fields.put("contentStartIx", String.valueOf(contentStartIx));
    fields.put("contentEndIx", String.valueOf(contentEndIx));
    fields.put("columnNo", String.valueOf(columnNo));
    this.functionCalls.put(variableName, fields);
  }

  public void persistVariable(String variableName, String line, int lineNo, int lineStartIx, int lineEndIx, int contentStartIx,
                              int contentEndIx, int columnNo) {
    Map<String, String> fields = new HashMap();
    fields.put("name", variableName);
    fields.put("line", line);
    fields.put("lineNo", String.valueOf(lineNo));
    fields.put("lineStartIx", String.valueOf(lineStartIx));
    fields.put("lineEndIx", String.valueOf(lineEndIx));
    fields.put("contentStartIx", String.valueOf(contentStartIx));
    fields.put("contentEndIx", String.valueOf(contentEndIx));
    fields.put("columnNo", String.valueOf(columnNo));
    this.variables.put(variableName, fields);
  }

  /**
   * All three flags are ignored; every map is replaced by a fresh one, so a map reference taken
   * earlier still holds the old entries.
   */
  protected void deleteEntries(boolean deleteIncludesMetadata, boolean deleteFunctionsMetadata, boolean deleteLastModified) {
    Map<String, Map<String, String>> functionDefinitions = new HashMap();
    this.functionDefinitions = new HashMap();
    this.includes = new HashMap();
    this.variables = new HashMap();
    this.functionCalls = new HashMap();
    this.javaImports = new HashMap();
  }
}
