/*
 * Relays raw bytes between an accepted client socket and host:port, optionally over TLS. connect
 * opens the upstream socket, sends initialBytes, starts one pipe task per direction on a shared
 * pool and waits for both. The pipe that reaches end of stream closes both sockets, which unblocks
 * the other pipe's read so connect can return; the finally block closes them again in case setup
 * failed.
 */
package net.sf.torlevia;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.logging.Logger;

import javax.net.ssl.SSLSocketFactory;

import net.sf.torlevia.ssl.SSLHelper;
import net.sf.torlevia.util.Utils;

public class TransparentProxy {

    private static final Logger logger = Logger.getLogger("net.sf.torlevia.TransparentProxy");
    /**
     * Shared by every instance; a cached pool creates threads on demand, so each live connection
     * occupies two pooled threads while relaying.
     */
    private static ExecutorService pool = Executors.newCachedThreadPool();
    private Socket client, socketToWebServer = null;
    private String host;
    private int port;
    private boolean isSSL;
    private boolean useDefaultSSL;

    public TransparentProxy(Socket client, String host, int port, boolean isSSL, boolean useDefaultSSL) {
        this.client = client;
        this.host = host;
        this.port = port;
        this.isSSL = isSSL;
        this.useDefaultSSL = useDefaultSSL;
    }

    public void connect(byte[] initialBytes) {
        logger.fine("In TransparentProxy connect");
        try {
            Socket socket = new Socket(host, port);
            // Custom TLS wraps the plain socket already connected; default TLS closes it and lets
            // the default SSLSocketFactory open its own connection to the same host and port.
            if (isSSL && !useDefaultSSL) {
                socketToWebServer = new SSLHelper().convertToSecureSocket(socket, host);
            } else if (isSSL && useDefaultSSL) {
                socket.close();
                socketToWebServer = SSLSocketFactory.getDefault().createSocket(host, port);
            } else {
                socketToWebServer = socket;
            }
            InputStream clientIn = client.getInputStream();
            OutputStream clientOut = client.getOutputStream();
            InputStream webIn = socketToWebServer.getInputStream();
            OutputStream webOut = socketToWebServer.getOutputStream();
            // These bytes are written before either pipe starts, so they reach the server ahead of
            // anything still unread from the client.
            if (initialBytes != null && initialBytes.length > 0) {
                webOut.write(initialBytes);
                webOut.flush();
            }
            Future t1 = getPipeTask(webIn, clientOut);
            Future t2 = getPipeTask(clientIn, webOut);
            // The server-to-client pipe is awaited first; an interrupt is only logged at fine
            // level with the client socket's state, and the other pipe is still awaited
            // afterwards.
            try {
                t1.get();
            } catch (InterruptedException ie) {
                logger.fine("Transparent proxy has been interrupted." + " Error in transparent connection for host=" + host
                        + ", port=" + port + ", isSSL=" + isSSL + ", useDefaultSSL=" + useDefaultSSL + ", clientPort="
                        + client.getLocalPort() + ", isClientSocketClosed=" + client.isClosed() + ", wasClientConnected="
                        + client.isConnected() + ", isClientInputShutdown=" + client.isInputShutdown()
                        + ", isClientOutputShutDown=" + client.isOutputShutdown());
                logger.fine(Utils.getStackTraceString(ie));
            } catch (Exception e) {
                logger.warning(Utils.getStackTraceString(e));
            }
            try {
                t2.get();
            } catch (Exception e) {
                logger.warning(Utils.getStackTraceString(e));
            }
        } catch (IOException e) {
            logger.warning(Utils.getStackTraceString(e));
        } finally {
            closeBoth();
        }
        logger.fine("Exiting TransparentProxy connect");
    }

    /**
     * Copies in to out in 2048-byte chunks until read returns -1 or throws EOFException; any other
     * exception ends the task silently without closing the sockets.
     */
    private Future getPipeTask(final InputStream in, final OutputStream out) {
        return pool.submit(new Runnable() {
            public void run() {
                try {
                    byte[] buffer = new byte[2048];
                    while (true) {
                        int bytesRead = -1;
                        try {
                            bytesRead = in.read(buffer, 0, 2048);
                        } catch (EOFException eofe) {
                        }
                        if (bytesRead == -1) {
                            break;
                        }
                        out.write(buffer, 0, bytesRead);
                    }
                    closeBoth();
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * Closes client then server socket and ignores every failure, including a still-null server
     * socket, so both pipes and connect's finally block can all call it.
     */
    protected void closeBoth() {
        try {
            client.close();
        } catch (Exception e) {
        }
        try {
            socketToWebServer.close();
        } catch (Exception e) {
        }
    }

}
