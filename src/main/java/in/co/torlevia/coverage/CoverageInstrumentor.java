/*
 * Parses a JavaScript source, puts a guarded probe call at the start of every if and else branch,
 * switch case, function body and loop body, and regenerates the source. Each probe reports its
 * source position together with the script's MD5 hash, and each instrumented spot adds a "position
 * length type" line to the metadata. The static instrument methods cache results per hash in a
 * directory: the first call writes the original, instrumented and metadata files, and later calls
 * read instrumented.js back. A lock object per hash makes threads working on the same script wait
 * for one another.
 */
package in.co.torlevia.coverage;

import java.io.File;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import net.sf.torlevia.config.Configuration;
import net.sf.torlevia.playback.SahiScript;
import net.sf.torlevia.util.MD5Hash;
import net.sf.torlevia.util.Utils;

import org.mozilla.javascript.Token;
import org.mozilla.javascript.ast.AstNode;
import org.mozilla.javascript.ast.AstRoot;
import org.mozilla.javascript.ast.FunctionNode;
import org.mozilla.javascript.ast.IfStatement;
import org.mozilla.javascript.ast.Loop;
import org.mozilla.javascript.ast.NodeVisitor;
import org.mozilla.javascript.ast.SwitchCase;

public class CoverageInstrumentor {
	private static final Logger logger = Logger.getLogger(CoverageInstrumentor.class.getName());

	/**
	 * Instrumented source, or the unchanged input when parsing or instrumenting threw.
	 */
	private String instrumented;
	/**
	 * Gets one line per probe while the visitor runs; getMetadata returns the whole text.
	 */
	private final StringBuilder metadataSB = new StringBuilder();
	private String hash;

	public CoverageInstrumentor() {
		
	}
	
	public CoverageInstrumentor(String input) {
		this("", input);
	}
	
	public CoverageInstrumentor(String url, String input) {
		// The hash must be set before instrument runs, because every generated probe embeds
		// getHash().
		hash = getHash(url, input);
		try {
			instrumented = instrument(input);
		} catch (Exception e) {
			System.out.println("Parsing error for url: " + url + " ::Error: " + e.getMessage());
			// On a parse failure the caller still gets a working script, just without probes.
			instrumented = input;
		}
	}

	private String instrument(String input) {
		AstRoot root = SahiScript.parse(input, false, "");
		NodeVisitor visitor = new NodeVisitor() {
			
			public boolean visit(AstNode node) {
				int nodeType = node.getType();
				if (nodeType == Token.IF && node instanceof IfStatement) {
					IfStatement ifStatement = (IfStatement) node;
					instrument(ifStatement.getThenPart(), "IF");// then part
					// An if without an else has a null else part, which the helper below skips.
					instrument(ifStatement.getElsePart(), "ELSE");// ElsePart can handle both if/else
				}else if (nodeType == Token.CASE && node instanceof SwitchCase) {
					//TODO - add function coverage for every case
					SwitchCase switchCase =  (SwitchCase)node;
					List<AstNode> statements = switchCase.getStatements();
					if(statements != null && statements.size() > 0) {
						AstNode firstStatement = statements.get(0);
						// A case whose only statement is a block gets its probe inside that block;
						// any other case gets a probe statement inserted ahead of its first
						// statement.
						if(statements.size() == 1 && (firstStatement.getType() == Token.BLOCK)) 
							instrument(firstStatement, "CASE");
						else {
							addToMetadata(firstStatement, "CASE");
							// Index 0 makes the probe run before the case's own statements; its
							// metadata uses the first statement's position and length.
							statements.add(0, SahiScript.parse(getInstrumentCode(firstStatement.getAbsolutePosition(),"CASE"),true,""));
						}
					}	
				} else if (node instanceof FunctionNode) {
					FunctionNode functionNode = (FunctionNode) node;
					AstNode body = functionNode.getBody();
					instrument(body, "FUNCTION");
				}else if (node instanceof Loop) {//for,while & do
					Loop loop = (Loop) node;
					AstNode body = loop.getBody();
					// The type is the loop's token name, such as FOR, so for, while and do loops
					// are told apart in the metadata.
					instrument(body, Token.typeToName(loop.getType()));
				}
				// Returning true lets the visitor go on into children, so nested branches,
				// functions and loops get their own probes.
				return true;
			}

			private void instrument(AstNode block, String type) {
				if(block == null)
					return;

				// Metadata is appended before the insertion is tried, so a failed insertion still
				// leaves its line.
				addToMetadata(block, type);
				try{
					// The position is read before the probe is added, so it points at the block as
					// it was parsed.
					AstRoot instrumentCode = SahiScript.parse(getInstrumentCode(block.getAbsolutePosition(),type),true,"");
					block = SahiScript.ensureBlockExists(block);
					block.addChildrenToFront(instrumentCode);
				}catch(Exception e) {
					//TODO -  handle exceptions 
					System.out.println("----------");
					System.out.println(block.getLineno());
					System.out.println(block.toSource());
					System.out.println("----cc----");
				}
			}

			public void addToMetadata(AstNode block, String type) {
				metadataSB.append(block.getAbsolutePosition() +" "+ block.getLength()+" "+type+"\n");
			}
			
			
			/**
			 * Builds the call that records a hit at the given position for this script's hash.
			 * @param position
			 * @param type
			 * @return
			 */
			private String getInstrumentCode(int position, String type) {
				// For position 120 and hash h this yields try{_sahi.instrument('120',
				// 'h');}catch(e){}, and the catch keeps the page's script running when the call
				// throws.
				return "try{_sahi.instrument('" + position +  "', '" + getHash() +  "');}catch(e){}";
			}
		};

		root.visitAll(visitor);
		// The output is printed from the modified tree, so its layout is the parser's and not the
		// input's.
		return root.toSource();

	}

	public String getInstrumented() {
		return instrumented;
	}

	public static String instrument(final String url, final String inputJS) {
		return instrument(url, inputJS, null);
	}
	
	public static String instrument(String url, String inputJS, String dirPath) {
		final String md5Hex = getHash(url, inputJS);
		// Without a directory the cache lives in the coverage directory under metadata/<hash>.
		if(Utils.isBlankOrNull(dirPath)) {
			dirPath = Utils.concatPaths(Configuration.getCodeCoverageDir(), "metadata/"+md5Hex);
		}
		String instrumented = null;
		//To prevent execution of same hash at same time by multiple threads, i.e
		//when different threads tries to instrument a same file(i.e same hash).
		synchronized(MD5Hex.getLock(md5Hex)) {
			// The directory's existence marks the script as already instrumented, so the work and
			// file writes happen once for each hash.
			if(!new File(dirPath).exists()) {
				CoverageInstrumentor coverageInstrumentor = new CoverageInstrumentor(url, inputJS);					
				instrumented = coverageInstrumentor.getInstrumented();
				//create dir
				Utils.createDirectory(dirPath);

				// metadata.txt starts with the url line, followed by the probe lines.
				Utils.writeFile(inputJS, new File(dirPath, "original.js").getAbsolutePath(), true);
				Utils.writeFile(instrumented, new File(dirPath, "instrumented.js").getAbsolutePath(), true);
				//Write a metadata file
				Utils.writeFile(url + "\n" + coverageInstrumentor.getMetadata(), new File(dirPath, "metadata.txt").getAbsolutePath(), true);
			}else {
				// Cache hit: the earlier instrumented file is returned and nothing is parsed.
				instrumented = Utils.readFileAsString(new File(dirPath, "instrumented.js").getAbsolutePath());
			}
		}
		return instrumented;
	}

	/**
	 * The url is hashed together with the source, so the same script served from two urls gets two
	 * hashes; the result is null if MD5 is unavailable.
	 */
	public static String getHash(final String url, final String inputJS) {
		try {
			return MD5Hash.getMD5Hex(url + inputJS);
		} catch (NoSuchAlgorithmException e) {
			logger.warning(Utils.getStackTraceString(e));
		}
		return null;
	}

	public String getHash() {
		return hash;
	}

	private String getMetadata() {
		return metadataSB.toString();
	}
	
	
	/**
	 * One lock object per hash; entries are never removed, so the map grows with each distinct
	 * script.
	 */
	private static class MD5Hex {
		private static Map<String, MD5Hex> map = Collections.synchronizedMap(new HashMap<String, MD5Hex>());
		
		public static synchronized MD5Hex getLock(final String md5Hex) {
			MD5Hex obj;
			if (map.containsKey(md5Hex)) {
				 obj = map.get(md5Hex);
			} else {
				obj = new MD5Hex();
				map.put(md5Hex, obj);
			}
			return obj;
		}
	}
}
