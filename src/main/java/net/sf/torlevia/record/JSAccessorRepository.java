/*
 * Keeps an accessor repository as JavaScript text in memory and rewrites it when an accessor
 * changes. load normalises line endings; modifyARs parses the new value with the AR node visitor
 * and treats the last visitor entry as the assignment for the key and the earlier entries as
 * supporting statements. It then either swaps in place the old value's assignment line or appends
 * at the end, reloads the result and optionally persists it to filePath. loadFromFile must run
 * before any persisting call so that filePath is set.
 */
package net.sf.torlevia.record;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import net.sf.torlevia.refactor.ARNodeVisitor;
import net.sf.torlevia.util.Utils;

public class JSAccessorRepository extends AccessorRepository {
	String arContents;

	@Override
	public void load(String arContents) {
		this.arContents = arContents;
		// Carriage returns become newlines and each doubled newline is then collapsed. Example:
		// "a\r\nb" becomes "a\n\nb", then "a\nb".
		this.arContents = this.arContents.replace("\r", "\n");
		this.arContents = this.arContents.replace("\n\n", "\n");
	}

	@Override
	public void loadFromFile(String filePath, String version) {
		this.filePath = filePath;
		load(Utils.readFileAsString(filePath));
	}

	@Override
	public void modifyARs(String key, String oldValue, String newValue, boolean isPersist) {
		ARNodeVisitor arNodeVisitor = getARNodeVisitor(newValue);
		ArrayList<String> steps = arNodeVisitor.getARKeyValue();
		boolean isKeyExists = false;
		// The last visitor entry is the accessor assignment. All the text after its first "=" is
		// used as the value.
		String lastStep = steps.get(steps.size() - 1);
		String lastStepArr[] = lastStep.split("=", 2);
		String fileContent = arContents;
		// A trailing newline lets the indexOf and replace lookups below match the last line too,
		// since both search for a step followed by "\n".
		if(!fileContent.endsWith("\n")){
			fileContent = fileContent.concat("\n");
		}
		String relatedSteps = "";
		// Example: key "home" with a last entry of "x = _link(\"a=b\")" gives var home =
		// _link("a=b"). The split limit of 2 keeps any "=" inside the value.
		lastStep = "var " + key + " = " + lastStepArr[1].trim();
		if(steps.size() > 1) {
			for(int i = 0; i < steps.size() - 1; i++) {
				// Supporting statements already present as whole lines are not added again.
				if(fileContent.indexOf(steps.get(i) + "\n") == -1) {
					relatedSteps += steps.get(i) + "\n";
				}
			}
		}
		// With an old value, its assignment line for this key is rebuilt the same way and replaced
		// by the new supporting statements plus the new assignment. isKeyExists is set even if
		// that exact line is absent, so nothing is appended in that case.
		if(!oldValue.isEmpty() && oldValue.length() > 0){
			arNodeVisitor = getARNodeVisitor(oldValue);
			ArrayList<String> steps2 = arNodeVisitor.getARKeyValue();
			String stepToBeReplaced = steps2.get(steps2.size() - 1);
			String stepToBeReplacedArr[] = stepToBeReplaced.split("=", 2);
			stepToBeReplaced = "var " + key + " = " +  stepToBeReplacedArr[1].trim();
			relatedSteps += lastStep;
			fileContent = fileContent.replace(stepToBeReplaced + "\n", relatedSteps + "\n");
			isKeyExists = true;
		}
		if(!isKeyExists){
			fileContent = fileContent.concat(relatedSteps);
			fileContent = fileContent.concat(lastStep + "\n");
		}
		// Reloading makes getContent and createARKeyValMaps reflect the edit at once, whether or
		// not it is persisted.
		load(fileContent);
		if(isPersist) {
			Utils.writeFile(fileContent, filePath, true);
		}
	}

	public void replace(String original, String replacneWith) {}


	@Override
	public String getContent() {
		return arContents;
	}

	@Override
	public LinkedHashMap<String, String> createARKeyValMaps(){
		return createARKeyValMaps(getContent());
	}

	@Override
	public void putContents(String arContent){
		try{
			// Null or whitespace-only content is skipped, so the file is left as it is.
			if(arContent != null && !arContent.trim().isEmpty()){
				Utils.createNewFile(filePath);
				Utils.writeFile(arContent, filePath, false);
			}
			
		} catch (Exception e){
			logger.warning(Utils.getStackTraceString(e));
		}
	}
}
