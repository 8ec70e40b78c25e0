/*
 * Runs a Jetty server on port 3030 that forwards requests through Jetty's transparent ProxyServlet
 * to the address in the proxyTo system property, or to a built-in default when that property is
 * unset. Requests first pass through a ShutdownHandler keyed by a fixed token. attemptShutdown is
 * the client side and POSTs a caller-given token to /shutdown on a local port. main blocks in join
 * until the server stops.
 */
package com.quatalor.launcher;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.URL;

import org.eclipse.jetty.proxy.ProxyServlet;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.server.handler.DefaultHandler;
import org.eclipse.jetty.server.handler.ShutdownHandler;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebProxy {
	

	private static final Logger logger = LoggerFactory.getLogger(WebProxy.class);

	public static void main(String[] args) throws Exception
    {
    	
        Server server = new Server( 3030 );
         
        
         ServletContextHandler context = new ServletContextHandler();
         context.setContextPath( "/*" );
         
         
         ServletHandler handler = new ServletHandler();

         ServletHolder holder = handler.addServletWithMapping(ProxyServlet.Transparent.class, "/");
         
         // With prefix /, a request path such as /a/b is forwarded to the same path under proxyTo.
         holder.setInitParameter("proxyTo", System.getProperty("proxyTo", "https://www.upstream.example/"));
         holder.setInitParameter("prefix", "/");
          
         
         context.setServletHandler(handler);
            
         
         
         
         ContextHandlerCollection contexts = new ContextHandlerCollection();
         contexts.setHandlers(
                 new Handler[] { context, new DefaultHandler() } );
         // The ShutdownHandler sees every request first and hands all but /shutdown on to the contexts.
         ShutdownHandler shutdown = new ShutdownHandler( "local_shutdown" );
         shutdown.setHandler( contexts );
         server.setHandler( shutdown );
        
         
       

        try
        {
            server.start();
            server.join();
        }
        finally
        {
            // destroy runs even when start or join throws, so the server's components are still
            // released.
            server.destroy();
        }
    }

 	/**
 	 * Connection refused and other SocketException cases mean nothing is listening and are only
 	 * logged at debug level; any other IOException is rethrown unchecked.
 	 */
 	public static void attemptShutdown( int port, String shutdownCookie )
    {
        try
        {
            URL url = new URL( "http://localhost:" + port + "/shutdown?token=" + shutdownCookie );
            HttpURLConnection connection = (HttpURLConnection)url.openConnection();
            connection.setRequestMethod( "POST" );
            // openConnection alone sends nothing; getResponseCode sends the POST and waits for the
            // reply.
            connection.getResponseCode();
            logger.info( "Shutting down " + url + ": " + connection.getResponseMessage() );
            connection.disconnect();
        }
        catch ( SocketException e )
        {
            logger.debug( "Not running" );
            // Okay - the server is not running
        }
        catch ( IOException e )
        {
            throw new RuntimeException( e );
        }
    }


}
