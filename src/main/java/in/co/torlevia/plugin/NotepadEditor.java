/*
 * Generates Notepad++ support files from the scripting API names: an autocomplete XML built from
 * scratch and a syntax XML whose keyword lists are rewritten in place. createApisForNotepadFiles
 * configures the parser, collects accessor names from SahiScript and action/misc names from four
 * text files, then writes sahi.xml and updates sahi_syn.xml. The instance fields are shared state
 * across these steps: doc, file and status are overwritten by each one, and printNode must fill
 * nodeMap and apisMap from the parsed syntax file before writeDataToXml can rewrite it. main
 * initializes Configuration and runs the sequence once.
 */
package in.co.torlevia.plugin;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import net.sf.torlevia.config.Configuration;
import net.sf.torlevia.playback.SahiScript;
import net.sf.torlevia.util.Utils;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class NotepadEditor {
    private static final Logger logger = Logger.getLogger(NotepadEditor.class.getName());

    DocumentBuilderFactory dFactory = DocumentBuilderFactory.newInstance();
    /**
     * Built in createApisForNotepadFiles; both file-creating methods depend on it being set first.
     */
    DocumentBuilder dBuilder;
    Document doc;

    TransformerFactory transformerFactory = TransformerFactory.newInstance();
    Transformer transformer;

    /**
     * Accessor names followed by action/misc names, in that order; one autocomplete entry is
     * written per element.
     */
    ArrayList<String> apisList = new ArrayList<String>();
    ArrayList<String> accessorApisList = new ArrayList<String>();
    ArrayList<String> actionAndMiscApisList = new ArrayList<String>();
    /**
     * apisMap holds the Words1 word list under "xmlJavaKeywords"; nodeMap holds the three keyword
     * elements found in the parsed syntax file.
     */
    HashMap<String, List<String>> apisMap = new HashMap<String, List<String>>();
    HashMap<String, Node> nodeMap = new HashMap<String, Node>();

    String status;
    File file;

    public void createApisForNotepadFiles() {
        try {
            // Keep external entities and DTDs of the parsed file from being loaded
            dFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            dBuilder = dFactory.newDocumentBuilder();
            // Replaces the initial empty list with the one SahiScript returns.
            accessorApisList = SahiScript.loadARKeyWords();
            apisList.addAll(accessorApisList);
            generateActionAndMiscApis();
            // The autocomplete file needs only the lists; the syntax file is parsed and rewritten
            // after it.
            createSahiXmlFile("editors/notepad++/plugin/APIs/sahi.xml");
            createSahiSynXmlFile("editors/notepad++/sahi_syn.xml");
        } catch (Exception e) {
            // A failure at any step, including parser setup, is logged and the remaining steps are
            // skipped.
            logger.warning(Utils.getStackTraceString(e));
        }
    }

    /**
     * Depth-first walk over element nodes; only those with attributes are checked, and children
     * are visited after their parent.
     */
    private void printNode(NodeList nodeList) {
        for (int count = 0; count < nodeList.getLength(); count++) {

            Node tempNode = nodeList.item(count);

            if (tempNode.getNodeType() == Node.ELEMENT_NODE) {

                if (tempNode.hasAttributes()) {
                    NamedNodeMap namedNodeMap = tempNode.getAttributes();
                    generateApisList(namedNodeMap, tempNode);
                }
                if (tempNode.hasChildNodes()) {
                    printNode(tempNode.getChildNodes());
                }
            }
        }
    }

    /**
     * Matches an element named "keywords" (any case) by the value of any of its attributes; e.g. a
     * Keywords element with an attribute valued "Words2" is stored as words2KeywordsNode. If
     * several elements match, the last one visited wins.
     */
    public void generateApisList(NamedNodeMap namedNodeMap, Node tempNode) {
        for (int i = 0; i < namedNodeMap.getLength(); i++) {
            String nodeName = tempNode.getNodeName();
            if (nodeName.equalsIgnoreCase("keywords")) {
                Node node = namedNodeMap.item(i);
                if (node.getNodeValue().equalsIgnoreCase("Words1")) {
                    // Splits on single spaces, so consecutive spaces give empty entries.
                    apisMap.put("xmlJavaKeywords", Arrays.asList(tempNode.getTextContent().split(" ")));//taking the keywords of Words1.
                    nodeMap.put("javaKeywordNode", tempNode);//storing the java keywords node
                } else if (node.getNodeValue().equalsIgnoreCase("Words2")) {
                    nodeMap.put("words2KeywordsNode", tempNode);//store the Word2 keyNode
                } else if (node.getNodeValue().equalsIgnoreCase("Words3")) {
                    nodeMap.put("words3KeywordsNode", tempNode);//store the Word3 keyNode
                }
            }
        }
    }

    public String createSahiXmlFile(String filePath) {
        try {
            // Deleted and recreated so the output starts empty each run.
            Utils.deleteFile(filePath);
            Utils.createNewFile(new File(filePath));
            file = new File(Configuration.getAbsolutePath(filePath));
            status = writeDataToXml(file);
        } catch (IOException e) {
            // On IOException the method returns whatever status held before, null if nothing was
            // written yet.
            logger.warning(Utils.getStackTraceString(e));
        }
        return status;
    }

    public String createSahiSynXmlFile(String filePath) {
        try {
            file = new File(Configuration.getAbsolutePath(filePath));
            // The parsed DOM stays in doc, where writeDataToXml edits it and writes it back to the
            // same file.
            doc = dBuilder.parse(file);
            if (doc.hasChildNodes()) {
                printNode(doc.getChildNodes());
            }
            status = writeDataToXml(file);
        } catch (Exception e) {
            logger.warning(Utils.getStackTraceString(e));
        }
        return status;
    }

    public String writeDataToXml(File file) {
        try {
            transformer = transformerFactory.newTransformer();
            // The branch is chosen by file name: "sahi_syn.xml" does not contain "sahi.xml", so
            // each file takes its own branch; any other name writes doc unchanged.
            if (file.getName().contains("sahi.xml")) {
                doc = dBuilder.newDocument();
                // The encoding is set only for the autocomplete file.
                transformer.setOutputProperty(OutputKeys.ENCODING, "Windows-1252");
                // root element
                Element root = doc.createElement("NotepadPlus");
                doc.appendChild(root);
                //level-1 tag
                Element autoComplete = doc.createElement("AutoComplete");
                root.appendChild(autoComplete);
                //level-1 attribute
                Attr attr = doc.createAttribute("ignoreCase");
                attr.setValue("no");
                autoComplete.setAttributeNode(attr);
                Attr attr1 = doc.createAttribute("paramSeparator");
                attr1.setValue(",");
                autoComplete.setAttributeNode(attr1);
                attr = doc.createAttribute("startFunc");
                attr.setValue("(");
                autoComplete.setAttributeNode(attr);
                attr1 = doc.createAttribute("stopFunc");
                attr1.setValue(")");
                autoComplete.setAttributeNode(attr1);
                attr = doc.createAttribute("terminal");
                attr.setValue(";");
                autoComplete.setAttributeNode(attr);

                //Apis fill
                for (int i = 0; i < apisList.size(); i++) {
                    //level-2 tag
                    Element keywordName = doc.createElement("KeyWord");
                    //level-2 attribute
                    Attr attrType = doc.createAttribute("name");
                    // Names go in list order, and duplicates are written as separate entries.
                    attrType.setValue(apisList.get(i));
                    keywordName.setAttributeNode(attrType);
                    autoComplete.appendChild(keywordName);
                }
            } else if (file.getName().contains("sahi_syn.xml")) {

                String javaKeywords = "";
                String accessorApis = "";
                String actionAndMiscApis = "";

                // These nodes come from printNode; if an element was not found, the setTextContent
                // calls below throw and the method returns "Failure".
                Node javaKeywordsNode = nodeMap.get("javaKeywordNode");
                Node word2KeywordsNode = nodeMap.get("words2KeywordsNode");
                Node word3KeywordsNode = nodeMap.get("words3KeywordsNode");

                //words1 keywords
                javaKeywords = getJavaApis(javaKeywordsNode);
                //words2 keywords
                accessorApis = getAccessorApis(word2KeywordsNode);
                //words3 keywords
                actionAndMiscApis = getActionAndMiscApis(word3KeywordsNode);

                //set java keywords in Words1 Node
                javaKeywordsNode.setTextContent(javaKeywords);
                //set accessor apis in words2 Node
                word2KeywordsNode.setTextContent(accessorApis);
                //set action/misc apis in words3 Node
                word3KeywordsNode.setTextContent(actionAndMiscApis);
            }
            // Serializes whichever doc is current, the newly built one or the parsed syntax file.
            DOMSource source = new DOMSource(doc);
            StreamResult result = new StreamResult(file);
            // Indent the output
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.transform(source, result);
            logger.info("Successfully in Added the Apis in " + file.getName());
            return "Success";
        } catch (Exception e) {
            // Any exception ends here and returns "Failure". The file name and stack trace are logged.
            logger.warning("Failed in Adding the Apis in " + file.getName() + ": " + Utils.getStackTraceString(e));
            return "Failure";
        }
    }

    public String getJavaApis(Node javaKeywordsNode) {
        String javaKeywords = "";
        // Each word is followed by one space, e.g. ["if", "else"] gives "if else ".
        for (int i = 0; i < apisMap.get("xmlJavaKeywords").size(); i++) {
            javaKeywords += apisMap.get("xmlJavaKeywords").get(i) + " ";
        }
        return javaKeywords;

    }

    public String getAccessorApis(Node word2KeywordsNode) {
        String accessorApis = "";
        for (int i = 0; i < accessorApisList.size(); i++) {
            // Each name gets a leading space, e.g. ["a", "b"] gives " a b".
            accessorApis += " " + accessorApisList.get(i);
        }
        return accessorApis;
    }

    public String getActionAndMiscApis(Node word3KeywordsNode) {
        String actionAndMiscApis = "";
        for (int i = 0; i < actionAndMiscApisList.size(); i++) {
            // Same joining as the accessor list: a space before each name.
            actionAndMiscApis += " " + actionAndMiscApisList.get(i);
        }
        return actionAndMiscApis;
    }


    public void generateActionAndMiscApis() {

        // Paths are relative to the working directory.
        String miscFunctions = Utils.readFileAsString(new File("./config/misc_functions.txt"));
        String schedulerFunctions = Utils.readFileAsString(new File("./config/scheduler_functions.txt"));
        String normalFunctions = Utils.readFileAsString(new File("./config/normal_functions.txt"));
        String notepadManualfunctions = Utils.readFileAsString(new File("./config/notepad_manual.txt"));

        // Joining with line breaks keeps the last line of one file from merging with the first of
        // the next.
        String allApis = miscFunctions + "\r\n" + schedulerFunctions + "\r\n" + normalFunctions + "\r\n" + notepadManualfunctions;
        // Line endings are normalized to "\n" before splitting, so CRLF, CR and LF files split the
        // same way.
        String[] apis = allApis.replaceAll("\r\n", "\n").replaceAll("\r", "\n").split("\n");
        for (String s : apis) {
            if (s != null && s.length() > 0) {
                // Every comma is removed and empty lines are skipped, e.g. "abc," becomes "abc".
                String api = s.replace(",", "");
                actionAndMiscApisList.add(api);
            }
        }
        // Appended after the accessor names already in apisList.
        apisList.addAll(actionAndMiscApisList);
    }

    public static void main(String[] args) {
        // Configuration is initialized before any path is resolved through it.
        Configuration.init();
        NotepadEditor notepadEditor = new NotepadEditor();
        notepadEditor.createApisForNotepadFiles();
    }
}
