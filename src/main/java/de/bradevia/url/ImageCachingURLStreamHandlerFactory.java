package de.bradevia.url;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;

/**
 * URL-Protocol whose connections load the target image and scale it to a
 * thumbnail-size, so that displaying many images does not exhaust RAM.
 * 
 * This URLStreamHandlerFactory delivers an {@link ImageCachingURLStreamHandler};
 * protocol URLs can be created via the #createImageCachingURL(URL)
 * method. The protocol's name is "bradevia", the format is:
 * bradevia://pictures?<URL encoded target URL>
 * 
 * @see ImageCachingURLStreamHandler
 */
public class ImageCachingURLStreamHandlerFactory implements URLStreamHandlerFactory
{
	private static final ImageCachingURLStreamHandlerFactory instance = new ImageCachingURLStreamHandlerFactory();
	
	private URLStreamHandler bradeviaUrlStreamHandler = new ImageCachingURLStreamHandler();
	private static final String AUCTOBERPROTOCOL = "bradevia";
	
	private ImageCachingURLStreamHandlerFactory()
	{
	}
	
	@Override
	public URLStreamHandler createURLStreamHandler(final String protocol)
	{
		// Returns null for every other protocol, so those URLs keep the JVM's default handlers.
		return AUCTOBERPROTOCOL.equals(protocol) ? bradeviaUrlStreamHandler : null;
	}
	
	public static URLStreamHandlerFactory instance()
	{
		return instance;
	}
	
	/**
	 * takes a URL and creates an bradevia://-style URL pointing to it.
	 * 
	 * @return a {@link URL} using the bradevia:// protocol
	 */
	public static URL createImageCachingURL(final URL url)
	{
		try
		{
			// Encodes with ISO-8859-1 because CachingConnection decodes the query with that
			// charset. The host "pictures" is not read there.
			return new URL(AUCTOBERPROTOCOL + "://" + "pictures" + "?" + URLEncoder.encode(url.toString(), "ISO-8859-1"));
		}
		catch(final MalformedURLException e)
		{
			// Both checked exceptions are rethrown unchecked, so callers need not declare them.
			throw new RuntimeException(e);
		}
		catch(final UnsupportedEncodingException e)
		{
			throw new RuntimeException(e);
		}
	}
}
