/*
 * Holds one instrumented script node: its start offset, its length, its type and a hit count that
 * starts at zero and changes only through increment.
 */
package in.co.torlevia.command;

class JSNodeMetadata {
    private int position;
    private int length;
    private String type;
    private int count;

    /**
     * Parses a space-separated line of offset, length and type; any words after the third are
     * ignored.
     */
    public JSNodeMetadata(String line) {
        String[] words = line.split(" ");
        this.position = Integer.parseInt(words[0]);
        this.length = Integer.parseInt(words[1]);
        this.type = words[2];
        this.count = 0;
    }

    public int startIndex() {
        return position;
    }

    public int endIndex() {
        return position + length;
    }

    public boolean isFunction() {
        return "FUNCTION".equals(type);
    }

    /**
     * Every type other than FUNCTION counts as a decision point.
     */
    public boolean isDecisionPoint() {
        return !isFunction();
    }

    public int count() {
        return count;
    }

    public void increment() {
        count++;
    }

    public void increment(int incrementBy) {
        count += incrementBy;
    }
}
