/*
 * Indexes image files from /WEB-INF/images, and media written at runtime, under a content hash
 * made of the uppercase MD5 hex digest plus the file extension. It serves them as raw bytes,
 * Base64 text or dom4j XML. buildImagesList fills the shared map images, where each hash maps to a
 * list of media with distinct paths; every method that reads or writes that map is synchronized on
 * the instance. getMediaData rebuilds the index when the number of entries in the image directory
 * changes. buildMediaListXML groups static files by name with density suffixes removed and picks
 * one per group for a graphics quality.
 */
package ibiz.webservice.analyzer;

import ibiz.webservice.data.iBizMedia;
import ibiz.webservice.iBizLogger;
import ibiz.webservice.iBizServlet;
import ibiz.webservice.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import javax.servlet.ServletContext;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class MediaAnalyzer {

	private static final String SLDPI = "ldpi";
	private static final String SMDPI = "mdpi";
	private static final String SHDPI = "hdpi";
	private static final String SXHDPI = "xhdpi";
	private static final String S_LDPI = "_" + SLDPI;
	private static final String S_MDPI = "_" + SMDPI;
	private static final String S_HDPI = "_" + SHDPI;
	private static final String S_XHDPI = "_" + SXHDPI;
	
	public static final String MEDIADIRECTORY = "/WEB-INF/images";
	public static final String DYNAMIC_MEDIA_DIR = "dynamicMedia/";
	private Logger LOGGER = iBizLogger.getLogger(MediaAnalyzer.class);
	
	/**
	 * contains all media files, grouped by hash
	 */
	private Map<String, List<iBizMedia>> images = null;

	/**
	 * servlet reference to get config information
	 */
	private ServletContext context;

	/**
	 * Set to the most recently constructed analyzer.
	 */
	public static MediaAnalyzer INSTANCE;

	/**
	 * Number of entries, files and folders alike, that getResourcePaths reported at the last
	 * build; getMediaData compares against it to detect changes.
	 */
	int staticMediaFiles = 0;
	/**
	 * Static, so it is shared by all instances and by MediaPack; each constructor call overwrites
	 * it.
	 */
	private static String defaultGraphicsQuality = SLDPI;
	
	/**
	 * Media with identical content share one list. A second entry with the same path is ignored,
	 * so rebuilding the index adds only new files.
	 */
	private synchronized void addMedia(iBizMedia media) {
		List<iBizMedia> list = images.get(media.getHash());
		if (list == null) {
			list = new LinkedList<iBizMedia>();
		}
		for (iBizMedia extMedia : list) {
			if( extMedia.path().equals(media.path()) ) {
				return;
			}
		}
		//only add if path does not exist
		list.add(media);
		images.put(media.getHash(), list);
	}
	
	/**
	 * A null quality returns the first entry. Otherwise it returns the first entry whose quality
	 * matches ignoring case, else still the first entry. Returns null for an unknown hash.
	 */
	private synchronized iBizMedia getMedia(String hash, String graphicsQuality) {
		List<iBizMedia> list = images.get(hash);
		if( list == null || list.isEmpty()) {
			return null;
		}
		if (graphicsQuality == null) {
			return list.get(0);
		}
		for (iBizMedia media : list) {
			if (media.getQuality().equalsIgnoreCase(graphicsQuality)) {
				return media;
			}
		}
		return list.get(0);
	}
	
	/**
	 * Flattens every hash bucket into a new list; media sharing content appear once per path.
	 */
	private synchronized List<iBizMedia> getAllMedias() {
		List<iBizMedia> allMedias = new LinkedList<iBizMedia>();
		for (Entry<String, List<iBizMedia>> entry : images.entrySet()) {
			for (iBizMedia curMedia : entry.getValue()) {
				allMedias.add(curMedia);
			}
		}
		return allMedias;
	}
	
	/**
	 * The field starts as null, so every construction scans the image directory. The default
	 * quality is stored only after the scan, which does not read it.
	 */
	public MediaAnalyzer(ServletContext context, String defaultGraphicsQuality) {
		this.context = context;
		if (images == null) {
			buildImagesList();
		}
		INSTANCE = this;
		MediaAnalyzer.defaultGraphicsQuality = defaultGraphicsQuality;
	}
	
	/**
	 * Holds the density variants of one image, grouped by its name with the density suffix
	 * removed; def is the variant without any suffix.
	 */
	public static class MediaPack {
		private String namePrefix;
		private iBizMedia xhdpi;
		private iBizMedia hdpi;
		private iBizMedia mdpi;
		private iBizMedia ldpi;
		private iBizMedia def;
		
		public String getNamePrefix() {
			return namePrefix;
		}
		
		public void setNamePrefix(String namePrefix) {
			this.namePrefix = namePrefix;
		}
		
		public iBizMedia getXhdpi() {
			return xhdpi;
		}

		public void setXhdpi(iBizMedia xhdpi) {
			this.xhdpi = xhdpi;
		}

		public iBizMedia getHdpi() {
			return hdpi;
		}

		public void setHdpi(iBizMedia hdpi) {
			this.hdpi = hdpi;
		}

		public iBizMedia getMdpi() {
			return mdpi;
		}

		public void setMdpi(iBizMedia mdpi) {
			this.mdpi = mdpi;
		}

		public iBizMedia getLdpi() {
			return ldpi;
		}

		public void setLdpi(iBizMedia ldpi) {
			this.ldpi = ldpi;
		}
		
		public iBizMedia getDef() {
			return def;
		}

		public void setDef(iBizMedia def) {
			this.def = def;
		}

		/**
		 * Tries the requested quality, then the static default quality, then the unsuffixed
		 * variant, which may be null. For example, a pack holding only an hdpi file, asked for
		 * mdpi with default ldpi, returns null.
		 */
		public iBizMedia getBestMatch(String graphicsQuality) {
			iBizMedia ret = getExactMatch(graphicsQuality);
			if( ret != null) {
				return ret;
			}
			ret = getExactMatch(defaultGraphicsQuality);
			if( ret != null) {
				return ret;
			}
			return def;
		}

		/**
		 * Quality names are compared ignoring case; an unknown or null quality, or a missing
		 * variant, gives null.
		 */
		private iBizMedia getExactMatch(String graphicsQuality) {
			if( SLDPI.equalsIgnoreCase(graphicsQuality) && ldpi != null) {
				return ldpi;
			}
			if( SMDPI.equalsIgnoreCase(graphicsQuality) && mdpi != null) {
				return mdpi;
			}
			if( SHDPI.equalsIgnoreCase(graphicsQuality) && hdpi != null) {
				return hdpi;
			}
			if( SXHDPI.equalsIgnoreCase(graphicsQuality) && xhdpi != null) {
				return xhdpi;
			}
			return null;
		}
	}
	
	/**
	 * Only the lowercase and the all-uppercase spellings of pattern are replaced, and pattern is
	 * used as a regular expression; the density suffixes contain no special characters.
	 */
	private static String replaceAllIgnoreCase(String s, String pattern, String replacement) {
		s = s.replaceAll(pattern, replacement);
		s = s.replaceAll(pattern.toUpperCase(), replacement);
		return s;
	}
	
	/**
	 * Dynamic media are excluded. For example, logo_hdpi.png and logo_ldpi.png both reduce to
	 * logo.png and land in one pack; with quality "hdpi" the hdpi file's hash is emitted. Each
	 * chosen media becomes a mediaid element whose text is the hash, with the name as an attribute
	 * when one is set. HashMap iteration leaves the element order unspecified.
	 */
	public synchronized Element buildMediaListXML(String graphicsquality) {
		Map<String, MediaPack> packs = new HashMap<String, MediaPack>();
		for (iBizMedia curMedia : getAllMedias()) {
			if (curMedia.isDynamic()) {
				continue;
			}
			String name = curMedia.getName();
			String reducedID = replaceAllIgnoreCase( name, S_XHDPI, "");
			reducedID = replaceAllIgnoreCase( reducedID, S_HDPI, "");
			reducedID = replaceAllIgnoreCase( reducedID, S_MDPI, "");
			reducedID = replaceAllIgnoreCase( reducedID, S_LDPI, "");
			
			MediaPack mediaPack = packs.get(reducedID);
			if (mediaPack == null) {
				mediaPack = new MediaPack();
				packs.put(reducedID, mediaPack);
			}
			
			// "_xhdpi" is tested before "_hdpi" because "logo_xhdpi" contains "_hdpi".
			if (name.contains(S_LDPI) || name.contains(S_LDPI.toUpperCase())) {
				mediaPack.setLdpi(curMedia);
			} else if (name.contains(S_MDPI) || name.contains(S_MDPI.toUpperCase())) {
				mediaPack.setMdpi(curMedia);
			} else if (name.contains(S_XHDPI) || name.contains(S_XHDPI.toUpperCase())) {
				mediaPack.setXhdpi(curMedia);
			} else if (name.contains(S_HDPI) || name.contains(S_HDPI.toUpperCase())) {
				mediaPack.setHdpi(curMedia);
			} else {
				mediaPack.setDef(curMedia);
			}
		}
		Element medialist = DocumentHelper.createElement("medialist");
		for( Entry<String, MediaPack> entry : packs.entrySet()) {
			iBizMedia currentMedia = entry.getValue().getBestMatch(graphicsquality);
			if( currentMedia == null) {
				continue;
			}
			if( currentMedia.name() != null) {
				medialist.addElement("mediaid").addAttribute("name", currentMedia.name()).addText(currentMedia.getHash());
			} else {
				medialist.addElement("mediaid").addText(currentMedia.getHash());
			}
		}
		return medialist;
	}

	/**
	 * Lists only the direct entries of the directory, skipping folders and hidden files. A file
	 * that cannot be read is logged and skipped. Any other exception, such as a missing directory,
	 * ends the scan with a log entry and keeps the media added so far.
	 */
	public synchronized void buildImagesList() {
		try {
			if (images == null) {
				images = new HashMap<String, List<iBizMedia>>();
			}
			Set<String> imagePaths = context.getResourcePaths(MEDIADIRECTORY);

			staticMediaFiles = imagePaths.size();
			// register every file under the hash of its content
			Iterator<String> path = imagePaths.iterator();
			while (path.hasNext()) {
				String currentPath = path.next();
				File file = new File(context.getRealPath(currentPath));
				if (file.isDirectory() || file.isHidden()) {
					continue;
				}
				byte[] bytes;
				try (FileInputStream fis = new FileInputStream(file)) {
					bytes = IOUtils.toByteArray(fis);
				} catch (IOException e) {
					LOGGER.fatal(e.getMessage());
					continue;
				}
				// The key is the content hash plus the extension, so identical files with
				// different extensions get different keys.
				String mediaID = getHash(bytes) + getFileExtension(file);
				iBizMedia media = new iBizMedia();
				media.setPath(context.getRealPath(currentPath));
				media.setHash(mediaID);
				media.setName(file.getName());
				addMedia(media);
			}
		} catch (Exception ex) {
			LOGGER.fatal(ex.getMessage());
		}
	}

	private String getFileExtension(File file) {
		return getFileExtension(file.getName());
	}

	/**
	 * Returns the text from the last dot on, dot included: "icon.v2.png" gives ".png", and a name
	 * without a dot gives an empty string.
	 */
	private String getFileExtension(String filename) {
		String extension = "";
		if (filename.contains(".")) {
			int pointIndex = filename.lastIndexOf(".");
			extension = filename.substring(pointIndex);
		}
		return extension;
	}

	/**
	 * Looks up by hash only; returns null for an unknown hash or when reading fails.
	 */
	public synchronized String getBASE64String(String mediaID) {
		try {
			ArrayList<Byte> tempBytes = new ArrayList<Byte>();
			iBizMedia media = getMedia(mediaID, null);
			if (media == null) {
				return null;
			}
			File file = new File(media.path());
			FileInputStream fInput = new FileInputStream(file);
			while (fInput.available() > 0) {
				int currentByte = fInput.read();
				Byte tempByte = new Byte((byte) currentByte);
				tempBytes.add(tempByte);
			}
			fInput.close();
			byte[] allbytes = new byte[tempBytes.size()];
			for (int i = 0; i < tempBytes.size(); i++) {
				allbytes[i] = tempBytes.get(i).byteValue();
			}

			return Base64.encodeBytes(allbytes);

		} catch (FileNotFoundException fe) {
			fe.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (SecurityException se) {
			se.printStackTrace();
		}
		return null;
	}

	public synchronized Document buildMediaXML(String mediaID) {
		LOGGER.debug("Building MediaXML");
		Document document = DocumentHelper.createDocument();
		Element root = document.addElement("ibiz");
		Element mediaRootElement = root.addElement("media")
				.addAttribute("id", mediaID);
		mediaRootElement.addElement("mimetype").addText(getMimetypeByExtension(mediaID));
		iBizMedia media = null;

		byte[] allbytes = getMediaData(mediaID);
		if (allbytes == null || allbytes.length == 0) {
			media = getMedia(mediaID, null);
			if (media != null) {
				mediaRootElement.addElement("name").addText(media.name());
				try {
					ArrayList<Byte> tempBytes = new ArrayList<Byte>();
					FileInputStream fInput = new FileInputStream(media.path());

					while (fInput.available() > 0) {
						int currentByte = fInput.read();
						Byte tempByte = new Byte((byte) currentByte);
						tempBytes.add(tempByte);
					}
					fInput.close();
					allbytes = new byte[tempBytes.size()];
					for (int i = 0; i < tempBytes.size(); i++) {
						allbytes[i] = tempBytes.get(i).byteValue();
					}

					addImageXML(mediaRootElement, allbytes);
				} catch (FileNotFoundException fe) {
					fe.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (SecurityException se) {
					se.printStackTrace();
				}
			} else {
				mediaRootElement.addElement("data").addText(
						"file not found for path");
			}
		} else {
			addImageXML(mediaRootElement, allbytes);
		}
		return document;
	}

	private void addImageXML(Element mediaRootElement, byte[] allbytes) {
		if (allbytes.length > 0) {
			mediaRootElement.addElement("data").addText(
					Base64.encodeBytes(allbytes));
		} else {
			mediaRootElement.addElement("data").addText(
					"file not found for path");
		}
	}

	/**
	 * Resolves mediaId first as a hash key and, failing that, as a plain file name in the image
	 * directory. A file found by name is hashed but not added to the index. Returns null when
	 * neither matches, or on any exception, which is logged.
	 */
	public synchronized byte[] getMediaData(String mediaId) {
		Set<String> imagePaths = context.getResourcePaths(MEDIADIRECTORY);
		byte[] bytes = null;

		try {
			iBizMedia media = null;
			if (imagePaths.size() != staticMediaFiles) {
				// the image directory has changed since the list was built
				buildImagesList();
			}
			media = getMedia(mediaId, null);
			if (media == null) {
				Iterator<String> path = imagePaths.iterator();
				while (path.hasNext()) {
					String curPath = path.next();
					File file = new File(context.getRealPath(curPath));
					if (!file.getName().equals(mediaId)) {
						continue;
					}
					media = new iBizMedia();
					bytes = FileUtils.readFileToByteArray(file);
					String mediaID = getHash(bytes) + getFileExtension(file);
					media.setPath(context.getRealPath(curPath));
					media.setHash(mediaID);
					media.setName(file.getName());
					break;
				}
			}
			if (media != null) {
				FileInputStream fis = new FileInputStream(media.path());
				bytes = IOUtils.toByteArray(fis);
				fis.close();
			}
		} catch (Exception e) {
			LOGGER.fatal(e.getMessage());
		}
		return bytes;
	}

	/**
	 * Finds filename among the direct entries of the image directory, reads it and caches a copy
	 * as dynamic media. Returns the hash with the file's extension, or null when no entry has that
	 * name.
	 */
	public String getHashAndCache(String filename) {
		try {
			Set<String> imagePaths = context.getResourcePaths(MEDIADIRECTORY);
			// look up filename in the image directory
			Iterator<String> path = imagePaths.iterator();
			while (path.hasNext()) {
				String curPath = path.next();
				File file = new File(context.getRealPath(curPath));
				if (!file.getName().equals(filename)) {
					continue;
				}
				FileInputStream fis = new FileInputStream(file);
				byte[] bytes = IOUtils.toByteArray(fis);
				fis.close();
				return getHashAndCache(bytes, filename);
			}
		} catch (Exception e) {
			LOGGER.fatal(e.getMessage());
		}
		return null;
	}

	/**
	 * Writes under the runtime directory's dynamicMedia folder, creating it if needed. It then
	 * registers the file as dynamic media keyed by content hash plus the extension of the written
	 * file name. Registration happens even if the write failed and was logged.
	 */
	private synchronized void writeMediaToDisk(byte[] bytes, String filename) {
		File f = new File(iBizServlet.getRuntimeDirectory(context) + DYNAMIC_MEDIA_DIR + "/" + filename);
		f.getParentFile().mkdirs();
		try {
			FileUtils.writeByteArrayToFile(f, bytes);
		} catch (IOException e1) {
			LOGGER.fatal("Cannot write file to disk: " + e1.getMessage());
		}
		String mediaID = getHash(bytes) + getFileExtension(f);
		iBizMedia media = new iBizMedia();
		media.setPath(f.getAbsolutePath());
		media.setHash(mediaID);
		media.setName(f.getName());
		media.setDynamic(true);
		addMedia(media);
	}

	/**
	 * With an empty name the extension is empty, so the returned key is the bare hash.
	 */
	public String getHashAndCache(byte[] input) {
		return getHashAndCache(input, "");
	}

	/**
	 * Stores the bytes twice, once named by the bare hash and once by hash plus extension, so both
	 * keys resolve; e.g. "photo.jpg" returns the hash followed by ".jpg". With no extension both
	 * writes target the same path, and addMedia ignores the second.
	 */
	public String getHashAndCache(byte[] input, String filename) {
		try {
			String hash = getHash(input);
			String hashnew = hash + getFileExtension(filename);
			// write to disk and cache for future use
			writeMediaToDisk(input, hash);
			writeMediaToDisk(input, hashnew);
			return hashnew;
		} catch(Exception e) {
			LOGGER.fatal(e.getMessage());
		}
		return null;
	}
	
	/**
	 * Renders the MD5 digest as uppercase hex, two characters per byte. Single-digit values get a
	 * leading zero, so byte 0x0A becomes "0A" and the 16-byte digest always yields 32 characters.
	 * Returns null only if MD5 is unavailable.
	 */
	public static String getHash(byte[] input) {
		try {
			MessageDigest algorithm = MessageDigest.getInstance("MD5");
			algorithm.reset();
			algorithm.update(input);
			byte[] messageDigest = algorithm.digest();
			StringBuffer hexString = new StringBuffer();

			for (int i = 0; i < messageDigest.length; i++) {
				String hex = Integer.toHexString(0xFF & messageDigest[i]);
				if (hex.length() == 1) {
					hexString.append('0');
				}
				hexString.append(hex);
			}
			return hexString.toString().toUpperCase();
		} catch (NoSuchAlgorithmException e) {
			// ignore, if no such alg exists, we got other problems anyways
		}
		return null;
	}

	/**
	 * Falls back to "image/png" for an unknown hash, an unmatched extension or any exception.
	 * Otherwise it returns the media's stored type, or the first entry of MimeTypeGuesser's map
	 * whose extension equals the path's extension ignoring case. That match is stored on the media
	 * for later calls.
	 */
	public synchronized String getMimetypeByExtension(String mediaID) {
		try {
			iBizMedia media = getMedia(mediaID, null);
			if (media == null) {
				return "image/png";
			}
			if (media.mimeType() != null)
				return media.mimeType();

			String fileExtension = getFileExtension(media.path());
			HashMap<String, String> mimeToExtension = MimeTypeGuesser
					.getMimeToExtension();
			Iterator<Entry<String, String>> entryIterator = mimeToExtension
					.entrySet().iterator();
			while (entryIterator.hasNext()) {
				Entry<String, String> entry = entryIterator.next();
				if (entry.getValue().equalsIgnoreCase(fileExtension)) {
					media.setMimeType(entry.getKey());
					return media.mimeType();
				}
			}
			return "image/png";
		} catch (Exception e) {
			LOGGER.fatal(e.getMessage());
		}
		return "image/png";
	}

}
