/*
 * Runs a local HTTP proxy server and the helper processes around it. The constructor probes
 * whether something already answers on the configured port, and opens the report and metadata
 * stores only when nothing does. start records the instance in a static list, then runs the accept
 * loop either on the calling thread or through a launcher thread. runServer finishes setup, binds,
 * starts background threads, and hands each accepted socket to a ProxyProcessor on a cached pool
 * until stop closes the socket. The stop paths notify shutdown observers, kill the flowcharts
 * process, release the license and shut down the report store.
 */
package net.sf.torlevia;

import in.co.torlevia.command.VersionUpdater;
import in.co.torlevia.datastore.MetaDataDB;
import in.co.torlevia.datastore.ReportDB;
import in.co.torlevia.distributed.PerformanceMonitor;
import in.co.torlevia.git.SahiGit;
import in.co.torlevia.license.LicenseCheckerNew;
import in.co.torlevia.metadata.FlowchartsMetadata;
import in.co.torlevia.ssl.CertificateImporter;
import in.co.torlevia.util.PreventStandby;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

import net.sf.torlevia.config.Configuration;
import net.sf.torlevia.test.ProcessHelper;
import net.sf.torlevia.util.BrowserTypesLoader;
import net.sf.torlevia.util.Diagnostics;
import net.sf.torlevia.util.FlowchartsGitUtils;
import net.sf.torlevia.util.ProxySwitcher;
import net.sf.torlevia.util.Scheduler2;
import net.sf.torlevia.util.SchedulerAutoShutdown;
import net.sf.torlevia.util.TimerList;
import net.sf.torlevia.util.Utils;

public class Proxy {
	static final Logger logger = Logger.getLogger(Proxy.class.getName());
	
	/**
	 * Every Proxy that has been started, shared across instances; the stop paths, stopProxy and
	 * hasRunningIntance all read it to decide whether this is the last one.
	 */
	private static List instances = new ArrayList();
	/**
	 * Generated once when the class loads and returned unchanged by getId for the whole process.
	 */
	private static String sessionId = Utils.generateId();
	private int port = 9999;
	private ServerSocket serverSocket;
	private ExecutorService executor;
	/**
	 * Set by stop so that the accept loop in runServer ends instead of accepting again.
	 */
	private boolean stopRequested;
	private static boolean runningFromProxy = false;
	
	
	private boolean playbackOnly;
	/**
	 * Decided once in the constructor and never re-probed; reportPortInUse acts only on this
	 * cached value.
	 */
	private boolean portFree;
	/**
	 * Static, so observers registered once are notified by every instance's stop and by the
	 * shutdown hook.
	 */
	private static List shutdownObservers = new ArrayList();
	
	private ProcessHelper sahiWinProcess = null;
	private ProcessHelper sapProcess = null;

	private ProcessHelper tfcProcess = null;
	
	/**
	 * Assigned only when a constructor found the port free; stop later sends SHUTDOWN through it.
	 */
	private static ReportDB reportDB;
	
	public static boolean isRunningFromProxy(){
		return runningFromProxy;
	}
	

	public Proxy(int port) {
		this.port = port;
		// The probe targets Configuration.getPort(), not the port argument, so the busy check
		// concerns the configured port even when another port is passed.
		String proxyPingUrl = "http://localhost:" + Configuration.getPort() + "/_s_/spr/probe.htm";
		byte[] str = Utils.readURL(proxyPingUrl, false);
        // A null reply is read as nothing listening, i.e. the port is free.
        portFree = str == null;
        playbackOnly = Configuration.isSahiPlaybackOnlyEnabled();
        // The stores are opened only when no other server answers; the metadata store is also
        // skipped in playback-only mode.
        if(portFree){
        	reportDB = ReportDB.getInstance();
        	if(!playbackOnly){
        		MetaDataDB.getInstance();
        	}
        }
        
	}

	public Proxy() {
		this(Configuration.getPort());
	}

	public static String getId() {
		return sessionId;
	}

	public static final void main(String[] args) {
		// When any argument is given, the first two are passed to Configuration.init, so a caller
		// must supply at least two.
		if (args.length > 0) {
			Configuration.init(args[0], args[1]);
		} else {
			Configuration.init();
		}
		// Set before the Proxy is built, so isRunningFromProxy reports true only in a process
		// started through main.
		runningFromProxy = true;
		Proxy proxy = new Proxy(Configuration.getPort());
		try {
			// On JVM exit the hook runs ShutDownCallBack; if registration fails, the error is only
			// logged and startup continues.
			Thread shutDownThread = new Thread(new ShutDownCallBack());
			Runtime.getRuntime().addShutdownHook(shutDownThread);
			logger.info("Added shutdown hook.");
		}catch(Exception ex){
			logger.warning(Utils.getStackTraceString(ex));
            
		}
		
		LicenseCheckerNew.verifyProductTypes();
		Configuration.fixMajorUpdateFromV9ToV10AndAbove();
		// verify Sahi's root SSL certificate, importing it if missing
		if (Configuration.isSSLConfigAlertOn()) {
			logger.info("Verifying if Sahi's root certificate for SSL is installed in the system.");
			// Common-domain SSL is enabled if the root certificate is already present or importing
			// it succeeds; the import is told whether there is a display.
			final CertificateImporter importer = new CertificateImporter();
			if (importer.verifyCert() || importer.importCert(GraphicsEnvironment.isHeadless()))
				Configuration.setIsCommonDomainSSLEnabled(true);
		}
		new VersionUpdater().checkAndSyncAddons();
		// Runs the server on the main thread, so main returns only after the accept loop ends.
		proxy.start(false);
	}

	/**
	 * With no started instance, the JVM exits with status 0; otherwise every instance is stopped
	 * and the process keeps running.
	 */
	public static final void stopCurrentIntance() {		
		if (!instances.isEmpty()){
			stopCurrentIntanceWithOutExit();	
		} else {
			System.exit(0);
		}
		
	}
	
	/**
	 * stop(false) leaves the list untouched while it is being iterated, and the list is cleared in
	 * one step afterwards.
	 */
	public synchronized static void stopCurrentIntanceWithOutExit() {		
		if (!instances.isEmpty()) {
			Iterator iterator = instances.iterator();
			while (iterator.hasNext()) {
				Proxy proxy = (Proxy) iterator.next();
				proxy.stop(false);
			}
			instances.clear();
		}		
	}


	public final void stop() {
		stop(true);
	}

	/**
	 * isRemove says whether to drop this instance from the static list. Observers run first,
	 * before the flowcharts process and the socket are torn down.
	 */
	public final void stop(boolean isRemove) {
		callShutdownObservers();
		if(!Configuration.isSahiPlaybackOnlyEnabled()){
			stopTFCServer();
		}
		if (serverSocket != null) {
			try {
				stopRequested = true;
				// Closing the socket makes the blocked accept throw; the loop then sees
				// stopRequested and exits.
				executor.shutdownNow();
				serverSocket.close();
				// The license is released only when this list has exactly one entry; with two
				// started instances, stopping one keeps it.
				if(instances.size()==1){
					LicenseCheckerNew.releaseLicense();
				}else{
					logger.info("Since other Proxy are running License is not released");
				}
				if (isRemove)
					instances.remove(this);
			} catch (IOException e) {
				logger.warning(Utils.getStackTraceString(e));
				
		
			}
			
		}
		// With report pooling off, SHUTDOWN is sent when this is the last instance. For example, a
		// list of [this] becomes empty after removal and triggers it, while [other, this] leaves
		// [other] behind and does not.
		if(!Configuration.isReportsDBPoolingEnabled() && (!isRemove || instances.isEmpty() || (instances.size() == 1 && instances.contains(this)))){
			reportDB.executeSQL("SHUTDOWN");
		}
		// Timers are cleared on every stop, whatever the instance count.
		TimerList.clearAll();
	}

	/**
	 * Stop all proxy.
	 */
	public static void stopAllProxy(){
		// In exit mode the license is released only if some product type is enabled, and the JVM
		// exits either way; otherwise all instances are stopped in-process.
		if(Configuration.isSahiCloseBySystemExitEnabled()){
			List productTypes = Configuration.getEnabledProductTypes();
			if(!productTypes.isEmpty()){
				LicenseCheckerNew.releaseLicense();
			}else{
				System.out.println("Please enable at least one Sahi Capability to continue working with Sahi.");
			}
			System.exit(0);
		}else{
			stopCurrentIntanceWithOutExit();	
			throw new RuntimeException();
		}
	}

	/*
	 * Stop Single proxy
	 */
	
	public void stopProxy(){
		// When this is the only instance, the full shutdown path runs; otherwise only this
		// instance is stopped and removed.
		if (instances.size() == 1){
			stopAllProxy();
		}else{
			stop(true);
		}
		
	}

	public void start(boolean background) {
		start(background, false);
	}

	public void start(boolean background, boolean isExitOnExecption) {
		// The instance is listed before binding, so the stop paths reach it even if startup fails.
		instances.add(this);
		if (!background) {
			try {
				runServer(isExitOnExecption);
			} catch (IOException e) {
				logger.warning(Utils.getStackTraceString(e));
				if(isExitOnExecption){
					throw new RuntimeException();
				}
			}
		} else {
			try {
				// In background mode, exceptions thrown by runServer occur on the launcher thread
				// and never reach this catch.
				ProxyLauncher runnable = new ProxyLauncher(this, isExitOnExecption);
				Thread launcherThread = new Thread(runnable);
				launcherThread.start();
			} catch (Exception e) {
				logger.warning(Utils.getStackTraceString(e));
				
			}
		}
	}

	public boolean isRunning() {
		if (serverSocket != null) {
			// True from the moment the socket object is created, which is just before bind, until
			// it is closed.
			return !serverSocket.isClosed();
		}
		return false;
	}

	/**
	 * Holds this instance's lock for the whole accept loop. The order matters: configuration,
	 * proxy backup and license checks come first, and a busy port is reported before any socket
	 * exists.
	 */
	synchronized final void runServer(boolean isExitOnExecption) throws IOException {
		try {
			Configuration.recreateProxyProperties();
			ProxySwitcher.backUpOriginalProxySettings();
			LicenseCheckerNew.verifyProductTypes();
			// If the constructor found the port busy, this either throws or exits the process, so
			// binding is never attempted.
			reportPortInUse(isExitOnExecption);
			PreventStandby.getInstance().initiate();
			PerformanceMonitor.getInstance().init();
			SahiGit.initiate();
			serverSocket = new ServerSocket();
			executor = Executors.newCachedThreadPool();
			// Address reuse must be set before bind to take effect, letting a restart rebind the
			// port; the accept backlog is 300.
			serverSocket.setReuseAddress(true);
			serverSocket.bind(new InetSocketAddress(port), 300);
			System.out.println(">>>> " + ((Configuration.isTFCModeEnabled()) ? "TFC Engine" : "Sahi Pro") + " " + (playbackOnly ? "Runner " : "") + "v" + Configuration.getVersion() + " started. Listening on port: "
					+ port);
			System.out.println(">>>> Configure your browser to use this server and port as its proxy");
			if (!playbackOnly) {
				System.out.println(">>>> Browse any page and CTRL-ALT-DblClick on the page to bring up the Sahi Controller");
			}
			logger.fine(">>>> " + ((Configuration.isTFCModeEnabled()) ? "TFC Engine" : "Sahi Pro") + " " + (playbackOnly ? "Runner " : "") + "v" + Configuration.getVersion() + " started. Listening on port: "
					+ port);
			logger.fine(">>>> Configure your browser to use this server and port as its proxy");
			if (!playbackOnly) {
				logger.fine(">>>> Browse any page and CTRL-ALT-DblClick on the page to bring up the Sahi Controller");
			}
			BrowserTypesLoader.getAvailableBrowserTypes();
			Scheduler2 scheduler = Scheduler2.getScheduler(); 
			scheduler.scheduleAll();
			SchedulerAutoShutdown schedulerAutoShutdown = SchedulerAutoShutdown.getScheduler();
			schedulerAutoShutdown.scheduleAutoShutdown();
			
			Utils.setAccesssibleAndNotAccesssibleFilesPath(Configuration.getFileAccessibleDirList(), Configuration.getNotAccessibleDirFile());
			Utils.setUrlConnectionConnectTimeout(Configuration.getUrlConnectionConnectTimeoutInMillis());
			Utils.setUrlConnectionReadTimeout(Configuration.getUrlConnectionReadTimeoutInMillis());
			Utils.setUrlConnectionFollowRedirectsInternal(Configuration.autoFollowRedirectsInternal());
			FlowchartsGitUtils.setUserDataPath(Configuration.getUserDataDir());
			// The public-IP lookup runs on its own named thread, so it does not delay the accept
			// loop.
			Thread thread=new Thread(new PublicIpRetriever(this));
			thread.setName("SetPublicIP");
			thread.start();
			
			if(Configuration.isTFCModeEnabled()) {
				StringBuilder message = new StringBuilder();
				String lineSeparator = System.getProperty("line.separator");
				message.append(lineSeparator);
				message.append(Utils.getSeparatorLine());
				message.append(lineSeparator);
				message.append("TFC Engine Started !!!");
				message.append(lineSeparator);
				message.append("NOTE: To release the license successfully, please close the command prompt using CTRL+C");
				message.append(lineSeparator);
				message.append(Utils.getSeparatorLine());
				logger.info(message.toString());
			}
			Diagnostics diagnostics = new Diagnostics();
			new Thread(diagnostics).start();
			
			if(!Configuration.isSahiPlaybackOnlyEnabled()){
				new Thread(() -> {FlowchartsMetadata.truncateLongArtifactNamesForFlowcharts(false);}).start();
			}
			
			// Each helper is started on its own thread; startTFCServer alone can poll for up to 30
			// seconds, which would otherwise hold up accepting.
			if(Configuration.isDesktopAutomationEnabled() && Configuration.isSahiWindowsStart())
				new Thread(new WinExeStarter(this)).start();
			if(Configuration.isSAPAutomationEnabled() && Configuration.isSahiSAPStart())
				new Thread(new SapAutomationStarter(this)).start();
			if(Configuration.isTFCWarPresent() && Configuration.isSahiTFCStart())
				new Thread(new TfcServerStarter(this)).start();

			
			
			// A failure on a single accept is only logged and the loop continues; it ends on stop
			// or once the socket is closed.
			while (!stopRequested && !serverSocket.isClosed()) {
				try {
					Socket socket = serverSocket.accept();
					executor.execute(new ProxyProcessor(socket, executor));
				} catch (Exception e) {
					logger.info(e.getMessage());	
				}
			}
		} catch (Exception e) {
			// A setup failure is logged, and rethrown as an unchecked exception only when
			// isExitOnExecption is true; the finally block closes the socket in both cases.
			logger.warning(Utils.getStackTraceString(e));
			if(isExitOnExecption){
				throw new RuntimeException();
			}
			
		} finally {
			if (serverSocket != null) {
				serverSocket.close();
			}
		}
	}


	public void verifyProxyPortAvailibility(){
		reportPortInUse(false);
	}
	
	/**
	 * Returns at once when the port was free. Otherwise it prints the error, then either throws
	 * (isExitOnExecption) or shows a dialog when there is a display, releases the license and
	 * exits with status 0.
	 */
	private void reportPortInUse(boolean isExitOnExecption) {
		if (portFree)
			return;
		String errorString = "ERROR: Port " + Configuration.getPort() + " is already being used";
		String messageToPrint = "---\n" + errorString + "\n---";
		System.out.println(messageToPrint);
		logger.fine(messageToPrint);
		if(isExitOnExecption){
			throw new RuntimeException();
		}
		if (!GraphicsEnvironment.isHeadless())
			JOptionPane.showConfirmDialog(null, errorString, "Sahi Proxy Error", JOptionPane.DEFAULT_OPTION, JOptionPane.ERROR_MESSAGE);
		LicenseCheckerNew.releaseLicense();
		System.exit(0);
	}

	public static void setLicenseServerProperties(String licenseServerHost, String licenseServerPort) {
		Configuration.setLicenseServerEnabled(true);
		Configuration.setLicenseServerHost(licenseServerHost);
		Configuration.setLicenseServerPort(licenseServerPort);
	}

	public static void registerShutdownObserver(ShutdownObserver shutdownObserver) {
		// contains compares with equals, so registering the same observer twice keeps a single
		// entry.
		if (!shutdownObservers.contains(shutdownObserver))
			shutdownObservers.add(shutdownObserver);
	}

	/**
	 * Reached from both stop and the shutdown hook, so an observer can be called more than once in
	 * a single run.
	 */
	static void callShutdownObservers() {
		Iterator iterator = shutdownObservers.iterator();
		while (iterator.hasNext()) {
			ShutdownObserver shutdownObserver = (ShutdownObserver) iterator.next();
			shutdownObserver.shutdown();
		}
	}
	
	
	
	/**
	 * Runs the same work as the JVM hook, but on a new thread started right away.
	 */
	public void shutDownCallBack(){
		new Thread(new ShutDownCallBack()).start();
	}
	
	
		
	/**
	 * Starts the Sahi windows agent.
	 */
	
	public void startSahiWinExe(){
		// A null configured name falls back to the default executable. Output is redirected to a
		// log file through cmd, so the launch needs Windows.
		String winExe = Configuration.winExe();
		String exePath = null;
		if(winExe == null)
			exePath = Configuration.getAbsolutePath("windows/bin/SahiWin.exe");
		else
			exePath = Configuration.getAbsolutePath("windows/bin/" + winExe);
		String cmdline = "cmd /C " + exePath + " -port=" + Configuration.getPort() + " > " + Configuration.getAbsolutePath("windows/windows_log.txt");
		try{
			// A missing executable is only printed and the method returns, leaving sahiWinProcess
			// as it was.
			if (!new File(exePath).exists()) {
				System.out.println(exePath + " does not exists");
				return;
			}
			sahiWinProcess = new ProcessHelper(cmdline, "SahiWin.exe");
			sahiWinProcess.execute();
			System.out.println(">>>> Sahi windows agent started!");
		}catch(Exception ex){
			logger.warning(Utils.getStackTraceString(ex));
		}
	}
	
	public void stopSahiWinExe(){
		if(sahiWinProcess != null && sahiWinProcess.isProcessAlive()){
			sahiWinProcess.kill();
			System.out.println(">>>> Sahi windows agent stopped!");
		}
	}
	
	/**
	 * Returns "" on success, or else a message. A missing DLL is generated from the logon
	 * executable's directory, and only if the path ends in one of the two accepted names and
	 * exists. The second DLL is generated only if the first step produced no error.
	 */
	public String startSahiSAPExe(){
		String result = "";
		String SAPAutomationDll = Configuration.getAbsolutePath("sap/bin/SAPAutomation.dll");
		String SAPConnectorDll = Configuration.getAbsolutePath("sap/bin/SAPConnector.dll");
		boolean ok1 = new File(SAPAutomationDll).exists();
		boolean ok2 = new File(SAPConnectorDll).exists();
		if(!ok1 || !ok2){			
			String sapLogonPath = Configuration.getSAPLogonPath();
			File sapLogonFile = sapLogonPath != null ? new File(sapLogonPath) : null;
			// The null check on sapLogonPath short-circuits first, so sapLogonFile is non-null by
			// the time exists() is called.
			if(sapLogonPath != null && !sapLogonPath.isEmpty() && (sapLogonPath.endsWith("saplogon.exe") || sapLogonPath.endsWith("saplgpad.exe")) && sapLogonFile.exists()){
			String sapBinDirectory = sapLogonFile.getParent();
			if(!ok1){
				result = generateTypeLibrary(sapBinDirectory, "sapfewse.ocx", SAPAutomationDll);
			}			
			if(result.isEmpty() && !ok2){
				result = generateTypeLibrary(sapBinDirectory, "SAPROTWR.DLL", SAPConnectorDll);
			}
			}else{
				result = "Kindly specify a valid SAP logon exe path in userdata property 'sahi.sap.saplogon.execpath'.";
			}
		}
		
		// Any error message stops the method before the agent process is launched.
		if(!result.isEmpty()){
			return result;
		}
		
		String sapExe = Configuration.getSAPExe();
		String exePath = Configuration.getAbsolutePath("sap/bin/" + sapExe);
		String cmdLine = "cmd /C " + exePath + " -port=" + Configuration.getPort() + " > " + Configuration.getAbsolutePath("sap/SAP_log.txt");
		try {
			if (!new File(exePath).exists()) {
				return "File '" + exePath + "' is missing. Your antivirus software may have quarantined this file.";
			}
			sapProcess = new ProcessHelper(cmdLine, sapExe);
			sapProcess.execute();
			System.out.println(">>>> Sahi SAP agent started!");
		} catch (Exception ex) {
			logger.warning(Utils.getStackTraceString(ex));
			result = "Error while enabling SAP automation. Kindly refer the Sahi console for error.";
		}
		return result;
	}
	
	/**
	 * Runs the type-library importer on the given library. The x64 tool and /machine:X64 are used
	 * when the configured exe name contains "x64". Success is judged by the output DLL existing
	 * afterwards, not by the tool's output; returns "" on success.
	 */
	private static String generateTypeLibrary(String sapBinDirectory, String sapLib, String sapDll){
		String result = "";
		try {
			File sapLibFile = new File(sapBinDirectory, sapLib);
			if(!sapLibFile.exists()){
				return "SAP GUI scripting interface may not be installed. Kindly verify the pre-requisites for SAP Add-on.";
			}
			String sapLibPath = sapLibFile.getCanonicalPath();
			String sapExe = Configuration.getSAPExe();
			String output = "";
			String cmd[];
			if(sapExe.contains("x64")){
				 String sapExePath = Configuration.getAbsolutePath("sap/bin/tools/TlbImpX64.exe");
				 cmd = new String[] { "\""+ sapExePath +"\"", "\""+ sapLibPath +"\"", "/out:", "\"" + sapDll + "\"", "/machine:X64" };
				 output = Utils.executeCommand(cmd);
	
			}else{
				String sapExePath = Configuration.getAbsolutePath("sap/bin/tools/TlbImp.exe");
				cmd = new String[] { "\""+ sapExePath + "\"", "\"" + sapLibPath + "\"", "/out:", "\"" + sapDll + "\"" };
				output = Utils.executeCommand(cmd);
			}
			logger.fine(output);
			if(!new File(sapDll).exists()){
				result = "Error while generating SAP GUI scripting libraries. " + output;
			}
		} catch (Exception ex) {
			logger.warning(Utils.getStackTraceString(ex));
			result = "Error while generating SAP GUI scripting libraries. Kindly refer the Sahi console for error.";
		}
		return result;
	}
	
	public void stopSahiSAPExe(){
		if(sapProcess != null && sapProcess.isProcessAlive()){
			sapProcess.kill();
			System.out.println(">>>> Sahi SAP agent stopped!");
		}
	}
	
	/**
	 * Reads the flowcharts login probe over HTTPS or HTTP, each on its own configured port.
	 */
	private static byte[] readTfcProbe(boolean isSecure) {
		String urlStr = "";
		if(isSecure) {
			urlStr = "https://localhost:" + Configuration.getTFCHttpsPort() + "/flowcharts/login/probe"; 
			return Utils.readURL(urlStr, false);
		}else {
			urlStr = "http://localhost:" + Configuration.getTFCHttpPort() + "/flowcharts/login/probe";
			return Utils.readURL(urlStr, false);
		}
	}		
	
	/**
	 * As with the proxy probe, a null reply means nothing is listening.
	 */
	private boolean isTfcPortFree(boolean isSecure) {
		byte[] bytes = readTfcProbe(isSecure);
		return bytes == null;
	}
	
	public void verifyTFCPortAvailibility(){
		reportPortInUse(false);
	}
	
	public boolean startTFCServer(){
		String exePath = Utils.isWindows() ? "flowcharts/bin/flowcharts.bat" : "flowcharts/bin/flowcharts.sh";
		String cmd = Configuration.getAbsolutePath(exePath) + " " + Configuration.getPort() + " " + Configuration.getTFCHttpPort() + " " + Configuration.getTFCHttpsPort();
		try {
			System.out.println(">>>> Sahi Flowcharts Server starting!");
			String exeName;
			String errorString = "";
			// errorString collects the busy ports; for example, both busy on 8080 and 8443 gives
			// "8080 and 8443", which later selects "are".
			if (!isTfcPortFree(false)) {
				errorString += Configuration.getTFCHttpPort();
			}
			
			if(!isTfcPortFree(true)) {
				errorString += (!errorString.isEmpty()) ? (" and " + Configuration.getTFCHttpsPort()) : Configuration.getTFCHttpsPort();
			}
			
			boolean isPortFree = false;
			
			if(errorString.isEmpty()) {	//no port is being used.
				isPortFree = true;
				
			}else {
				// Finding "and" means both ports were busy, which picks the plural verb.
				errorString = "ERROR: Port " + errorString + " " + (errorString.indexOf("and") == -1 ? "is" : "are") + " already being used\nSahi Flowcharts Server connot be started.";
				String messageToPrint = "---\n" + errorString + "\n---";
				System.out.println(messageToPrint);
				logger.fine(messageToPrint);
				if (!GraphicsEnvironment.isHeadless())
					JOptionPane.showConfirmDialog(null, errorString, "TFC Server Error", JOptionPane.DEFAULT_OPTION, JOptionPane.ERROR_MESSAGE);
				
			}
			
			if(!isPortFree) {
				return false;
			}
			
			if(Utils.isWindows())
				exeName = "java.exe";
			else 
				exeName = "java";
			
			tfcProcess = new ProcessHelper(cmd, exeName);
			tfcProcess.execute();
			
			//check for the server startup
			long startTime = System.currentTimeMillis();
			boolean isTfcRunning = false;
			// Probes every 500 ms for up to 30 seconds, about 60 rounds. The server counts as
			// running only when both probes return exactly "TRUE"; on timeout the method returns
			// false while tfcProcess stays set, so stopTFCServer can still kill it.
			while(((System.currentTimeMillis() - startTime) < 30 * 1000)) {
				Utils.sleep(500);
				byte[] bHttpProbe = readTfcProbe(false);
				byte[] bHttpsProbe = readTfcProbe(true);
				isTfcRunning = (bHttpProbe != null && bHttpsProbe != null) ? ("TRUE".equals(Utils.getString(bHttpProbe)) && "TRUE".equals(Utils.getString(bHttpsProbe))) : false;
				if(isTfcRunning)
					break;
				
			}
			
			if(!isTfcRunning) {
				return false;
			}
			System.out.println(">>>> Sahi Flowcharts Server started!");
		} catch (Exception ex) {
			logger.warning(Utils.getStackTraceString(ex));
			return false;
		}
		return true;
	}
	
	public void stopTFCServer(){
		if(tfcProcess != null && tfcProcess.isProcessAlive()){
			tfcProcess.kill();
			System.out.println(">>>> Sahi Flowcharts Server stopped!");
		}
	}
	
	/**
	 * True if at least one listed instance still has an open server socket.
	 */
	public static boolean hasRunningIntance() {
		if (!instances.isEmpty()) {
			Iterator itr = instances.iterator();
			while (itr.hasNext()) {
				Proxy proxy = (Proxy) itr.next();
				if (proxy.isRunning())
					return true;
			}
		}
		return false;
	}
	
	public final boolean isLicenseVerified(){
		// Each call builds a new checker instead of reusing one.
		return new LicenseCheckerNew().isLicenseVerified();
	}	
	
}
