package ibiz.webservice.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * The CSVFile class allows to easy access data from a csv file. The csv file
 * can have different structures, depending on the given delimiter.
 *
 */


public class CSVFile {

	/**
	 * Stores the number of rows.
	 */
	private int numberOfRows = 0;

	/**
	 * Stores the content of the csv file. The first index is the number of row,
	 * the second index is the field in a row.
	 */
	private String[][] content = null;

	/**
	 * The constructor reads the given filename and stores the content in a
	 * local array using an the given delimiter.
	 *
	 * @param csvFilename
	 *            the name of the file
	 * @param deliminator
	 *            the deliminator which is used in the file
	 * @throws IOException
	 *             is thrown when the file doesn't exists
	 */
	public CSVFile(String csvFilename, String deliminator) throws IOException {
		this(new File(csvFilename), deliminator);
	}

	public CSVFile(File csvFile, String deliminator) throws IOException {
		try (FileInputStream fInput = new FileInputStream(csvFile)) {
			init(fInput, deliminator);
		}
	}
	
	public CSVFile(InputStream iStream, String deliminator) throws IOException {
		init(iStream, deliminator);
	}

	/**
	 * The stream is read with the platform default charset and is not closed here. Each line becomes
	 * one row.
	 */
	private void init(InputStream iStream, String deliminator) throws IOException {
		BufferedReader bReader = new BufferedReader(new InputStreamReader(
				iStream));
		String line = null;
		ArrayList<String[]> lineBuffer = new ArrayList<String[]>();
		while ((line = bReader.readLine()) != null) {
			// The delimiter is a regular expression, so "|" or "." must be escaped. Trailing empty
			// fields are dropped, so rows can have different lengths, e.g. "a;b;;" split on ";"
			// gives 2 fields.
			String[] parts = line.split(deliminator);
			lineBuffer.add(parts);
		}// end while
		numberOfRows = lineBuffer.size();
		content = new String[lineBuffer.size()][];
		content = lineBuffer.toArray(content);
	}

	/**
	 * Returns all elements of a row.
	 *
	 * @param i
	 *            the number of the row
	 * @return the fields of the row
	 */
	public String[] getRow(int i) {
		// Throws ArrayIndexOutOfBoundsException if i is outside 0..numberOfRows-1.
		return content[i];
	}

	/* Getter and Setter */
	public int getNumberOfRows() {
		return numberOfRows;
	}

	/**
	 * Setting this does not resize content, so the two can disagree.
	 */
	public void setNumberOfRows(int numberOfRows) {
		this.numberOfRows = numberOfRows;
	}

	public String[][] getContent() {
		return content;
	}

	public void setContent(String[][] content) {
		this.content = content;
	}

}
