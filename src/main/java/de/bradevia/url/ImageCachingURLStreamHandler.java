package de.bradevia.url;

import java.awt.Graphics;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLStreamHandler;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.LogFactory;

/**
 * URLStreamHandler which scales all images retrieved through it to a fixed
 * width and stores them as JPEG.
 * 
 * This is meant to deliver smaller, thumbnail-like versions of the retrieved
 * images, and to cache them such that RAM is saved.
 * 
 * @see ImageCachingURLStreamHandlerFactory for details of the usage protocol.
 * 
 */
public class ImageCachingURLStreamHandler extends URLStreamHandler
{
	
	/**
	 * Connection that caches a stream of the scaled version of each image it
	 * retrieves, keyed by the image's original URL.
	 */
	private static class CachingConnection extends URLConnection
	{
		/**
		 * Static, so every connection shares one cache that lives as long as the class. Entries
		 * are never removed.
		 */
		private static final Map<URL, InputStream> cachedURLs = new ConcurrentHashMap<URL, InputStream>();
		
		protected CachingConnection(final URL url)
		{
			super(url);
		}
		
		/**
		 * nop
		 */
		@Override
		public void connect() throws IOException
		{
		}
		
		@Override
		public InputStream getInputStream() throws IOException
		{
			// The target URL arrives ISO-8859-1 encoded in the query, the same charset
			// createImageCachingURL encodes with. Decoding with another charset would change the
			// cache key.
			final URL url = new URL(URLDecoder.decode(this.url.getQuery(), "ISO-8859-1")); //parse from parameter list
			if(!cachedURLs.containsKey(url))
			{
				synchronized (cachedURLs)
				{
//					Don't try a less hasty style, or you will end up with several runners that all
//					start with querying if(cachedURLs.containsKey(url)) and then each concurrently
//					retrieve their own scaled version of the image.
					final long beforeGet = System.currentTimeMillis();
					// The download is buffered fully in memory. The same buffer is reset below and
					// reused for the JPEG output.
					final ByteArrayOutputStream bufferedImgUrlStream = new ByteArrayOutputStream();
					final InputStream imgUrlStream = url.openStream();
					try
					{
						IOUtils.copy(imgUrlStream, bufferedImgUrlStream);
					}
					finally
					{
						imgUrlStream.close();
					}
					final BufferedImage tmp = ImageIO.read(new ByteArrayInputStream(bufferedImgUrlStream.toByteArray()));
					LogFactory.getLog(getClass()).debug("time to read img: " + (System.currentTimeMillis() - beforeGet) + " ms");
					
					final long beforeScale = System.currentTimeMillis();
					// The factor is WANTED_WIDTH over the original width, so each thumbnail is 100
					// pixels wide and keeps its aspect ratio. For example, a 400x300 image gives a
					// factor of 0.25 and a 100x75 result.
					final BufferedImage scaled2D = getScaledInstance2D(tmp, WANTED_WIDTH / tmp.getWidth(), getDefaultConfiguration());
					LogFactory.getLog(getClass()).debug("time to scale img: " + (System.currentTimeMillis() - beforeScale) + " ms");
					bufferedImgUrlStream.reset();
					ImageIO.write(scaled2D, "jpeg", bufferedImgUrlStream);
					final byte[] imgBytes = bufferedImgUrlStream.toByteArray();
					// Only the scaled JPEG bytes are kept. The full-size image is not stored.
					cachedURLs.put(url, new ByteArrayInputStream(imgBytes));
				}
			}
			//the cached stream is shared, so rewind it and hand out a copy of its bytes:
			final InputStream result = cachedURLs.get(url);
			synchronized (result)
			{
				result.reset();
				return new ByteArrayInputStream(IOUtils.toByteArray(result));
			}
		}
		
		/**
		 * Scales the image by the given factor into an image compatible with the
		 * given configuration.
		 */
		private BufferedImage getScaledInstance2D(final BufferedImage img, final double factor, GraphicsConfiguration cfg)
		{
			// A null configuration falls back to the default screen configuration.
			if(cfg == null)
			{
				cfg = getDefaultConfiguration();
			}
			
			// The casts truncate, so fractional sizes round down.
			final int scaleW = (int)(img.getWidth() * factor);
			final int scaleH = (int)(img.getHeight() * factor);
			final int transparency = img.getColorModel().getTransparency();
			final BufferedImage scaledImg = cfg.createCompatibleImage(scaleW, scaleH, transparency);
			final Graphics g2 = scaledImg.getGraphics();
			g2.drawImage(img, 0, 0, scaleW, scaleH, null);
			return scaledImg;
		}
		
		private GraphicsConfiguration getDefaultConfiguration()
		{
			return GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration();
		}
	}
	
	private static final Double WANTED_WIDTH = 100.0;
	
	@Override
	protected URLConnection openConnection(final URL u) throws IOException
	{
		return new CachingConnection(u);
	}
}
