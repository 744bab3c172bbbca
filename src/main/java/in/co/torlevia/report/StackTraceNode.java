/*
 * Builds a tree of stack-trace frames in which identical frames at the same position are merged
 * and counted, then turns it into nested JSON. A root is created with the public constructor.
 * Calling addAndGetNode on the current node with each frame line walks one branch, reusing a child
 * with equal debug info (and raising its occurrence) or adding a new one a level deeper.
 * toJSON(maxDepth, maxHeight) stores those sizes on the root and returns the tree as a one-element
 * JSON array.
 */
package in.co.torlevia.report;

import java.util.ArrayList;
import java.util.List;

import net.sf.torlevia.util.Utils;

class StackTraceNode {

    private String label;
    /**
     * Starts at 1 for the first sighting; each merged duplicate adds one.
     */
    private int occurrence = 1;
    private String debugInfo;
    private int lineNumber;

    private boolean isRoot;
    private int depthLevel = 0;
    private int rootDepth = 0;
    private int rootHeight = 1;

    private List<StackTraceNode> children = new java.util.ArrayList<StackTraceNode>();

    private StackTraceNode(String label, String debugInfo) {
        this(label, debugInfo, false);
    }

    public StackTraceNode(String label, String debugInfo, boolean isRoot) {
        int lineNo = getLineNumber(debugInfo);
        this.label = label;
        this.debugInfo = debugInfo;
        this.lineNumber = lineNo;
        this.isRoot = isRoot;
        this.depthLevel = 0;
    }

    public int getDepthLevel() {
        return depthLevel;
    }

    public int getLineNumber() {
        return lineNumber;
    }

    public void setOccurrence(int occurrence) {
        this.occurrence = occurrence;
    }

    public int getOccurrence() {
        return occurrence;
    }

    // Reads the line number from the "&n=" parameter of the debug info, -1 if absent
    private int getLineNumber(String debugInfo) {
        // Uses the last "&n=". Example: "a.sah&n=42&x=1" gives 42, and "a.sah&n=7" gives 7.
        int markerIndex = debugInfo.lastIndexOf("&n=");
        if (markerIndex == -1)
            return -1;
        String debugPart = debugInfo.substring(markerIndex + 3);
        int ampIndex = debugPart.indexOf("&");
        return ampIndex == -1 ?
                Integer.parseInt(debugPart.substring(0)) :
                        Integer.parseInt(debugPart.substring(0, ampIndex));
    }

    /**
     * Expects "debugInfo functionName". The debug info is decoded only when the function name is
     * missing, the same rule newNode uses, so duplicates are matched on the same form that is
     * stored.
     */
    public StackTraceNode addAndGetNode(String steLine) {
        String[] parts = steLine.split(" ");
        String debugInfo = parts[0].trim();
        if (parts.length != 2 || "".equals(parts[1].trim()))
            debugInfo = Utils.decode(debugInfo);

        for (int i=0 ; i<children.size(); i++) {
            StackTraceNode node = children.get(i);
            if (node.debugInfo.equals(debugInfo)) {
                node.occurrence++;
                return node;
            }
        }
        StackTraceNode node = newNode(parts);
        addChildren(node);
        return node;
    }

    private StackTraceNode newNode(String[] parts) {
        String debugInfo = parts[0].trim();
        String functionName = parts.length == 2 ? parts[1].trim() : "";
        if ("".equals(functionName)) {
            debugInfo = Utils.decode(debugInfo);
            // The label is the text after the last "/" or "\" and before the first "&". Example:
            // "scripts/a.sah&n=3" gives "a.sah".
            int sIndex = debugInfo.lastIndexOf("/") + 1;
            if (sIndex <= 0)
                sIndex = debugInfo.lastIndexOf("\\") + 1;
            if (sIndex == -1)
                sIndex = 0;
            if (debugInfo.indexOf("&") == -1)
                functionName = debugInfo.substring(sIndex);
            else
                functionName = debugInfo.substring(sIndex, debugInfo.indexOf("&"));
        }
        return new StackTraceNode(functionName, debugInfo);
    }

    private void addChildren(StackTraceNode node) {
        children.add(node);
        node.depthLevel = this.depthLevel + 1;
    }

    /**
     * The root-only sizes are written only for the root node, and "children" is left out for leaf
     * nodes.
     */
    private String toJSON(StackTraceNode node) {
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        sb.append("\"name\":" + Utils.quoted(node.label) + ",");
        sb.append("\"depthLevel\":" + node.depthLevel + ",");
        if (node.isRoot) {
            sb.append("\"isRoot\":" + node.isRoot + ",");
            sb.append("\"rootDepth\":" + node.rootDepth + ",");
            sb.append("\"rootHeight\":" + node.rootHeight + ",");
        }
        sb.append("\"occurrence\":" + node.occurrence + ",");
        sb.append("\"debugInfo\":" + Utils.quoted(node.debugInfo) + ",");
        sb.append("\"lineNumber\":" + node.lineNumber + ",");
        if (node.children.size() > 0) {
            sb.append("\"children\":[");
            for (int i = 0; i < node.children.size(); i++) {
                StackTraceNode child = node.children.get(i);
                sb.append(toJSON(child));
                if (i != node.children.size() - 1)
                    sb.append(",");
            }
            sb.append("]");
        }
        sb.append("}");
        return sb.toString();
    }

    public String toJSON(int maxDepth, int maxHeight) {
        this.rootDepth = maxDepth;
        this.rootHeight = maxHeight;
        return "[" + toJSON(this) + "]";
    }
}
