package net.sf.torlevia.util;

import in.co.torlevia.classloader.DynamicClassLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtMethod;
import javassist.NotFoundException;

/**
 * Static helpers that find user Java classes under the script roots' java directories or jars and
 * list their public methods. Configuration is held in static fields.
 */
public class ClassUtils {
	private static final Logger logger = Logger.getLogger(ClassUtils.class.getName());
	private static String[] scriptRoots;
	private static String javaDirName;
	private static String exposedJavaClassesTxtFile;

	/**
	* It sets scripts root directories.
	* @param scriptRoots, scripts root directories array
	*/
	public static void setScriptRoots(String[] scriptRoots) {
		// Static state shared by every caller. It must be set before getJavaDirsCompletePath is
		// given an empty, .sah or .s.csv path.
		ClassUtils.scriptRoots = scriptRoots;
	}

	/**
	* It sets java directory name.
	* @param javaDirName, java directory name.
	*/
	public static void setJavaDirName(String javaDirName) {
		ClassUtils.javaDirName = javaDirName;
	}
	
	/**
	* It sets exposedJavaClasses txt file name.
	* @param exposedJavaClassesTxtFile, exposedJavaClasses txt file name.
	*/
	public static void setExposedJavaClassesTxtFile(String exposedJavaClassesTxtFile) {
		ClassUtils.exposedJavaClassesTxtFile = exposedJavaClassesTxtFile;
	}
	
	/**
	* The class will get all the classes .class instance for execution provided className and java directory path.
	* If fullyQualifiedName of java class is 'com.test.*' and 'honourStar' argument value is true,
	* then all the class instances of 'packageName com.test' will be returned.
	* @param fullyQualifiedName, fully qualified name
	* @param javaDirPath, java directory path.
	* @param honourStar, return all classes of a package if argument value is true.
	* @return list of class instance .
	*/
	public static ArrayList<Class> getClassInstance(String fullyQualifiedName, String javaDirPath, boolean honourStar) {
		ArrayList<Class> classLoaded=new ArrayList<Class>();
		DynamicClassLoader dynamicClassLoader = new DynamicClassLoader(javaDirPath+"/");

		if(fullyQualifiedName.endsWith("*") && honourStar){
			// Drops the last two characters, ".*", so "com.test.*" becomes package "com.test".
			// Names are requested, not file paths, and javaDirPath is searched directly.
			ArrayList<String> classList = getClassesOfPackage(fullyQualifiedName.substring(0, fullyQualifiedName.length() - 2), false, javaDirPath);
			for (int i = 0; i < classList.size(); i++) {
				// A class the loader did not produce comes back as null and is added to the list
				// as is.
				Class clazz=generateClassInstance(classList.get(i), dynamicClassLoader);
				classLoaded.add(clazz);
			}
		}
		else{
			Class clazz=generateClassInstance(fullyQualifiedName, dynamicClassLoader);
			classLoaded.add(clazz);
		}
		return classLoaded;
	}

	/**
	* The class will get class instance for execution provided fully qualified java class name and dynamic class loader.
	* @param fullyQualifiedName, java class name with package name.
	* @param dynamicClassLoader, dynamicClassLoader.
	* @return loaded class instance, or null if it was not loaded.
	*/
	public static Class generateClassInstance(String fullyQualifiedName, DynamicClassLoader dynamicClassLoader) {
		// The loader's return value is not used. The class is looked up by exact name among the
		// classes this loader has defined, and null is returned if it is absent.
		dynamicClassLoader.loadClass(fullyQualifiedName);
		ArrayList<Class> classLoaded = dynamicClassLoader.getDCLClasses();
		for (int i = 0; i < classLoaded.size(); i++) {
			Class cls = classLoaded.get(i);
			String className = cls.getName();
			if (fullyQualifiedName.equals(className)) {
				return cls;
			}
		}
		return null;
	}

	/**
	* It fetch names of all the java classes which are there in exposedJavaClasses.txt
	* @param scriptPath, script name path.
	* @return list of class names available in exposedJavaClasses.txt.
	*/
	public static ArrayList<String> getExposedJavaClasses(String scriptPath) {
		ArrayList<String> exposedJavaClasses = new ArrayList<String>();

		ArrayList<String> javaDirsCompletePath = getJavaDirsCompletePath(scriptPath);
		for (int i = 0; i < javaDirsCompletePath.size(); i++) {
			// exposedJavaClassesTxtFile must be set before this is called.
			String exposedJavaClassesTxtFilePath = Utils.makePathOSIndependent(javaDirsCompletePath.get(i) + "/" + exposedJavaClassesTxtFile);
			// Lines are split on "\n"; the trim below also removes a trailing "\r" from Windows
			// line endings. Names found in several java directories are kept each time.
			String[] exposedJavaClassesArr = Utils.getfileDataIfExists(new File(exposedJavaClassesTxtFilePath)).split("\n");
			for (String className : exposedJavaClassesArr) {
				//remove surrounding whitespace from name
				className = className.trim();
				if (className.isEmpty()) {
					continue;
				}
				//skip comment lines
				if (className.startsWith("//") || className.startsWith("#")) {
					continue;
				}
				exposedJavaClasses.add(className);
			}
		}
		return exposedJavaClasses;
	}

	/**
	* It fetch names of all the interfaces implemented by any Java class.
	* @param cls, Java class.
	* @return list of interfaces names implemented by 'cls' class.
	*/
	public static ArrayList<String> getInterfaceList(Class cls) {
		ArrayList<String> interfaceList = new ArrayList<String>();

		// getInterfaces lists only interfaces declared directly by this class, not those inherited
		// from a superclass.
		Class[] interfaces = cls.getInterfaces();
		for (Class class1 : interfaces) {
			String interfaceName = class1.getName();
			// Only the simple name is kept, so the marker interface matches in any package. With
			// no dot, lastIndexOf gives -1 and the whole name is kept.
			interfaceName = interfaceName.substring(interfaceName.lastIndexOf(".") + 1, interfaceName.length());
			interfaceList.add(interfaceName);
		}
		return interfaceList;
	}

	/**
	 * Get all the classes of a packagename.
	 * It will then inspect each class and find all the methods available in each class.
	 * Further it check each class must have 'SahiMarkerInterface' as interface or
	 * the classname should be found in exposedJavaClasses.txt.
	 * If any one of above is true then it will form a list of classes names/methods and methods arguments
	 * Filter methods modifiers must be having 'public' modifiers.
	 * It creates HashMap<String, ArrayList<String>>
	 * where key denotes class path/method with line number and method signature.
	 * and ArrayList of String contains all the arguments e.g, arg0 (int).
	 * Any error while inspecting the classes stops the inspection and the entries found so far are returned.
	 * @param packageOrClassName, java package name or class name with package name.
	 * @param isAbsoluteClassPathRequired, if true then .class file path will be returned otherwise class name will be returned.
	 * @param scriptPath, script name path.
	 * @return HashMap<String, ArrayList<String>> of java methods arguments.
	 */
	public static HashMap<String, ArrayList<String>> getMethodNameAndArgumentsOfClasses(String packageOrClassName, boolean isAbsoluteClassPathRequired, String scriptPath) {
		// The path parsing below expects .class file paths, as returned when
		// isAbsoluteClassPathRequired is true.
		ArrayList<String> classPath = getClassesOfPackage(packageOrClassName, isAbsoluteClassPathRequired, scriptPath);
		ArrayList<String> exposedJavaClasses = getExposedJavaClasses(scriptPath);
		HashMap<String, ArrayList<String>> javaMethodNamesAndArguments = new HashMap<String, ArrayList<String>>();
		// An empty script path makes the loader cover the existing java directory of every script
		// root.
		DynamicClassLoader dcl = new DynamicClassLoader(getJavaDirsCompletePath(""));
		try {
			for (int i = 0; i < classPath.size(); i++) {
				String clazz = classPath.get(i);
				// A new pool per class; true adds the system class path so referenced JDK types
				// resolve.
				ClassPool pool = new ClassPool(true);
				CtClass ctClass = null;

				if (clazz.contains(".jar")) {
					// A jar path arrives as "lib.jar!/entry", so prefixing "jar:file:" gives a jar
					// URL for that single entry.
					URL url = new URL("jar:file:" + clazz);
					InputStream is = url.openStream();
					try {
						ctClass = pool.makeClass(is);
					} finally {
						is.close();
					}
				} else {
					InputStream fis = new FileInputStream(clazz);
					try {
						ctClass = pool.makeClass(fis);
					} finally {
						fis.close();
					}
				}
				// The prefix is stripped by fixed offsets. For a jar entry, +6 skips ".jar!/",
				// e.g. "/x/lib.jar!/com/test/A.class" gives "com/test/A". Otherwise +8 skips
				// "classes/" after the first "classes" in the path, e.g.
				// "/p/java/classes/com/test/A.class" gives "com/test/A".
				clazz = clazz.contains(".jar") ? clazz.substring(clazz.indexOf(".jar") + 6, clazz.indexOf(".class")) :
						clazz.substring(clazz.indexOf("classes") + 8, clazz.indexOf(".class"));

				//class might be having ‘File separator’ in name
				//replace to get original class name
				clazz = clazz.replace("\\", ".").replace("/", ".");
				Class cls = dcl.loadClass(clazz);

				//get interface list to check sahi marker interface
				ArrayList<String> interfaceList = getInterfaceList(cls);

				//check class for sahi marker interface or its class name to be available exposedJavaClasses.txt
				if (interfaceList.contains("SahiMarkerInterface") || exposedJavaClasses.contains(cls.getName())) {
					// The key prefix is the original file or jar-entry path, not the dotted class
					// name.
					setJavaMethodNamesAndArguments(cls, javaMethodNamesAndArguments, classPath.get(i), ctClass);
				}
			}
		} catch (Exception ex) {
		}
		return javaMethodNamesAndArguments;
	}

	/**
	* It takes 'packagename' to serve as return all the classes of 'packagename'.
	* For instance, packagename is 'com.test' and isAbsoluteClassPathRequired value is false then,
	* it will return all the classes list of 'com.test' package.
	* isAbsoluteClassPathRequired is true then absolute class path(.class extension path) will be returned.
	* @param path, java package name or class name with package name.
	* @param isAbsoluteClassPathRequired, if true class absolute path(.class) be returned.
	* @param scriptPath, script name path.
	* @return list classes of package.
	**/
	public static ArrayList<String> getClassesOfPackage(String path, boolean isAbsoluteClassPathRequired, String scriptPath) {
		ArrayList<String> classNames = new ArrayList<String>();
		// Dots become slashes except the one before the extension: "com.test.A.class" gives
		// "com/test/A.class", and "com.test" gives "com/test".
		if (!path.endsWith(".class")) {
			path = path.replace(".", "/");
		} else {
			path = path.substring(0, path.lastIndexOf(".")).replace(".", "/") + path.substring(path.lastIndexOf("."), path.length());
		}
		// make classname/classpath independent of OS
		path = Utils.makePathOSIndependent(path).trim();
		ArrayList<String> javaDirsCompletePath = getJavaDirsCompletePath(scriptPath.trim());
		for (int i = 0; i < javaDirsCompletePath.size(); i++) {
			File currentDir = new File(Utils.makePathOSIndependent(javaDirsCompletePath.get(i)));
			getClassesFromDirectory(currentDir, classNames, path, isAbsoluteClassPathRequired);
		}
		return classNames;
	}

	/**
	* It fetches all the java path where java files are available as per the scriptname.
	* When scriptname like (TestSuite.sah or filename.s.csv) then it will complete all the paths with java directory name
	* else it returns original scriptpath in list
	* Finally it return list of all available java paths.
	* @param scriptPath, script name path
	* @return list java paths where java files are located.
	*/
	public static ArrayList<String> getJavaDirsCompletePath(String scriptPath) {
		ArrayList<String> javaDirsCompletePath = new ArrayList<String>();

		// Any other non-empty path is used as a java directory itself. An empty path selects the
		// java directory of every script root.
		if (!scriptPath.endsWith(".s.csv") && !scriptPath.equals("") && !scriptPath.endsWith(".sah")) {
			javaDirsCompletePath.add(scriptPath);
		} else {
			for (int i = 0; i < scriptRoots.length; i++) {
				// Roots and script path are compared in lower case. The directory added below
				// keeps the root's original case.
				String scriptRootPath = Utils.makePathOSIndependent(scriptRoots[i].trim().toLowerCase());
				String scriptPathInLowerCase = Utils.makePathOSIndependent(scriptPath.toLowerCase());
				//check whether script name is available in scriptRoot directories
				boolean isScriptAvailableInRootDir = scriptPathInLowerCase.startsWith(scriptRootPath);
				if (isScriptAvailableInRootDir || scriptPath.equals("")) {
					// javaDirName is appended without a separator, so the root or the name must
					// supply it. Only directories that exist are returned.
					String path = scriptRoots[i] + javaDirName;
					if (new File(path).exists()) {
						javaDirsCompletePath.add(scriptRoots[i] + javaDirName);
					}
				}
			}
		}
		return javaDirsCompletePath;
	}

	/**
	* It fetches all the java paths when java files located.
	* When arg 'isAbsoluteClassPathRequired' is true then absolute class path(.class extension path) will be added else only class name be added.
	* package name will be provided into arg 'packageName'.
	* @param dir, directory name where java files located.
	* @param classNames, list of class names where full name and its path will be added
	* @param packageName, it contains java classname with package name
	* @param isAbsoluteClassPathRequired, if true .class file path will be added instead of class name
	*/
	public static void getClassesFromDirectory(File dir, ArrayList<String> classNames, String packageName, boolean isAbsoluteClassPathRequired) {
		try {
			File[] files = dir.listFiles();
			//Skipping paths that cannot be listed
			if (files == null) {
				return;
			}

			for (File file : files) {
				if (file.isDirectory()) {
					getClassesFromDirectory(file, classNames, packageName, isAbsoluteClassPathRequired);
				} else {
					//if it is jar file then get its class path
					String filePath = file.getCanonicalPath();
					if (filePath.endsWith(".jar")) {
						getClassesFromJarFile(filePath, packageName, classNames, isAbsoluteClassPathRequired);
					} else {
						//replace filepath '\' file separator to '/'
						String fileName = Utils.makePathOSIndependent(filePath);
						// Unless a single .class file is asked for, the file's parent directory is
						// compared. So "com/test" matches "classes/com/test/A.class" but not
						// "classes/com/test/sub/B.class". The match is by suffix, and an empty
						// package matches every .class file.
						fileName = packageName.endsWith(".class") ? fileName : fileName.substring(0, fileName.lastIndexOf("/"));
						//checking classfile path matches with packageName ended
						if ((fileName.endsWith(packageName) || packageName.equals("")) && filePath.endsWith(".class")) {
							int index = filePath.indexOf("classes");
							String name = Utils.makePathOSIndependent(filePath).substring(index);
							// Keeps the part between the "/" after the first "classes" and the
							// extension, e.g. ".../classes/com/test/A.class" gives "com/test/A".
							name = name.substring(name.indexOf("/") + 1, name.lastIndexOf("."));
							if (!isAbsoluteClassPathRequired) {
								classNames.add(name.replace("/", "."));
							} else {
								classNames.add(Utils.makePathOSIndependent(filePath));
							}
						}
					}
				}
			}
		} catch (IOException ex) {
			logger.warning(Utils.getStackTraceString(ex));
		}
	}

	/**
	* It fetches all the java classes from a jar file.
	* When arg isAbsoluteClassPathRequired is true then absolute class path(.class extension path) will be added else only class name will be added.
	* package name will be provided into arg packageName.
	* @param path, jar file path.
	* @param packageName, java class name with package name.
	* @param className, it contains java classNames with/without complete class path depends on arg isAbsoluteClassPathRequired
	* @param isAbsoluteClassPathRequired, if true .class file path will be returned other than class name
	*
	* @throws IOException, if any I/O error occurs during execution
	*/
	public static void getClassesFromJarFile(String path, String packageName, ArrayList<String> className, boolean isAbsoluteClassPathRequired) throws IOException {
		ZipInputStream zip = new ZipInputStream(new FileInputStream(path));
		ZipEntry entry = zip.getNextEntry();
		while (entry != null) {
			if (entry.isDirectory() || !entry.getName().endsWith(".class")) {
				entry = zip.getNextEntry();
				continue;
			}
			String name = entry.getName();
			name = Utils.makePathOSIndependent(path + "/" + entry.getName());
			packageName = Utils.makePathOSIndependent(packageName);
			// Same parent-directory rule as for plain files: only entries directly inside the
			// package folder match, unless a .class name is given.
			name = packageName.endsWith(".class") ? name : name.substring(0, name.lastIndexOf("/"));
			//checking classfile path matches with packageName ended
			if (name.endsWith(packageName) || packageName.equals("")) {
				if (!isAbsoluteClassPathRequired) {
					name = Utils.makePathOSIndependent(path + "/" + entry.getName());
					// +5 skips ".jar/", so "/x/lib.jar/com/test/A.class" becomes "com.test.A".
					className.add(name.substring(name.indexOf(".jar") + 5, name.indexOf(".class")).replace("/", ".").replace("\\", "."));
				} else {
					// With the backslash made OS independent this reads like
					// "/x/lib.jar!/com/test/A.class", the form that
					// getMethodNameAndArgumentsOfClasses opens as a jar: URL and cuts at ".jar!/".
					className.add(Utils.makePathOSIndependent(path + "!\\" + entry.getName()));
				}
			}
			entry = zip.getNextEntry();
		}
		zip.close();
	}

	/**
	 * This function fetch the public methods of a class and their argument lists.
	 * Each entry of javaMethodNamesAndArguments has a key of the form
	 * className.methodName[methodLineNumber=method signature], for instance
	 * com.test.Addition.add[17=public int com.test.Addition.add(int,int)] :
	  * arg0 (int)
	  * arg1 (int)
	 * @param cls, dynamically loaded class
	 * @param javaMethodNamesAndArguments, store methods and its arguments list
	 * @param className, class name or class file path used as key prefix
	 * @param ctClass, javassist class used to find method line numbers
	 */
	public static void setJavaMethodNamesAndArguments(Class cls,
			HashMap<String, ArrayList<String>> javaMethodNamesAndArguments, String className, CtClass ctClass) {
		// Declared methods only, so inherited public methods are not listed.
		Method[] method = cls.getDeclaredMethods();
		for (int k = 0; k < method.length; k++) {
			Method m = method[k];

			//Check if a method has public type
			if (!Modifier.isPublic(m.getModifiers())) {
				continue;
			}

			//Get methodName with its className.
			String methodName = className + "." + m.getName();
			ArrayList<String> methodArguments = new ArrayList<String>();
			Class<?>[] arguments = m.getParameterTypes();

			//Get method arguments and their classTypes
			for (int i = 0; i < arguments.length; i++) {
				// The simple name shows arrays as e.g. "String[]", giving "arg0 (String[])".
				String param = "arg" + i + " (" + arguments[i].getSimpleName() + ")";
				methodArguments.add(param);
			}

			//find method line number
			int methodLineNumber = 0;
			try {
				// The lookup is by name only, so each overload gets the line number of whichever
				// same-named method javassist returns.
				CtMethod javassistMethod = ctClass.getDeclaredMethod(m.getName());
				methodLineNumber = javassistMethod.getMethodInfo().getLineNumber(0);
			} catch (NotFoundException ex) {
				//When getDeclaredMethod is not able to find javassistMethod
				//then catch block will execute and methodLineNumber will keep its default value.
			}

			//Add new entry in HashMap having:
			//Key as "methodname[methodLineNumber=methodModifier returnType className.methodName(methodArgmentList)]"
			//Value as list of arguments.
			javaMethodNamesAndArguments.put(methodName + "[" + methodLineNumber + "=" + m.toString() + "]", methodArguments);
		}
	}

	/**
	* It takes javafunction name for method execution and converts to special format.
	* For an instance 'com.sahi.examples.Addition.add' is converted as '$addition.add'
	* @param functionName, java class name with package name.
	* @return modified Function name.
	*/
	public static String getModifiedJavaFunctionName(String functionName) {
		//Example: com.sahi.examples.Addition.add is converted as $addition.add
		//remove method name from functionName
		String className = functionName.substring(0, functionName.lastIndexOf("."));
		//get classname from 'com.sahi.examples.Addition'
		className = className.substring(className.lastIndexOf(".") + 1);
		//get $ before class name and its lowercase. example: $addition
		className = "$" + Character.toLowerCase(className.charAt(0)) + className.substring(1);
		//fetch method name
		String methodName = functionName.substring(functionName.lastIndexOf(".") + 1);
		//modifying functionName to $addition.add
		functionName = className + "." + methodName;
		return functionName;
	}

	/**
	 * It modifies function arguments to variable format, for instance
	 * "arg0 (int),arg1 (int)," is converted as "$arg0_int, $arg1_int".
	 * Everything after the last comma is ignored.
	 * @param args, comma separated method arguments.
	 * @return modified Method Arguments.
	 */
	public static String getModifiedJavaFunctionArgs(String args) {
		String modifiedArgs = "";

		if (args != null && args.length() > 0) {
			// Non-empty args must contain a comma. The list format ends with one, and text after
			// the last comma is dropped.
			String[] argsArr = args.substring(0, args.lastIndexOf(",")).split(",");
			for (int i = 0; i < argsArr.length; i++) {
				//add $ before each arguments its to convert to variable
				//example of argument: "arg0 (int)"
				String argument = "$" + argsArr[i].replace(" ", "").replace("(", "_");
				//remove extra words after first ")"
				argument = argument.substring(0, argument.indexOf(")"));
				modifiedArgs += argument;
				// ", " goes only between arguments, never after the last.
				modifiedArgs += (i < argsArr.length - 1) ? ", " : "";
			}
		}
		return modifiedArgs;
	}
}
