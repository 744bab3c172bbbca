package net.sf.torlevia.command;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.logging.Logger;

import net.sf.torlevia.request.HttpRequest;
import net.sf.torlevia.response.HttpResponse;
import net.sf.torlevia.response.NoCacheHttpResponse;
import net.sf.torlevia.response.SimpleHttpResponse;
import net.sf.torlevia.util.Utils;

/**
 * Runs the command of a /_s_/dyn/ URL. "Class_method" names a class of net.sf.torlevia.command,
 * or of in.co.torlevia.command for /_s_/dyn/pro/ URLs; a fully qualified class name is used as it
 * is. Without "_method" the method is execute. The method takes the HttpRequest; it may be static
 * or not (then it runs on a new instance) and may return void, which gives an empty response. An
 * unknown command or a failing one gives an error response.
 */
public class CommandExecuter {
	private static final Logger logger = Logger.getLogger(CommandExecuter.class.getName());
	private String className;
	private String commandClass;
	private String commandMethod;
	private HttpRequest request;

	public CommandExecuter(String command, HttpRequest request, boolean isPro) {
		int ix = command.indexOf('_', command.lastIndexOf('.') + 1);
		String cls = ix == -1 ? command : command.substring(0, ix);
		commandMethod = ix == -1 ? "execute" : command.substring(ix + 1);
		commandClass = cls.substring(cls.lastIndexOf('.') + 1);
		className = cls.indexOf('.') != -1 ? cls : (isPro ? "in.co.torlevia.command." : "net.sf.torlevia.command.") + cls;
		this.request = request;
	}

	/** The simple name of the class, as the activity commands and the remote access settings name it. */
	public String getCommandClass() {
		return commandClass;
	}

	public String getCommandMethod() {
		return commandMethod;
	}

	public HttpResponse execute() {
		String command = commandClass + "_" + commandMethod;
		try {
			Method method = Class.forName(className).getMethod(commandMethod, HttpRequest.class);
			Object target = Modifier.isStatic(method.getModifiers()) ? null : method.getDeclaringClass().getDeclaredConstructor().newInstance();
			Object result = method.invoke(target, request);
			return result == null ? new SimpleHttpResponse("") : (HttpResponse) result;
		} catch (ClassNotFoundException | NoSuchMethodException e) {
			logger.warning("Unknown command " + className + "_" + commandMethod);
			return errorResponse(404, "Unknown command: " + command);
		} catch (InvocationTargetException e) {
			logger.warning(Utils.getStackTraceString(e.getCause()));
			return errorResponse(500, "Command " + command + " failed: " + e.getCause());
		} catch (ReflectiveOperationException | LinkageError e) {
			logger.warning(Utils.getStackTraceString(e));
			return errorResponse(500, "Command " + command + " could not be run: " + e);
		}
	}

	private static HttpResponse errorResponse(int status, String message) {
		HttpResponse response = new NoCacheHttpResponse(message, "text/plain");
		response.setStatus(status);
		return response;
	}
}
