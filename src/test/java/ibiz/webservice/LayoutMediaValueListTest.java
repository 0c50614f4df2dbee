/*
 * Runs the service in an embedded server shared by all tests of the class and checks layouts,
 * media and value lists through its HTTP actions. Layout requests pass platform, graphics quality
 * and locale as headers, and the answer is searched for text from the layout that was chosen.
 * Media ids are built here from MediaAnalyzer.getHash of the image bytes plus ".png", so they can
 * be compared with the ids the service serves and lists. One test moves a layout folder away and
 * back on the shared copy of the webapp, so it must restore the folder even when it fails.
 */
package ibiz.webservice;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ibiz.webservice.WebappServer.Answer;
import ibiz.webservice.analyzer.LayoutAnalyzer;
import ibiz.webservice.analyzer.MediaAnalyzer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Layouts with their translations, media and value lists, and the fallbacks they rest on.
 */
class LayoutMediaValueListTest {

	/**
	 * One server for the whole class, started before all tests and stopped after them, so tests
	 * must leave its files as they found them.
	 */
	static WebappServer server;

	@BeforeAll
	static void start() throws Exception {
		server = new WebappServer();
	}

	@AfterAll
	static void stop() throws Exception {
		server.close();
	}

	/**
	 * Reads a picture from the copied webapp, which holds the same bytes the service serves, so
	 * answers can be compared byte for byte.
	 */
	static byte[] image(String name) throws Exception {
		return Files.readAllBytes(server.webapp.resolve("WEB-INF/images/" + name));
	}

	/**
	 * The id of a picture is the hash of its bytes with ".png" appended; getMedia and getAllMedia
	 * answers are checked against it.
	 */
	static String mediaId(String name) throws Exception {
		return MediaAnalyzer.getHash(image(name)) + ".png";
	}

	@Test
	void getLayoutTranslatesTheNearestLayoutIntoTheSessionsLanguage() throws Exception {
		// no German layout folder and no hdpi folder: the English mdpi layout, in German
		Answer layout = server.post("getLayout", "", "platform", "iPhone", "graphicsquality", "hdpi", "locale", "de");
		assertTrue(layout.body.contains("<view id=\"contacts\" title=\"Kontakte\">"), layout.body);
		assertTrue(layout.body.contains("<![CDATA[Speichern]]>"));

		// a tablet with an unknown language gets the default platform's layout in the default language
		Answer fallback = server.post("getLayout", "", "platform", "iPad", "screenresolution", "1536x2048", "locale", "fr");
		assertTrue(fallback.body.contains("title=\"Contacts\""), fallback.body);
	}

	@Test
	void aLayoutPathOutsideTheLayoutFolderIsRefused() throws Exception {
		// A locale made of parent-directory steps would lead the layout path out of the layout
		// folder; the service must answer HTTP 500 instead.
		assertEquals(500, server.post("getLayout", "", "locale", "../../../..").status);
	}

	@Test
	void withoutALayoutFolderGetLayoutAnswersAnError() throws Exception {
		Path folder = server.webapp.resolve("WEB-INF/layout-smartphone-mdpi");
		Path moved = server.webapp.resolve("WEB-INF/moved");
		// With the folder moved away getLayout finds no layout at all; the finally block moves it
		// back so later tests, which share this copy, still find it.
		Files.move(folder, moved);
		try {
			Answer layout = server.post("getLayout", "");
			assertTrue(layout.body.contains("<errorcode>1300</errorcode>"), layout.body);
		} finally {
			Files.move(moved, folder);
		}
	}

	@Test
	void i18nKeysFallBackToTheDefaultLanguageThenToTheirName() throws Exception {
		// The analyzer is built on the running servlet, so it uses the same translations the
		// service uses.
		LayoutAnalyzer analyzer = new LayoutAnalyzer(server.servlet());
		String layout = "<a title=\"i18n_contacts_saved\" text=\"i18n_unknown_key\"/>";
		// For "de" the first key has no German text and takes the default language's, while the
		// second has none anywhere and becomes its name without the i18n_ prefix, followed by "
		// missing".
		assertEquals("<a title=\"The contact was saved.\" text=\"unknown_key missing\"/>", analyzer.replaceI18nHandleCDATA("de", layout, false));
	}

	@Test
	void getMediaAnswersTheDataAsBase64() throws Exception {
		Answer media = server.post("getMedia", "<ibiz><media id=\"" + mediaId("portrait.png") + "\"/></ibiz>");
		assertTrue(media.body.contains("<data>" + Base64.getEncoder().encodeToString(image("portrait.png")) + "</data>"), media.body);

		// An id with no picture still gets a data element, holding a text message instead of
		// Base64, while the analyzer itself answers null for it.
		Answer unknown = server.post("getMedia", "<ibiz><media id=\"0000.png\"/></ibiz>");
		assertTrue(unknown.body.contains("<data>file not found for path</data>"), unknown.body);
		assertNull(MediaAnalyzer.INSTANCE.getBASE64String("0000.png"));
	}

	@Test
	void getWithMediaIdAnswersTheBytesByIdOrByFileName() throws Exception {
		// With a GET the media id travels as a header, and the answer is the raw bytes with an
		// image content type rather than XML.
		Answer byId = server.get("", "nextaction", "getMedia", "mediaid", mediaId("logo_hdpi.png"));
		assertEquals("image/png", byId.header("Content-Type"));
		assertArrayEquals(image("logo_hdpi.png"), byId.bytes);

		// A plain file name is accepted as well; an unknown name answers an empty body, which send
		// leaves unpacked.
		assertArrayEquals(image("portrait.png"), server.get("", "nextaction", "getMedia", "mediaid", "portrait.png").bytes);
		assertEquals(0, server.get("", "nextaction", "getMedia", "mediaid", "nothing.png").bytes.length);
	}

	@Test
	void getAllMediaListsTheVariantOfEachPictureThatSuitsTheQuality() throws Exception {
		// For each quality, the logo of that quality is listed under its file name next to the one
		// portrait, two entries in all; split yields one more piece than there are matches, hence
		// the minus one.
		for (String quality : new String[] { "mdpi", "hdpi", "xhdpi" }) {
			Answer list = server.post("getAllMedia", "", "graphicsquality", quality);
			assertTrue(list.body.contains("<mediaid name=\"logo_" + quality + ".png\">" + mediaId("logo_" + quality + ".png") + "</mediaid>"), list.body);
			assertTrue(list.body.contains("<mediaid name=\"portrait.png\">"));
			assertEquals(2, list.body.split("<mediaid").length - 1);
		}
		// ldpi has no variant: the default quality's (mdpi)
		assertTrue(server.post("getAllMedia", "", "graphicsquality", "ldpi").body.contains("logo_mdpi.png"));
	}

	@Test
	void dynamicMediaIsServedButNotListed() throws Exception {
		// These bytes exist only in memory: getHashAndCache stores them under their hash in the
		// analyzer instance, which the service shares because the webapp loads the test's classes.
		byte[] generated = "generated picture".getBytes();
		String id = MediaAnalyzer.INSTANCE.getHashAndCache(generated);
		assertArrayEquals(generated, server.get("", "nextaction", "getMedia", "mediaid", id).bytes);
		// The cached id is served on request but does not appear in the list.
		assertFalse(server.post("getAllMedia", "").body.contains(id));
	}

	@Test
	void getValuelistAnswersTheProvidersEntries() throws Exception {
		// The name and id that were sent are echoed back in the answer, together with the list's
		// type.
		Answer list = server.post("getValuelist", "<ibiz><valuelist name=\"countries\" id=\"3\"/></ibiz>");
		assertTrue(list.body.contains("<valuelist name=\"countries\" id=\"3\" type=\"database\">"), list.body);
		assertTrue(list.body.contains("<entry caption=\"Germany\">DE</entry>"));
		assertTrue(list.body.contains("<entry caption=\"Switzerland\">CH</entry>"));

		// A request cut off mid-element answers an error code and sends no Set-Cookie header.
		Answer malformed = server.post("getValuelist", "<ibiz><valuelist");
		assertTrue(malformed.body.contains("<errorcode>3300</errorcode>"), malformed.body);
		assertNull(malformed.header("Set-Cookie"));
	}
}
