/*
 * Rewrites applet jars so that applet classes extend replacement superclasses. modify unpacks a
 * bundled jar and then the target jar into one working directory. It rebases each class from the
 * target whose direct superclass is Applet or JApplet, rewrites the manifest and repacks the
 * directory as a _changed jar. When signing is enabled it also produces a _signed jar. The
 * original jar and the working directory are deleted, and the path of the jar that remains is
 * returned. Which superclass a class gets depends on whether the uri matches the configured
 * patterns.
 */
package in.co.torlevia.applet;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.jar.Attributes;
import java.util.jar.Manifest;
import java.util.logging.Logger;

import javassist.ClassPool;
import javassist.CtClass;

import net.sf.torlevia.config.Configuration;
import net.sf.torlevia.ssl.SSLHelper;
import net.sf.torlevia.util.FileUtils;
import net.sf.torlevia.util.Utils;
import net.sf.torlevia.util.ZipUtils;

public class AppletModifier {

    private static final Logger logger = Logger
            .getLogger(AppletModifier.class.getName());
    private final String filePath;
    private String domain, uri;

    public AppletModifier(String filePath, String domain, String uri) {
        this.filePath = Utils.makePathOSIndependent(filePath);
        this.domain = domain;
        this.uri = uri;
    }

    public String modify() {
        ZipUtils zipUtils = new ZipUtils();
        // The first ".jar" in the path is removed, so /tmp/app.jar unpacks into /tmp/app.
        String basePath = filePath.replaceFirst("[.]jar", "");
        System.out.println("Unzipped at: "+basePath);
        // The bundled jar is unpacked first so its replacement classes ship in the output; target
        // entries with the same path then overwrite them.
        zipUtils.unzip(Configuration.getAbsolutePath("extlib/sahi/sahiapplet.jar"), basePath);
        zipUtils.unzip(filePath, basePath);
        // Only entries listed from the target jar are examined, so bundled classes are never
        // rebased.
        ArrayList<String> relativePaths = zipUtils.list(filePath);
        for(String classFilePathRel: relativePaths){
            if(classFilePathRel.endsWith(".class")) {
                setAppletSuperClass(basePath, classFilePathRel);
            }
        }
        // replace changes every ".jar" occurrence, so /tmp/app.jar becomes /tmp/app_changed.jar.
        String changedJarPath = filePath.replace(".jar", "_changed.jar");
        String signedJarPath = filePath.replace(".jar", "_signed.jar");
        modifyManifest(basePath);
        zipUtils.zip(basePath, changedJarPath);
        boolean signed = false;
        if (Configuration.isAppletSignEnabled()) {
            // The boolean from signJar decides which path is returned; when signing is off or
            // fails, the unsigned jar is the result.
            signed = new SSLHelper().signJar(changedJarPath, signedJarPath, domain);
        }
        // The original jar and the working directory are always deleted; the changed jar is
        // deleted only once a signed copy exists.
        Utils.deleteFile(filePath);
        Utils.deleteDir(basePath);
        if (signed) {
            Utils.deleteFile(changedJarPath);
            return signedJarPath;
        } else {
            return changedJarPath;
        }
    }

    public String modifyAppletClass() {
        setAppletSuperClass(filePath, "");
        return filePath;
    }

    private boolean isOracleApplet() {
        String[] oracleAppletList = Configuration.getOracleAppletList();
        for (int i = 0; i < oracleAppletList.length; i++) {
            String pattern = oracleAppletList[i];
            // Each pattern is trimmed and must match the whole uri as a regex; the first match
            // ends the search.
            if (uri.matches(pattern.trim())) {
                return true;
            }
        }
        return false;
    }
    

    private void modifyManifest(final String basePath) {
        String metaInfDir = basePath + "/META-INF/";
        String manifestPath = metaInfDir + "/MANIFEST.MF";
        Manifest manifest = new Manifest();
        File manifestFile = new File(manifestPath);
        // Without a manifest nothing is changed, and the jar is repacked without one.
        if (!manifestFile.exists()) {
            return;
        }
        try {
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(manifestFile);
                manifest.read(fis);
            } catch (IOException e) {
                logger.warning(Utils.getStackTraceString(e));
                return;
            } finally {
                if (fis != null) {
                    fis.close();
                }
            }
            Attributes entries = manifest.getMainAttributes();
            // An existing Permissions value is kept, while Caller-Allowable-Codebase is always set
            // to "*".
            if (!entries.containsKey(new Attributes.Name("Permissions"))) {
                entries.put(new Attributes.Name("Permissions"), "sandbox");
            }
            entries.put(new Attributes.Name("Caller-Allowable-Codebase"), "*");
            // Only the main attributes are written back. Deleting META-INF removes every other
            // file in it before the manifest is recreated on its own.
            manifest.getEntries().clear();
            Utils.deleteDir(metaInfDir);
            Utils.createNewFile(manifestPath);
            FileOutputStream fos;
            try {
                fos = new FileOutputStream(manifestFile);
                manifest.write(fos);
                fos.close();
            } catch (IOException e) {
                logger.warning(Utils.getStackTraceString(e));
                return;
            }
        } catch (Exception e) {
            logger.warning(Utils.getStackTraceString(e));
        }
    }

    
    private void addSahiClassToJar(final String basePath, ArrayList<String> absPaths, String className){
        try {
            className+=".class";
            String sahiApplet2PathInJar = basePath + "/in/co/torlevia/applet/" + className;
            FileUtils.copyFile(Utils.concatPaths(Configuration.getBaseDir(), "classes/in/co/torlevia/applet/" + className), sahiApplet2PathInJar);
        } catch (IOException e) {
            logger.warning(Utils.getStackTraceString(e));
        }
    }

    private void setAppletSuperClass(final String basePath, String classFilePathRel) {
        String classFilePath = basePath+"/"+classFilePathRel;
        // Any failure reading or parsing a class leaves that file untouched, and the loop goes on
        // to the next entry.
        try {
            // Passing true adds the system class path, so pool.get can find the replacement
            // superclasses on the running class path.
            ClassPool pool = new ClassPool(true);
            FileInputStream classIn = new FileInputStream(classFilePath);
            CtClass ctClass;
            try {
                ctClass = pool.makeClass(classIn);
            } finally {
                classIn.close();
            }
            // Only the direct superclass is checked, so a class that extends a subclass of Applet
            // is left as is.
            String superClassFQN = ctClass.getSuperclass().getName();
            boolean isApplet = superClassFQN.equals("java.applet.Applet");
            boolean isJApplet = superClassFQN.equals("javax.swing.JApplet");
            if (isApplet || isJApplet) {
                try {
                    System.out.println(">>> Applet at " + classFilePath);
                    ctClass.defrost();
                    CtClass sahiSuperClass = null;
                    // Four outcomes: the uri matching a pattern or not, crossed with JApplet or
                    // plain Applet.
                    if(isOracleApplet()){
                        if(isJApplet){
                            sahiSuperClass = pool.get("in.co.torlevia.applet.SahiJAppletOracle");
                        }else{
                            sahiSuperClass = pool.get("in.co.torlevia.applet.SahiAppletOracle");
                        }
                    }else{
                        if(isJApplet){
                            sahiSuperClass = pool.get("in.co.torlevia.applet.SahiJApplet");
                        } else {
                            sahiSuperClass = pool.get("in.co.torlevia.applet.SahiApplet");
                        }
                    }
                    ctClass.setSuperclass(sahiSuperClass);
                    // The rebased bytecode overwrites the class file in place before the directory
                    // is zipped.
                    Utils.writeFile(ctClass.toBytecode(), classFilePath, true);
                } catch (Exception e) {
 System.out.println("Applet injection failed!");
                    // The class file keeps its original superclass when injection fails.
                    logger.warning(Utils.getStackTraceString(e));
                }
            }
        } catch (Exception e) {
        }
    }
}
