package de.bradevia.rpc.server;

import de.bradevia.rpc.Clock;

import org.apache.xmlrpc.server.PropertyHandlerMapping;
import org.apache.xmlrpc.server.RequestProcessorFactoryFactory.StatelessProcessorFactoryFactory;
import org.apache.xmlrpc.webserver.WebServer;

/**
 * Serves one {@link SimpleClock} over XML-RPC on port 8499 under the handler
 * name "Clock", as the ClockClient expects it.
 */
public class ClockServer
{
	public static void main(final String[] args) throws Exception
	{
		final WebServer webServer = new WebServer(8499);
		final PropertyHandlerMapping mapping = new PropertyHandlerMapping();
		// one SimpleClock for all requests, so its creation time stays fixed
		mapping.setRequestProcessorFactoryFactory(new StatelessProcessorFactoryFactory());
		mapping.addHandler(Clock.class.getSimpleName(), SimpleClock.class);
		webServer.getXmlRpcServer().setHandlerMapping(mapping);
		webServer.start();
	}
}
