package de.bradevia.rpc.client;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.InvalidParameterException;

import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;

/**
 * An InvocationHandler for XML/RPC clients. This class basically does for
 * xmlrpc what Proxy.newProxyInstance() does for java.rmi.
 *
 *
 */
public class XmlRpcProxyHandler extends XmlRpcClient implements
		InvocationHandler {
	private final String servicename;


	/**
	 * Create a client for a server at specified server and port using
	 * specified servicename.
	 *
	 * @param server
	 *            The servers fully qualified domain name.
	 * @param port
	 *            The port to use. The Service is expected to be running.
	 * @param servicename
	 *            The Remotly accessible Objects prefix.
	 */
	public XmlRpcProxyHandler(final String server, final int port,
			final String servicename) {
		this.servicename = servicename;
		final XmlRpcClientConfigImpl pConfig = new XmlRpcClientConfigImpl();
		// The config must be installed first, because setServer reads it back through getConfig
		// and casts it.
		setConfig(pConfig);

		setServer(server, port);
	}

	@Override
	public Object invoke(final Object proxy, final Method method,
			final Object[] args) throws Throwable {
		// The remote name is the prefix plus the method name, e.g. "Clock.getTime". The proxy
		// casts the result to the interface's return type, so a mismatched reply fails there.
		return execute(servicename + "." + method.getName(), args);
	}

	/**
	 * Set the server for XML/RPC communication. This method can be called at
	 * runtime.
	 *
	 * @param server
	 *            The servers fully qualified domain name.
	 * @param port
	 *            The port to use. The Service is expected to be running.
	 */
	private void setServer(final String server, final int port) {
		XmlRpcClientConfigImpl pConfig = (XmlRpcClientConfigImpl) getConfig();
		try {
			pConfig.setServerURL(new URL("http", server, port, "/xmlrpc"));
		} catch (final MalformedURLException ex) {
			// Rethrown unchecked, so callers and invoke need no checked exception.
			throw new InvalidParameterException("invalid server name:" + server);
		}
	}

	/**
	 * Set the server, keeping the current port or falling back to 8499.
	 *
	 * @param server
	 *            The servers fully qualified domain name.
	 */
	public void setServer(final String server) {
		XmlRpcClientConfigImpl pConfig = (XmlRpcClientConfigImpl) getConfig();
		// Keeps the port of the current URL and falls back to 8499 only when no URL is set.
		if (pConfig.getServerURL() != null) {
			setServer(server, pConfig.getServerURL().getPort());
		} else {
			setServer(server, 8499);
		}
	}
}
