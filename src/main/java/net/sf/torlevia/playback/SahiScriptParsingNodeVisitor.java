/*
 * Rewrites a Rhino JavaScript syntax tree in place so that statements, conditions, object property
 * values and function bodies pass through SahiScript's text rewriting before playback. visit is
 * called for each node during a tree walk and dispatches on the node's token type. For most
 * statement kinds it renders the node to source, runs it through sahiScript.modify2 or
 * modifyCondition, reparses the result inside a small template and splices the new subtree back
 * into the parent. Function bodies are wrapped in a template that calls _sahi.fnStart, and when
 * code coverage is enabled, blocks get an _sahi.instrument call plus a metadata line. Anonymous
 * functions passed as call arguments are rewritten by a fresh visitor on their own parse tree,
 * while fnNames carries resolved function names from one visit to the next within this visitor.
 */
package net.sf.torlevia.playback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import net.sf.torlevia.config.Configuration;
import net.sf.torlevia.util.Utils;

import org.mozilla.javascript.Node;
import org.mozilla.javascript.Token;
import org.mozilla.javascript.ast.Assignment;
import org.mozilla.javascript.ast.AstNode;
import org.mozilla.javascript.ast.AstRoot;
import org.mozilla.javascript.ast.Block;
import org.mozilla.javascript.ast.ExpressionStatement;
import org.mozilla.javascript.ast.ForLoop;
import org.mozilla.javascript.ast.FunctionCall;
import org.mozilla.javascript.ast.FunctionNode;
import org.mozilla.javascript.ast.IfStatement;
import org.mozilla.javascript.ast.InfixExpression;
import org.mozilla.javascript.ast.NodeVisitor;
import org.mozilla.javascript.ast.ObjectLiteral;
import org.mozilla.javascript.ast.ObjectProperty;
import org.mozilla.javascript.ast.ParenthesizedExpression;
import org.mozilla.javascript.ast.ReturnStatement;
import org.mozilla.javascript.ast.SwitchCase;
import org.mozilla.javascript.ast.SwitchStatement;
import org.mozilla.javascript.ast.TryStatement;
import org.mozilla.javascript.ast.VariableDeclaration;
import org.mozilla.javascript.ast.VariableInitializer;
import org.mozilla.javascript.ast.WhileLoop;

public class SahiScriptParsingNodeVisitor implements NodeVisitor {

	private static final Logger logger = Logger
			.getLogger(SahiScriptParsingNodeVisitor.class.getName());
	/**
	 * Maps each function node to its resolved name. getFunctionName fills it and reads it back, so
	 * that a nested function named "this.x" can take the enclosing function's name; visitors
	 * created for anonymous arguments start with an empty map.
	 */
	final HashMap<Node, String> fnNames = new HashMap<Node, String>();
	private final SahiScript sahiScript;
	/**
	 * When false, the Token.FUNCTION branch of visit is skipped, so bodies are not wrapped with
	 * fnStart; the last FunctionNode branch still instruments them when coverage is on.
	 */
	private boolean modifyFunction = true;

	public SahiScriptParsingNodeVisitor(SahiScript sahiScript) {
		this(sahiScript, true);
	}

	public SahiScriptParsingNodeVisitor(SahiScript sahiScript,
			boolean modifyAnonymousFunction) {
		super();
		this.sahiScript = sahiScript;
		this.modifyFunction = modifyAnonymousFunction;
	}

	/**
	 * Precondition: node must be a FunctionCall, or the cast throws. Returns true at the first
	 * argument that isAnonymousFunction accepts.
	 */
	private boolean argsContainsAnonymousFunction(AstNode node) {
		FunctionCall functionCall = (FunctionCall) node;
		List<AstNode> args = functionCall.getArguments();
		for (AstNode astNode : args) {
			if (isAnonymousFunction(astNode)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * A FunctionNode counts as anonymous when its name is blank; a call counts when its source
	 * starts with "(function", as in "(function(){...})()". Every other node gives false.
	 */
	private boolean isAnonymousFunction(AstNode node) {
		if (node instanceof FunctionNode) {
			FunctionNode functionNode = (FunctionNode) node;
			if (Utils.isBlankOrNull(functionNode.getName())) {
				return true;
			}
		} else if (node instanceof FunctionCall) {
			FunctionCall call = (FunctionCall) node;
			if (call.toSource().startsWith("(function")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns true in every case, so the walk always continues into the children.
	 */
	public boolean visit(AstNode node) {
		int nodeType = node.getType();
		if (nodeType == Token.EXPR_RESULT || nodeType == Token.EXPR_VOID
				|| nodeType == Token.RETURN) {
			AstNode parent = node.getParent();
			int parentType = parent.getType();
			// Statements whose parent is a for, if, while, switch or case are not rewritten here,
			// because those constructs rewrite their own parts in the branches below.
			if (parentType == Token.FOR || parentType == Token.IF
					|| parentType == Token.WHILE || parentType == Token.SWITCH
					|| parentType == Token.CASE) {
				// Some else instruments
			} else if (node instanceof ExpressionStatement) {
				ExpressionStatement expressionStatement = (ExpressionStatement) node;
				AstNode expr = expressionStatement.getExpression();
				// lineCode starts as the trimmed expression. When an argument is an anonymous
				// function, that function is rewritten in place first, and lineCode is re-rendered
				// on one line with comment lines dropped, so that modifyAndReplaceInParent, which
				// skips multi-line code, still processes it.
				String lineCode = expr.toSource().trim();
				if (expr instanceof FunctionCall) {
					if (argsContainsAnonymousFunction(expr)) {
						parseAnonymousFunctionAsArgument(expr);
						lineCode = removeCommentAndNewLine(expr.toSource());
					}
				} else if (expr instanceof Assignment) {
					Assignment assignment = (Assignment) expr;
					AstNode rightNode = assignment.getRight();
					if (rightNode instanceof FunctionCall
							&& argsContainsAnonymousFunction(rightNode)) {
						parseAnonymousFunctionAsArgument(rightNode);
						lineCode = removeCommentAndNewLine(expr.toSource());
					}
				}
				modifyAndReplaceInParent(lineCode, node, parent);
			} else if (node instanceof ReturnStatement) {
				String lineCode = node.toSource();
				modifyAndReplaceInParent(lineCode, node, parent);
			}
		} else if (nodeType == Token.COLON) {
			// Only plain property values are rewritten; nested object literals and function values
			// are left to their own visits. The value is parsed as "var a=<modified>" so that it
			// reads as an expression, and the initializer of that first declaration becomes the
			// new right side. Nothing is reparsed when modify2 returns the text unchanged.
			if (node instanceof ObjectProperty) {
				String lineCode = node.toSource();
				ObjectProperty objectProperty = (ObjectProperty) node;
				AstNode rightNode = objectProperty.getRight();
				if (!(rightNode instanceof ObjectLiteral)
						&& !(rightNode instanceof FunctionNode)) {
					try {
						String rightNodeStr = rightNode.toSource();
						String modified = sahiScript.modify2(rightNodeStr,
								node.getLineno());
						if (!rightNodeStr.equals(modified)) {
							AstRoot parsedTemplate = sahiScript.parse(
									"var a=" + modified + "", true);
							AstNode newRight = ((VariableInitializer) ((VariableDeclaration) parsedTemplate
									.getFirstChild()).getVariables().get(0))
									.getInitializer();
							objectProperty.setRight(newRight);
						}
					} catch (Exception e) {
						sahiScript.logException(e, lineCode, node);
					}
				}
			}
		} else if (nodeType == Token.VAR) {
			if (node instanceof VariableDeclaration) {
				AstNode parent = node.getParent();
				int parentType = parent.getType();
				// Declarations directly under a for, if or while are left to those branches; for
				// example, "for (var i=0;...)" is rewritten as part of the FOR branch.
				if (parentType != Token.FOR && parentType != Token.IF
						&& parentType != Token.WHILE) {
					String lineCode = node.toSource();
					VariableDeclaration variableDeclaration = (VariableDeclaration) node;
					List<VariableInitializer> variableInitializersList = variableDeclaration
							.getVariables();
					for (VariableInitializer variableInitializer : variableInitializersList) {

						AstNode initializer = variableInitializer
								.getInitializer();
						if (initializer instanceof FunctionCall
								&& argsContainsAnonymousFunction(initializer)) {
							parseAnonymousFunctionAsArgument(initializer);
							lineCode = removeCommentAndNewLine(variableDeclaration
									.toSource());
						}
					}

					modifyAndReplaceInParent(lineCode, node, parent);
				}

			}
		} else if (nodeType == Token.IF) {
			if (node instanceof IfStatement) {
				IfStatement ifStatement = (IfStatement) node;
				if (sahiScript.isSahiCodeCoverageEnabled()) {
					instrument(ifStatement.getThenPart(), "IF");
					instrument(ifStatement.getElsePart(), "ELSE");
				}
				// The if statement is rebuilt as text. The condition always goes through
				// modifyCondition, but a then or else part is rewritten only when it is a single
				// inline statement; a block part gets an empty "{}" placeholder and keeps its
				// original node. For example, "if (x) foo();" yields a template with both a
				// modified condition and a modified call, and both are copied back.
				StringBuilder template = new StringBuilder();
				template.append("if (");
				template.append(sahiScript.modifyCondition(ifStatement
						.getCondition().toSource(), node.getLineno()));
				boolean modifyThen = false;
				AstNode thenPart = ifStatement.getThenPart();
				if (!isInline(thenPart)) {
					template.append("){}");
				} else {
					modifyThen = true;
					template.append(") ").append(
							sahiScript.modify2(thenPart.toSource(),
									thenPart.getLineno()));
				}
				boolean modifyElse = false;
				AstNode elsePart = ifStatement.getElsePart();
				// When there is no else part, nothing is appended and modifyElse stays false.
				if (elsePart != null) {
					if (!isInline(elsePart)) {
						template.append("else {}");
					} else {
						modifyElse = true;
						template.append(" else ");
						template.append(sahiScript.modify2(
								elsePart.toSource(), elsePart.getLineno()));
					}
				}
				// Parsing happens before any setter runs, so a parse or cast failure is logged
				// through logException and leaves the original if statement unchanged.
				try {
					IfStatement newIf = (IfStatement) sahiScript.parse(
							template.toString(), true).getFirstChild();
					ifStatement.setCondition(newIf.getCondition());
					if (modifyThen) {
						ifStatement.setThenPart(newIf.getThenPart());
					}
					if (modifyElse) {
						ifStatement.setElsePart(newIf.getElsePart());
					}
				} catch (Exception e) {
					sahiScript.logException(e, ifStatement.toSource(),
							ifStatement);
				}
			}
		} else if (nodeType == Token.WHILE) {
			if (node instanceof WhileLoop) {
				WhileLoop whileLoop = (WhileLoop) node;
				if (sahiScript.isSahiCodeCoverageEnabled()) {
					AstNode body = whileLoop.getBody();
					// The loop's token name is used as the coverage type label.
					instrument(body, Token.typeToName(whileLoop.getType()));
				}
				try {
					AstNode condition = whileLoop.getCondition();
					AstNode modifiedCondition = modifyConditionNode(node,
							condition);
					whileLoop.setCondition(modifiedCondition);
				} catch (Exception e) {
					sahiScript.logException(e, whileLoop.toSource(), whileLoop);
				}
			}
		} else if (nodeType == Token.FOR) {
			if (node instanceof ForLoop) {
				ForLoop forLoop = (ForLoop) node;
				if (sahiScript.isSahiCodeCoverageEnabled()) {
					AstNode body = forLoop.getBody();
					instrument(body, Token.typeToName(forLoop.getType()));
				}
				try {
					// The initializer and increment go through modify2, and the condition goes
					// through modifyConditionNode. The three parts are joined into
					// "for(init;cond;incr){}" and the reparsed parts are copied back, which leaves
					// the loop body untouched.
					String mInitializer = sahiScript.modify2(forLoop
							.getInitializer().toSource(), node.getLineno());
					String mCondition = modifyConditionNode(node,
							forLoop.getCondition()).toSource();
					String mIncrement = sahiScript.modify2(forLoop
							.getIncrement().toSource(), node.getLineno());
					ForLoop newFor = (ForLoop) sahiScript.parse(
							"for(" + mInitializer + ";" + mCondition + ";"
									+ mIncrement + "){}", true).getFirstChild();
					forLoop.setInitializer(newFor.getInitializer());
					forLoop.setCondition(newFor.getCondition());
					forLoop.setIncrement(newFor.getIncrement());
				} catch (Exception e) {
					sahiScript.logException(e, forLoop.toSource(), forLoop);
				}
			}
		} else if (nodeType == Token.SWITCH) {
			if (node instanceof SwitchStatement) {
				SwitchStatement switchStatement = (SwitchStatement) node;
				try {
					AstNode expression = switchStatement.getExpression();
					// Only modifyFunctionNames is applied to the switch expression; each case is
					// handled by the CASE branch.
					String modified = SahiScript.modifyFunctionNames(expression
							.toSource());
					SwitchStatement newSwitch = (SwitchStatement) sahiScript
							.parse("switch(" + modified + "){}", true)
							.getFirstChild();
					switchStatement.setExpression(newSwitch.getExpression());
				} catch (Exception e) {
					sahiScript.logException(e, switchStatement.toSource(),
							switchStatement);
				}
			}
		} else if (nodeType == Token.CASE) {
			if (node instanceof SwitchCase) {
				SwitchCase switchCase = (SwitchCase) node;
				List<AstNode> statements = switchCase.getStatements();
				// A case with no statements, such as a fall-through "case 1:", is left alone.
				if (statements != null && statements.size() > 0) {
					if (sahiScript.isSahiCodeCoverageEnabled()) {
						AstNode firstStatement = statements.get(0);
						// A case that holds a single block gets the instrument call inside that
						// block. Otherwise, the call is parsed and inserted as a new first
						// statement, and its metadata entry uses the original first statement's
						// position and length.
						if (statements.size() == 1
								&& firstStatement.getType() == Token.BLOCK) {
							instrument(firstStatement, "CASE");
						} else {
							addToMetadata(firstStatement, "CASE");
							statements.add(0,
									SahiScript.parse(getInstrumentCode(
											firstStatement.getAbsolutePosition(),
											"CASE"), true, ""));
						}
					}
					// The list is re-read after a possible insertion. Any case that is not exactly
					// one block is rewrapped into a single block by makeBlockFromStatements.
					statements = switchCase.getStatements();
					if (!(statements.size() == 1 && statements.get(0).getType() == Token.BLOCK)) {
						makeBlockFromStatements(switchCase, statements);
					}
				}
			}
		} else if (nodeType == Token.FUNCTION && modifyFunction) {
			FunctionNode fn = (FunctionNode) node;
			if (sahiScript.isSahiCodeCoverageEnabled()) {
				AstNode body = fn.getBody();
				instrument(body, "FUNCTION");
			}

			String name = getFunctionName(fn, fnNames);

			// Wrapping is skipped for files on the code-folding ignore list, when code-folding
			// reporting is off, for functions that match the TypeScript pattern, for TFC script
			// URLs and for names containing "ignoregroup_".
			Boolean ignoreCodeFoldingForScript = Configuration
					.getCodeFoldingIgnoreFiles(true).contains(
							sahiScript.getFilePath());

			boolean isTypeScriptFunction = isTypeScriptFunction(fn.toSource());
			if (!ignoreCodeFoldingForScript
					&& Configuration.isReportCodeFoldingEnabled()
					&& !isTypeScriptFunction
					&& !Utils.isTFCScriptURL(sahiScript.getFilePath())
					&& (name == null || name.indexOf("ignoregroup_") == -1)) {
				modifyFunction(fn, name);
			}
		} else if ((node instanceof FunctionNode && sahiScript
				.isSahiCodeCoverageEnabled())) {
			FunctionNode functionNode = (FunctionNode) node;
			AstNode body = functionNode.getBody();
			instrument(body, "FUNCTION");
		}

		return true;
	}

	/**
	 * Concatenates the statements' source inside braces and reparses the result using the first
	 * statement's line number. A newline follows each comment, so that a "//" comment cannot
	 * swallow the next statement. The parsed root becomes the case's only statement.
	 */
	private void makeBlockFromStatements(SwitchCase switchCase,
			List<AstNode> statements) {
		StringBuilder sb = new StringBuilder("{");
		for (AstNode astNode : statements) {
			sb.append(astNode.toSource());
			if (astNode.getType() == Token.COMMENT) {
				sb.append("\n");
			}
		}
		sb.append("}");
		String src = sb.toString();
		int lineNo = statements.get(0).getLineno();
		AstRoot newChild = sahiScript.parse(src, true, lineNo);
		List<AstNode> newStatements = new ArrayList<AstNode>();
		newStatements.add(newChild);
		switchCase.setStatements(newStatements);
	}

	/**
	 * Resolution order is the declared name, then a name stored in fnNames, then the assignment or
	 * property path from getParentScopeString. A leading "this." is replaced by the enclosing
	 * function's stored name; for example, "this.run" inside a function stored as "Job" becomes
	 * "Job.run". Non-blank names are saved back into fnNames, and the result has its quotes
	 * stripped, or is "anonymous" when no name was found.
	 */
	private String getFunctionName(FunctionNode fn,
			HashMap<Node, String> fnNames) {
		String name = fn.getName();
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
				FunctionNode enclosingFunction = fn.getEnclosingFunction();
				if (enclosingFunction != null
						&& fnNames.containsKey(enclosingFunction)) {
					name = name.replace("this.", fnNames
							.get(enclosingFunction) + ".");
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
	 * getParentScope collects names innermost first, and this method joins them outermost first
	 * with dots. For example, ["b","a"] gives "b" at i=0, then "a." + "b" = "a.b". An empty list
	 * gives null.
	 */
	private String getParentScopeString(AstNode node) {
		String scopeSt = null;
		LinkedList<String> parentScope = new LinkedList<String>();
		parentScope = getParentScope(node);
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
	 * Climbs parent links up to the script root. It records the left side of each enclosing "key:
	 * value" or assignment, and the target of each var, let or const initializer. Once the climb
	 * passes through an assignment node, shouldAdd is false and no outer names are recorded, so
	 * "a.b = function(){}" yields only "a.b". An exception during a step returns the names
	 * collected so far.
	 */
	private LinkedList<String> getParentScope(AstNode node) {
		LinkedList<String> parentScope = new LinkedList<String>();

		InfixExpression colonProp = null;
		VariableInitializer variableProp = null;
		boolean shouldAdd = true;
		while (node.getType() != Token.SCRIPT) {
			try {
				if (node.getType() == Token.ASSIGN) {
					shouldAdd = false;
				}
				node = node.getParent();
			} catch (Exception e) {
				return parentScope;
			}

			if (node instanceof InfixExpression) {

				colonProp = (InfixExpression) node;
				if (colonProp.getOperator() == Token.COLON
						|| colonProp.getOperator() == Token.ASSIGN) {
					AstNode left = colonProp.getLeft();
					if (left != null && shouldAdd) {
						parentScope.add(left.toSource());
					}
				}

			} else if (node.getType() == Token.VAR
					|| node.getType() == Token.LET
					|| node.getType() == Token.CONST) {
				if (node instanceof VariableInitializer) {
					variableProp = (VariableInitializer) node;
					AstNode target = variableProp.getTarget();
					if (target != null && shouldAdd) {
						parentScope.add(target.toSource());
					}
				}
			} else if (node instanceof ParenthesizedExpression) {
				getParentScope(node);
			}

		}
		return parentScope;
	}

	@SuppressWarnings("unused")
	private void printClassName(Node node) {
		System.out.println(node.getClass().getName());
	}

	@SuppressWarnings("unused")
	private void printNodeType(Node node) {
		System.out.println(Token.typeToName(node.getType()));
	}

	/**
	 * The template block runs _sahi.nl, then sets $__sahit from _sahi.fnStart(name, this[,
	 * arguments]), then builds the $arguments map and ends with an empty try/catch. The original
	 * body becomes the try block, and the template block becomes the new function body. Arrow
	 * functions omit "arguments".
	 */
	private void modifyFunction(FunctionNode fn, String name) {
		try {
			boolean isArrowFunction = isFunctionNodeArrowFunction(fn);

			String strArgsObject = getArgumentsObjectsString(fn);

			AstRoot parsedTemplate = sahiScript
					.parse("{_sahi.nl;"
							+ "var $__sahit=_sahi.fnStart('" + name + "', this"
							+ (isArrowFunction ? "" : ", arguments") + ");_sahi.nl;"
							+ strArgsObject
							+ "try {} catch(SahiReplaceMe){}"
							+ "}",
					true);
			// The root's first child is the template block; from its first statement, five getNext
			// steps pass the var, _sahi.nl, $arguments and _sahi.nl statements to reach the try.
			// Any change to the template's statement list must change this count as well.
			Node child = parsedTemplate.getFirstChild();
			child = child.getFirstChild();
			child = child.getNext();
			child = child.getNext();
			child = child.getNext();
			child = child.getNext();
			child = child.getNext();
			// child is now the try statment.
			TryStatement tryStatement = (TryStatement) child;
			AstNode body = fn.getBody();
			tryStatement.setTryBlock(body);
			fn.setBody(parsedTemplate);
		} catch (Exception e) {
			logger.warning(Utils.getStackTraceString(e));
		}

	}

	/**
	 * Every function type other than expression, expression statement or statement is treated as
	 * an arrow function.
	 */
	private boolean isFunctionNodeArrowFunction(FunctionNode fn) {
		int functionType = fn.getFunctionType();
		if (functionType == FunctionNode.FUNCTION_EXPRESSION
				|| functionType == FunctionNode.FUNCTION_EXPRESSION_STATEMENT
				|| functionType == FunctionNode.FUNCTION_STATEMENT) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Builds an object literal keyed by each parameter's source with its first character removed.
	 * For example, parameters "$a, $b" give "var $arguments= {'a':$a,'b':$b};_sahi.nl;", and no
	 * parameters give an empty object.
	 */
	private String getArgumentsObjectsString(FunctionNode fn) {
		String strArgsObject = "";
		List<AstNode> params = fn.getParams();
		int paramCount = params.size();
		String varObjectString = "";
		for (int i = 0; i < paramCount; i++) {
			String arg = params.get(i).toSource();
			varObjectString += "'" + arg.substring(1) + "':" + arg;
			if (i < paramCount - 1) {
				varObjectString += ",";
			}
		}
		strArgsObject = "var $arguments= {" + varObjectString + "};_sahi.nl;";
		return strArgsObject;
	}

	private void modifyAndReplaceInParent(String lineCode, AstNode node,
			AstNode parent) {
		// Code containing a newline is left as it is. Otherwise, the modify2 output is parsed, and
		// the whole resulting root replaces node in parent; on failure the error is logged and
		// node stays in place.
		if (!lineCode.trim().contains("\n")) {
			try {
				AstRoot newChild = sahiScript.parse(sahiScript.modify2(
						lineCode, node.getLineno()), true);
				parent.replaceChild(node, newChild);
			} catch (Exception e) {
				sahiScript.logException(e, lineCode, node);
			}
		}
	}

	/**
	 * Blocks and nested ifs count as not inline, so an "else if" chain is left for the nested if's
	 * own visit.
	 */
	private boolean isInline(AstNode node) {
		return node.getType() != Token.BLOCK && node.getType() != Token.IF
				&& !(node instanceof Block);
	}

	private AstNode modifyConditionNode(AstNode node, AstNode condition) {
		String lineCode = condition.toSource();
		String modified = sahiScript
				.modifyCondition(lineCode, node.getLineno());
		// The modified condition is wrapped in "if(...)" so that it parses as an expression, and
		// only that condition node is returned.
		AstNode newChild = sahiScript.parse("if(" + modified + ")", true);
		return ((IfStatement) newChild.getFirstChild()).getCondition();
	}

	/**
	 * Replaces each anonymous-function argument with a rewritten copy. When the call target
	 * appears in SahiScript.getKeyWords(), the copy's own function wrapping is turned off.
	 */
	private void parseAnonymousFunctionAsArgument(AstNode node) {
		FunctionCall functionCall = (FunctionCall) node;
		String functionName = functionCall.getTarget().toSource();
		List<AstNode> args = functionCall.getArguments();
		for (int i = 0; i < args.size(); i++) {
			AstNode astNode = args.get(i);
			if (isAnonymousFunction(astNode)) {
				AstNode modifiedArg = modifyAnonymousFunction(
						astNode.toSource(), !isSahiAPI(functionName));
				args.set(i, modifiedArg);
			}
		}
	}

	private AstNode modifyAnonymousFunction(String line,
			boolean modifyFunction) {
		// The argument is reparsed and walked by a new visitor, so its fnNames map starts empty;
		// the whole parsed root is returned as the new argument node.
		AstRoot root = sahiScript.parse(line, false);
		SahiScriptParsingNodeVisitor visitor = new SahiScriptParsingNodeVisitor(
				sahiScript, modifyFunction);
		root.visitAll(visitor);
		return root;
	}

	private boolean isSahiAPI(final String functionName) {
		return (SahiScript.getKeyWords().contains(functionName));
	}

	/**
	 * A blank configured pattern means no function matches. Otherwise, the pattern is compiled
	 * with DOTALL, so "." also matches line breaks, and it may match anywhere in the source
	 * because find is used.
	 */
	public static boolean isTypeScriptFunction(String functionData) {
		final String typeScriptPatten = Configuration.getTypeScriptPatten();
		if (Utils.isBlankOrNull(typeScriptPatten)) {
			return false;
		}
		final Pattern pattern = Pattern.compile(typeScriptPatten,
				Pattern.DOTALL);
		return pattern.matcher(functionData).find();
	}

	/**
	 * Null parts, such as a missing else, are ignored. The metadata line is added first, then the
	 * instrument call is put at the front of the block; ensureBlockExists is called first to
	 * supply the block. Failures print the block's line and source to standard output instead of
	 * propagating.
	 */
	private void instrument(AstNode block, String type) {
		if (block == null) {
			return;
		}
		addToMetadata(block, type);
		try {
			AstRoot instrumentCode = SahiScript.parse(getInstrumentCode(
					block.getAbsolutePosition(), type), true, "");
			block = SahiScript.ensureBlockExists(block);
			block.addChildrenToFront(instrumentCode);
		} catch (Exception e) {
			System.out.println("----------");
			System.out.println(block.getLineno());
			System.out.println(block.toSource());
			System.out.println("----cc----");
		}
	}

	/**
	 * Adds one line per instrumented part, in the form "position length type", for example "120 45
	 * IF".
	 */
	public void addToMetadata(AstNode block, String type) {
		sahiScript.appendMetadata(block.getAbsolutePosition() + " "
				+ block.getLength() + " " + type + "\n");
	}

	/**
	 * The call carries the node's absolute position and the script hash, and the try/catch keeps
	 * any error it throws from stopping the script.
	 */
	private String getInstrumentCode(int position, String type) {
		return "try{_sahi.instrument('" + position + "', '"
				+ sahiScript.getHash() + "');}catch(e){}";
	}

	/**
	 * Joins the lines with spaces and drops lines that start with "//" after trimming; for
	 * example, "foo(a,\n// x\nb)" becomes "foo(a, b) " with a trailing space.
	 */
	private String removeCommentAndNewLine(String input) {
		String[] arr = input.trim().split("\\n");
		StringBuilder sb = new StringBuilder();
		for (String s : arr) {
			if (!s.trim().startsWith("//")) {
				sb.append(s).append(" ");
			}
		}
		return sb.toString();
	}
}
