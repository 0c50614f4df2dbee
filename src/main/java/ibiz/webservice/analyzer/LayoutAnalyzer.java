/*
 * Locates a layout or actions XML file for a language, platform and graphics quality under the web
 * application's WEB-INF folder, and serves the layout as UTF-8 bytes. When the exact file is
 * absent it falls back to the servlet's default platform, quality and language. asByteArray opens
 * a stream through createInputStream, which may first try a debug URL and otherwise reads the file
 * chosen by searchFile. It then replaces i18n keys in two passes, outside and then inside CDATA,
 * using the I18nAnalyzer fetched from the servlet at construction. Every resolved path is
 * canonicalized and rejected with IllegalArgumentException if it leaves its base folder.
 */
package ibiz.webservice.analyzer;

import ibiz.webservice.iBizLogger;
import ibiz.webservice.iBizServlet;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.regex.Matcher;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

public class LayoutAnalyzer {
	private iBizServlet servlet;
	private I18nAnalyzer i18nAnalyzer;

	private static final String layoutFileName = "layout.xml";
	private static final String actionFileName = "actions.xml";
	
	private static final Logger LOGGER = iBizLogger.getLogger(LayoutAnalyzer.class);

	
	/**
	 * The I18nAnalyzer is read once here; if the servlet returns null, layouts are later served
	 * without key replacement.
	 */
	public LayoutAnalyzer(iBizServlet servlet) {
		this.servlet = servlet;
		i18nAnalyzer = servlet.getI18nAnalyzer();
	}
	
	/**
	 * Platform, quality and language are lowercased; for example ("DE", "Android", "HDPI") yields
	 * WEB-INF/layout-android-hdpi/de/ with the platform's separator.
	 */
	private static String getFilePath(String language, String platform, String quality) {
		return "WEB-INF" + File.separator + "layout-" 
				+ platform.toLowerCase() + "-" + quality.toLowerCase()
				+ File.separator + language.toLowerCase() + File.separator;
	}

	private static String getFolderPath(String platform, String quality) {
		return "WEB-INF" + File.separator + "layout-" 
				+ platform.toLowerCase() + "-" + quality.toLowerCase()
				+ File.separator;
	}

	/**
	 * Resolves against the web application root and throws IllegalArgumentException if the result
	 * escapes WEB-INF.
	 */
	private File getFileFromLayoutFolder(String language, String platform, String quality, String filename) {
		String filePath = getFilePath(language, platform, quality) + filename;
		String realPath = servlet.getServletContext().getRealPath("");
		return getFileForPaths(filePath, realPath);
	}

	private File getLayoutFolder(String platform, String quality) {
		String filePath = getFolderPath(platform, quality);
		String realPath = servlet.getServletContext().getRealPath("");
		return getFileForPaths(filePath, realPath);
	}
	
	/**
	 * Returns the exact-match actions file without any fallback, so the file may not exist;
	 * searchActionFile applies the defaults.
	 */
	public File getActionsFile(String language, String platform, String quality) {
		String filePath = getFilePath(language, platform, quality) + actionFileName;
		String realPath = servlet.getServletContext().getRealPath("");
		return getFileForPaths(filePath, realPath);
	}
	
	public File searchActionFile(String language, String platform, String quality) {
		return searchFile(language, platform, quality, actionFileName);		
	}
	
	/**
	 * Returns the exact file if present. Otherwise it tries folders in the order (platform,
	 * quality), (platform, default quality), (default platform, quality), (default platform,
	 * default quality). Inside the first folder found it tries the requested and then the default
	 * language, and finally the first entry File.list reports for that folder. The result can
	 * still be a missing file, so callers must check exists().
	 */
	public File searchFile(String language, String platform, String quality, String filename) {
		File layout = getFileFromLayoutFolder(language, platform, quality, filename);
		if (!layout.exists()) {
			String[] languages = { language, servlet.getDefaultLanguageCode() };
			String[] platforms = { platform, servlet.getDefaultPlatform() };
			String[] qualities = { quality, servlet.getDefaultGraphicsQuality() };
			File layoutFolder = null;
			
			// take the first existing folder, otherwise the last one tried
			platformLoop:
			for (String curPlatform : platforms) {
				for (String curQuality : qualities) {
					// If no folder exists, layoutFolder keeps the last pair tried (default
					// platform, default quality), and the layout returned does not exist.
					layoutFolder = getLayoutFolder(curPlatform, curQuality);
					if (layoutFolder.exists()) {
						break platformLoop;
					}
				}
			}
			
			// Fallback language codes are used as given here, not lowercased as in getFilePath.
			for (String curLang : languages) {
				layout = getFileInFolder(layoutFolder, curLang, filename);
				if( layout.exists()) {
					break;
				}
			}
			
			// Only reached when neither language folder holds the file; the order of list() is not
			// defined, so which entry is picked depends on the file system.
			if (!layout.exists() && layoutFolder.exists() && layoutFolder.list().length > 0) {
				layout = getFileInFolder(layoutFolder, layoutFolder.list()[0], filename);
			}
		}
		return layout;
	}

	private File getFileInFolder(File layoutFolder, String language, String filename) {
		File file = new File(layoutFolder, language + File.separator + filename);
		checkInsideFolder(layoutFolder, file);
		return file;
	}

	/**
	 * Compares canonical paths, which resolve ".." and symbolic links. The appended separator
	 * stops a sibling such as layout-x2 from passing for layout-x. A language such as "../other"
	 * therefore throws IllegalArgumentException.
	 */
	private static void checkInsideFolder(File folder, File file) {
		try {
			String folderPath = folder.getCanonicalPath() + File.separator;
			if (!file.getCanonicalPath().startsWith(folderPath)) {
				throw new IllegalArgumentException("Layout path outside of layout folder: " + file);
			}
		} catch (IOException e) {
			throw new IllegalArgumentException("Unable to resolve layout path: " + file, e);
		}
	}
	
	/**
	 * With jsDebugAnnotation set and the JS_DEBUG_URL environment variable starting with "http",
	 * the layout comes from that URL with device and graphicsquality appended as extra query
	 * parameters, so the variable must already contain a query string. Any failure there is logged
	 * and the local file is used instead. Returns null when the file cannot be opened; the caller
	 * closes the stream.
	 */
	private InputStream createInputStream(String language, String platform, String quality, boolean jsDebugAnnotation) {
		// read debug layout from JS_DEBUG_URL. Use OS environment variable to
		// specify the location.
		if( jsDebugAnnotation) {
			String debugUrl = System.getenv("JS_DEBUG_URL");
			try {
				if (debugUrl != null && debugUrl.startsWith("http")) {
					String urlString = debugUrl + "&device=" + platform + "&graphicsquality=" + quality;
					URL url = new URL(urlString);
					return url.openStream();
				}
			} catch (Exception e) {
				LOGGER.error("Unable to retrieve debug layout using url: " + debugUrl, e);
			}
		}
		File layout = searchLayoutFile(language, platform, quality);
		FileInputStream stream = null;
		try {
			stream = new FileInputStream(layout);
		} catch (Exception e) {
			LOGGER.error("Error while reading layout file: ", e);
		}
		return stream;
	}

	private File searchLayoutFile(String language, String platform, String quality) {
		return searchFile(language, platform, quality, layoutFileName);
	}

	private File getFileForPaths(String filePath, String realPath) {
		File layout = new File(realPath + File.separator + filePath);
		checkInsideFolder(new File(realPath + File.separator + "WEB-INF"), layout);
		return layout;
	}

	/**
	 * Returns null when no stream could be opened or reading fails; once opened, the stream is
	 * closed in every case.
	 */
	public byte[] asByteArray(String language, String osversion, String platform, String quality, boolean jsDebugAnnotation) {
		InputStream layoutInputStream = createInputStream(language, platform, quality, jsDebugAnnotation);
		
		byte[] ba = null;
		if (layoutInputStream == null) {
			return ba;
		}
		try {
			String layoutString = IOUtils.toString(layoutInputStream, "UTF-8");
			layoutString = replaceI18nKeysInLayout(language, layoutString);
			ba = layoutString.getBytes("UTF-8");
		} catch (IOException e) {
			LOGGER.error("Unable to read layout file from stream: ", e);
		} finally {
			try {
				layoutInputStream.close();
			} catch (IOException e) {
				//ignore
			}
		}
		return ba;
	}
	
	/**
	 * Keys outside CDATA are replaced first, then keys inside CDATA; the whole step is skipped
	 * when no I18nAnalyzer is available.
	 */
	private String replaceI18nKeysInLayout(String language, String layoutString) {
		if (i18nAnalyzer == null) {
			return layoutString;
		}
		
		//handle keys without cdata
		String replaced = replaceI18nHandleCDATA(language, layoutString, false);
		return replaceI18nHandleCDATA(language, replaced, true);
	}

	/**
	 * Each match is looked up in the requested language, then in the servlet's default language.
	 * If the value is still null or empty, it becomes the key without "i18n_" plus " missing";
	 * e.g. an unresolved "i18n_title" gives "title missing". Matcher.quoteReplacement keeps $ and
	 * backslashes in values literal.
	 */
	public String replaceI18nHandleCDATA(String language, String layoutString, boolean useCdata) {
		//replace keys inside or outside the CDATA section
		Matcher matcher = null;
		if (useCdata) {
			matcher = I18nAnalyzer.I18N_KEY_PATTERN_FOR_CDATA.matcher(layoutString);
		} else {
			matcher = I18nAnalyzer.I18N_KEY_PATTERN_WITHOUT_CDATA.matcher(layoutString);
		}
		StringBuffer sb = new StringBuffer();
		while (matcher.find()) {
			String curKey = matcher.group();
			//some keys could be quoted
			curKey = cleanKey(curKey);
			String curValue = i18nAnalyzer.getValue(language, curKey);
			if (curValue == null || curValue.isEmpty()) {
				String defaultLanguageCode = servlet.getDefaultLanguageCode();
				curValue = i18nAnalyzer.getValue(defaultLanguageCode, curKey);
			}
			if (curValue == null || curValue.isEmpty()) {
				curValue = (curKey.replaceAll("i18n_", "") + " missing");
			}

			// CDATA matches are rewritten as a CDATA section; other matches become a double-quoted
			// value with inner double quotes dropped, so an attribute stays well formed.
			if (useCdata) {
				matcher.appendReplacement(sb, "<![CDATA[" + Matcher.quoteReplacement(curValue) + "]]>");
			} else {
				//remove quotes not to break attributes
				matcher.appendReplacement(sb, "\"" + Matcher.quoteReplacement(curValue.replaceAll("\"", "")) + "\"");
			}
		}
		matcher.appendTail(sb);
		return sb.toString();
	}

	/**
	 * Only strips double quotes; a null key passes through as null.
	 */
	private String cleanKey(String curKey) {
		if (curKey == null) {
			return null;
		}
		return curKey.replaceAll("\"", "");
	}
}
