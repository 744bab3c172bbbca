/*
 * Parses a plain-text API description into its name, per-platform version strings, arguments,
 * return entries and flags, then renders it as HTML or JSON by replacing @...@ placeholders in
 * templates the caller supplies. The text constructor fills every field in one pass, and the
 * rendering methods only read that state; setters can swap the argument and return lists
 * afterwards. The HTML overload of toString chooses between a flowchart-action layout and a
 * classic layout from the template and file name, and both layouts build argument and return rows
 * through Arg and ReturnDetails. toJsonString describes a flowchart step from the same data, with
 * a label taken from a tfcLabel line or derived from the name.
 */
package net.sf.torlevia.util;

import java.util.ArrayList;
import java.util.List;

public class API {

    protected String name;
    /**
     * Kept in declaration order, which sets the row order in every rendering and the bracket
     * nesting in getArgumentString.
     */
    protected List<Arg> args = new ArrayList<Arg>();
    /**
     * Filled only by setParentApiArgs or the copy constructor; none of the rendering methods here
     * read it.
     */
    protected List<Arg> parentApiArgs = new ArrayList<Arg>();
    protected List<ReturnDetails> returnDetails = new ArrayList<ReturnDetails>();
    /**
     * Everything after the first "--" of the source text, kept verbatim; it may hold a
     * [code]...[/code] block that the flowchart rendering splits out as raw script.
     */
    protected String details;
    /**
     * Defaults that stand until a header token of the matching prefix overwrites them.
     */
    protected String proVersion = "?";
    protected String osVersion = "?";
    protected String starterVersion = "7.0.1";
    protected String desktopVersion = "7.0.0";
    protected String mobileVersion = "7.5.0";
    protected String sapVersion = "9.0.0";
    protected String aiAssistVersion = "NA";
    /**
     * Joined with " | "; the flowchart renderer tests it by substring, so each technology name
     * only has to appear somewhere in it.
     */
    protected String technologiesAvailable = "Browser | Windows | Java | Android | iOS | SAP";
    protected boolean isFetch = false;
    protected boolean isElAction = false;
    protected boolean isAccessor = false;
    protected boolean isRelation = false;
    protected boolean autoGenerate = true;
    protected boolean generateJAssert = false;
    protected boolean isAssertion = false;
    private String parentApiName = "";
    /**
     * Stays null unless a tfcApi line appears; both renderers treat null the same as true.
     */
    protected Boolean isTfcApi;
    protected String tfcLabel = "";
    protected String tfcStepType = "";

    /**
     * Swapped in the details text so that links in the description point at the flowchart pages
     * instead.
     */
    private String classicDir = "sahi-apis";
    private String flowchartsDir = "flowcharts-actions";

    public String getName() {
        return this.name;
    }

    public String getTechnologiesAvailable() {
        return this.technologiesAvailable;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isFetch() {
	    return isFetch;
    }

    public void setIsFetch(boolean isFetch) {
        this.isFetch = isFetch;
    }

    public boolean isElAction() {
	    return isElAction;
    }

    public void setIsElAction(boolean isElAction) {
        this.isElAction = isElAction;
    }

    public boolean isAccessor() {
	    return isAccessor;
    }

    public boolean isRelation() {
	    return isRelation;
    }

    public boolean isAutoGenerate() {
	    return autoGenerate;
    }

    public boolean generateJAssert() {
	    return generateJAssert;
    }

    public void setGenerateJAssert(boolean generateJAssert) {
        this.generateJAssert = generateJAssert;
    }

    public void setParentApiName(String parentApiName) {
        this.parentApiName = parentApiName;
    }

    public String getParentApiName() {
	    return this.parentApiName;
    }

    public boolean isAssertion() {
        return isAssertion;
    }

    public void setIsAssertion(boolean isAssertion) {
        this.isAssertion = isAssertion;
    }

    /**
     * May return null, and unboxing that into a boolean throws a NullPointerException.
     */
    public Boolean isTfcApi() {
        return isTfcApi;
    }

    /**
     * Always stores a non-null value, so the null state can only come from parsing or copying.
     */
    public void setIsTfcApi(boolean isTfcApi) {
        this.isTfcApi = isTfcApi;
    }

    public API(String s) {
        // Only the first "--" splits; any later "--" stays inside details.
        int dividerIx = s.indexOf("--");
        String apiPart = s;
        details = "";
        if (dividerIx != -1) {
            apiPart = s.substring(0, dividerIx);
            details = s.substring(dividerIx + 2);
        }
        String lines[] = apiPart.split("\n");
        boolean firstLine = true;
        Arg lastArg = null;
        for (String line : lines) {
            line = line.trim();
            // Leading blank lines are skipped so the header is the first non-blank line.
            if (firstLine && line.equals("")) {
                continue;
            }
            if (firstLine) {
              // Header tokens are separated by semicolons, and unknown tokens are ignored; for
              // example "_click; tech: Browser,Windows" gives name "_click" and technologies
              // "Browser | Windows".
              String[] tokens = line.split(";");
              this.name = tokens[0].trim();
              for (int i = 1; i < tokens.length; i++) {
                String t = tokens[i].trim();
                if (t.startsWith("pro:")) {
                  // Each substring offset equals the length of the prefix it strips.
                  proVersion = t.substring(4).trim();
                } else if (t.startsWith("os:")) {
                  osVersion = t.substring(3).trim();
                } else if (t.startsWith("starter:")) {
                  starterVersion = t.substring(8).trim();
                } else if (t.startsWith("desktop:")) {
                  desktopVersion = t.substring(8).trim();
                } else if (t.startsWith("mobile:")) {
                  mobileVersion = t.substring(7).trim();
                } else if (t.startsWith("sap:")) {
                  sapVersion = t.substring(4).trim();
                } else if (t.startsWith("AI Assist:")) {
                  aiAssistVersion = t.substring(10).trim();
                } else if (t.startsWith("tech:")) {
                  String techs = t.substring(5).trim();
                  if (techs.indexOf(",") != -1) {
                    // Parts are not trimmed, so "Browser, Windows" keeps the space and yields
                    // "Browser |  Windows".
                    String[] techsArr = techs.split(",");
                    techs = "";
                    for (int j = 0; j < techsArr.length; j++) {
                      if (j != 0) {
                        techs += " | ";
                      }
                      techs += techsArr[j];
                    }
                  }
                  // "all", in any case, keeps the default list.
                  if (!techs.equalsIgnoreCase("all")) {
                    this.technologiesAvailable = techs;
                  }
                }
              }
              firstLine = false;
            } else if (line.contains(":")) {
                // Prefixes are tested in this order, so any line beginning with "return" becomes
                // return details even if it was meant as an argument.
                if (line.startsWith("return")) {
                  returnDetails.add(new ReturnDetails(line));
                } else if (line.startsWith("apiType")) {
                    // Every flag is a substring test on the whole line, so "apiType: fetch
                    // jassert" sets both; without an apiType line the defaults stand, and
                    // autoGenerate turns false only on "noGen".
                    isFetch = line.contains("fetch");
                    isElAction = line.contains("elAction");
                    isAccessor = line.contains("accessor");
                    isRelation = line.contains("relation");
                    autoGenerate = !line.contains("noGen");
                    generateJAssert = line.contains("jassert");
                } else if(line.startsWith("tfcApi")) {
                  // The offset skips "tfcApi:", and the rest is compared untrimmed, so only the
                  // exact text "tfcApi:true" yields true; any other value yields an explicit
                  // false.
                  isTfcApi = "true".equals(line.substring(7));
                } else if(line.startsWith("tfcLabel")) {
                  tfcLabel = line.substring(9).trim();
                } else if(line.startsWith("tfcStepType")) {
                    tfcStepType = line.substring(12).trim();
                } else {
                    // Each argument receives the technology list resolved from the header, which
                    // is always parsed before any argument line.
                    lastArg = new Arg(line, technologiesAvailable);
                    args.add(lastArg);
                }
            } else {
                // Lines without a colon extend the last argument's description after a newline;
                // blank lines after the header land here too, and such lines before any argument
                // are dropped.
                if (lastArg != null) {
                    lastArg.setDetails(lastArg.getDetails() + "\n" + line);
                }
            }
        }
        // Without an explicit step type, an API with at least one return line becomes
        // "Assert,Store" and every other API becomes "Action".
        if (Utils.isBlankOrNull(tfcStepType)) {
            if (returnDetails.size() > 0) {
                tfcStepType = "Assert,Store";
            } else {
                tfcStepType = "Action";
            }
        }
    }

    /**
     * Leaves name and details null, and the rendering methods call methods on both.
     */
    public API() {

    }
    /**
     * The args, parentApiArgs and returnDetails lists are shared with the source, not copied.
     */
    public API(API api) {
        this.name = api.name;
        this.args = api.args;
        this.details = api.details;
        this.proVersion = api.proVersion;
        this.osVersion = api.osVersion;
        this.starterVersion = api.starterVersion;
        this.desktopVersion = api.desktopVersion;
        this.mobileVersion = api.mobileVersion;
        this.sapVersion = api.sapVersion;
        this.technologiesAvailable = api.technologiesAvailable;
        this.returnDetails = api.returnDetails;
        this.aiAssistVersion = api.aiAssistVersion;
        this.isFetch = api.isFetch;
        this.isElAction = api.isElAction;
        this.isAccessor = api.isAccessor;
        this.isRelation = api.isRelation;
        this.autoGenerate = api.autoGenerate;
        this.generateJAssert = api.generateJAssert;
        this.isAssertion = api.isAssertion;
        this.parentApiName = api.parentApiName;
        this.parentApiArgs = api.parentApiArgs;
        this.isTfcApi = api.isTfcApi;
        this.tfcLabel = api.tfcLabel;
        this.tfcStepType = api.tfcStepType;
    }

    public String toString(String template, String argTemplate, String apiReturnTemplate, HTMLDecorator decorator, String fileName, String flowchartsActionsTemplate) {
        // The flowchart layout is used only when a flowchart template carrying
        // @flowchartActionDetails@ is supplied.
        if(flowchartsActionsTemplate != null && !flowchartsActionsTemplate.isEmpty() && flowchartsActionsTemplate.contains("@flowchartActionDetails@")) {
            // Relation pages and accessor pages stay classic, except the accessor basics page.
            if(!fileName.equals("relation-apis.html") && (!fileName.contains("accessor") || fileName.equals("accessor-api-basics.html"))) {
                template = toStringForFlowcharts(flowchartsActionsTemplate, argTemplate, apiReturnTemplate, decorator, fileName);
                return template;
            }
        }
        template = toStringForClassic(template, argTemplate, apiReturnTemplate, decorator, fileName);
        return template;
    }

    private String toStringForFlowcharts(String template, String argTemplate, String apiReturnTemplate, HTMLDecorator decorator, String fileName) {
        // Returns empty when isTfcApi is explicitly false and the name is not _setPassword, or
        // when the details carry a deprecation marker; the caller returns that empty string with
        // no classic fallback.
        if(isTfcApi != null && !isTfcApi && !this.name.equals("_setPassword") || this.details.toLowerCase().contains("<danger>deprecated:")) {
            return "";
        }
        // Label String
        String actionName = getTFCLabelString();
        // Flowchart Action Details String
        String detailsStr = getDetailsFromApiTag(decorator);
        template = template.replace("@label@", actionName).replace("@flowchartActionDetails@", detailsStr)
                .replace("@argumentDetails@", getArgumentDetailsString(argTemplate));


        // Return Details String
        if (returnDetails == null || returnDetails.isEmpty()) {
            // "hidden-el" is placed as a class attribute so the template hides the whole section.
            template = template.replace("@returnDetails@", "").replace("@hideReturnDetails@", "class=\"hidden-el\"");
        } else {
            template = template.replace("@returnDetails@", getReturnDetailsString(apiReturnTemplate)).replace("@hideReturnDetails@", "");
        }
        // Raw script String
        String code = getRawScriptFromApiTag();
        if (!code.isEmpty()) {
            // The code keeps its [code] and [/code] tags, which modifySquareTags then converts.
            template = template.replace("@rawScript@", decorator.modifySquareTags(code, null)).replace("@hideRawScript@", "");
        } else {
            template = template.replace("@rawScript@", "").replace("@hideRawScript@", "class=\"hidden-el\"");
        }
        // Hide or show Tech
        if (this.technologiesAvailable.contains("Browser")) {
            template = template.replace("@hideBrowser@", "");
        } else {
            template = template.replace("@hideBrowser@", " hidden-el");
        }
        if (this.technologiesAvailable.contains("Windows")) {
            template = template.replace("@hideWindows@", "");
        } else {
            template = template.replace("@hideWindows@", " hidden-el");
        }
        if (this.technologiesAvailable.contains("Java")) {
            template = template.replace("@hideJava@", "");
        } else {
            template = template.replace("@hideJava@", " hidden-el");
        }
        if (this.technologiesAvailable.contains("Android")) {
            template = template.replace("@hideAndroid@", "");
        } else {
            template = template.replace("@hideAndroid@", " hidden-el");
        }
        if (this.technologiesAvailable.contains("iOS")) {
            template = template.replace("@hideIOS@", "");
        } else {
            template = template.replace("@hideIOS@", " hidden-el");
        }
        if (this.technologiesAvailable.contains("SAP")) {
            template = template.replace("@hideSAP@", "");
        } else {
            template = template.replace("@hideSAP@", " hidden-el");
        }
        // Hidden when the AI value is empty or still the "NA" default.
        if (aiAssistVersion.isEmpty() || aiAssistVersion.equals("NA")) {
            template = template.replace("@hideAiAssist@", " hidden-el");
        } else {
            template = template.replace("@hideAiAssist@", "");
        }

        // Replacements run in sequence, so an @name@ or @docsPage@ inside text substituted
        // earlier, such as the details, is also replaced.
        template = template.replace("@docsPage@", fileName).replace("@name@", this.name);

        return template;
    }
    private String toStringForClassic(String template, String argTemplate, String apiReturnTemplate, HTMLDecorator decorator, String fileName) {
        // Placeholders are filled in sequence; @details@ comes last, so placeholder text inside
        // the details is left untouched.
        template = template.replace("@name@", this.name)
                .replace("@proVersion@", this.proVersion)
                .replace("@desktopVersion@", this.desktopVersion)
                .replace("@mobileVersion@", this.mobileVersion)
                .replace("@sapVersion@", this.sapVersion)
                .replace("@aiAssistVersion@", this.aiAssistVersion)
                .replace("@technologies_available@", this.technologiesAvailable)
                .replace("@arguments@", getArgumentString(argTemplate))
                .replace("@argumentDetails@", getArgumentDetailsString(argTemplate)).replace("@returnDetails@", getReturnDetailsString(apiReturnTemplate)).replace("@details@", decorator.modifySquareTags(this.details, null));

        // The link placeholders are filled only when the template carries a docs-page link.
        if(template.contains("@docsPage@")) {
            String docsFolder = "flowcharts-actions";
            if(this.name.equals("_setAccessorIgnoreCase")) {
                docsFolder = "ui-elements";
            }
            template = template.replace("@docsPage@", fileName).replace("@docsFolder@", docsFolder).replace("@label@", getTFCLabelString());
        }
        // Mirrors the flowchart exclusion rules and also excludes the assertion, database,
        // data-drive, REST and flex pages, so the link is shown only for APIs that have a
        // flowchart page.
        if((!fileName.contains("accessor") || fileName.equals("accessor-api-basics.html")) && !fileName.equals("relation-apis.html") && !fileName.equals("assertions.html") && !fileName.equals("database-apis.html") && !fileName.equals("data-drive-apis.html") && !fileName.equals("rest-apis.html") && !fileName.equals("flex-apis.html") && (isTfcApi == null || isTfcApi || this.name.equals("_setPassword")) && !this.details.toLowerCase().contains("<danger>deprecated:")) {
            template = template.replace("@hideFlowchartsAPILink@", "");
        } else {
            template = template.replace("@hideFlowchartsAPILink@", "hidden-el");
        }
        return template;
    }

    /**
     * Opens one bracket before each optional argument and closes them all at the end; for a,
     * optional b and optional c, the trace gives "a", then "a[, b", then "a[, b[, c", and finally
     * "a[, b[, c]]".
     */
    protected String getArgumentString(String argTemplate) {
        StringBuilder sb = new StringBuilder();
        int optionalCount = 0;
        for (int i = 0; i < args.size(); i++) {
            Arg arg = args.get(i);
            if (arg.isOptional()) {
                sb.append("[");
                optionalCount++;
            }
            if (i != 0) {
                sb.append(", ");
            }
            sb.append(arg.getName());
        }
        for (int i = 0; i < optionalCount; i++) {
            sb.append("]");
        }
        return sb.toString();
    }

    protected String getArgumentDetailsString(String argTemplate) {
        StringBuilder sb = new StringBuilder();
        for (Arg arg : args) {
            sb.append(arg.toString(argTemplate));
        }
        // An API with no arguments renders a single "None" row.
        if (sb.length() == 0) {
            return "<tr><td>None</td></tr>";
        }
        return sb.toString();
    }


    private String getReturnDetailsString(String returnTemplate) {
      StringBuilder sb = new StringBuilder();

      for (ReturnDetails ret : returnDetails) {
        sb.append(ret.toString(returnTemplate));
      }
      if (sb.length() == 0) {
        // An API with no return entries renders a single "null" row.
        return "<tr><td>null</td></tr>";
      }
      return sb.toString();
    }

    public List<ReturnDetails> getReturnDetails() {
        return this.returnDetails;
    }

    /**
     * Installs a new one-element list, so a copy that shared the old list keeps the old entries.
     */
    public void setReturnDetails(ReturnDetails returnDetails) {
        List<ReturnDetails> returnDetailsList = new ArrayList<ReturnDetails>();
        returnDetailsList.add(returnDetails);
        this.returnDetails = returnDetailsList;
    }

	public List<Arg> getArgs() {
		return args;
	}

	public void setArgs(List<Arg> argCombo) {
		this.args = argCombo;
	}

   public List<Arg> getParentApiArgs() {
		return parentApiArgs;
	}

	/**
	 * Mutates the Arg objects passed in, marking each one required, and then stores the caller's
	 * list itself.
	 */
	public void setParentApiArgs(List<Arg> parentApiArgsCombo) {
	  for(Arg arg : parentApiArgsCombo) {
      arg.setIsOptional(false);
    }
		this.parentApiArgs = parentApiArgsCombo;
  }

    public String toJsonString(String template, String apiParametersDetailsTemplate, String apiParamTemplate, String apiReturnDetailsTemplate, String apiReturnTemplate, String apiParamSubTypeTemplate, HTMLDecorator decorator) {

        // Each replace covers every occurrence of its placeholder, and the sections built from
        // empty lists come back as empty strings.
        return template
                .replace("@name@", this.name)
                .replace("@label@", getTFCLabelString())
                .replace("@details@", getFlowchartActionDetailsString(decorator))
                .replace("@stepType@", getTFCStepTypeString(this.tfcStepType))
                .replace("@parametersDetails@", getParameterDetailsJsonString(apiParametersDetailsTemplate, apiParamTemplate, apiParamSubTypeTemplate, decorator))
                .replace("@returnDetails@", getReturnDetailsJsonString(apiReturnDetailsTemplate, apiReturnTemplate, apiParamSubTypeTemplate));
    }


    protected String getTFCLabelString() {
        // A tfcLabel line wins, and otherwise the label is derived from the name, which must have
        // at least one character after any leading underscore.
        if(!Utils.isBlankOrNull(tfcLabel)) {
            return tfcLabel;
        } else {
            String label = this.name;
            if (label.startsWith("_")) {
                label = label.substring(1);
            }
            label = label.substring(0, 1).toUpperCase() + label.substring(1);
            // A space goes only between a lowercase letter and the uppercase letter after it;
            // "_setValue" becomes "Set Value", but "_setURLValue" becomes "Set URLValue".
            return label.replaceAll("([a-z])([A-Z])", "$1 $2");
        }
    }
    private String getFlowchartActionDetailsString(HTMLDecorator decorator) {
        String detailsStr = getDetailsFromApiTag(decorator);
        // The text is cut at the first image tag, so any text after an image is dropped.
        int imgIndex = detailsStr.indexOf("<img");
        if (imgIndex != -1) {
            detailsStr = detailsStr.substring(0, imgIndex);
        }
        detailsStr = detailsStr.trim();
        // Line breaks and tabs are removed, and quotes and backslashes become entities, so the
        // text can sit inside a quoted JSON string.
        return detailsStr.replaceAll("\r", "")
                .replaceAll("\n", "")
                .replaceAll("\t", "")
                .replaceAll("'", "&apos;")
                .replaceAll("\"", "&quot;")
                .replace("\\", "&Backslash;");
    }
    private String getDetailsFromApiTag(HTMLDecorator decorator) {
        int index;
        String detailsStr = this.details;
        // Only text before the first [code] counts as the description.
        index = this.details.indexOf("[code]");
        if (index != -1) {
            detailsStr = detailsStr.substring(0, index);
        }
        detailsStr = detailsStr.trim();
        String actionName = getTFCLabelString();
        detailsStr = decorator.docifyFile(detailsStr, null);
        // Every occurrence of the raw name is replaced by the label, including occurrences inside
        // longer names.
        detailsStr = detailsStr.replace(this.name, actionName);
        detailsStr = detailsStr.replace(classicDir, flowchartsDir);
        detailsStr = detailsStr.replace("This API", "This action");
        detailsStr = detailsStr.replace("this API", "this action");
        return detailsStr;
    }

    private String getRawScriptFromApiTag() {
        int startIndex = this.details.indexOf("[code]");
        // The end index is moved past "[/code]", which is seven characters long; with no closing
        // tag, the code runs to the end of the details.
        int endIndex = this.details.indexOf("[/code]", startIndex);
        endIndex = endIndex == -1 ? this.details.length() : endIndex + 7;
        String code = "";
        if (startIndex != -1) {
            code = this.details.substring(startIndex, endIndex);
        }
        return code;
    }

    protected String getTFCStepTypeString(String s) {
        if (Utils.isBlankOrNull(s)) {
            return "";
        } else {
            // Turns a comma list into quoted JSON items, so "Assert,Store" becomes
            // "Assert","Store".
            return "\"" + s.replaceAll(",", "\",\"") + "\"";
        }
    }

    protected String getParameterDetailsJsonString(String apiParametersDetailsTemplate, String argTemplate, String apiParamSubTypeTemplate, HTMLDecorator decorator) {
        StringBuilder sb = new StringBuilder();
        for(Arg arg : args) {
            sb.append(arg.toJsonString(argTemplate, apiParamSubTypeTemplate, decorator));
        }
        // No arguments means the whole parameters section is omitted rather than rendered with an
        // empty array.
        if(sb.length()> 0) {
            return apiParametersDetailsTemplate.replace("@paramArr@", sb.toString());
        } else {
            return "";
        }

    }

    protected String getReturnDetailsJsonString(String apiReturnDetailsTemplate, String returnTemplate, String apiParamSubTypeTemplate) {
        StringBuilder sb = new StringBuilder();
        for (ReturnDetails ret : returnDetails) {
            sb.append(ret.toJsonString(returnTemplate, apiParamSubTypeTemplate));
        }
        // No return entries means the whole returns section is omitted.
        if(sb.length() > 0) {
            return apiReturnDetailsTemplate.replace("@returnArr@", sb.toString());
        } else {
            return "";
        }

    }


}
