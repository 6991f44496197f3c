/*
 * Starts the JDK built-in HTTP server on a port taken from the first command-line argument, else
 * from fire.http.ports in conf/application.properties, else 8081. Every request path is routed to
 * MyHandler on a cached thread pool.
 */
package fire.httpserver;

import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.Properties;
import java.util.concurrent.Executors;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class Fire {
	private final static Logger logger = Logger.getLogger(Fire.class.getName());

	/** The server main started, so that a caller in the same JVM can stop it. */
	static HttpServer server;

	/**
	 * A first argument wins and the properties file is not read. A non-numeric argument or
	 * property throws NumberFormatException, while an unreadable file is only logged and leaves
	 * the default.
	 */
	public static int getFirePort(String args[]){
		int port = 8081;
		if(args.length > 0) {
			port = Integer.parseInt(args[0]);
			return port;
		}

		Properties prop = new Properties();
		
		try(InputStream input = new FileInputStream("conf/application.properties")) {	
			prop.load(input);
			String str = prop.getProperty("fire.http.ports");
			if(str != null && str.length() > 0){
			   port = Integer.parseInt(str);
			}
			logger.info("fire http port from properties file " + str);
		} catch (IOException ex) {
			logger.error(ex.getMessage());
		}
		return port;
	}
	
	/**
	 * Same lookup for http.port with default 8080; the file path is relative to the working
	 * directory.
	 */
	public static int getAllaRaHttpPort(){
		Properties prop = new Properties();
		int port = 8080;
		try(InputStream input = new FileInputStream("conf/application.properties")) {	
			prop.load(input);
			String str = prop.getProperty("http.port");
			if(str != null && str.length() > 0){
			   port = Integer.parseInt(str);
			}
			logger.info("allara http port from properties file " + str);
		} catch (IOException ex) {
			logger.error(ex.getMessage());
		}
		return port;
	}

	public static void main(String args[]) throws IOException {
		java.util.logging.LogManager.getLogManager().reset();

		System.setProperty("java.util.logging.manager", "org.apache.logging.log4j.jul.LogManager");
		Logger.getLogger("org").setLevel(Level.OFF);
		Logger.getLogger("akka").setLevel(Level.OFF);
		
		int port = 8081;
		
		port = getFirePort(args);
		
		logger.info("Starting to listen on Port : " + port);
		try {
			InetSocketAddress addr = new InetSocketAddress(port);
			// A backlog of 0 selects the system default.
			server = HttpServer.create(addr, 0);

			server.createContext("/", new MyHandler());
			server.setExecutor(Executors.newCachedThreadPool());
			server.start();
			logger.info("Fire is listening on Port : " + port);
		} catch (Exception ex) {
			// Startup failures, such as the port already being in use, are logged and main returns
			// without a running server.
			logger.error(ex.getMessage(), ex);
		}
	}
}
