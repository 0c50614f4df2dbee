/*
 * Holds one media item, with its bytes, mime type, name, quality, save path and ids, and
 * identifies it by a content hash. The byte-array constructor derives the mime type and the hash
 * from the content itself. equals and hashCode use that hash, but equals also matches a String
 * hash or an Integer database ID. The IMedia accessors such as data, mediaID and fileSize return
 * the same fields as the bean getters.
 */
package ibiz.webservice.data;

import com.weptun.appconkit.jee.javascript.interfaces.media.IMedia;

import ibiz.webservice.analyzer.MimeTypeGuesser;
import ibiz.webservice.iBizLogger;
import ibiz.webservice.util.iBizUtils;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.Objects;

import org.apache.log4j.Logger;

public class iBizMedia extends iBizObject implements IMedia {

	private static Logger LOGGER = iBizLogger.getLogger(iBizMedia.class);

	
	
	/**
	 * Media Object Hash
	 */
	private String hash = null;
	
	/**
	 * Database ID
	 */
	private int ID = 0;
	
	/**
	 * Blob ID
	 */
	private int blobID = 0;
	
	/**
	 * Name
	 */
	private String name = null;
	
	/**
	 * Byte array of data
	 */
	private byte[] content = null;
	
	/**
	 * Media type
	 */
	private String mimeType = null;
	
	/**
	 * Extension of the media
	 */
	private String extension = null;
	/**
	 * Quality
	 */
	private String quality = "all";
	
	/**
	 * Save path.
	 */
	private String path = null;
	
	
	/**
	 * Dynamic content? (Generated on the fly and not loaded from any database?) 
	 */
	private boolean dynamic = false;
	
	/**
	 * Default Constructor
	 */
	public iBizMedia() {
	}
	
	/**
	 * Constructor, generating a Media with a byte array.
	 * @param bytes The content of the media.
	 */
	public iBizMedia(byte[] bytes) {

		this.content = bytes;
		this.mimeType = MimeTypeGuesser.guessMimeType(bytes);
		// ID and blobID get -1 here instead of the field default 0.
		this.ID = -1;
		this.name = "unknown";
		this.blobID = -1;
		
		// The hash is the 32-digit upper-case hex MD5 of the bytes, with an extension appended
		// after it.
		hash = iBizMedia.getHash(bytes);
		
		// extension is not assigned before this point in the constructor, so the extension guessed
		// from the bytes is the one appended.
		if (extension != null && extension.length()>0) {
			hash += extension;
		} else {
			hash += MimeTypeGuesser.getExtension(bytes);
		}
	}
	
	/**
	 * Calculate the MD5 hash of a byte array.
	 * @param input The Input byte array (data)
	 * @return A hash of the data.
	 */
	public static String getHash(byte[] input) {
		MessageDigest algorithm;
		try {
			// Every Java platform must support MD5; if it were still missing, the error is logged
			// and null is returned.
			algorithm = MessageDigest.getInstance("MD5");
			algorithm.update(input, 0, input.length);
			// Signum 1 makes the digest an unsigned number, and %032X pads it with leading zeros,
			// so a digest whose first byte is 0x0F still gives 32 characters starting with "0F".
			BigInteger i = new BigInteger(1, algorithm.digest());
			return String.format("%1$032X", i);
		} catch (NoSuchAlgorithmException e) {
			LOGGER.fatal(iBizUtils.stackTraceToString(e.getStackTrace()));
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof iBizMedia) {
			// Objects.equals treats two null hashes as equal.
			return Objects.equals(((iBizMedia) o).hash, this.hash);
		} else if (o instanceof String) {
			// A plain String, such as a value from mediaID(), matches when it equals the stored
			// hash.
			return ((String) o).equals(this.hash);
		} else if (o instanceof Integer) {
			// An Integer is compared with the database ID, not with the hash.
			return ((Integer) o).equals(new Integer(this.ID));
		} else {
			return false;
		}
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(hash);
	}
	
	/**
	 * Both overloads compare only the database ID; the long overload widens ID before comparing.
	 */
	public boolean equals(int i) {
		return i == ID;
	}

	public boolean euqals(long l) {
		return l == ID;
	}
	
	
	public String getHash() {
		return hash;
	}

	public void setHash(String hash) {
		this.hash = hash;
	}

	public int getID() {
		return ID;
	}

	public void setID(int iD) {
		ID = iD;
	}

	public int getBlobID() {
		return blobID;
	}

	public void setBlobID(int blobID) {
		this.blobID = blobID;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public byte[] getContent() {
		return content;
	}

	public void setContent(byte[] content) {
		this.content = content;
	}

	public String getMimeType() {
		return mimeType;
	}

	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}
	
	public String getQuality() {
		return quality;
	}

	public void setQuality(String quality) {
		this.quality = quality;
	}

	public byte[] data() {
		return content;
	}

	public Date dateCreated() {
		return null;
	}

	public long fileSize() {
		// With no content set, the size is 0.
		if (content != null) {
			return content.length;
		} else {
			return 0;
		}
	}

	public Date lastUpdated() {
		return null;
	}

	public String mediaID() {
		return hash;
	}

	public String mimeType() {
		return mimeType;
	}

	public String name() {
		return name;
	}

	public String path() {
		return path;
	}

	public void saveData() {
	}

	public boolean storedInDatabase() {
		return false;
	}
	
	public void setPath(String path) {
		this.path = path;
	}

	public boolean isDynamic() {
		return dynamic;
	}

	public void setDynamic(boolean dynamic) {
		this.dynamic = dynamic;
	}
	
}
