package pl.com.pixel.med.dicomReader;

/**
 * The switch that tells whether tag readers are kept in a cache. When it is on, a FileInfo
 * opens its own file stream only when the stream is first read.
 */
public class DicomTagReadersCache {

	private static boolean useDicomTagReadersCache = false;

	public static boolean isUseDicomTagReadersCache() {
		return useDicomTagReadersCache;
	}

	public static void setUseDicomTagReadersCache(boolean use) {
		useDicomTagReadersCache = use;
	}
}
