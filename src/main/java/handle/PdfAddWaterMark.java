/*
 * Post-processes a PDF from the command line. It can draw a translucent rotated watermark and a
 * multi-line footer on every page, put page 1 of a stamp PDF in front, then put page 1 of a cover
 * PDF in front of that with its URI links rebuilt. main runs these passes in that fixed order, and
 * each pass reads the file the previous pass wrote. The temporary files are named from the output
 * path, and the last one written is moved onto that path. copyLinks is called only by the cover
 * pass, after the cover page has been inserted.
 */
package handle;

import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.PdfAction;
import com.itextpdf.text.pdf.PdfAnnotation;
import com.itextpdf.text.pdf.PdfArray;
import com.itextpdf.text.pdf.PdfBorderDictionary;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfCopy;
import com.itextpdf.text.pdf.PdfDictionary;
import com.itextpdf.text.pdf.PdfGState;
import com.itextpdf.text.pdf.PdfImportedPage;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfObject;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfStamper;
import com.itextpdf.text.pdf.PdfString;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.UUID;

import org.apache.commons.cli.BasicParser;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

public class PdfAddWaterMark {
	/**
	 * Option parsing errors and PDF read or write failures are not caught here, so they propagate
	 * out of main and end the run.
	 */
	public static void main(String[] args)
			throws ParseException, IOException, DocumentException {
		// Pipeline: optional watermark/footer pass to a temp file, then an optional stamp page and
		// an optional cover page placed in front, then the last temp file is renamed to the output path.
		CommandLineParser parser = new BasicParser();
		Options options = new Options();
		options.addOption("i", "pdfin", true, "input pdf file");
		options.addOption("o", "pdfout", true, "output pdf file");
		options.addOption("s", "stamp", true, "input pdf file");
		options.addOption("w", "watermark", true, "watermark");
		options.addOption("f", "foot", true, "foot content");
		options.addOption("c", "cover", true, "cover page");
		options.addOption("h", "help", false, "help message");
		CommandLine commandLine = parser.parse(options, args);
		// -h prints the header and exits with status 0 before any file is read, even when other
		// options are also given.
		if (commandLine.hasOption('h')) {
			System.out.println("Help Message");
			System.out.println("");
			System.exit(0);
		}

		// Input and output are required, plus at least one of stamp, watermark or footer. A cover
		// alone does not pass this check, so a run with only -c reaches the message in the else
		// branch.
		if (commandLine.hasOption('i') && commandLine.hasOption('o')
				&& (commandLine.hasOption('s') || commandLine.hasOption('w') || commandLine.hasOption('f')) ) {
			String pdfin = commandLine.getOptionValue('i');
			String pdfout = commandLine.getOptionValue('o');
			String stamp = commandLine.getOptionValue('s');
			String watermark = commandLine.getOptionValue('w');
			String foot = commandLine.getOptionValue('f');
			// Any option that was not given comes back as null, and each later pass tests for null
			// to decide whether it runs.
			String cover = commandLine.getOptionValue('c');

			System.out.println("pdf in" + "\t" + ":" + pdfin);
			System.out.println("pdf out" + "\t" + ":" + pdfout);
			System.out.println("stamp" + "\t" + ":" + stamp);
			System.out.println("cover" + "\t" + ":" + cover);
			System.out.println("watermark" + "\t" + ":" + watermark);
			System.out.println("foot" + "\t" + ":" + foot);
			String tmpwater = null;
			if(watermark != null || foot != null) {
				// The random suffix keeps this temp file apart from the ".ad" and ".cv" files, which
				// the later passes also build from pdfout.
				tmpwater = pdfout + UUID.randomUUID() + ".wm";
				PdfReader reader = new PdfReader(pdfin);
				// PdfReaderに、これから処理するPDFのファイルパスを与える
				String[] footContent = (foot!=null)?foot.split("\n"):null;
				PdfStamper stamper = new PdfStamper(reader,
						new FileOutputStream(tmpwater));
				// フォントの作成
				BaseFont base = BaseFont.createFont("Helvetica", "Cp1252",
						false);
				// iText numbers pages from 1, so total is one past the count; for 3 pages, total
				// is 4 and i runs 1, 2, 3.
				int total = reader.getNumberOfPages() + 1;

				for (int i = 1; i < total; i++) {
					Rectangle pageSize = reader.getPageSize(i);
					PdfContentByte over = stamper.getOverContent(i);
					over.saveState();
					// The 0.20 fill opacity is set once, before either text is drawn, so both the
					// watermark and the footer are translucent.
					PdfGState gs = new PdfGState();
					gs.setFillOpacity(0.20f);// ウォータマークを透けさせる
					over.setGState(gs);
					over.beginText();
					if (watermark != null) {
						over.setColorFill(BaseColor.RED);// ウォータマークの色の設定
						over.setFontAndSize(base, 140);// ウォータマークのフォントの設定
						// The watermark is centred slightly right of the page centre and tilted 55
						// degrees; on a 595 by 842 page it lands at x 317.5, y 421.
						float y = pageSize.getHeight() / 2;
						float x = pageSize.getWidth() / 2
								+ 20;
						// PdfContentByteから、ウォータマークを埋め込む

						over.showTextAligned(PdfContentByte.ALIGN_CENTER,
								watermark, x, y, 55);
					}
					if (footContent != null) {
						over.setColorFill(BaseColor.BLACK);// フッタの色の設定
						over.setFontAndSize(base, 8);// フッタのフォントの設定
						// The first footer line sits 40 points above the bottom, and each further
						// line drops by the 8-point font size (40, 32, 24, ...). From the sixth
						// line on, y is 0 or negative.
						float y = 40 ;
						float x = pageSize.getWidth() / 2 ;
						// PdfContentByteから、フッタを埋め込む
						for (int j = 0; j < footContent.length; j++) {
							over.showTextAligned(PdfContentByte.ALIGN_CENTER,
									footContent[j], x, y - j * 8, 0);
						}
					}
					over.endText();
				}
				// Closing the stamper writes the temp file, which must be complete before the
				// stamp or cover pass reads it.
				stamper.close();
				reader.close();
			}
			
			// 広告の挿入
			String tmpad = null;
			if(stamp!=null) {
				tmpad = pdfout + ".ad";
				PdfReader reader = new PdfReader((tmpwater!=null)?tmpwater:pdfin);
				
				// The Document takes its size from page 1 of the input, and it must be opened
				// before any page is added.
				Document document = new Document(reader.getPageSize(1));
				PdfCopy copy = new PdfCopy(document, new FileOutputStream(
						tmpad));
				
				document.open();
				PdfImportedPage page;
				// Only page 1 of the stamp PDF is used; it goes before all n input pages, so the
				// result has n + 1 pages.
				PdfReader adreader = new PdfReader(stamp);
				
				document.newPage();
				page = copy.getImportedPage(adreader, 1);
				copy.addPage(page);
				int n = reader.getNumberOfPages();
				for(int i=1;i<=n;i++) {
					document.newPage();
					page = copy.getImportedPage(reader, i);
					copy.addPage(page);
				}
				document.close();
				adreader.close();
				reader.close(); 
			}
			// The cover reads the stamp output when the stamp pass ran, else the watermark output,
			// and writes its own ".cv" path; the stamp output is deleted once read.
			if(cover!=null){
				String coverin = (tmpad!=null)?tmpad:((tmpwater!=null)?tmpwater:pdfin);
				// tmpad is reused for the cover output so that the final move step picks it up
				// exactly as it would the stamp output.
				tmpad = pdfout + ".cv";
				
				PdfReader coverPdf = new PdfReader(cover);
				PdfReader origPdf = new PdfReader(coverin);
				PdfStamper stamper = new PdfStamper(origPdf, new FileOutputStream(tmpad));
				// Inserting at position 1 shifts the original pages down. The new page gets the
				// cover's rotated size, and the cover's page 1 is then drawn on it as a template
				// at the origin. The template carries only page content, not annotations, which is
				// why copyLinks follows.
				stamper.insertPage(1, coverPdf.getPageSizeWithRotation(1));
				PdfContentByte page = stamper.getOverContent(1);
				PdfImportedPage newPage = stamper.getImportedPage(coverPdf, 1);
				page.addTemplate(newPage, 0f, 0f);
				copyLinks(stamper, 1, coverPdf, 1);
				stamper.close();
				
				coverPdf.close();
				origPdf.close();
				// Without a stamp pass, coverin is the watermark temp file or pdfin. The watermark
				// file is removed by the move step, and the input must not be deleted.
				if(stamp!=null){
					new File(coverin).delete();
				}
			}
			
			File tmpFileAD = tmpad!=null?new File(tmpad):null;
			File tmpFileWM = tmpwater!=null?new File(tmpwater):null;
			File dest = new File(pdfout);
			// When the ".ad" or ".cv" file exists it becomes the output and the watermark temp file is
			// deleted; otherwise the check below renames the watermark file itself. A move that fails
			// throws, so the run does not end as if the output were written.
			if(tmpFileAD!=null && tmpFileAD.exists()){
				// REPLACE_EXISTING overwrites any file already at the output path.
				Files.move(tmpFileAD.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
				if(tmpFileWM != null){
					tmpFileWM.delete();
				}
			}
			if(tmpFileWM!=null && tmpFileWM.exists()){
				Files.move(tmpFileWM.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}

		} else {
			// Nothing is written when the required options are missing.
			System.out.println("水印、脚注和广告至少应设置一项");
		}
	}
	
	/**
	 * Rebuilds, on targetPage of the stamper output, each Link annotation of sourcePage whose
	 * action is a URI. Other annotation types and other link actions are skipped. The new
	 * annotation carries only the rectangle, the highlight mode and the URI.
	 */
	private static void copyLinks(PdfStamper stamper, int targetPage, PdfReader reader, int sourcePage) {

        PdfDictionary sourcePageDict = reader.getPageNRelease(sourcePage);

        // 获取pdf原来的页面中所有annotation
        PdfArray annotations = sourcePageDict.getAsArray(PdfName.ANNOTS);

        // 原来的页面中没有任何annotatino就退出
        if (annotations == null || annotations.size() <= 0)
            return;

        // 所有annotatino中找到Link类型
        for (PdfObject annotationObject : annotations) {
            // Entries of the Annots array are usually indirect references, so each is resolved to
            // the actual object before its type is checked.
            annotationObject = PdfReader.getPdfObject(annotationObject);
            if (!annotationObject.isDictionary())
                continue;

            // 获取每一个注解，看看是不是Link
            PdfDictionary annotation = (PdfDictionary) annotationObject;
            if (!PdfName.LINK.equals(annotation.getAsName(PdfName.SUBTYPE)))
                continue;

            // 获取annotation的矩形区域
            PdfArray rectArray = annotation.getAsArray(PdfName.RECT);
            if (rectArray == null || rectArray.size() < 4)
                continue;
            // Normalising orders the corners, so an array of [100 200 50 150] becomes lower-left
            // 50,150 and upper-right 100,200.
            Rectangle rectangle = PdfReader.getNormalizedRectangle(rectArray);

            // 准备将annotatin添加到新的页面去
            // annotaionHighlight，是鼠标在这个annotation区域，按下鼠标时，这个annotation的高亮方式
            // 在此，高亮方式默认取值
            rectangle.setBorderWidth(0);
            rectangle.setBorderColor(BaseColor.BLUE);
            // The source's H entry is kept when present; otherwise the invert highlight is used.
            PdfName hightLight = annotation.getAsName(PdfName.H);
            if (hightLight == null) {
                hightLight = PdfAnnotation.HIGHLIGHT_INVERT;
            }

            // 查看是不是URI类型的动作
            PdfDictionary actionDict = annotation.getAsDict(PdfName.A);
            if (actionDict == null)
                continue;
            if (!PdfName.URI.equals(actionDict.getAsName(PdfName.S)))
                continue;

            // 获取URI动作的连接地址
            PdfString urlPdfString = actionDict.getAsString(PdfName.URI);
            if (urlPdfString == null)
                continue;
            // 这就是最终的目标连接
            PdfAction action = new PdfAction(urlPdfString.toString());

            // 建立链接注释对象，并注释对象设置注释对象的边框
            PdfAnnotation link = PdfAnnotation.createLink(stamper.getWriter(),
            		rectangle, hightLight, action);

            // 设置边框样式
 
            PdfBorderDictionary pbd= new PdfBorderDictionary(0f, PdfBorderDictionary.STYLE_UNDERLINE);
            link.setBorderStyle(pbd);// 边框样式为下划线
            // The rectangle keeps its source coordinates. Because the cover is drawn at 0,0 on a
            // page of the cover's own size, each link lines up with its drawn content.
            stamper.addAnnotation(link, targetPage);
        }
    }
}
