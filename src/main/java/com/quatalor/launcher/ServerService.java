/*
 * Boots and stops an embedded Tomcat server from command-line words and a properties file. main
 * parses arguments, settles APP_HOME, adds each .jar and .zip in APP_HOME/lib to the system class
 * loader through addPath, then copies the boot configuration over the arguments. Unless asked to
 * stop, it starts the listener thread of startShutdownServer on shutdown_port and then calls
 * start(), which blocks in the server's await. A later run with the word stop calls stop(), which
 * sends the shared keyword to that listener, and the first process then stops Tomcat and exits.
 */
package com.quatalor.launcher;

import com.quatalor.rpc.igcServer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.catalina.Context;
import org.apache.catalina.Service;
import org.apache.catalina.connector.Connector;
import org.apache.catalina.startup.Tomcat;
import org.apache.catalina.webresources.StandardRoot;

public class ServerService {

	/**
	 * Written by start() on the main thread and read by the listener thread; it is null before
	 * start() creates it and after a shutdown.
	 */
	protected Tomcat tomcat;
	private final String keyAlias;
	private final String keystorePass;
	private final Path keystoreFile;
	private final int webPort;
	/**
	 * Arguments merged with the boot configuration; start() and getSSLConnector read optional keys
	 * from it again later.
	 */
	private final Map<String,String> system_params;
	/**
	 * stop() writes this keyword and the listener matches it character by character, so its first
	 * character must stay the one in the listener's case label.
	 */
	private static final String _shutdown_keyword = "%1567c5cd7323ecd8^156970e97cfd6b83^";
	
	public static final int IMODE_NONE 	= 0;
	public static final int IMODE_INSTALL 	= 1;
	public static final int IMODE_SCRIPT 	= 2;
	public static final int IMODE_SAMPLE_DATA 	= 3;
	public static final int IMODE_SCIPKG_RUN 	= 4;
	/**
	 * main sets this from the last mode word given; start() acts only on IMODE_SCIPKG_RUN.
	 */
	public int imode;
	

	/**
	 * server_port must be present and non-empty, or an Exception is thrown; a non-numeric value
	 * makes Integer.valueOf throw NumberFormatException. https_keystore_file is read even for
	 * plain HTTP, and new File(null) throws NullPointerException.
	 */
	public ServerService(Map<String,String> system_params) throws Exception{
		

		this.system_params = system_params;
		 
		 this.keyAlias = system_params.get("https_keyalias");
		 this.keystorePass = system_params.get("https_keystore_pass");
		 
		 
		 String dport = this.system_params.get("server_port");
		 if(dport==null || dport.isEmpty()){
			 throw new Exception("port not defined");
		 }
		 
		 this.webPort = Integer.valueOf(dport);  

		 String keyfile = system_params.get("https_keystore_file");
		 File keyFile = new File(keyfile);
		 if(keyFile.exists()){
			 this.keystoreFile = keyFile.toPath();
		 }else {
			 // When the name is not an existing file, the path is built as
			 // bin/config/../config/../<name> against the working directory, which resolves to
			 // bin/<name>; it is not checked for existence.
			 this.keystoreFile = FileSystems.getDefault().getPath("bin", "config","../config" ,"../",keyfile);
		 }
		
	}
	
	
	/**
	 * Client certificates are not requested, and the protocol comes from HTTPS_SSL_PROTOCOL (upper
	 * case, unlike the other keys) or else defaults to TLS.
	 */
	private Connector getSSLConnector() {
        Connector conn = new Connector();
        conn.setPort(this.webPort);
        conn.setSecure(true);
        conn.setScheme("https");
        conn.setAttribute("keyAlias", this.keyAlias);
        conn.setAttribute("keystorePass", this.keystorePass);
        // keystoreFile may be the relative fallback path, so here it is made absolute against the
        // working directory.
        conn.setAttribute("keystoreFile", this.keystoreFile.toFile().getAbsolutePath());
        conn.setAttribute("clientAuth", "false");
        
        if(this.system_params.containsKey("HTTPS_SSL_PROTOCOL")){
        	conn.setAttribute("sslProtocol", this.system_params.get("HTTPS_SSL_PROTOCOL"));
        }else {
        	conn.setAttribute("sslProtocol", "TLS");
        }
        
        
        conn.setAttribute("SSLEnabled", true);
        return conn;
    }

	/**
	 * Relies on main having already set the APP_HOME system property, and does not return while
	 * the server runs.
	 */
	public void start() throws Exception {
		
		String appHome = System.getProperty("APP_HOME");
		tomcat = new Tomcat();
		tomcat.setBaseDir(appHome+"/temp");
		
		String protocol = "http";
		if(system_params.containsKey("server_protocol")) {
			protocol = system_params.get("server_protocol");
		}
		// Only https, in any letter case, selects SSL; any other value, such as http or a
		// misspelling, gives a plain HTTP connector.
		if(protocol.toLowerCase().equals("https")){
			Service service = tomcat.getService();            
	        Connector sslConnector = getSSLConnector();
	        service.addConnector(sslConnector);
	        // setConnector makes the SSL connector the one that later getConnector calls return,
	        // so the scipkg_run address below applies to it and no default connector is created.
	        tomcat.setConnector(sslConnector);
	     
	        tomcat.setPort(this.webPort);
		}else {
			tomcat.setPort(this.webPort);
			// getConnector creates the default HTTP connector on webPort as a side effect; the
			// returned object is not needed.
			tomcat.getConnector();
		}


		if(this.imode == ServerService.IMODE_SCIPKG_RUN) {
			// getByName(null) gives the loopback address, so in scipkg_run mode only clients on
			// this host can connect.
			String host_address = InetAddress.getByName(null).getHostAddress();
			tomcat.getConnector().setProperty("address", host_address);
		}
 
		String pathname = null; 
		
		 
		// APP_HOME/webapp is preferred; otherwise src/main/webapp one level above APP_HOME is used
		// without checking that it exists.
		File base_file = new File(appHome + "/webapp"); 
		if(!base_file.exists()){
			base_file = new File(appHome + "/../src/main/webapp");
			pathname = base_file.getAbsolutePath();
		}else{
			pathname = base_file.getAbsolutePath(); 
		}
		 
		
		String root_dir = "/";
		if(system_params.containsKey("context_root")) {
			root_dir = system_params.get("context_root");
		}
		
		Context ctx = tomcat.addWebapp(root_dir, new File(pathname).getAbsolutePath());
		
		System.out.println("configuring app with basedir: " + new File(pathname).getAbsolutePath());
 
        StandardRoot resource = new StandardRoot(ctx);
        ctx.setResources(resource);
 
        tomcat.start();
        // await keeps this thread here; the process normally ends through System.exit in the
        // shutdown listener.
        tomcat.getServer().await();
	}

	/**
	 * Connects to localhost at port, waiting at most 2000 ms, writes the keyword and reads no
	 * reply. Each char is written as a single byte (its low 8 bits), which is the same width the
	 * listener reads per character.
	 */
	public void stop(int port) throws Exception {
		
		InetAddress addr = InetAddress.getByName("localhost");		
		SocketAddress sockaddr = new InetSocketAddress(addr, port);
		Socket sock = new Socket();  
		int timeoutMs = 2000;   
		sock.connect(sockaddr, timeoutMs);
		sock.setKeepAlive(true);
		
		InputStream in = sock.getInputStream();
		BufferedInputStream bis = new BufferedInputStream(in); 
		
		OutputStream out = sock.getOutputStream();
		
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		for (int k = 0; k < ServerService._shutdown_keyword.length(); k++) {
			bos.write(ServerService._shutdown_keyword.charAt(k));
		}
		bos.flush();
		
		BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(out);
		bufferedOutputStream.write(bos.toByteArray());
		bufferedOutputStream.flush();
		// Closing the socket's output stream also closes the socket, so the closes that follow act
		// on a socket that is already closed.
		bufferedOutputStream.close();
		bufferedOutputStream = null;
		
		bos.close();
		bos = null;
		
		out.flush();
		out.close();
		out = null;
		
		bis.close();
		bis = null;
		
		sock.close();
		sock = null;
		
		System.out.println("Request sent to stop server ...... "+port);
		

	}

	/**
	 * The listener runs on a new non-daemon thread. A connection whose bytes do not match is
	 * closed and the next one is accepted, while a match stops Tomcat and exits with status 0. A
	 * BindException, for example when the port is already in use, also exits with status 0.
	 */
	public void startShutdownServer(final int port) throws Exception {
		
		Runnable task = new Runnable() {
			@Override
			public void run() {
				
				try {
					// A backlog of 0 means the default queue length, and binding to loopback means
					// the keyword is accepted only from this host.
					ServerSocket svrsock = new ServerSocket(port, 0, InetAddress.getByName(null));
					 
					Socket cli_sock = null;
					 
					try {
						 
						while (true) {
							cli_sock = svrsock.accept();
 
							InputStream  in = cli_sock.getInputStream();
							
							// read returns -1 at end of stream; cast to char that becomes 65535,
							// which equals no keyword character, so an empty connection counts as
							// no match.
							int kch = (char) in.read();
							boolean keyfound = true;
							switch (kch) {
							case '%':
								keyfound = true;
								// Positions from 1 on are compared one byte at a time, and reading
								// stops at the first mismatch, leaving the rest unread.
								for (int k = 1; k < ServerService._shutdown_keyword.length(); k++) {
									int ch = (char) in.read();
									if (ServerService._shutdown_keyword.charAt(k) != ch) {
										keyfound = false;
										break;
									}
								}
								break;
							default:
								keyfound = false;
								break;
 
							}
							
							if (keyfound) {
								System.out.println("Request to stop quatalor service server by user");
								System.out.println("Exit service...");

								// The keyword can arrive before start() has created tomcat, and in
								// that case only exit runs.
								if(tomcat!=null){
									tomcat.stop();
								}
								
								tomcat = null;

								System.exit(0);
								break;
							}
							cli_sock.close();
 
						}
						
					} catch (Exception iex) {
						 
						// Any failure while accepting or reading ends the whole JVM with status 0.
						System.out.println("Fatal system error : " + iex.toString());
						iex.printStackTrace();
						System.exit(0);

					}
 
					svrsock.close();
					svrsock = null;
					System.exit(0);
					
				}catch (BindException e) {
					e.printStackTrace();
					System.exit(0);
				}catch (Exception e) {
					// Other setup failures, such as an out-of-range port, are only printed; this
					// thread ends and the server keeps running without a listener.
					e.printStackTrace();
				}

			}

		};
		
		Thread shutdown_server_thread = new Thread(task);
		shutdown_server_thread.start();
		

	}
	
	/**
	 * Ends in one of three ways: start() blocks, stop mode exits with status 0, or any boot
	 * failure exits with status 1.
	 */
	public static void main(String args[]){
		
		Map<String,String> system_paramiters = new HashMap<String, String>();
		int m_stop = 0;
		int m_mode = IMODE_NONE;
		String quatalor_properties_template = "quatalor.properties.template";
		
		for (int i =0; i<args.length;i++){
			String paramString = args[i];
			// indexOf must be greater than 0, so an argument starting with = is skipped, and the
			// value is everything after the first =; for example, a=b=c gives key a and value b=c.
			if(paramString.indexOf("=")>0){
				 String ckey = paramString.substring(0,paramString.indexOf("=")).trim();
				 String cval = paramString.substring(paramString.indexOf("=")+1).trim();
				 if((ckey.length() > 0) && (cval.length() > 0)){
					 system_paramiters.put(ckey, cval);
				 }
			}else{
				// Words other than these five are ignored, and when several mode words are given
				// the last one wins.
				if(paramString.equals("stop")){
					m_stop = 1;
				}
				if(paramString.equals("install")){
					m_mode = IMODE_INSTALL;
				}
				if(paramString.equals("script")){
					m_mode = IMODE_SCRIPT;
				}
				if(paramString.equals("sample_data")){
					m_mode = IMODE_SAMPLE_DATA;
				}
				if(paramString.equals("scipkg_run")){
					m_mode = IMODE_SCIPKG_RUN;
				}
			}
		}

		
		String app_home = System.getProperty("APP_HOME");
		System.out.println(">> system property : "+app_home);
		
		// APP_HOME comes from the system property, then the environment, then the classpath root;
		// whichever gave it, it is written to the system property that start() reads.
		if(app_home==null){
			app_home = System.getenv("APP_HOME");
		}
		 
		App app = new App();
		
 		// cl, taken from app.getClassLoader(), is used twice: to find the classpath root here and
 		// to look up quatalor.properties below.
 		ClassLoader cl = app.getClassLoader();
 		if(app_home==null){
 			// Example: a classpath root of /opt/q/bin/classes has the parent /opt/q/bin, which
 			// ends in bin, so APP_HOME becomes /opt/q.
 			URL cresourse = cl.getResource(".");
 			File cl_res = new File(cresourse.getFile());
 			if(cl_res.getParentFile().getAbsolutePath().endsWith("bin")){
 				app_home = cl_res.getParentFile().getParentFile().getAbsolutePath();
 			}
 			else 
 				app_home = cl_res.getParentFile().getAbsolutePath();
 			
 		}
 		System.setProperty("APP_HOME", app_home);
 		
 		System.out.println("starting application... "+app_home);
		
		// Load dynamic class path 
		System.out.println("... booting start.. loading library "+app_home);
		 
		 
		// load all .jar and .zip files from the lib folder 
		File lib_dir = new File(app_home + "/lib");
        
	    // list returns null when lib is missing or not a directory; then no jars are added and the
	    // classpath property stays as it is.
	    String[] classpathFileNames = lib_dir.list();  
	    StringBuilder classpath_str = new StringBuilder();
		
		if(classpathFileNames!=null){
		 
			// add libraries to the system 
			 
			try  {
				
				int load_count = 0;
				
				String java_version = System.getProperty("java.version");
				System.out.println(">> java system version : "+java_version);
		 
				// Takes the text before the first dot or dash: "1.8.0_291" gives 1, "11.0.2" gives 11,
				// "17" gives 17 and "18-ea" gives 18.
				int major_version = 8; // default for 1.8 
				
				if(java_version!=null && java_version.length() > 0){
					String cs = java_version.split("[.-]")[0];
					major_version = Integer.parseInt(cs);
				}
		 
				// File.list does not promise any order, so the order in which jars are added can
				// differ between systems. Extensions are compared case-sensitively, so a.JAR and
				// names without a dot are skipped.
				for(int jindex=0;jindex<classpathFileNames.length;jindex++){
	 			 
					String filename_str = classpathFileNames[jindex];
					int idx = filename_str.lastIndexOf(".");
					if(idx > -1){
						String fileType = filename_str.substring(idx);
						if(fileType.equals(".zip") || fileType.equals(".jar")){
							
							// load_count puts File.pathSeparator between entries; on Linux, a.jar
							// then b.zip gives APP_HOME/lib/a.jar:APP_HOME/lib/b.zip.
							if(load_count==0){
								classpath_str.append(app_home + "/lib/"+ filename_str);
							}else{
								classpath_str.append(File.pathSeparator + app_home + "/lib/"+ filename_str);
							}
						  
							addPath(app_home + "/lib/"+ filename_str);
							load_count++;
							
						}
					}
				}
				
				// On major versions above 8, the joined list is also appended to the system
				// property named classpath.
				if( major_version > 8 ){
					String cp = System.getProperty("classpath");
					System.setProperty("classpath", cp+File.pathSeparator+classpath_str );
					System.out.println(cp);
				}
				
			}  catch(Exception ex) {
				
				ex.printStackTrace();
				
				System.err.println("##### Critical error while loading class path #####");
				System.err.println("##### System Exists with Error!               #####");
				
				System.exit(1);
			}
			
		}
		
		
		String config_file_name = "quatalor.properties";
		URL config_url = cl.getResource(config_file_name);
		File prop_file = null;
		// A classpath copy of quatalor.properties wins over the config folder. If neither exists,
		// the template is used.
		if(config_url==null) {
			prop_file = new File(app_home + "/config/" + config_file_name);
		}else {
			prop_file = new File(config_url.getFile());
		}
		
		if(!prop_file.exists()){
			prop_file = new File(app_home + "/config/"+quatalor_properties_template);
		}
		
		

		System.out.println(">> config file : "+prop_file.getAbsolutePath());

		// read system configuration file 
		try{
			
			// The file's entries are copied over the arguments, so a key given in both places
			// takes the file's value.
			Map<String,String> m_system_paramiters = igcServer.GetBootConfig(prop_file);
			
			Iterator<String> it = m_system_paramiters.keySet().iterator();
			if(it!=null){
				while(it.hasNext()){
					String ckey = it.next();
					system_paramiters.put(ckey, m_system_paramiters.get(ckey));
				}
			}
			
			
			ServerService s = new ServerService(system_paramiters);
			s.imode = m_mode;
			
			boolean stop_service = false;
			
			// shutdown_port is read only from the file's map; if it is missing or non-numeric,
			// parseInt throws and the catch below exits with status 1.
			int shutdown_port = Integer.parseInt(m_system_paramiters.get("shutdown_port"));
			 
			// In stop mode no listener is started, because this process only sends the keyword to
			// the port of the running one.
			if(m_stop==1){
				stop_service = true;
			}else{
				s.startShutdownServer(shutdown_port);
			}
			
			if(stop_service){
				System.out.println(">> requesting shutdown server");
				s.stop(shutdown_port);
				System.exit(0);
			}else{
				s.start();
			}
		 
		}catch(Exception ex){
			// Every failure from here on, including one thrown by start(), exits with status 1
			// without printing the exception.
			System.err.println("##### Critical error while booting services #####");
			System.err.println("##### System Exists with Error!             #####");
			System.exit(1);
		}
		
	}
	
	
	/**
	 * Makes one file's classes loadable by the running system class loader.
	 * IllegalArgumentException is reported and swallowed, and every other exception propagates to
	 * main, which exits with status 1.
	 */
	public static void addPath(String str) throws Exception {
		System.out.println("     .. reading : "+str);
		URL url = new File(str).toURL();
		  
        try {
        	 ClassLoader systemClassLoader = ClassLoader.getSystemClassLoader();
        	
        	 
             // A QuatalorClassLoader takes the jar itself; another URLClassLoader system loader
             // takes it through reflection. Otherwise the jar is not added and the loader class is
             // printed.
             if (systemClassLoader instanceof QuatalorClassLoader) {
                 ((QuatalorClassLoader) systemClassLoader).add(url);
             }else if (systemClassLoader instanceof URLClassLoader) {
                 Method addURL = URLClassLoader.class.getDeclaredMethod("addURL", new Class[] { URL.class });
                 // setAccessible allows the protected addURL to be called from outside; on Java 8
                 // the system loader is a URLClassLoader, so jars are added through this branch
                 // there.
                 addURL.setAccessible(true);
                 addURL.invoke(systemClassLoader, url);
             }else {
            	 System.out.println(" -- classloader : "+systemClassLoader.getClass().getName());
             }
  
        } catch (IllegalArgumentException ex) {
			System.out.println("         -.- illegal argument error for java version!");
			// ignore error 
        } catch (Exception ex) {
 
            throw ex;
        }
  
    }

}
