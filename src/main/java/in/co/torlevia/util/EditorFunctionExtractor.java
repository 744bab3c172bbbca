/*
 * Finds the literal and $-name values a JavaScript snippet hands to calls, pairs each with a
 * suggested $-prefixed variable name, and rewrites the snippet with chosen names in their place.
 * The constructors parse the snippet with Rhino into the node list nodes. Then
 * initiliazeNamesAndValues builds combinedPairs, one {source, name} pair per node, and files the
 * pairs into pairs or extra_pairs. Callers read getParameters, getKeys or getAllNameValuePairs,
 * then call getModifiedString, which sets names through replaceVariables and edits content in
 * place at each node's offset. When the snippet sits inside a function of a larger text and cannot
 * parse alone, it is first wrapped in a helper function whose text is stripped again at the end.
 */
package in.co.torlevia.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import net.sf.torlevia.util.Utils;

import org.mozilla.javascript.CompilerEnvirons;
import org.mozilla.javascript.Parser;
import org.mozilla.javascript.Token;
import org.mozilla.javascript.ast.AstNode;
import org.mozilla.javascript.ast.AstRoot;
import org.mozilla.javascript.ast.ElementGet;
import org.mozilla.javascript.ast.FunctionCall;
import org.mozilla.javascript.ast.FunctionNode;
import org.mozilla.javascript.ast.InfixExpression;
import org.mozilla.javascript.ast.NodeVisitor;
import org.mozilla.javascript.ast.PropertyGet;
import org.mozilla.javascript.ast.VariableInitializer;

public class EditorFunctionExtractor {
  
    /**
     * Only the four-argument constructor sets editorText and the line range, and modifyContent
     * reads them.
     */
    String editorText;
    int startLineNum;
    int endLineNum;
    /**
     * Node offsets from getParameterNodes point into this text, including any wrapper
     * modifyContent added; getModifiedString edits it in place, so the offsets hold only for the
     * first call.
     */
    StringBuilder content;
    /**
     * Extractable nodes in the order they were found; index i here matches index i of
     * combinedPairs and combined_Pairs_Raw as long as every node got a non-null name.
     */
    List<AstNode> nodes;

    /**
     * The wrapper name is also put in varNodes so it is never extracted, and getModifiedString
     * looks for it to decide whether to strip the wrapper.
     */
    String funcNameToHandleReturnStmt = "sahiEncloseReturn";
    String funcDeclaration = "function " + funcNameToHandleReturnStmt + "() {";
    String funcClosing = "\n}";

    /**
     * pairs holds the rows shown by getKeys and getAllNameValuePairs(false); combinedPairs holds
     * one row per node; extra_pairs holds rows hidden unless callers ask for extras.
     */
    ArrayList<String[]> pairs = new ArrayList<String[]>();// A List of String
                                                          // arrays
    ArrayList<String[]> combinedPairs = new ArrayList<String[]>();// A List of
                                                                  // String
                                                                  // arrays
    ArrayList<String[]> extra_pairs = new ArrayList<>();
    /**
     * Scratch list of the argument values of the reserved call around the current node, filled in
     * initiliazeNamesAndValues and cleared once a pair is made.
     */
    ArrayList<String> temp = new ArrayList<String>();
    /**
     * replaceVariables swaps new arrays into combinedPairs, and extra_pairs.contains compares
     * arrays by identity, so extra membership is looked up through this copy, which keeps the
     * original arrays.
     */
    ArrayList<String[]> combined_Pairs_Raw = new ArrayList<>();
    /**
     * Sources never to be extracted: names of declared variables and, when the snippet is wrapped,
     * the wrapper's name.
     */
    ArrayList<String> varNodes = new ArrayList<>();

    /**
     * For a node that is an argument of one of these calls, the call's other arguments are joined
     * to form its name.
     */
    String[] reservedFunctions = { "_setValue", "_setPassword", "_setSelected", "_setFile",
            "_setFile2", "_assert", "_assertTrue", "_assertNotTrue", "_assertFalse", "_assertNull",
            "_assertNotNull", "_assertExists", "_assertVisible", "_assertNotVisible",
            "_assertNotExists", "_assertEqual", "_assertEqualArrays", "_assertNotEqual",
            "_assertContainsText", "_assertNotContainsText", "_assertEqualImages",
            "_assertSnapShot" };

    /**
     * Matches any character other than an ASCII letter, digit, $, ? or double quote.
     */
    private final static Pattern replacePatterns = Pattern.compile("[^A-Za-z0-9\\$\\?\"]");
    private final static Pattern removePatterns = Pattern.compile("\"|\\?");

    public EditorFunctionExtractor(String input) {
        this.content = new StringBuilder(input);
        // Parsing must come first, since initiliazeNamesAndValues walks nodes.
        nodes = getParameterNodes();
        initiliazeNamesAndValues();

    }

    public EditorFunctionExtractor(String editorText, String input, int startLineNum,
            int endLineNum) {
        this.editorText = editorText;
        this.startLineNum = startLineNum;
        this.endLineNum = endLineNum;
        this.content = new StringBuilder(input);
        // Must run before getParameterNodes so node offsets refer to the wrapped text.
        modifyContent();
        nodes = getParameterNodes();
        initiliazeNamesAndValues();

    }

    /*
     * If the selected lines lie inside a function of the editor text and cannot
     * be parsed on their own (e.g. because of a return statement), the content
     * is wrapped inside a helper function.
     */
    private void modifyContent() {
        // The editor text is parsed non-strict with IDE settings. Returning false at the first
        // function whose line span holds the selection keeps the walk out of it, so functions
        // nested inside are not checked again.
        CompilerEnvirons env = CompilerEnvirons.ideEnvirons();
        env.setStrictMode(false);
        Parser p = new Parser(env);

        AstRoot root = p.parse(editorText.toString(), "", 1);

        NodeVisitor nodeVisitor = new NodeVisitor() {
            public boolean visit(AstNode node) {
                int nodeType = node.getType();

                if (nodeType == Token.FUNCTION) {
                    FunctionNode functionNode = (FunctionNode) node;
                    int functionBaseLineNo = functionNode.getBaseLineno();
                    int functionEndLineNo = functionNode.getEndLineno();

                    if (startLineNum >= functionBaseLineNo && endLineNum <= functionEndLineNo) {
                        Parser reparser = new Parser();
                        try {
                            // The snippet is tried alone with default settings; any exception,
                            // such as one from a bare return, means it cannot stand alone and is
                            // wrapped.
                            reparser.parse(content.toString(), "", 1);
                        } catch (Exception e) {

                            content = new StringBuilder(funcDeclaration + content.toString()
                                    + funcClosing);
                            varNodes.add(funcNameToHandleReturnStmt);
                        }
                        return false;
                    }
                }

                return true;
            }
        };
        root.visitAll(nodeVisitor);
    }

    /**
     * Source text of each node in node order, so entries line up with combinedPairs.
     */
    public String[] getParameters() {
        String[] result = new String[nodes.size()];
        for (int i = 0; i < nodes.size(); i++) {
            result[i] = nodes.get(i).toSource().toString();
        }
        return result;

    }

    private List<AstNode> getParameterNodes() {
        Parser p = new Parser();
        // All filtering happens in addToOutputNodeList. varNodes grows during this same walk, so a
        // declared name blocks only nodes checked after its declaration is reached.
        AstRoot root = p.parse(content.toString(), "", 1);

        final List<AstNode> output = new ArrayList<AstNode>();

        NodeVisitor nodeVisitor = new NodeVisitor() {
            public boolean visit(AstNode node) {

                int nodeType = node.getType();

                // Returning false keeps visitAll out of the call once its arguments are handled
                // here; nested calls and property reads among them are walked by calling visit
                // directly.
                if (nodeType == Token.CALL) {
                    FunctionCall functionCallNode = (FunctionCall) node;
                    List<AstNode> arguments = functionCallNode.getArguments();
                    AstNode targetNode = functionCallNode.getTarget();
                    if (targetNode instanceof org.mozilla.javascript.ast.PropertyGet) {
                        handlePropertyGetNode(output, targetNode);
                    }

                    for (int i = 0; i < arguments.size(); i++) {
                        AstNode child = arguments.get(i);
                        int childType = child.getType();
                        if (visitRecursively(childType)) {
                            visit(child);
                        } else if (child instanceof InfixExpression) {
                            InfixExpression infixExpression = (InfixExpression) child;
                            AstNode leftNode = infixExpression.getLeft();
                            visitOrAddNodes(output, leftNode);

                            AstNode rightNode = infixExpression.getRight();
                            visitOrAddNodes(output, rightNode);
                        }

                        addToOutputNodeList(output, child);
                    }

                    return false;

                } else if (nodeType == Token.GETPROP) { // Handling scenario
                                                        // when
                                                        // function is
                                                        // closed/invoked by
                                                        // using ()

                    PropertyGet propertyGet = (PropertyGet) node;
                    AstNode target = propertyGet.getTarget();
                    // For foo().bar or $x.length the target is walked or added, while the
                    // PropertyGet itself fails the type check; visitAll still descends afterwards,
                    // and the duplicate check in addToOutputNodeList keeps the target from being
                    // added twice.
                    if (target != null
                            && (target instanceof FunctionCall || target.getType() == Token.NAME)) {
                        visitOrAddNodes(output, target);
                    }
                } else if (nodeType == Token.VAR && node instanceof VariableInitializer) { // Handling
                                                                                           // scenario
                                                                                           // where
                                                                                           // variable
                                                                                           // has
                                                                                           // been
                                                                                           // declared
                    VariableInitializer variableInitializer = (VariableInitializer) node;
                    AstNode variableInitializerTarget = variableInitializer.getTarget();
                    if (variableInitializerTarget != null
                            && variableInitializerTarget.getType() == Token.NAME) {
                        // Recorded so isValidNodeTypeForExtraction rejects later uses of the
                        // declared name.
                        varNodes.add(variableInitializerTarget.toSource().trim());
                    }
                }

                addToOutputNodeList(output, node);
                return true;
            }

            // For a.b(...) or x[i].b(...), adds the object the method is called on; a call there
            // is walked for its own arguments, and for an element read both the array and the
            // index are tried.
            public void handlePropertyGetNode(final List<AstNode> output, AstNode node) {
                PropertyGet propertyGet = (PropertyGet) node;
                AstNode propertyTargetNode = propertyGet.getTarget();
                addToOutputNodeList(output, propertyTargetNode);
                if (propertyTargetNode instanceof org.mozilla.javascript.ast.FunctionCall) {
                    visit(propertyTargetNode);
                } else if (propertyTargetNode instanceof org.mozilla.javascript.ast.ElementGet) {
                    ElementGet elementGetNode = (org.mozilla.javascript.ast.ElementGet) propertyTargetNode;
                    AstNode elementGetTargetNode = elementGetNode.getTarget();
                    addToOutputNodeList(output, elementGetTargetNode);
                    addToOutputNodeList(output, elementGetNode.getElement());
                }
            }

            // The add fails for call and property-read types, so in effect a node is either walked
            // or added.
            public void visitOrAddNodes(final List<AstNode> output, AstNode node) {
                int nodeType = node.getType();
                if (visitRecursively(nodeType)) {
                    visit(node);
                }
                addToOutputNodeList(output, node);
            }
        };
        root.visitAll(nodeVisitor);
        return output;
    }

    /**
     * True only for call and property-read tokens, whose arguments or targets are walked rather
     * than added.
     */
    public boolean visitRecursively(int nodeType) {
        if (!(nodeType == org.mozilla.javascript.Token.CALL || nodeType == org.mozilla.javascript.Token.GETPROP)) {
            return false;
        }
        return true;
    }

    public boolean isValidNodeTypeForExtraction(AstNode node) {
        // Rejections in order: a source listed in varNodes; a plain name used as the object of a
        // property read unless it starts with $; anything directly under a variable initializer,
        // which covers both the declared name and its initial value; a function's name or
        // parameter; then anything not a string, number, boolean, null, name, array literal or
        // regular expression.
        int nodeType = node.getType();
        AstNode parent = node.getParent();

        String source = node.toSource().trim();
        if (varNodes.contains(source)) {
            return false;
        }
        // Checks added to avoid identifiers like "_abc" which comes as Token.NAME
        // Example - parent object as "_abc"
        if (nodeType == org.mozilla.javascript.Token.NAME && parent != null && parent instanceof PropertyGet
                && !source.startsWith("$")) {
            return false;
        }
        // Skips names of declared variables and names belonging to function nodes
        if (parent != null && (parent instanceof VariableInitializer ||
                (nodeType == org.mozilla.javascript.Token.NAME && parent instanceof FunctionNode))) {
            return false;
        }
        if (!(nodeType == org.mozilla.javascript.Token.STRING || nodeType == org.mozilla.javascript.Token.NUMBER
                || nodeType == org.mozilla.javascript.Token.TRUE
                || nodeType == org.mozilla.javascript.Token.FALSE || nodeType == org.mozilla.javascript.Token.NULL
                || // token for
                    // identifiers,
                    // e.g. those beginning with $ symbol
                nodeType == org.mozilla.javascript.Token.NAME
                || nodeType == org.mozilla.javascript.Token.ARRAYLIT
                || nodeType == org.mozilla.javascript.Token.REGEXP)) {
            return false;
        }
        return true;
    }

    /**
     * Removes _ and $ symbols from names for checking purpose; names consisting
     * only of upper case letters and digits are not added.
     * 
     * Example - var name = _abc.$DEF.$_xyz;
     **/
    public void addToOutputNodeList(List<AstNode> output, AstNode child) {
        // For example $DEF strips to DEF and is skipped, while $_xyz strips to xyz and is kept;
        // output.contains keeps a node from being listed twice.
        if (isValidNodeTypeForExtraction(child)) {
            int childType = child.getType();
            Pattern p = Pattern.compile("[A-Z0-9]*");
            String source = child.toSource().replace("$_", "").replace("$", "").replaceAll("_", "");
            if (!(childType == Token.NAME && p.matcher(source).matches())
                    && !output.contains(child)) {
                output.add(child);
            }
        }
    }

    public static String makeVariable(String variable) {
        // Input already starting with $ gets null. Otherwise "Grand Total " in quotes becomes
        // $"Grand_Total_", then $Grand_Total_ once quotes go, then $grand_total after the trailing
        // underscore is cut and case is lowered.
        if (!variable.startsWith("$")) {
            variable = "$" + variable;
            // Trimming after the $ is added removes only trailing blanks; a leading blank becomes
            // _ below, so " a" gives $_a.
            variable = variable.trim();
            variable = replacePatterns.matcher(variable).replaceAll("_");
            variable = removePatterns.matcher(variable).replaceAll("");
            while (variable.endsWith("_")) {
                variable = variable.substring(0, variable.length() - 1);
            }
            variable = variable.toLowerCase();
            return variable;
        }
        return null;
    }

    public String getModifiedString(boolean addRowsForExtraParams) {
        // Walking from the last node back lets each replacement shift only text after the offsets
        // still to be used, which relies on nodes being in ascending offset order. A node is
        // replaced only if its name is not null, it is not an extra row while extras are hidden,
        // and no other replaced node strictly contains it.
        for (int i = nodes.size() - 1; i >= 0; i--) {
            if (combinedPairs.get(i)[1] != null
                    && (addRowsForExtraParams || !extra_pairs.contains(combined_Pairs_Raw.get(i)))
                    && !isWithinReplacedNode(i, addRowsForExtraParams)) {

                int start = nodes.get(i).getAbsolutePosition();
                int end = start + nodes.get(i).getLength();
                content.replace(start, end, combinedPairs.get(i)[1]); // Replace
                                                                      // text by
                                                                      // Variable
                                                                      // Name
            }

        }

        // Handling scenario where return statement exists outside function
        String modifiedContent = content.toString();
        // Without the wrapper name the text is returned as edited.
        if (modifiedContent.indexOf(funcNameToHandleReturnStmt) == -1) {
            return modifiedContent;
        }

        // Removes the line break and closing brace added by modifyContent; lastIndexOf is used
        // because the snippet can hold its own braces.
        int lastindex = content.lastIndexOf(funcClosing); // Delete closing "}"
        if (lastindex != -1) {
            content.replace(lastindex, lastindex + funcClosing.length(), "");
        }

        // replace removes every occurrence of the declaration text, not only the one added in
        // front.
        modifiedContent = content.toString().replace(funcDeclaration, ""); // Delete
                                                                           // function
                                                                           // declaration
        return modifiedContent;

    }

    /**
     * True when another node that will also be replaced covers this node's span and is larger: a
     * node at 10–15 inside one at 8–20 is skipped, so its text goes once as part of the outer one,
     * while two nodes with equal spans do not skip each other.
     */
    private boolean isWithinReplacedNode(int i, boolean addRowsForExtraParams) {
        int start = nodes.get(i).getAbsolutePosition();
        int end = start + nodes.get(i).getLength();
        for (int j = 0; j < nodes.size(); j++) {
            int otherStart = nodes.get(j).getAbsolutePosition();
            int otherEnd = otherStart + nodes.get(j).getLength();
            if (j != i && combinedPairs.get(j)[1] != null
                    && (addRowsForExtraParams || !extra_pairs.contains(combined_Pairs_Raw.get(j)))
                    && otherStart <= start && end <= otherEnd
                    && (otherStart < start || end < otherEnd)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Copies each pair into a fresh two-element array so callers cannot change the stored rows;
     * true gives one row per node, false only the rows in pairs.
     */
    public String[][] getAllNameValuePairs(boolean addExtraNameValuePairs) {
        ArrayList<String[]> pairs_temp = new ArrayList<>();
        if (addExtraNameValuePairs) {
            pairs_temp.addAll(combinedPairs);
        } else {
            pairs_temp.addAll(pairs);
        }
        String[][] array2D = new String[pairs_temp.size()][];
        for (int i = 0; i < pairs_temp.size(); i++) {
            String[] array = new String[2];
            array[0] = pairs_temp.get(i)[0];
            array[1] = pairs_temp.get(i)[1];
            array2D[i] = array;
        }
        return array2D;
    }

    /**
     * A node whose parent call is reserved is named from that call's other arguments: for
     * _setValue(_textbox("user"), "bob") the reparsed call fills temp with user and bob,
     * removeValueFromTemp drops bob and leaves user_, and makeVariable gives $user for "bob".
     * Other nodes are named from their own text, while $-names keep their source as their name.
     */
    private void initiliazeNamesAndValues() {

        boolean visit = false;

        for (int i = 0; i < nodes.size(); i++) {
            visit = false;
            AstNode parent = nodes.get(i).getParent();
            if (parent instanceof FunctionCall) {
                FunctionCall func = (FunctionCall) parent;
                String funcName = func.getTarget().toSource();
                if (Arrays.asList(reservedFunctions).contains(funcName)) {
                    visit = true;
                }
            }
            if (visit) {
                // The parent call is reparsed from its source so its arguments, including those of
                // nested calls, can be walked as a fresh tree.
                String line = parent.toSource();
                Parser p = new Parser();
                AstRoot root = p.parse(line, "", 1);

                NodeVisitor nodeVisitor = new NodeVisitor() {

                    @Override
                    public boolean visit(AstNode node) {
                        int nodeType = node.getType();

                        if (nodeType == Token.CALL) {
                            FunctionCall func = (FunctionCall) node;
                            List<AstNode> arguments = func.getArguments();
                            for (int i = 0; i < arguments.size(); i++) {
                                AstNode child = arguments.get(i);
                                int childType = child.getType();
                                if (childType == Token.CALL) {
                                    visit(child);
                                } else if (childType == Token.STRING
                                        || childType == Token.NUMBER) {
                                    temp.add(child.toSource().replace("\"", ""));
                                } else if (childType == Token.NAME
                                        && child.toSource().charAt(0) == '$') {
                                    String childSource = child.toSource().replace("$_", "")
                                            .replace("$", "");
                                    int underscoreIdx = childSource.indexOf("_");
                                    if (underscoreIdx != -1) {
                                        childSource = childSource.substring(underscoreIdx + 1);
                                    }
                                    temp.add(childSource);

                                }
                            }
                            return false;
                        }
                        return true;
                    };
                };
                root.visitAll(nodeVisitor);
            }
            AstNode node_temp = nodes.get(i);

            String name = null;
            String value = node_temp.toSource();

            int nodeType = node_temp.getType();
            if (nodeType == Token.NAME && value.charAt(0) == '$') {
                name = value;
            } else {

                // With one value or none in temp, the node's own text is used.
                name = makeVariable(temp.size() > 1 ? removeValueFromTemp(value) : value);

            }
            if (name != null) {
                String[] pair = { value, name };
                combinedPairs.add(pair);

                // Both sides lose all characters other than letters, digits and $, so a string or
                // number named just $ plus its own text, like "user" named $user, is not added to
                // pairs directly but filed by the parent check below.
                String nameTemp = replacePatterns.matcher(name).replaceAll("");
                nameTemp = removePatterns.matcher(nameTemp).replaceAll("").trim().toLowerCase();

                String valTemp = replacePatterns.matcher(value).replaceAll("");
                valTemp = removePatterns.matcher(valTemp).replaceAll("").trim().toLowerCase();

                // If the node value and its transformed value is same, then it will take that into
                // account except for the following conditions-
                // Example - 1 ('1')
                // Example - $var ($_var -> var)--- Handled in makeVariable()

                if (!((nodeType == Token.STRING || nodeType == Token.NUMBER)
                        && Utils.stripQuotes(valTemp).equals(nameTemp.substring(1)))) {
                    pairs.add(pair);
                } else {

                    // Handled cases such as - _isVisible(link_modal_scale.find $Lang("Grand
                    // Total").exists(), "Grand Total-Major Filter Failed:
                    // "+subcategoryGroup);

                    AstNode parentNode = node_temp.getParent();
                    if (parentNode != null && parentNode.getParent() != null) {
                        String parentSource = parentNode.toSource().trim();
                        String parentOfParentSourec = parentNode.getParent().toSource().trim();
                        // The parent matches the grandparent's trimmed source minus its last
                        // character when the grandparent adds only one trailing character, such as
                        // a call used as a statement ending in ;, and the row goes to pairs; a
                        // call nested in another, like _textbox("user") inside _setValue(...),
                        // differs and goes to extra_pairs. With no parent or grandparent, the row
                        // stays only in combinedPairs.
                        parentOfParentSourec = parentOfParentSourec.substring(0,
                                parentOfParentSourec.length() - 1);

                        // Will add in "pairs" if parentNode is the same as the source of its
                        // parent without the last character, otherwise in "extra_pairs"

                        if (parentSource.equals(parentOfParentSourec)) {
                            pairs.add(pair);
                        } else {
                            extra_pairs.add(pair);
                        }

                    }

                }
                temp.clear();
            }

        }
        combined_Pairs_Raw.addAll(combinedPairs);
    }

    /**
     * Removes the value from either end of temp and joins the remaining
     * entries in reverse order, each followed by "_".
     **/
    private String removeValueFromTemp(String value) {
        // Quotes are removed so the value compares with temp entries, which are stored unquoted;
        // only the first entry, or else the last, is checked, and the trailing _ of the result is
        // cut later by makeVariable.
        value = value.replace("\"", "");
        if (temp.get(0).equals(value)) {
            temp.remove(0);
        } else {
            if (temp.get(temp.size() - 1).equals(value)) {
                temp.remove(temp.size() - 1);
            }
        }

        String modified = "";
        for (int i = temp.size() - 1; i >= 0; i--) {
            modified += temp.get(i) + "_";
        }
        return modified;
    }

    /**
     * names must follow the order of the rows from getAllNameValuePairs for the same flag; this
     * overwrites combinedPairs and edits content, so it works once per object.
     */
    public String getModifiedString(String[] names, boolean addRowsForExtraParams) {
        replaceVariables(names, addRowsForExtraParams);
        return getModifiedString(addRowsForExtraParams);
    }

    /**
     * With extras hidden, an extra row takes names[i] without advancing i, so it carries the name
     * of the next shown row: rows A, E, B with E extra and names $x, $y give A=$x, E=$y, B=$y.
     * Rows past the last name keep their old names.
     */
    private void replaceVariables(String[] names, boolean addRowsForExtraParams) {
        int k = 0;
        int i = 0;
        while (i < names.length) {
            boolean increaseI = true;
            if (!addRowsForExtraParams && extra_pairs.contains(combined_Pairs_Raw.get(k))) {
                increaseI = false;
            }
            String[] arr = new String[2];
            arr[0] = combinedPairs.get(k)[0];
            arr[1] = names[i];
            combinedPairs.set(k, arr);

            if (increaseI) {
                i++;
            }
            k++;
        }
    }

    /**
     * replaceVariables never touches pairs, so these stay the suggested names.
     */
    public String[] getKeys() {
        String[] array = new String[pairs.size()];
        for (int i = 0; i < pairs.size(); i++) {
            array[i] = pairs.get(i)[1];
        }
        return array;

    }

}
