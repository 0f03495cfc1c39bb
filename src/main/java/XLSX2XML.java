/*
 * Reads an Excel workbook from a stream with Apache POI and writes it to standard output as XML
 * built with JDOM. The constructor prepares the pretty-printing outputter that convert later uses.
 * convert opens the workbook, then convertSheet walks the sheets in order and convertRow walks the
 * cells of each existing row. createElement turns each cell into a cell element that carries its
 * row and column indexes. Formulas are evaluated to their results first, and rows that produce no
 * cell elements are dropped.
 */
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * XSSF(XML)形式のExcelブックをXMLファイル(TEXT)形式に変換する.
 */
public class XLSX2XML {

	/**
	 * Set only in the constructor; convert depends on it already holding the configured Shift_JIS
	 * outputter.
	 */
	XMLOutputter outputter;

	// ヘッダ行をつくるためのもの
	public String getHEADER(int i, int rownum) {
		return "cell";
	}


	// ファイルの変換
	public void convert(InputStream inp) throws Exception {

		// WorkbookFactory chooses the workbook type from the stream's contents rather than from a
		// file name.
		Workbook workbook = WorkbookFactory.create(inp);
		FormulaEvaluator evaluator = workbook.getCreationHelper()
				.createFormulaEvaluator();

		// elementの定義
		Element root = new Element("excel_workbook");

		// documentの生成
		Document doc = new Document();
		doc.setRootElement(root);

		// worksheetを処理
		convertSheet(root, workbook, evaluator);

		// System.out(標準出力)に出力
		outputter.output(doc, System.out);

	}

	/**
	 * ブック内の各シートをsheet要素としてルートに追加する.
	 */
	private void convertSheet(final Element root, final Workbook workbook,
			final FormulaEvaluator evaluator) throws Exception {

		// The sheet index becomes the page text, so the first sheet gets page 0.
		for (int j = 0; j < workbook.getNumberOfSheets(); j++) {
			Sheet sheet = workbook.getSheetAt(j);
			Element pageElement = new Element("sheet");

			Element pagenoElement = new Element("page");
			Element pagetitleElement = new Element("pagetitle");
			pagenoElement.setText(String.valueOf(j));
			pagetitleElement.setText(workbook.getSheetName(j));
			pageElement.addContent(pagenoElement);
			pageElement.addContent(pagetitleElement);

			int first = sheet.getFirstRowNum();
			int last = sheet.getLastRowNum();

			// The last row number is inclusive, and getRow returns null for rows never created
			// inside the range, which convertRow then skips.
			for (int k = first; k <= last; k++) {
				Row row = sheet.getRow(k);
				convertRow(pageElement, row, evaluator);
			}
			// ページ単位の要素をルートに加える
			root.addContent(pageElement);
		}
	}

	// 各行の読み込み
	private void convertRow(final Element pageElement, final Row row, final FormulaEvaluator evaluator) throws Exception {
		if (row == null) {
			return;
		}
		Element rowElement;

		int cellStart = row.getFirstCellNum();
		// getLastCellNum is one past the last cell, hence the exclusive bound below; a row with no
		// cells reports -1 for both, so the loop does not run.
		int cellEnd = row.getLastCellNum();

		rowElement = new Element(TAG_ROW);

		for (int j = cellStart; j < cellEnd; j++) {
			Cell cell = row.getCell(j);
			createElement(pageElement, rowElement, cell, evaluator, row.getRowNum(), j);
		}

		// Only non-blank, non-null cells add children, so a row holding just those is left out.
		if (rowElement.getContentSize() > 0) {
			// 1つも値が入っていない場合は追加しない
			pageElement.addContent(rowElement);
		}

	}

	private static String TAG_ROW = "row";
	private static String TAG_CELL = "cell";
	private static String TAG_COL = "col";
	private static String BLANK = "";

	private void createElement(final Element pageElement, final Element rowElement,
			Cell cell, final FormulaEvaluator evaluator,
			final int rownum, final int colnum) {

		Element newElement = new Element(TAG_CELL);
		newElement.setAttribute(TAG_ROW, String.valueOf(rownum));
		newElement.setAttribute(TAG_COL, String.valueOf(colnum));

		if (cell == null) {
			// セルが存在しない場合は空文字を設定する(行には追加しない)
			newElement.setText(BLANK);
		} else // セルの値が入っている場合
		{
			// 式の場合の処理。
			// この処理では、式の結果の値をテキストとして取得する。
			// 式そのものを出力する場合は処理を追加する必要あり。
			// セルの 型がFormulaの場合には、FormulaEvaluatorのEvaluateInCellを呼ぶ。
			if (cell.getCellType() == Cell.CELL_TYPE_FORMULA) {
				// evaluateInCell stores the computed result in the cell, so the switch below sees
				// the result's type.
				cell = evaluator.evaluateInCell(cell);
			}
			switch (cell.getCellType()) {
			case Cell.CELL_TYPE_NUMERIC:
				/*
				 * xxx.0 の値を整数化。 数値をint型に変換して、文字列にして出力する。
				 */
				Double valdou = cell.getNumericCellValue();
				// For 3.0, intValue gives 3 and the difference is 0, so the text is "3"; for 2.5
				// it gives 2, the difference is 0.5, and the text is "2.5".
				Integer sujiInt = new Integer(valdou.intValue());
				// 式や数値等もテキストに変換する。
				if ((valdou - sujiInt.doubleValue()) != 0) {
					// 小数点以下もある場合
					newElement.setText(String.valueOf(cell
							.getNumericCellValue()).trim());
				} else {
					// 小数点以下がない場合
					newElement.setText(String.valueOf(sujiInt.intValue())
							.trim());
				}

				break;
			case Cell.CELL_TYPE_STRING:
				newElement.setText(String.valueOf(cell.getStringCellValue())
						.trim());
				break;
			case Cell.CELL_TYPE_BOOLEAN:
				newElement.setText(String.valueOf(cell.getBooleanCellValue())
						.trim());
				break;
			case Cell.CELL_TYPE_BLANK:
				// データは空の場合,cell要素を追加しない。
			{
				// Returning here skips the add below, so blank cells produce no element.
				return;
			}
			case Cell.CELL_TYPE_FORMULA: // 式の場合は式を出力する。
				newElement.setText(String.valueOf(cell.getCellFormula())
						.trim());
				break;
			case Cell.CELL_TYPE_ERROR:
				// The error value is written as its numeric code.
				newElement.setText(String.valueOf(cell.getErrorCellValue())
						.trim());
				break;
			}
			// Reached for every handled type except blank.
			rowElement.addContent(newElement);

		}
	}

	// コンストラクタ
	public XLSX2XML() {
		// XMLOutputterの作成

		// フォーマットの作成
		Format format = Format.getPrettyFormat();
		// NORMALIZEを指定すれば全ての要素から前後と重複の空白を取り除く
		format.setTextMode(Format.TextMode.NORMALIZE);
		// 宣言は出力しない
		format.setOmitDeclaration(true);
		// エンコーディングはShift_JISに固定
		format.setEncoding("Shift_JIS");
		// アウトプッタを作成
		this.outputter = new XMLOutputter(format);

	}

	/**
	 * 第1引数で指定したExcelファイルをXMLに変換して標準出力に出力する.
	 *
	 * @param args
	 *            変換するファイルのパス
	 * @throws Exception
	 * @throws FileNotFoundException
	 */
	public static void main(String[] args) throws FileNotFoundException,
			Exception {

		XLSX2XML converter = new XLSX2XML();
		// The first argument is the path of the workbook to convert.
		converter.convert(new FileInputStream(args[0]));

		return;

	}

}
