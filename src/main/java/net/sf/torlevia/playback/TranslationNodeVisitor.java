/*
 * Rewrites script source held in a shared StringBuilder while a parsed syntax tree of that source
 * is walked, wrapping each string literal in a $sahi_translate(...) call. Literals that start with
 * "S_NO_TR:" lose the prefix and stay unwrapped. Object property keys, arguments of the excluded
 * functions and literals under a parent of type 119 are skipped. Node positions refer to the
 * unedited source, so delta carries the total length change of earlier edits and assumes literals
 * are reached in increasing position order.
 */
package net.sf.torlevia.playback;

import java.util.HashSet;
import java.util.Set;

import net.sf.torlevia.util.Utils;

import org.mozilla.javascript.ast.AstNode;
import org.mozilla.javascript.ast.FunctionCall;
import org.mozilla.javascript.ast.NodeVisitor;
import org.mozilla.javascript.ast.ObjectProperty;
import org.mozilla.javascript.ast.StringLiteral;

public class TranslationNodeVisitor implements NodeVisitor {
    private StringBuilder inTranslation;
    final static String FN_TRANSLATE_OPEN = "$sahi_translate(";
    final static String CLOSE_BRACKET = ")";
    final static String NO_TRANSLATE = "S_NO_TR:";
    /**
     * Running difference between buffer offsets and original source offsets, added to each node's
     * start and end before replacing.
     */
    int delta = 0;
    private Set<String> excludes;


    public TranslationNodeVisitor(StringBuilder inTranslation) {
        this.inTranslation = inTranslation;
        // Calls to these function names keep their string arguments untranslated.
        this.excludes = new HashSet<String>();
        excludes.add("_include") ;
        excludes.add("_includeOnce") ;
        excludes.add("_resource") ;
        excludes.add("_setLanguage") ;
    }

    public boolean visit(AstNode node) {
        // string literal node
        if (node.getType() == 41) {
            StringLiteral strLit = (StringLiteral) node;
            AstNode parent = strLit.getParent();

            if(parent != null){
                //dont wrap string properties in hash
                if(parent.getType() == 107){
                    ObjectProperty obj = (ObjectProperty)parent;
                    if(node.equals(obj.getLeft())) return true;
                }
                //excluded function call
                if(parent.getType() == 38){
                    FunctionCall call = (FunctionCall)parent;
                    String fnName = call.getTarget().toSource();
                    if(excludes.contains(fnName)) return true;
                }
                
                //string literals directly under this node type are left as they are
                if(parent.getType()==119)
                    return true;
            }
            
            // The replaced span is the literal's full source length, quotes included.
            int start = strLit.getAbsolutePosition();
            int end = start + node.getLength();
            if (strLit.getValue().startsWith(NO_TRANSLATE)) {
                String snotrRemoved = Utils.quoted(strLit.getValue().substring(NO_TRANSLATE.length()));
                inTranslation.replace(delta + start, delta + end, snotrRemoved);
                // The prefixed literal becomes shorter, so delta drops by the number of characters
                // removed.
                delta -= (end - start - snotrRemoved.length());
            } else {
                String translatedStr = FN_TRANSLATE_OPEN + Utils.quoted(strLit.getValue()) + CLOSE_BRACKET;
                inTranslation.replace(delta + start, delta + end, translatedStr);
                // A 4-character literal wrapped into 21 characters moves every later offset by 17.
                delta += (translatedStr.length() - (end - start));
            }
        }
        // Always returns true so the walk continues into child nodes.
        return true;
    }
}
