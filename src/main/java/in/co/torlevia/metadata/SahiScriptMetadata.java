/*
 * Rebuilds the stored metadata for one script. It clears the old entries, parses the script into a
 * Rhino AST and walks every node with MetadataNodeVisitor. An accessor-repository CSV is handled
 * the same way, once per available version. The visitor records function definitions, function
 * calls, variable references and assignments through the inherited persist methods, and locates
 * each one on its source line to get a snippet and a column range. Include-style calls also record
 * the file or Java import they name. The fnNames map and the CustomToken span are shared across
 * handlers, so a declaration visited first can supply the name and span of a function visited
 * after it.
 */
package in.co.torlevia.metadata;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.torlevia.record.AccessorRepository;
import net.sf.torlevia.record.CSVAccessorRepository;
import net.sf.torlevia.util.Utils;

import org.mozilla.javascript.Node;

public class SahiScriptMetadata extends PersistentMetadata {
	private static final Logger logger = Logger.getLogger(SahiScriptMetadata.class.getName());
	/**
	 * Maps function nodes to a resolved name. handleVar fills it when a variable is initialised
	 * with a function, and getFunctionName fills it when it resolves a name, so later lookups for
	 * the same node (or for an enclosing function) reuse that name.
	 */
	final HashMap<Node, String> fnNames = new HashMap<>();
	
	public SahiScriptMetadata(String scriptPath) {
		super(scriptPath);
	}

	@Override
	public void parse() {
		// Entries are cleared before parsing so that a re-parse replaces rows rather than adding
		// to them.
		deleteEntries(true, true,false);
		String contents = null;
		// Paths ending in "ar.csv" are parsed once per version. versionForAR is set before each
		// parse, so it holds the version whose content is being parsed.
		if (scriptPath.endsWith("ar.csv")) {
			List<String> versions = CSVAccessorRepository
					.getAvailableVersions(scriptPath);
			for (String version : versions) {
				versionForAR = version;
				AccessorRepository repo = new AccessorRepository(scriptPath,
						version);
				contents = repo.getContent();
				parseContents(contents);
			}
		} else {
			contents = Utils.readFileAsString(scriptPath);
			parseContents(contents);
		}

	}

	private void parseContents(String contents) {
		org.mozilla.javascript.ast.AstRoot root = net.sf.torlevia.playback.SahiScript.parse(contents, true, "");

		// CRLF and lone CR are normalised first, so that linesAr[n - 1] is the text of 1-based
		// line n as Rhino counts it.
		String[] linesAr = contents.replace("\r\n", "\n")
				.replace("\r", "\n")
				.split("\n");
		org.mozilla.javascript.ast.NodeVisitor nv = new MetadataNodeVisitor(linesAr);
		root.visitAll(nv);

	}

	
	/**
	 * A mutable span written by handleVar and getParentScope and read by getFunctionImpl when a
	 * function has no name node of its own.
	 */
	class CustomToken {
		public int startIdx, endIdx;
		String name;
	}


	private final class MetadataNodeVisitor implements
			org.mozilla.javascript.ast.NodeVisitor {
		private final String[] linesAr;
		/**
		 * Remembers the line, end column and absolute start of the last name that handleName
		 * located. A repeated name on the same line is then searched for after the previous hit,
		 * not found again at the first one. The value -1 means nothing is remembered.
		 */
		private int lineNoFlag = -1;
		private int lineEndIxFlag = -1;
		private int contentStartIxFlag = -1;
		/**
		 * Nodes already persisted. handleName skips them, so a target recorded with its right-hand
		 * side is not recorded again as a bare name when visitAll reaches it.
		 */
		private final HashSet<org.mozilla.javascript.ast.AstNode> parsedNodes = new HashSet<>();
		CustomToken ct= new CustomToken();
		
		private MetadataNodeVisitor(String[] linesAr) {
			this.linesAr = linesAr;
		}

		/**
		 * Always returns true so visitAll descends into children. An exception from any handler is
		 * logged at fine level, and the walk goes on with the next node.
		 */
		public boolean visit(org.mozilla.javascript.ast.AstNode node) {
			try {
				// Dispatch on the Rhino token type of the node
				int nodeType = node.getType();

				if (nodeType == 113) { 
					handleFunctionDefinition(node, linesAr);

				} else if (nodeType == 38) { 
					handleFunctionCall(node, linesAr);
				} else if (nodeType == 126
						|| nodeType == 157 || nodeType == 158) {
			
					handleVar(node, linesAr);
				} else if (nodeType == 93) { 
					handleAssign(node, linesAr);
				} else if (nodeType == 33) { 
					handleName(node, linesAr, null);
					parsedNodes.add(node);
				}

				else if (nodeType == 39) {
					// If the parent is cast to a FunctionNode, every parameter name is handled; if
					// it is a FunctionCall, every Name argument; otherwise only this node.
					// Siblings reached later by the walk are then skipped through parsedNodes.
					org.mozilla.javascript.ast.AstNode parent = node.getParent();
					int parentType = parent.getType();
					List<org.mozilla.javascript.ast.AstNode> arguments = new ArrayList<>();
					if (parentType == 113) {
						org.mozilla.javascript.ast.FunctionNode functionNode = (org.mozilla.javascript.ast.FunctionNode) parent;
						arguments = functionNode.getParams();
					} else if (parentType == 38) {
						org.mozilla.javascript.ast.FunctionCall functionCall = (org.mozilla.javascript.ast.FunctionCall) parent;
						arguments = functionCall.getArguments();
					} else {
						arguments.add(node);
					}
					for (org.mozilla.javascript.ast.AstNode arg : arguments) {
						if (arg.getType() == 39) {
							handleName(arg, linesAr, null);
							parsedNodes.add(arg);
						}
					}
				}
		} catch (Exception e) {
				logger.fine("Exception while parsing, " + e.toString());
			}
			return true;
		}

		/**
		 * Trims each line, drops blank ones and appends "<br/>" after each. For example {" a", "",
		 * "b "} gives "a<br/>b<br/>", and an empty array gives "".
		 */
		private String joinJsDocToHTML(String[] lines) {
			String fin="";
			for(int i=0;i<lines.length;i++){
				if(!lines[i].trim().equals("")){
				fin+=lines[i].trim()+"<br/>";
				}
			}
			return fin;
		}

		//To parse out the JSDOC comments before displaying them
		private String[] breakJsDoc(String jsdoc) {
			StringBuffer sb=new StringBuffer();
			Pattern p1 = Pattern.compile("^(\\s\\*\\s)|(/\\*\\*)|(\\*/)|(\\*\\s)");
				Matcher m1 = p1.matcher(jsdoc);
				while (m1.find()) {
					m1.appendReplacement(sb, "");
				}
				m1.appendTail(sb);
				String[] lines=sb.toString().trim().split("\n");
				return lines;
				
		}
		
		private void handleAssign(org.mozilla.javascript.ast.AstNode node, String[] linesAr) {
			org.mozilla.javascript.ast.Assignment assignment = (org.mozilla.javascript.ast.Assignment) node;
			org.mozilla.javascript.ast.AstNode left = assignment.getLeft();
			
			org.mozilla.javascript.ast.AstNode right =  assignment.getRight();
			// Only a right side that is a call or a name is recorded, as an assignment carrying
			// its source text. Other right sides are skipped, and the left side is then visited
			// later as a plain name.
			if (right == null) {
				return;
			}
			int rightNodeType = right.getType();
			if (rightNodeType != 38 && rightNodeType != 39) {
				return;
			}
			
			handleName(left, linesAr, right);
			parsedNodes.add(left);
		}

		private void handleVar(org.mozilla.javascript.ast.AstNode node, String[] linesAr) {
				// Only VariableInitializer nodes are used, and one without an initial value is
				// skipped.
				if (!( node instanceof org.mozilla.javascript.ast.VariableInitializer)) {
				return;
			}
			org.mozilla.javascript.ast.VariableInitializer varInit = (org.mozilla.javascript.ast.VariableInitializer) node;
			org.mozilla.javascript.ast.AstNode left =  varInit.getTarget();
			org.mozilla.javascript.ast.AstNode right =  varInit.getInitializer();
			if (right == null) {
				return;
			}
			int rightNodeType = right.getType();
			// For "var add = function(a){}" the function node is stored in fnNames under "add",
			// and ct spans from the initializer's start over the target's length, 3 characters
			// here. When the walk reaches the function body, handleFunctionDefinition finds that
			// name and span.
			if (rightNodeType == 113) {
				String s = left.toSource();
				String variableName = s == null ? "" : s.trim();
				ct.startIdx = node.getAbsolutePosition();
				ct.endIdx = ct.startIdx + left.getLength();
				fnNames.put(right, variableName);
				return;
			}
			
			if (rightNodeType != 38 && rightNodeType != 39) {
				return;
			}
			handleName(left, linesAr, right);
			parsedNodes.add(left);
		}

		
		public void handleName(org.mozilla.javascript.ast.AstNode node, String[] linesAr, org.mozilla.javascript.ast.AstNode rightNode) {
			// rhs is computed before the duplicate check; a null rightNode gives a null rhs, which
			// selects persistVariable below.
			String rhs = getTrueNodeSource(rightNode);
			String s = node.toSource();
			if (parsedNodes.contains(node)) {
				return;
			}
			String variableName = s == null ? "" : s.trim();
			if (variableName.equals("")) {
				return;
			}
			int lineNo = node.getLineno();
			String line = linesAr[lineNo - 1];
			int contentStartIx = node.getAbsolutePosition();
			int contentEndIx = contentStartIx + variableName.length();

			// A node that starts earlier in the text than the last recorded one clears the
			// remembered line, so the search starts from the line's beginning again.
			if (contentStartIx < getContentStartIxFlag()) {
				setLineNoFlag(-1);
			}
			
			
			int lineStartIx = -1;
			// On the line "a = b; a = c;" the first a is found at 0 and the end 1 is remembered.
			// The second a is then searched from index 1 and found at 7.
			if (lineNo != getLineNoFlag()) {
				lineStartIx = line.indexOf(variableName);
			} else {
				lineStartIx = line.indexOf(variableName, getLineEndIxFlag());

			}
			int lineEndIx = lineStartIx + variableName.length();
			// Type 33 nodes are located but do not move the remembered position.
			if (node.getType() != 33) {
				setLineNoFlag(lineNo);
				setLineEndIxFlag(lineEndIx);
				setContentStartIxFlag(contentStartIx);
			}
			
			line = Utils.substringWithContent(line, 200, lineStartIx, lineEndIx);
			// A -1 is passed as the column number. ScenarioMetadata passes a cell index in that
			// slot.
			if (rhs == null) {
				persistVariable(variableName, line, lineNo, lineStartIx,
						lineEndIx, contentStartIx, contentEndIx, -1);
			} else {
				persistVariableAssignment(variableName, line, lineNo,
						lineStartIx, lineEndIx, contentStartIx, contentEndIx,
						rhs, -1);
			}

		}	

		public void handleFunctionCall(org.mozilla.javascript.ast.AstNode node, String[] linesAr) {
			org.mozilla.javascript.ast.FunctionCall functionCall = (org.mozilla.javascript.ast.FunctionCall) node;
			String name = functionCall.getTarget().toSource();

			if (name.equals("")) {
				return;
			}
			// Only bare function names are recorded; member calls such as a.b() and indexed calls
			// are skipped.
			if (name.contains(".")) {
				return;
			}
			// aka object[key].fn()
			if (name.contains("[") || name.contains("]")) {
				return;
			}

			int lineNo = node.getLineno();
			String line = linesAr[lineNo - 1];
			// The look-around stops partial matches. In "_setValue(_set)" the name "_set" is
			// rejected at 0, because "V" follows, and matched at 10. With no match both indices
			// stay -1.
			Pattern p = Pattern.compile("(?<!\\w)" + Pattern.quote(name) + "(?!\\w)");
			Matcher m = p.matcher(line);
			int lineStartIx = -1;
			int lineEndIx = -1;
			if (m.find()) {
				lineStartIx = m.start();
				lineEndIx = m.end();
			}
			int contentStartIx = node.getAbsolutePosition();
			// The name is taken to start at the call node's absolute position.
			int contentEndIx = contentStartIx + name.length();
			line = Utils.substringWithContent(line, 200, lineStartIx, lineEndIx);
			
			
			persistFunctionCall(name, line, lineNo, lineStartIx, lineEndIx,
					contentStartIx, contentEndIx, -1);

			if (name.equals("_include") || name.equals("_includeAR")
					|| name.equals("_includeOnce") || name.equals("_resource")
					|| name.equals("_importJava")) {
				handleIncludesAndResources(node, name);
			}

		}

		
		public void handleIncludesAndResources(org.mozilla.javascript.ast.AstNode node, String name) {
			String includedRel = getInclude(node);
			// For _importJava the first argument's source text, quotes included, is passed as is,
			// and is null when there are no arguments. The other include calls need a non-blank
			// path; _resource is flagged as a resource, and a second argument gives the value
			// column.
			if (name.equals("_importJava")) {
				persistJavaImport(includedRel, false);
			} else {
				if (!Utils.isBlankOrNull(includedRel)) {
					String valueColumn = getValueColumnNameForAR(node);
					persistInclude(includedRel, name.equals("_resource"),
							valueColumn);
				}
			}
		}

		// Gets the source text of the first argument, e.g. the included path.
		private String getInclude(org.mozilla.javascript.ast.AstNode node) {
			org.mozilla.javascript.ast.FunctionCall fnCall = (org.mozilla.javascript.ast.FunctionCall) node;
			List<org.mozilla.javascript.ast.AstNode> args = fnCall.getArguments();
			// Returns null when the call has no arguments. The returned source keeps any quotes.
			if (args.size() == 0) {
				return null;
			}
			return args.get(0).toSource();
		}

		// Gets the value-column-name from _include("shared.ar.csv",
		// "value-column-name")
		private String getValueColumnNameForAR(org.mozilla.javascript.ast.AstNode node) {
			org.mozilla.javascript.ast.FunctionCall fnCall = (org.mozilla.javascript.ast.FunctionCall) node;
			List<org.mozilla.javascript.ast.AstNode> args = fnCall.getArguments();
			if (args.size() < 2) {
				return null;
			}
			return Utils.stripQuotes(args.get(1).toSource());
		}

		
		public void handleFunctionDefinition(org.mozilla.javascript.ast.AstNode node, String[] linesAr) {
			// The JSDoc becomes HTML lines before the names are resolved. A named function that is
			// also stored in fnNames, as in "var f = function g(){}", is persisted under both g
			// and f.
			String jsdoc = node.getJsDoc();
			if(jsdoc!= null){
				String[] lines=breakJsDoc(jsdoc);
				 jsdoc=joinJsDocToHTML(lines);
			}
			org.mozilla.javascript.ast.FunctionNode functionNode = (org.mozilla.javascript.ast.FunctionNode) node;
			org.mozilla.javascript.ast.Name function = functionNode.getFunctionName();
			List<String> names=new ArrayList<String>();
			
			if (function != null) {
				names.add(function.getIdentifier());
			} else {
				org.mozilla.javascript.ast.FunctionNode fn = (org.mozilla.javascript.ast.FunctionNode) node;
				names.add(getFunctionName(fn, fnNames));
			}
			if(function != null && fnNames.containsKey(functionNode)){
				names.add(fnNames.get(functionNode));
			}
			for( String name: names)
			{
			   getFunctionImpl(linesAr, jsdoc, functionNode, function, name);
			}

		}

		/**
		 * Renders a call with bare identifiers and ", " between arguments, e.g. foo(x, 1) gives
		 * "foo(x, 1)" and foo() gives "foo()". A name gives its identifier, any other node its
		 * toSource, and null gives null.
		 */
		private String getTrueNodeSource(org.mozilla.javascript.ast.AstNode node) {
			if (node == null) {
				return null;
			}
			String nodeSource = node.toSource();
			if (node.getType() == 38) {
				org.mozilla.javascript.ast.AstNode target = ((org.mozilla.javascript.ast.FunctionCall) node).getTarget();
				List<org.mozilla.javascript.ast.AstNode> parameters = ((org.mozilla.javascript.ast.FunctionCall) node).getArguments();
				String args = parameters.stream().map(param -> {
					if (param.getType() == 39) {
						return ((org.mozilla.javascript.ast.Name) param).getIdentifier();
					} else if (param.getType() == 41) {
						return ((org.mozilla.javascript.ast.StringLiteral) param).getValue(true);
					} else {
						return param.toSource();
					}
				}).reduce((s1,s2) -> s1 + ", " + s2).orElse("");
				nodeSource = (target instanceof org.mozilla.javascript.ast.Name ? ((org.mozilla.javascript.ast.Name) target).getIdentifier() : target.toSource()) + "(" + args + ")";
			} else if (node.getType() == 39) {
				nodeSource = ((org.mozilla.javascript.ast.Name) node).getIdentifier();
			}
			return nodeSource;
		}
		
		private void getFunctionImpl(String[] linesAr, String jsdoc, org.mozilla.javascript.ast.FunctionNode functionNode, org.mozilla.javascript.ast.Name function,String name) 
		{
				if (name.equals("")) {
				return;
			}
			// Dotted names are kept only when they start with "this" or contain "prototype": "a.b"
			// is skipped, while "this.run" and "Car.prototype.drive" are kept.
			if (name.contains(".") && !name.startsWith("this") && name.indexOf("prototype") == -1) {
				return;
			}
			// aka object[key].fn()
			if (name.contains("[") || name.contains("]")) {
				return;
			}
			int lineNo = functionNode.getLineno();
			String line = linesAr[lineNo - 1];
			Pattern p = Pattern.compile("(?<!\\w)" + Pattern.quote(name) + "(?!\\w)");
			Matcher m = p.matcher(line);
			int lineStartIx = -1;
			int lineEndIx = -1;
			if (m.find()) {
				lineStartIx = m.start();
				lineEndIx = m.end();
			}
			// A named function takes its span from the name node; the else branch falls back to
			// ct.
			int contentStartIx =0;
			int contentEndIx =0;
			if(function!=null){
			contentStartIx = function.getAbsolutePosition();	
			contentEndIx = contentStartIx + name.length();
			}
			else{
				// For an unnamed function, this is the span ct received from the most recent
				// getParentScope walk or variable initializer.
				contentStartIx =ct.startIdx;
				contentEndIx = ct.endIdx;
			}
			List<org.mozilla.javascript.ast.AstNode> params = functionNode.getParams();
			StringBuilder sb = new StringBuilder();
			for (org.mozilla.javascript.Node param : params) {
				// Every parameter is cast to Name and followed by a comma, so (a, b) gives "a,b,".
				sb.append(((org.mozilla.javascript.ast.Name) param).getIdentifier());
				sb.append(",");
			}
			
			line = Utils.substringWithContent(line, 200, lineStartIx, lineEndIx);
			
			int idxPrototype=name.indexOf("prototype");
			// Inside function Car, "this.run" becomes "Car.run". In "Car.prototype.drive" the 10
			// characters of "prototype." after index 4 are cut, giving "Car.drive".
			if(name.startsWith("this.")){
				org.mozilla.javascript.ast.FunctionNode enclosing = functionNode.getEnclosingFunction();
				if(enclosing != null && enclosing.getFunctionName() != null){
					String className = enclosing.getFunctionName().getIdentifier();
					name=name.replace("this", className);
				}
			}
			else if(idxPrototype!=-1){
				name=name.substring(0, idxPrototype)+name.substring(idxPrototype+10);
			}
			persistFunctionDefinition(name, line, lineNo, lineStartIx,
					lineEndIx, contentStartIx, contentEndIx, sb.toString(), -1,
					jsdoc);
		}
		
		
		/**
		 * Tries the node's own name, then fnNames, then the dotted scope from
		 * getParentScopeString. A "this." prefix is replaced with the enclosing function's name
		 * when fnNames has it. Any non-blank result is cached in fnNames, and a blank one returns
		 * "anonymous".
		 */
		private String getFunctionName(org.mozilla.javascript.ast.FunctionNode fn,
				HashMap<org.mozilla.javascript.Node, String> fnNames) {
			String name;

			name = fn.getName();
			if (Utils.isBlankOrNull(name) && fn.getFunctionName() != null) {
				fn.getFunctionName().getIdentifier();
			}
			if (Utils.isBlankOrNull(name)) {
				name = fnNames.get(fn);
				if (Utils.isBlankOrNull(name)) {
					try {
						name = getParentScopeString(fn);
					} catch (Exception e) {
						logger.warning(Utils.getStackTraceString(e));
					}
				}
			}
			if (!Utils.isBlankOrNull(name)) {
				if (name.startsWith("this.")) {
					// Look for enclosing function and check its name.
					org.mozilla.javascript.ast.FunctionNode enclosingFunction = fn.getEnclosingFunction();
					if (enclosingFunction == null) {
						// ignore
					} else {
						if (fnNames.containsKey(enclosingFunction)) {
							String enclosingFunctionName = fnNames.get(enclosingFunction);
							name = name.replace("this.", enclosingFunctionName
									+ ".");
						}
					}
				}
				fnNames.put(fn, name);
			}
			if (Utils.isBlankOrNull(name)) {
				name = "anonymous";
			} else {
				name = Utils.stripQuotes(name);
			}
			return name;
		}

		/**
		 * getParentScope lists scopes innermost first; this reverses them with dots, so ["b", "a"]
		 * gives "a.b". An empty list returns null.
		 */
		private String getParentScopeString(org.mozilla.javascript.ast.AstNode p) {
			String scopeSt = null;
			LinkedList<String> parentScope = new LinkedList<String>();
			parentScope = getParentScope(p);
			for (int i = 0; i < parentScope.size(); i++) {

				if (scopeSt == null) {
					scopeSt = "";
				}
				String parent = parentScope.get(i);
				if (i != 0) {
					parent = parent + ".";
				}
				scopeSt = parent + scopeSt;
			}
			return scopeSt;
		}

		/**
		 * Walks parents up to a type 140 node. It collects the left side of infix expressions with
		 * operator 107 or 93 and the targets of variable initializers, and each initializer also
		 * rewrites ct's span. Once a type 93 node has been passed, nothing further is added.
		 */
		private LinkedList<String> getParentScope(org.mozilla.javascript.ast.AstNode p) {
			LinkedList<String> parentScope = new LinkedList<String>();
			org.mozilla.javascript.ast.InfixExpression colonProp = null;
			org.mozilla.javascript.ast.VariableInitializer variableProp = null;
			boolean shouldAdd = true;
			while (p.getType() != 140) {
				try {
					if (p.getType() == 93) {
						shouldAdd = false;
					}
					p = p.getParent();
				} catch (Exception e) {
					return parentScope;
				}
				if (p instanceof org.mozilla.javascript.ast.InfixExpression) {
					colonProp = (org.mozilla.javascript.ast.InfixExpression) p;
					if (colonProp.getOperator() != 107
							&& colonProp.getOperator() != 93) {
						continue;
					}
					org.mozilla.javascript.ast.AstNode left =  colonProp.getLeft();
					if (left != null && shouldAdd) {
						parentScope.add(left.toSource());
					}
				}

				else if (p.getType() == 126 && p instanceof org.mozilla.javascript.ast.VariableInitializer) {
					variableProp = (org.mozilla.javascript.ast.VariableInitializer) p;
					org.mozilla.javascript.ast.AstNode target =  variableProp.getTarget();
					if (target != null && shouldAdd) {
						ct.startIdx = p.getAbsolutePosition();
						ct.endIdx = p.getAbsolutePosition() + target.getLength();
						parentScope.add(target.toSource());
					}
				}

				else if (p instanceof org.mozilla.javascript.ast.ParenthesizedExpression) {
					getParentScope(p);
				}

			}
			return parentScope;
		}


		public int getLineNoFlag() {
			return lineNoFlag;
		}


		public void setLineNoFlag(int lineNoFlag) {
			this.lineNoFlag = lineNoFlag;
		}


		public int getLineEndIxFlag() {
			return lineEndIxFlag;
		}


		public void setLineEndIxFlag(int lineEndIxFlag) {
			this.lineEndIxFlag = lineEndIxFlag;
		}

		
		public int getContentStartIxFlag() {
			return contentStartIxFlag;
		}


		public void setContentStartIxFlag(int contentStartIxFlag) {
			this.contentStartIxFlag = contentStartIxFlag;
		}
	}

}
