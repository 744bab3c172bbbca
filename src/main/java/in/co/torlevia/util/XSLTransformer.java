/*
 * Compiles an XSL stylesheet once into a JAXP Transformer and applies it to XML strings, writing
 * the result to a byte array or to a file. The factory class comes from Configuration when one is
 * set; otherwise the platform default is used. The byte-array variant logs failures and always
 * calls XSLUtils.resetThreadLocal. The file variant lets failures propagate and resets only after
 * a successful transform.
 */
package in.co.torlevia.util;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.logging.Logger;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import net.sf.torlevia.config.Configuration;
import net.sf.torlevia.util.Utils;

public class XSLTransformer {
	private static final Logger logger = Logger.getLogger(XSLTransformer.class.getName());

	/**
	 * Parameters set on this transformer persist across transform calls until clearParameters is
	 * called.
	 */
	private Transformer transformer;
	
	public XSLTransformer(String xsl) {
		String factoryClassName = Configuration.getXmlTransformerFactoryClassNameToBeUsed();
		TransformerFactory tFactory = null;
		// A blank class name counts as unset.
		if (factoryClassName != null && !factoryClassName.trim().isEmpty())
			tFactory = TransformerFactory.newInstance(factoryClassName, null);
		else
			tFactory = TransformerFactory.newInstance();
		try {
			// If the stylesheet fails to compile, construction fails.
			transformer = tFactory.newTransformer(new StreamSource(xsl));
		} catch (TransformerConfigurationException e) {
			logger.warning(Utils.getStackTraceString(e));
			throw new IllegalArgumentException(e);
		}

	}

	/**
	 * @param xmlInput
	 *            XML to be transformed
	 * @return the transformed output
	 */
	public byte[] transform(String xmlInput) {
		ByteArrayOutputStream out = new ByteArrayOutputStream(8096);
		StreamResult result = new StreamResult(new BufferedOutputStream(out));
		try {
			transformer.transform(new StreamSource(new ByteArrayInputStream(xmlInput.getBytes("UTF-8"))), result);
			result.getOutputStream().close();
		} catch (Exception e) {
			logger.warning(Utils.getStackTraceString(e));
		}
		XSLUtils.resetThreadLocal();
		// When the transform fails, buffered output that was never flushed is lost, so the array
		// may be empty or partial.
		return out.toByteArray();
	}
	public void transform(String xmlInput, String outputFilePath) throws TransformerException, TransformerConfigurationException, FileNotFoundException, IOException {
		StreamResult result = new StreamResult(new FileOutputStream(new File(outputFilePath)));
		try {
			transformer.transform(new StreamSource(new ByteArrayInputStream(xmlInput.getBytes("UTF-8"))), result);
			XSLUtils.resetThreadLocal();
		} finally {
			// The file stream is closed in finally, so it is released even when the transform
			// throws.
			result.getOutputStream().close();
		}
	}

    public void clearParameters() {
        transformer.clearParameters();
    }

    public void setParameter(String name, String value) {
		transformer.setParameter(name, value);
	}

}
