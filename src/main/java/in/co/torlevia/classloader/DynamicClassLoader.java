/*
 * Loads classes from raw class-file bytes found under one base directory or under a list of them,
 * and hands any name it cannot load to its parent, the thread's context class loader. loadClass
 * calls getClass, which checks a per-loader cache, turns the name into a relative ".class" path,
 * fetches the bytes through loadClassFileData, defines and resolves the class, and caches it. For
 * each base directory the bytes are looked for first as a loose file under "classes/" and then
 * inside each jar in "lib". getDCLClasses exposes every class this loader defined itself.
 */
package in.co.torlevia.classloader;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.logging.Logger;

import net.sf.torlevia.util.Utils;

public class DynamicClassLoader extends ClassLoader {
    private static final Logger logger = Logger.getLogger(DynamicClassLoader.class.getName());
	/**
	 * When non-null, this single base path is used and javaDirs is ignored; it is joined to
	 * "classes/" and "lib" with no separator added, so it must end with one.
	 */
	private String javaDirPath = null;
	/**
	 * Holds only classes defined by this loader, keyed by name; it is checked first so a name is
	 * never defined twice here.
	 */
	private Map<String, Class> classesMap = new HashMap<>();
	/**
	 * Consulted only when javaDirPath is null; each entry gets "/" appended before use.
	 */
	private ArrayList<String> javaDirs;

	public DynamicClassLoader(String javaDirPath) {
		super(Thread.currentThread().getContextClassLoader());
		this.javaDirPath = javaDirPath;
	}
	
	public DynamicClassLoader(ArrayList<String> javaDirs) {
		super(Thread.currentThread().getContextClassLoader());
		this.javaDirs = javaDirs;
	}

	/**
	 * A name containing ".jar" is read as "<prefix>/<class name>", and everything up to and
	 * including the first "/" is dropped. For example, "x.jar/a.b.C" gives class "a.b.C" and file
	 * "a/b/C.class".
	 */
	private Class getClass(String className) throws ClassNotFoundException, IOException {
		if (classesMap.containsKey(className))
			return classesMap.get(className);
		String file = null;
		if(className.contains(".jar")){
			file = className.substring(className.indexOf("/")+1, className.length()).replace('.', '/') + ".class";
			className = className.substring(className.indexOf("/")+1, className.length());
		}
		else
			file =  className.replace('.', '/') + ".class";
		byte[] classBytes = null;
		// If no directory holds the bytes, classBytes stays null and the next line throws
		// NullPointerException, which loadClass catches to delegate to the parent.
		classBytes = loadClassFileData(file);
		Class clazz = null;
		clazz=defineClass(className,classBytes, 0, classBytes.length);
		resolveClass(clazz);
		if (clazz != null)
			classesMap.put(className, clazz);
		return clazz;
		
	}

	@Override
	public Class loadClass(String className) {
		Class cls = null;
		try {
			cls = getClass(className);
		} catch (Exception e) {
			try {
				cls = super.loadClass(className);
			} catch (ClassNotFoundException e1) {
                logger.warning(Utils.getStackTraceString(e1));
			}
		}
		return cls;
	}
	
	/**
	 * The argument is the relative class-file path built in getClass. With a list of directories,
	 * they are tried in order and the first non-empty result wins; null is returned if none has
	 * the file.
	 */
	private byte[] loadClassFileData(String className) throws IOException{
		byte[] buff=null;
		String file="";
		if(javaDirPath == null){
			ArrayList<String> javaDirsCompletePath = this.javaDirs;
			for(int i=0 ; i< javaDirsCompletePath.size();i ++){
				buff = getClassFileDataAsByte(javaDirsCompletePath.get(i)+"/", className);
				if(buff != null && buff.length > 0 ){
					return buff;
				}
			}
			return buff;
		}
		else
			file = javaDirPath;
		buff = getClassFileDataAsByte(file,className);
		return buff;
	}

	/**
	 * For file "/app/" and "a/b/C.class", this first tries "/app/classes/a/b/C.class". It then
	 * opens jars in "/app/lib" in listing order, and from the first jar that has the entry it
	 * reads "/app/lib/x.jar!/a/b/C.class" through a jar URL.
	 */
	private byte[] getClassFileDataAsByte(String file, String className) throws IOException {
		byte[] buff = null;
		String fullClassPath = file + "classes/" + className;
		if (new File(Utils.makePathOSIndependent(fullClassPath)).exists())
			buff = Utils.readFile(Utils.makePathOSIndependent(fullClassPath));
		else {
			String libDirPath = file + "lib";
			File currentDir = new File(Utils.makePathOSIndependent(libDirPath));
			if (currentDir.exists()) {
				ArrayList<String> jarFileNames = getFileNames(currentDir, ".jar");
				for (String jarName : jarFileNames) {
					fullClassPath = libDirPath + "/" + jarName;
					JarFile jar = new JarFile(Utils.makePathOSIndependent(fullClassPath));
					JarEntry entry = jar.getJarEntry(Utils.makePathOSIndependent(className));
					if (entry != null) {
						String prefix = "jar:file:";
						// A path without a leading "/" gets an extra slash so that the URL always
						// reads "jar:file:/...".
						if (!fullClassPath.startsWith("/"))
							prefix += "/";
						URL url = new URL(prefix + Utils.makePathOSIndependent(fullClassPath + "!/" + className));
						InputStream is = url.openStream();
						// The buffer is sized from available(), and readFully then fills exactly
						// that many bytes.
						int size = is.available();
						buff = new byte[size];
						DataInputStream dis = new DataInputStream(is);
						dis.readFully(buff);
						dis.close();
						jar.close();
						return buff;
					} else {
						jar.close();
					}
				}
			}
		}
		return buff;
	}
	
	
	/**
	 * Returns bare names, not paths, of non-directory entries with the given suffix. On any
	 * exception, such as listFiles returning null for an unreadable directory, it logs and returns
	 * null.
	 */
	private ArrayList<String> getFileNames(File dir, String extension ) {
		ArrayList<String> jarFileNames=new ArrayList<String>();
		try {
			File[] files = dir.listFiles();
			for (File file : files) {
				String name = file.getName();
				if(!file.isDirectory()){
						if (name.endsWith(extension))
							jarFileNames.add(name);
				}
			}
		return  jarFileNames;
		} catch (Exception e) {
            logger.warning(Utils.getStackTraceString(e));
		return null;
	}
	}

	/**
	 * Returns a new list, so later loads do not change a list already handed out.
	 */
	public ArrayList<Class> getDCLClasses() {
	    return new ArrayList<Class>(classesMap.values());
  }
}
