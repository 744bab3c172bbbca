package net.sf.torlevia.refactor;

import java.util.Map;

import org.mozilla.javascript.ast.AstNode;
import org.mozilla.javascript.ast.ElementGet;
import org.mozilla.javascript.ast.NodeVisitor;
import org.mozilla.javascript.ast.PropertyGet;
import org.mozilla.javascript.ast.StringLiteral;

/**
 * Replaces each reference to an object repository entry, objVariable.KEY or objVariable["KEY"],
 * by the accessor text mapped to KEY (column 0 to column 1 of the Excel repository). References
 * to keys not in the map are left as they are.
 */
public class ORNodeVisitor implements NodeVisitor {
	private StringBuilder script;

	private Map<String, String> map;

	private String objVariable;

	/**
	 * Offset between parse-time positions and the edited script, as in ARNodeVisitor.
	 */
	int delta = 0;

	public ORNodeVisitor(StringBuilder sb, Map<String, String> map,
			String objVariable) {
		this.script = sb;
		this.map = map;
		this.objVariable = objVariable;
	}

	public boolean visit(AstNode node) {
		String key = null;
		if (node instanceof PropertyGet) {
			PropertyGet propertyGet = (PropertyGet) node;
			if (propertyGet.getTarget().toSource().equals(objVariable)) {
				key = propertyGet.getProperty().getIdentifier();
			}
		} else if (node instanceof ElementGet) {
			ElementGet elementGet = (ElementGet) node;
			AstNode element = elementGet.getElement();
			if (elementGet.getTarget().toSource().equals(objVariable)
					&& element instanceof StringLiteral) {
				key = ((StringLiteral) element).getValue();
			}
		}
		if (key != null && map.containsKey(key)) {
			String value = map.get(key);
			int start = node.getAbsolutePosition();
			int end = start + node.getLength();
			script.replace(delta + start, delta + end, value);
			delta += value.length() - (end - start);
			// The reference is gone, so its children are not visited.
			return false;
		}
		return true;
	}

	public String getScript() {
		return script.toString();
	}
}
