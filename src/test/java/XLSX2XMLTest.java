/*
 * Tests a command-line converter by building small workbooks in memory with Apache POI, saving
 * each to a temporary file and running the converter's main on that path. The helper run captures
 * standard output and parses it with JDOM. Each test then checks the root element, each sheet's
 * index and title, and the row and col attributes and text of cell elements.
 */
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * XLSX2XML.main をユーザと同じ形で呼び、出力された XML を確かめる.
 */
public class XLSX2XMLTest {

	/**
	 * TemporaryFolder gives each test a fresh directory and deletes it afterward, so tests can
	 * reuse file names like book.xlsx.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	// ブックを一時ファイルに書き、main の標準出力を Shift_JIS として読んで解析する
	private Element run(Workbook workbook, String fileName) throws Exception {
		File file = folder.newFile(fileName);
		try (OutputStream out = new FileOutputStream(file)) {
			workbook.write(out);
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// System.out is swapped for a buffer and restored in finally, so a failing conversion does
		// not leave later tests printing into it.
		PrintStream original = System.out;
		System.setOut(new PrintStream(bytes, true));
		try {
			XLSX2XML.main(new String[] { file.getPath() });
		} finally {
			System.setOut(original);
		}
		// Output is decoded as Shift_JIS, so the Japanese sheet name and text only match if main
		// writes that encoding.
		String xml = new String(bytes.toByteArray(), "Shift_JIS");
		return new SAXBuilder().build(new StringReader(xml)).getRootElement();
	}

	@SuppressWarnings("unchecked")
	private List<Element> children(Element parent, String name) {
		// getChildren returns a raw List here, hence the suppressed unchecked warning above.
		return parent.getChildren(name);
	}

	@Test
	public void convertsEachSheetOfAnXlsxBook() throws Exception {
		Workbook workbook = new XSSFWorkbook();
		workbook.createSheet("Summary").createRow(0).createCell(0).setCellValue("first");
		// Row 2, column 1 with 0-based indexes; the assertions below expect these same 0-based
		// numbers as attributes.
		workbook.createSheet("売上").createRow(2).createCell(1).setCellValue("合計");

		Element root = run(workbook, "book.xlsx");

		assertEquals("excel_workbook", root.getName());
		List<Element> sheets = children(root, "sheet");
		assertEquals(2, sheets.size());
		// page is the sheet's 0-based position in creation order.
		assertEquals("0", sheets.get(0).getChildText("page"));
		assertEquals("Summary", sheets.get(0).getChildText("pagetitle"));
		assertEquals("1", sheets.get(1).getChildText("page"));
		assertEquals("売上", sheets.get(1).getChildText("pagetitle"));
		Element cell = sheets.get(1).getChild("row").getChild("cell");
		assertEquals("2", cell.getAttributeValue("row"));
		assertEquals("1", cell.getAttributeValue("col"));
		assertEquals("合計", cell.getText());
	}

	@Test
	public void printsCellValuesAndLeavesOutEmptyOnes() throws Exception {
		Workbook workbook = new XSSFWorkbook();
		Sheet sheet = workbook.createSheet("rules");
		Row values = sheet.createRow(0);
		values.createCell(0).setCellValue(3.0);
		values.createCell(1).setCellValue(3.5);
		values.createCell(2).setCellValue("  padded  ");
		values.createCell(3).setCellValue(true);
		values.createCell(4).setCellFormula("A1+B1");
		values.createCell(5);
		// 列番号 6 (0 始まり) のセルは作らない
		values.createCell(7).setCellValue("last");
		// 値のない行
		sheet.createRow(1).createCell(0);

		Element sheetElement = run(workbook, "rules.xlsx").getChild("sheet");

		List<Element> rows = children(sheetElement, "row");
		// Row 1 holds only a blank cell, so rows without any valued cell are left out.
		assertEquals(1, rows.size());
		List<Element> cells = children(rows.get(0), "cell");
		// 3.0 prints as 3, the padding is trimmed, and A1+B1 is evaluated as 3 + 3.5 = 6.5; the
		// blank cell 5 and the missing cell 6 are skipped, so col jumps from 4 to 7.
		String[] texts = { "3", "3.5", "padded", "true", "6.5", "last" };
		String[] cols = { "0", "1", "2", "3", "4", "7" };
		assertEquals(texts.length, cells.size());
		for (int i = 0; i < texts.length; i++) {
			assertEquals(texts[i], cells.get(i).getText());
			assertEquals(cols[i], cells.get(i).getAttributeValue("col"));
		}
	}

	@Test
	public void convertsAnXlsBook() throws Exception {
		// HSSFWorkbook writes the older binary xls format, so this test also covers input that is
		// not xlsx.
		Workbook workbook = new HSSFWorkbook();
		workbook.createSheet("legacy").createRow(1).createCell(2).setCellValue(42);

		Element sheet = run(workbook, "book.xls").getChild("sheet");

		assertEquals("legacy", sheet.getChildText("pagetitle"));
		Element cell = sheet.getChild("row").getChild("cell");
		assertEquals("1", cell.getAttributeValue("row"));
		assertEquals("2", cell.getAttributeValue("col"));
		assertEquals("42", cell.getText());
	}
}
