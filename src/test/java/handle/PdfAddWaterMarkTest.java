/*
 * Runs PdfAddWaterMark through its main method with command-line option arrays, as a user would,
 * and reads the resulting PDF back with iText. Input PDFs are built with iText inside a JUnit
 * temporary directory. Each test checks the page count, the page order and the text on each page.
 * Most tests then check that no intermediate files are left behind. Failure cases are checked
 * through an absent output file, a thrown IOException, or the exit code of a separate JVM.
 */
package handle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.itextpdf.text.Anchor;
import com.itextpdf.text.Document;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfArray;
import com.itextpdf.text.pdf.PdfDictionary;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfWriter;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Each job run through PdfAddWaterMark.main as a user runs it, the output read back with iText. */
class PdfAddWaterMarkTest {
	/**
	 * JUnit gives each test a fresh directory for all inputs and the output, so
	 * assertOnlyInputsAndOutputLeft sees only what that test produced.
	 */
	@TempDir
	Path dir;

	/** Writes a PDF with one page per text; a non-null link makes the text a URI link. */
	private String pdf(String name, Rectangle size, String link, String... pages) throws Exception {
		File file = dir.resolve(name).toFile();
		Document document = new Document(size);
		PdfWriter.getInstance(document, new FileOutputStream(file));
		document.open();
		for (String text : pages) {
			// iText ignores newPage on a still-empty first page, so the page count equals the
			// number of texts; three texts give three pages.
			document.newPage();
			if (link == null) {
				document.add(new Paragraph(text));
			} else {
				Anchor anchor = new Anchor(text);
				anchor.setReference(link);
				document.add(anchor);
			}
		}
		// Closing writes out the PDF; without it the returned path would point to an incomplete
		// file.
		document.close();
		return file.getPath();
	}

	private String source() throws Exception {
		// These three texts are exactly what assertSourcePagesFrom looks for.
		return pdf("src.pdf", PageSize.A4, null, "Source page 1", "Source page 2", "Source page 3");
	}

	private static String text(PdfReader reader, int page) throws Exception {
		return PdfTextExtractor.getTextFromPage(reader, page);
	}

	/** The three source pages, in order from page first, each with its own text and the mark. */
	private static void assertSourcePagesFrom(PdfReader reader, int first, String mark) throws Exception {
		// Pages are numbered from 1; with first = 2, pages 2, 3 and 4 must hold "Source page 1",
		// "2" and "3".
		for (int i = 1; i <= 3; i++) {
			assertTrue(text(reader, first + i - 1).contains("Source page " + i));
			assertTrue(text(reader, first + i - 1).contains(mark), "page " + (first + i - 1));
		}
	}

	private void assertOnlyInputsAndOutputLeft() {
		String[] left = dir.toFile().list();
		for (String name : left) {
			// Any name containing ".wm" or ending in ".ad" or ".cv" counts as a leftover, while
			// inputs such as src.pdf or stamp.pdf pass.
			assertFalse(name.contains(".wm") || name.endsWith(".ad") || name.endsWith(".cv"),
					"temp file left: " + Arrays.toString(left));
		}
	}

	@Test
	void watermarkOnEveryPage() throws Exception {
		String out = dir.resolve("out.pdf").toString();
		PdfAddWaterMark.main(new String[] {"-i", source(), "-o", out, "-w", "DRAFT"});
		PdfReader reader = new PdfReader(out);
		// With no stamp or cover, the output keeps exactly the three source pages.
		assertEquals(3, reader.getNumberOfPages());
		assertSourcePagesFrom(reader, 1, "DRAFT");
		reader.close();
		assertOnlyInputsAndOutputLeft();
	}

	@Test
	void footerLinesOnEveryPage() throws Exception {
		String out = dir.resolve("out.pdf").toString();
		PdfAddWaterMark.main(new String[] {"-i", source(), "-o", out, "-f", "First line\nSecond line"});
		PdfReader reader = new PdfReader(out);
		assertEquals(3, reader.getNumberOfPages());
		// The footer contains a newline, so each half is searched for separately on every page.
		for (int i = 1; i <= 3; i++) {
			assertTrue(text(reader, i).contains("First line"), "page " + i);
			assertTrue(text(reader, i).contains("Second line"), "page " + i);
		}
		reader.close();
	}

	@Test
	void stampPageInFrontOfWatermarkedPages() throws Exception {
		String out = dir.resolve("out.pdf").toString();
		String stamp = pdf("stamp.pdf", PageSize.A4, null, "Stamp one", "Stamp two");
		PdfAddWaterMark.main(new String[] {"-i", source(), "-o", out, "-s", stamp, "-w", "DRAFT"});
		PdfReader reader = new PdfReader(out);
		// The stamp PDF has two pages, yet only one page goes in front: 1 + 3 = 4.
		assertEquals(4, reader.getNumberOfPages());
		assertTrue(text(reader, 1).contains("Stamp one"));
		// The stamp page carries no watermark; only the source pages behind it do.
		assertFalse(text(reader, 1).contains("DRAFT"));
		assertSourcePagesFrom(reader, 2, "DRAFT");
		reader.close();
		assertOnlyInputsAndOutputLeft();
	}

	@Test
	void coverPageInFrontWithItsLink() throws Exception {
		String out = dir.resolve("out.pdf").toString();
		// The cover is A5 and holds a link, so both its page size and its annotation can be
		// checked after copying.
		String cover = pdf("cover.pdf", PageSize.A5, "https://example.org/cover", "Cover page");
		PdfAddWaterMark.main(new String[] {"-i", source(), "-o", out, "-c", cover, "-f", "Footer"});
		PdfReader reader = new PdfReader(out);
		assertEquals(4, reader.getNumberOfPages());
		assertTrue(text(reader, 1).contains("Cover page"));
		assertEquals(PageSize.A5.getWidth(), reader.getPageSize(1).getWidth());
		assertEquals(PageSize.A5.getHeight(), reader.getPageSize(1).getHeight());
		// The Anchor's reference becomes a Link annotation with a URI action, and it is expected
		// as the first annotation on page 1.
		PdfArray annots = reader.getPageN(1).getAsArray(PdfName.ANNOTS);
		PdfDictionary link = annots.getAsDict(0);
		assertEquals(PdfName.LINK, link.getAsName(PdfName.SUBTYPE));
		assertEquals("https://example.org/cover", link.getAsDict(PdfName.A).getAsString(PdfName.URI).toString());
		assertSourcePagesFrom(reader, 2, "Footer");
		reader.close();
		assertOnlyInputsAndOutputLeft();
	}

	@Test
	void coverThenStampThenSourcePages() throws Exception {
		String out = dir.resolve("out.pdf").toString();
		String stamp = pdf("stamp.pdf", PageSize.A4, null, "Stamp one");
		String cover = pdf("cover.pdf", PageSize.A5, null, "Cover page");
		PdfAddWaterMark.main(new String[] {"-i", source(), "-o", out, "-s", stamp, "-c", cover, "-w", "DRAFT"});
		PdfReader reader = new PdfReader(out);
		// 1 cover + 1 stamp + 3 source pages = 5. The cover comes first even though -s appears
		// before -c in the arguments.
		assertEquals(5, reader.getNumberOfPages());
		assertTrue(text(reader, 1).contains("Cover page"));
		assertTrue(text(reader, 2).contains("Stamp one"));
		assertSourcePagesFrom(reader, 3, "DRAFT");
		reader.close();
		assertOnlyInputsAndOutputLeft();
	}

	@Test
	void coverAloneIsRefusedAndWritesNothing() throws Exception {
		File out = dir.resolve("out.pdf").toFile();
		String cover = pdf("cover.pdf", PageSize.A5, null, "Cover page");
		// A cover without -w or -f must return without throwing and without creating the output
		// file.
		PdfAddWaterMark.main(new String[] {"-i", source(), "-o", out.getPath(), "-c", cover});
		assertFalse(out.exists());
	}

	@Test
	void outputThatCannotBeReplacedIsReported() throws Exception {
		File out = dir.resolve("out.pdf").toFile();
		// Making out.pdf a non-empty directory means no file can replace it, so both runs, with
		// and without a stamp, must throw IOException.
		assertTrue(new File(out, "kept").mkdirs());
		String stamp = pdf("stamp.pdf", PageSize.A4, null, "Stamp one");
		assertThrows(IOException.class,
				() -> PdfAddWaterMark.main(new String[] {"-i", source(), "-o", out.getPath(), "-w", "DRAFT"}));
		assertThrows(IOException.class,
				() -> PdfAddWaterMark.main(new String[] {"-i", source(), "-o", out.getPath(), "-s", stamp, "-w", "DRAFT"}));
	}

	@Test
	void helpPrintsMessageAndExitsZero() throws Exception {
		// Help is run in a child JVM so that its exit code can be read without ending the test
		// JVM.
		String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
		Process process = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
				"handle.PdfAddWaterMark", "-h").redirectErrorStream(true).start();
		String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		// The captured output is passed as the failure message to help diagnose a non-zero exit.
		assertEquals(0, process.waitFor(), output);
		assertTrue(output.contains("Help Message"), output);
	}
}
