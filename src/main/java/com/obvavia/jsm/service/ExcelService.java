/*
 * Exposes an Apache POI workbook as a command-driven service: command() traces each request and
 * hands it to runCommand, which dispatches on the verb and then, for GET, SET, ADD and REMOVE, on
 * the OBJECT keyword to a handler. Every handler works on one shared open workbook (m_book), an
 * optional context sheet (m_sheet) used when SHEET is absent, a default save file, cached reusable
 * styles and a list of defined cell styles. SERVICE_LOAD sets the time zone, date format and
 * character-replacement sets that reads and writes use, so it is expected first. OPEN or CREATE
 * must come before any workbook command; the others answer ERROR while no workbook is loaded.
 * reset() drops all workbook state on OPEN, CREATE, CLOSE, UNLOAD and after any thrown error.
 * Reads turn cells into strings in a JSMList; writes pick a cell type from a matching defined
 * style, the existing cell's type, or the list field's data type.
 */
package com.obvavia.jsm.service;

import com.obvavia.jsm.JSMCSVTokenizer;
import com.obvavia.jsm.JSMCommand;
import com.obvavia.jsm.JSMContainer;
import com.obvavia.jsm.JSMDateTime;
import com.obvavia.jsm.JSMException;
import com.obvavia.jsm.JSMField;
import com.obvavia.jsm.JSMList;
import com.obvavia.jsm.JSMManager;
import com.obvavia.jsm.JSMNumberFormat;
import com.obvavia.jsm.JSMResource;
import com.obvavia.jsm.JSMResponse;
import com.obvavia.jsm.JSMService;
import com.obvavia.jsm.JSMTrace;
import com.obvavia.jsm.util.DataTypeText;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.DecimalFormatSymbols;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.poifs.filesystem.NPOIFSFileSystem;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.Comment;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.ss.usermodel.Footer;
import org.apache.poi.ss.usermodel.Header;
import org.apache.poi.ss.usermodel.Hyperlink;
import org.apache.poi.ss.usermodel.Name;
import org.apache.poi.ss.usermodel.Picture;
import org.apache.poi.ss.usermodel.RichTextString;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

//===============================================================================================================================||
// ExcelService : Integration to Apache Poi : a POI micro service
//===============================================================================================================================||
public final class ExcelService implements JSMService {
	//===========================================================================================================================||
	// Class constants
	//===========================================================================================================================||
    private static final int 		SCALE_GENERAL	= -1;
	//===========================================================================================================================||
	// Private constants
	//===========================================================================================================================||
	private static final String 	EMPTY_STRING 		= "";
	/**
	 * Write values that start with this prefix count as an empty date: a new date cell is created
	 * blank but keeps the date or column style, a date-formatted cell is made blank, and a blank
	 * cell is left untouched.
	 */
	private static final String		SQLNULL_DATE		= "1900-01-01";
	/**
	 * Integer codes stored in the replace arrays built by getReplaceRead and getReplaceWrite. A
	 * REPLACE_ID_NONE entry stays in the array but matches no branch in replaceRead or
	 * replaceWrite, so it changes nothing.
	 */
	private static final int		REPLACE_ID_NONE		= 0;				//GENERAL
	private static final int		REPLACE_ID_DASH		= 1;				//FOR READ
	private static final int		REPLACE_ID_MINUS	= 2;				//FOR READ
	private static final int		REPLACE_ID_HYPHEN	= 3;				//FOR READ
	private static final int		REPLACE_ID_QUOTATION= 4;				//FOR READ
	private static final int		REPLACE_ID_APOSTROPHE = 5;				//FOR READ
	private static final int		REPLACE_ID_CP939A	= 6;				//FOR WRITE
	/**
	 * Keyword tokens accepted in REPLACE_READ and REPLACE_WRITE, matched ignoring case and mapped
	 * one-to-one onto the codes above; createReplaceRead and createReplaceWrite map the codes back
	 * to these tokens for tracing.
	 */
	private static final String 	REPLACE_NONE    	= "*NONE";			//GENERAL
	private static final String 	REPLACE_DASH    	= "*DASH";			//FOR READ
	private static final String 	REPLACE_MINUS    	= "*MINUS";			//FOR READ
	private static final String 	REPLACE_HYPHEN    	= "*HYPHEN";		//FOR READ
	private static final String 	REPLACE_QUOTATION  	= "*QUOTATION";		//FOR READ
	private static final String 	REPLACE_APOSTROPHE  = "*APOSTROPHE";	//FOR READ
	private static final String 	REPLACE_CP939A    	= "*CP939A";		//FOR WRITE
	//===========================================================================================================================||
	// Private instance data members
	//===========================================================================================================================||
	private JSMTrace				m_trace				= null;
	/**
	 * Source of the default timezone and dateformat resources and of every ERROR message text. It
	 * is set by service() and read directly by SERVICE_LOAD, so service() has to run before any
	 * command.
	 */
	private JSMResource				m_serviceResource	= null;
	/**
	 * Both are set only by SERVICE_LOAD. Reads use them to render date-formatted numeric cells as
	 * text; writes use the zone to turn date strings into cell values. reset() leaves them alone,
	 * so they survive CLOSE and UNLOAD.
	 */
	private TimeZone 				m_timeZone 			= null;
	private DateFormat 				m_dateFormat 		= null;
	/**
	 * Replacement codes chosen at SERVICE_LOAD. The read array defaults to all five read sets and
	 * the write array to none. Both stay null until SERVICE_LOAD runs, and the read and write
	 * paths index them directly.
	 */
	private int[]					m_replaceReadArray	= null;
	private int[]					m_replaceWriteArray	= null;
	/**
	 * Default target for SAVE when FILE is absent. It is set only by a normal, non-read-only OPEN.
	 * A CREATE workbook or a read-only OPEN workbook therefore needs an explicit FILE to be saved.
	 */
	private File					m_file				= null;
	/**
	 * Context sheet used whenever a command gives no SHEET. OPEN and CREATE-with-USING set it to
	 * the first sheet, if there is one. SET *CONTEXT and ADD *SHEET replace it, and REMOVE *SHEET
	 * clears it when it removes this sheet.
	 */
	private Sheet					m_sheet				= null;
	private Workbook				m_book				= null;
	/**
	 * Only a read-only OPEN sets these, because that workbook is read straight from the file
	 * through them. reset() closes the file system and reverts the package, which releases the
	 * file without writing changes back.
	 */
	private OPCPackage				m_pkg				= null;
	private NPOIFSFileSystem		m_fs				= null;
	/**
	 * Lazily built styles shared by every cell that needs the default date or hyperlink look, so
	 * repeated writes reuse one workbook style instead of adding one per cell. They belong to
	 * m_book and reset() drops them with it.
	 */
	private CellStyle				m_reuseStyleDate	= null;
	private CellStyle				m_reuseStyleHyperLink	= null;
	/**
	 * Default numeric styles keyed by decimal scale as text; for example scale 2 is cached under
	 * "2". The map is cleared whenever the workbook changes.
	 */
	private HashMap<String,CellStyle> m_reuseStyleNumeric = new HashMap<String,CellStyle>();
	/**
	 * Defined cell styles from ADD *CELLSTYLE. getDefinedCellStyle scans them in insertion order,
	 * so when several cover a cell on the same sheet, the earliest one added wins.
	 */
	private Vector<ExcelServiceCellStyle> m_sheetStyles	= new Vector<ExcelServiceCellStyle>(20);
	
	//===========================================================================================================================||
	// Constructor
	//===========================================================================================================================||
	public ExcelService() {
		//Cannot instantiate a JSMService if we are not licensed
		if(!JSMManager.isLicenced(this))
			throw new IllegalArgumentException("Class is not licenced : " + this.getClass().getName());
	}

	//===========================================================================================================================||
	// service : Setup called by JSM container
	//===========================================================================================================================||
	public final void service(JSMContainer container) {
		// m_trace may be null; every trace call below is guarded and null turns tracing off.
		// m_serviceResource is used by SERVICE_LOAD and by every error message, so it must be in
		// place before commands arrive.
		m_trace = container.getServiceTrace();
		m_serviceResource = container.getServiceResource();
	}

	//===========================================================================================================================||
	// command : Command called by JSM container
	//===========================================================================================================================||
	public final JSMResponse command(JSMCommand command) throws JSMException {
		// The request and its response or failure are traced around the actual work in runCommand.
		// Nothing escapes this method: any Throwable, including NumberFormatException from a bad
		// numeric keyword, becomes a response. The final return is reached only through the catch.
		JSMResponse response = null;
		try {
			if(m_trace != null) 
				m_trace.print(command);
			response = runCommand(command);
			if(m_trace != null) 
				m_trace.print(command,response);
			return response; 
		}
		catch(Throwable t) { 
			// Any failure drops the whole workbook state, so after an error the caller has to OPEN
			// or CREATE again before further workbook commands. A failure inside reset itself is
			// swallowed so the original error is still reported.
			try { reset(); }catch (Throwable ignore) {}
			if(m_trace != null) 
				m_trace.print(command,t);
			// The throwable itself is wrapped as the response, so the caller receives the failure
			// instead of an exception.
			response = new JSMResponse(t);
		}
		return response; 
	}
	
	//==========================================================================================================================||
	// reset : reset the service
	//==========================================================================================================================||
	private final void reset() {
		// Only a read-only OPEN leaves m_fs or m_pkg set. Closing the file system releases the
		// file handle, and revert closes the package without saving, so in-memory edits never
		// reach the opened file this way.
		if(m_fs != null)
			try { m_fs.close(); } catch(Exception ignore) {}
		if(m_pkg != null)
			try { m_pkg.revert(); } catch(Exception ignore) {}
		// Each reference is nulled so that no later command can touch the old workbook; the
		// commands check m_book to answer ERROR message.006 when nothing is open.
		m_fs = null;
		m_pkg = null;
		m_file = null;
		m_book = null;
		m_sheet = null;
		// Cached styles belong to the previous workbook and cannot be applied to cells of a new
		// one, so they are dropped together with it and rebuilt on first use.
		m_reuseStyleDate = null;
		m_reuseStyleHyperLink = null;
		// Defined cell styles are discarded too, so ADD *CELLSTYLE has to be repeated after every
		// OPEN, CREATE or error.
		m_sheetStyles.clear();
		m_reuseStyleNumeric.clear();
	}
	
	//==========================================================================================================================||
	// runCommand
	//==========================================================================================================================||
	private final JSMResponse runCommand(JSMCommand command) throws Exception {
		// Each verb is tested in turn through command.equals and the first match handles the
		// command. The verb sets the handler; keywords such as OBJECT, ROW or SHEET refine it
		// inside that handler.
		if(command.equals("SERVICE_LOAD")) 
			return commandLOAD(command);
		if(command.equals("SERVICE_UNLOAD")) 
			return commandUNLOAD(command);
		if(command.equals("OPEN")) 
			return commandOPEN(command);
		if(command.equals("CREATE")) 
			return commandCREATE(command);
		if(command.equals("SAVE")) 
			return commandSAVE(command);
		if(command.equals("CLOSE")) 
			return commandCLOSE(command);
		if(command.equals("GET")) 
			return commandGET(command);
		if(command.equals("SET")) 
			return commandSET(command);
		if(command.equals("ADD")) 
			return commandADD(command);
		if(command.equals("REMOVE")) 
			return commandREMOVE(command);
		if(command.equals("READ")) 
			return commandREAD(command);
		if(command.equals("WRITE")) 
			return commandWRITE(command);
		// An unknown verb is not an exception: it answers ERROR with message.003 carrying the verb
		// text, and no state is reset.
		return new JSMResponse("ERROR",ServiceHelper.getServiceMessage(m_trace,m_serviceResource,"message.003",command.getCommand()));
	}
	
	//==========================================================================================================================||
	// Function : Load service
	//==========================================================================================================================||
	private final JSMResponse commandLOAD(JSMCommand command) {
		// The zone comes from the TIMEZONE keyword, then the timezone resource. There is no fixed
		// fallback here, so a missing value is passed to JSMDateTime.createTimeZone as null.
		String zone = command.getKeywordValue("TIMEZONE");
		if(zone == null)
			zone = m_serviceResource.getResource("timezone");
		// The date format comes from DATEFORMAT, then the dateformat resource, then yyyy-MM-dd.
		// With no settings, a date cell is therefore read back as a four-digit year, month and day
		// joined by dashes.
		String format = command.getKeywordValue("DATEFORMAT");
		if(format == null) {
			format = m_serviceResource.getResource("dateformat");
			if(format == null)
				format = "yyyy-MM-dd";
		}
		// Replacement sets are parsed from REPLACE_READ and REPLACE_WRITE on each load. A later
		// SERVICE_LOAD without these keywords returns to the defaults instead of keeping earlier
		// choices.
		m_replaceReadArray = getReplaceRead(command);
		m_replaceWriteArray = getReplaceWrite(command);
		m_timeZone = JSMDateTime.createTimeZone(zone);
		// The formatter uses the chosen zone and Locale.US, so read dates are rendered in that
		// zone and any month or day names in a pattern come out in English.
		m_dateFormat = JSMDateTime.createDateFormat(format,m_timeZone,Locale.US);
		if(m_trace != null) {
			m_trace.println("Service is using time zone : ",m_timeZone.getDisplayName());
			m_trace.println("Service is using date format : ",format);
			m_trace.println("Service is using replace read sets  : ",createReplaceRead(m_replaceReadArray));
			m_trace.println("Service is using replace write sets : ",createReplaceWrite(m_replaceWriteArray));
		}
		return new JSMResponse("OK",ServiceHelper.getServiceMessage(m_trace,m_serviceResource,"message.001"));
	}
	
	//==========================================================================================================================||
	// Function : Unload service
	//==========================================================================================================================||
	private final JSMResponse commandUNLOAD(JSMCommand command) {
		// Releases any workbook and file handles. Zone, date format and replacement sets stay as
		// loaded, so a later OPEN can be used without another SERVICE_LOAD.
		reset();
		return new JSMResponse("OK",ServiceHelper.getServiceMessage(m_trace,m_serviceResource,"message.002"));
	}
	
	//==========================================================================================================================||
	// Function : Open a workbook
	//==========================================================================================================================||
	private final JSMResponse commandOPEN(JSMCommand command) throws Exception {
		//Reset current file
		reset();
		
		//File name
		String name = command.getKeywordValue("FILE");
		// FILE is mandatory and its absence is an ERROR. A file that does not exist is not an
		// error but the distinct NOT_EXIST status, so callers can test for existence with OPEN.
		if(name == null)
			return new JSMResponse("ERROR",ServiceHelper.getServiceMessage(m_trace,m_serviceResource,"message.004"));
		
		//File exists?
		File file = new File(name);
		if(!file.exists())
			return new JSMResponse("NOT_EXIST",EMPTY_STRING);

		//Open the file
		if(m_trace != null)
			m_trace.println("Read workbook : ",file.getCanonicalPath());
		// Read-only mode opens the workbook directly on the file and keeps the POI file system or
		// package in a field until reset. m_file stays null, so a SAVE without FILE answers ERROR
		// instead of rewriting the source.
		if(isReadOnly(command)) {
			if(m_trace != null)
				m_trace.println("  using readonly mode");
			// The format is chosen from the file extension only (see isXLS); any other name,
			// including an unknown extension, is opened as the XML format.
			if(isXLS(file)) {
				m_fs = new NPOIFSFileSystem(file);
				// The second argument asks HSSF to preserve nodes it does not otherwise handle,
				// matching readWorkbook.
				m_book = new HSSFWorkbook(m_fs.getRoot(),true);
			} 
			else {
				m_pkg = OPCPackage.open(file);
                m_book = new XSSFWorkbook(m_pkg);
			}
		}
		else {
			// Normal mode loads the file fully into memory and remembers it as the default SAVE
			// target.
			m_file = file;
			m_book = readWorkbook(file);
		}
		
		//Trace sheets
		if(m_trace != null) {
			m_trace.println("Workbook contains the following sheets");
			int count = m_book.getNumberOfSheets();
			for(int i=0; i<count; i++) {
				Sheet sheet = m_book.getSheetAt(i);
				m_trace.println("  ",sheet.getSheetName());
			}
		}
		
        //Set context sheet
		if(m_book.getNumberOfSheets() > 0) {
			// The first sheet becomes the context sheet. A workbook with no sheets leaves m_sheet
			// null, so commands without SHEET answer NOSHEET or ERROR until a sheet is added or
			// selected.
			m_sheet = m_book.getSheetAt(0);
			if(m_trace != null)
				m_trace.println("Set context sheet : ",m_sheet.getSheetName());
		}

		//Complete
		return new JSMResponse(EMPTY_STRING);
	}
	
	//==========================================================================================================================||
	// Function : Create a workbook
	//==========================================================================================================================||
	private final JSMResponse commandCREATE(JSMCommand command) throws Exception {
		//Reset current file
		reset();
		
		//File name to open and use
		String name = command.getKeywordValue("USING");
		// Without USING, a new empty workbook is made with no sheets, and so no context sheet; ADD
		// *SHEET must come before any write. m_file is never set here, so SAVE needs FILE.
		if(name == null) {
			//Get format, defaulting to xlsx
			String assume = command.getKeywordValue("FORMAT");
			if(assume == null)
				assume = "*XLSX";
			// Only *XLS in any case selects the binary format. Any other FORMAT value, recognised
			// or not, produces the XML format, which is also the default.
			if(assume.equalsIgnoreCase("*XLS")) 
				m_book = new HSSFWorkbook();
			else
				m_book = new XSSFWorkbook();
			return new JSMResponse(EMPTY_STRING);
		}
		
		//File exists?
		File file = new File(name);
		// Unlike OPEN, a missing template file is an ERROR (message.005), not NOT_EXIST.
		if(!file.exists())
			return new JSMResponse("ERROR",ServiceHelper.getServiceMessage(m_trace,m_serviceResource,"message.005"));

		//Open the file
		if(m_trace != null)
			m_trace.println("Using workbook : ",file.getCanonicalPath());
		// The template is loaded into memory but m_file is left null, so SAVE without FILE answers
		// ERROR instead of writing back over the template.
		m_book = readWorkbook(file);
		
		//Trace sheets
		if(m_trace != null) {
			m_trace.println("Workbook contains the following sheets");
			int count = m_book.getNumberOfSheets();
			for(int i=0; i<count; i++) {
				Sheet sheet = m_book.getSheetAt(i);
				m_trace.println("  ",sheet.getSheetName());
			}
		}
		
        //Set context sheet
		if(m_book.getNumberOfSheets() > 0) {
			// Same context rule as OPEN: the template's first sheet, if it has one, becomes the
			// context sheet.
			m_sheet = m_book.getSheetAt(0);
			if(m_trace != null)
				m_trace.println("Set context sheet : ",m_sheet.getSheetName());
		}

		//Done
		return new JSMResponse(EMPTY_STRING);
	}
	
	//==========================================================================================================================||
	// Function : Close workbook
	//==========================================================================================================================||
	private final JSMResponse commandCLOSE(JSMCommand command) {
		// Discards the workbook without saving, so unsaved changes are lost; CLOSE succeeds even
		// when nothing is open.
		reset();
		return new JSMResponse(EMPTY_STRING);
	}
	
	//==========================================================================================================================||
	// Function : Save workbook
	//==========================================================================================================================||
	private final JSMResponse commandSAVE(JSMCommand command) throws Exception {
		//Save last read file
		if(m_book == null)
			return new JSMResponse("ERROR",ServiceHelper.getServiceMessage(m_trace,m_serviceResource,"message.006"));
		
		//Which file name?
		File file = null;
		// FILE overrides the target. Without FILE, the file from a normal OPEN is rewritten, and
		// with no such file the command answers ERROR message.004.
		String name = command.getKeywordValue("FILE");
		if(name == null) {
			if(m_file == null)
				return new JSMResponse("ERROR",ServiceHelper.getServiceMessage(m_trace,m_serviceResource,"message.004"));
			file = m_file;
		}
		else {
			file = new File(name);
		}
		
		//Save the workbook
		m_book.setForceFormulaRecalculation(true);
		// The workbook is first flagged so formulas are recalculated when the file is next opened,
		// which keeps formula results consistent with values written by this service. The
		// try-with-resources closes the output stream even when write fails; the workbook stays
		// open either way.
		try(FileOutputStream stream = new FileOutputStream(file)) {
			m_book.write(stream);
		}
		return new JSMResponse(EMPTY_STRING);
	}
	
	//==========================================================================================================================||
	// Function : Get things
	//==========================================================================================================================||
	private final JSMResponse commandGET(JSMCommand command) {
		//Workbook open?
		if(m_book == null)
			return new JSMResponse("ERROR",ServiceHelper.getServiceMessage(m_trace,m_serviceResource,"message.006"));
		
		//Execute the command
		//Which object?
		String object = command.getKeywordValue("OBJECT");
		// OBJECT is compared ignoring case. *NAMES and *SHEETS fill the command's list, the three
		// count objects answer OK with a number, and *CELL answers with the cell text or
		// NOCELL/NOSHEET.
		if(object == null)
			return new JSMResponse("ERROR",ServiceHelper.getServiceMessage(m_trace,m_serviceResource,"message.007"));
		if(object.equalsIgnoreCase("*NAMES"))
			return getNameNames(command);
		if(object.equalsIgnoreCase("*SHEETS"))
			return getSheetNames(command);
		if(object.equalsIgnoreCase("*CELL"))
			return readCell(command);
		if(object.equalsIgnoreCase("*ROWCOUNT"))
			return getRowCount(command);
		if(object.equalsIgnoreCase("*CELLCOUNT"))
			return getCellCount(command);
		if(object.equalsIgnoreCase("*COLUMNCOUNT"))
			return getColumnCount(command);

		//Not known command
		return new JSMResponse("ERROR",ServiceHelper.getServiceMessage(m_trace,m_serviceResource,"message.008",object));
	}
	
	//==========================================================================================================================||
	// Function : Set things
	//==========================================================================================================================||
	private final JSMResponse commandSET(JSMCommand command) {
		//Workbook open?
		if(m_book == null)
			return new JSMResponse("ERROR",ServiceHelper.getServiceMessage(m_trace,m_serviceResource,"message.006"));
		
		//What object is it?
		String object = command.getKeywordValue("OBJECT");
		// Unknown OBJECT values end in ERROR message.008 naming the value, as in GET, ADD and
		// REMOVE; missing OBJECT is message.007.
		if(object == null)
			return new JSMResponse("ERROR",ServiceHelper.getServiceMessage(m_trace,m_serviceResource,"message.007"));
		if(object.equalsIgnoreCase("*SHEET"))
			return setSheet(command);
		if(object.equalsIgnoreCase("*CONTEXT"))
			return setSheetContext(command);
		if(object.equalsIgnoreCase("*HIDEROW"))
			return setSheetHideRow(command);
		if(object.equalsIgnoreCase("*HIDECOLUMN"))
			return setSheetHideColumn(command);
		if(object.equalsIgnoreCase("*COLUMNWIDTH"))
			return setSheetColumnWidth(command);

		//Not known command
		return new JSMResponse("ERROR",ServiceHelper.getServiceMessage(m_trace,m_serviceResource,"message.008",object));
	}
	
	//==========================================================================================================================||
	// Function : Add things
	//==========================================================================================================================||
	private final JSMResponse commandADD(JSMCommand command) throws IOException {
		//Workbook open?
		if(m_book == null)
			return new JSMResponse("ERROR",ServiceHelper.getServiceMessage(m_trace,m_serviceResource,"message.006"));
		
		//Execute the command
		String object = command.getKeywordValue("OBJECT");
		// *CELLSTYLE only records a definition in this service; the other objects change the
		// workbook itself.
		if(object == null)
			return new JSMResponse("ERROR",ServiceHelper.getServiceMessage(m_trace,m_serviceResource,"message.007"));
		if(object.equalsIgnoreCase("*NAME"))
			return addName(command);
		if(object.equalsIgnoreCase("*SHEET"))
			return addSheet(command);
		if(object.equalsIgnoreCase("*CELLSTYLE"))
			return addSheetCellStyle(command);
		if(object.equalsIgnoreCase("*IMAGE"))
			return addSheetImage(command);
		if(object.equalsIgnoreCase("*COMMENT"))
			return addSheetComment(command);
		if(object.equalsIgnoreCase("*FORMULA"))
			return addSheetFormula(command);
		if(object.equalsIgnoreCase("*HYPERLINK"))
			return addSheetHyperlink(command);
		if(object.equalsIgnoreCase("*CELLMERGE"))
			return addSheetCellMerge(command);

		//Not known command
		return new JSMResponse("ERROR",ServiceHelper.getServiceMessage(m_trace,m_serviceResource,"message.008",object));
	}
	
	//==========================================================================================================================||
	// Function : Remove things
	//==========================================================================================================================||
	private final JSMResponse commandREMOVE(JSMCommand command) {
		//Workbook open?
		if(m_book == null)
			return new JSMResponse("ERROR",ServiceHelper.getServiceMessage(m_trace,m_serviceResource,"message.006"));
		
		//Execute the command
		String object = command.getKeywordValue("OBJECT");
		// *CELLSTYLE here removes service-side definitions only, while the other objects change
		// the workbook.
		if(object == null)
			return new JSMResponse("ERROR",ServiceHelper.getServiceMessage(m_trace,m_serviceResource,"message.007"));
		if(object.equalsIgnoreCase("*NAME"))
			return removeName(command);
		if(object.equalsIgnoreCase("*SHEET"))
			return removeSheet(command);
		if(object.equalsIgnoreCase("*CELLSTYLE"))
			return removeSheetCellStyle(command);
		if(object.equalsIgnoreCase("*ROW"))
			return removeSheetRow(command);
		if(object.equalsIgnoreCase("*COLUMN"))
			return removeSheetColumn(command);
		if(object.equalsIgnoreCase("*PRINTAREA"))
			return removeSheetPrintArea(command);

		//Not known command
		return new JSMResponse("ERROR",ServiceHelper.getServiceMessage(m_trace,m_serviceResource,"message.008",object));
	}

	//==========================================================================================================================||
	// Function : Read things
	//==========================================================================================================================||
	private final JSMResponse commandREAD(JSMCommand command) {
		//Workbook open?
		if(m_book == null)
			return new JSMResponse("ERROR",ServiceHelper.getServiceMessage(m_trace,m_serviceResource,"message.006"));
		
		//Where is the data
		JSMList list = command.getList();
		// A list is required because results are appended to it. The presence of ROW, not its
		// value, chooses between reading a block of rows into list entries and reading one row as
		// one entry per cell.
		if(list == null)
			return new JSMResponse("ERROR",ServiceHelper.getServiceMessage(m_trace,m_serviceResource,"message.009"));
		
		//What is the object to read?
		String row = command.getKeywordValue("ROW");
		if(row == null)
			return readSheet(command,list);
		else 
			return readRow(command,list);
	}
	
	//==========================================================================================================================||
	// Function : Write things
	//==========================================================================================================================||
	private final JSMResponse commandWRITE(JSMCommand command) {
		//Workbook open?
		if(m_book == null)
			return new JSMResponse("ERROR",ServiceHelper.getServiceMessage(m_trace,m_serviceResource,"message.006"));
		
		//Where is the data
		JSMList list = command.getList();
		// ROW present means one row is written from the list's first column across cells; ROW
		// absent means each list entry becomes a sheet row starting at R1C1.
		if(list == null)
			return new JSMResponse("ERROR",ServiceHelper.getServiceMessage(m_trace,m_serviceResource,"message.009"));
		
		//What object is being written?
		String row = command.getKeywordValue("ROW");
		if(row == null)
			return writeSheet(command,list);
		else
			return writeRow(command,list);
	}

	//==========================================================================================================================||
	// Function : GET NAME NAMES
	//==========================================================================================================================||
	private final JSMResponse getNameNames(JSMCommand command) {
		//Where is the data
		JSMList list = command.getList();
		if(list == null)
			return new JSMResponse("ERROR",ServiceHelper.getServiceMessage(m_trace,m_serviceResource,"message.009"));

		//Read names
		int count = m_book.getNumberOfNames();
		// The entry array is refilled for each name before it is added. Column one gets the name;
		// only when the list has a second column does that column get the formula the name refers
		// to.
		String[] entry = list.newEntryArray();
		for(int i=0; i<count; i++) {
			Name name = m_book.getNameAt(i);
			if(m_trace != null)
				m_trace.println("Name : ",name.getNameName()," [",name.getRefersToFormula(),"]");
			// Names are listed in the workbook's index order, including names scoped to a sheet.
			entry[0] = name.getNameName();
			if(entry.length > 1)
				entry[1] = name.getRefersToFormula();
			list.add(entry);
		}
		return new JSMResponse(list);
	}
	
	//==========================================================================================================================||
	// Function : GET SHEET NAMES
	//==========================================================================================================================||
	private final JSMResponse getSheetNames(JSMCommand command) {
		//Where is the data
		JSMList list = command.getList();
		if(list == null)
			return new JSMResponse("ERROR",ServiceHelper.getServiceMessage(m_trace,m_serviceResource,"message.009"));
		
		//Should we quote the result
		boolean quote = addQuote(command);

		//Read sheets
		int count = m_book.getNumberOfSheets();
		String[] entry = list.newEntryArray();
		for(int i=0; i<count; i++) {
			Sheet sheet = m_book.getSheetAt(i);
			if(m_trace != null)
				m_trace.println("Sheet : [",sheet.getSheetName(),"]");
			// With QUOTE *YES each name is wrapped in double quotes, so a sheet called Sales Q1 is
			// listed as "Sales Q1". Sheets come in workbook order and only column one is filled.
			if(quote)
				entry[0] = "\""+sheet.getSheetName()+"\"";
			else
				entry[0] = sheet.getSheetName();
			list.add(entry);
		}
		return new JSMResponse(list);
	}
	
	//==========================================================================================================================||
	// Function : ADD QUOTE
	//==========================================================================================================================||
	private final boolean addQuote(JSMCommand command) {
		//Get the quote option
		String quote = command.getKeywordValue("QUOTE");
		// Only *YES in any case turns quoting on; absent or any other value means no quotes.
		if(quote == null)
			return false;
		if(quote.equalsIgnoreCase("*YES"))
			return true;
		else
			return false;
	}
	
	//==========================================================================================================================||
	// Function : GET ROW COUNT
	//==========================================================================================================================||
	private final JSMResponse getRowCount(JSMCommand command) {
		//Get the sheet
		Sheet sheet = getSheet(command);
		if(sheet == null)
			return new JSMResponse("NOSHEET",EMPTY_STRING);
		
		//Return the sheet row count
		int count = (sheet.getPhysicalNumberOfRows() == 0) ? 0 : sheet.getLastRowNum()+1;
		// The count is the last row index plus one, so gaps count: rows at indexes 0 and 9 give
		// 10. The physical-row check makes a sheet with no rows report 0 instead of relying on
		// getLastRowNum alone.
		return new JSMResponse("OK",Integer.toString(count));
	}
	
	//==========================================================================================================================||
	// Function : GET CELL COUNT
	//==========================================================================================================================||
	private final JSMResponse getCellCount(JSMCommand command) {
		//Get the sheet
		Sheet sheet = getSheet(command);
		if(sheet == null)
			return new JSMResponse("NOSHEET",EMPTY_STRING);
		
		//Row ?
		String row = command.getKeywordValue("ROW");
		// ROW is one-based and defaults to 1, so ROW 3 inspects row index 2.
		if(row == null)
			row = "1";
		int rownum = Integer.parseInt(row) - 1;
		
		//Get the cell count for the row
		int found = sheet.getLastRowNum();
		if(m_trace != null) {
			m_trace.println("Row      : ",Integer.toString(rownum+1));
			m_trace.println("Last row : ",Integer.toString(found+1));
		}
		// A row past the last row answers NOROW, while a missing row inside the used range answers
		// OK with 0.
		if(rownum > found) {
			if(m_trace != null)
				m_trace.println("Sheet has no row");
			return new JSMResponse("NOROW",EMPTY_STRING);
		}
		Row xlRow = sheet.getRow(rownum);
		if(xlRow == null) {
			if(m_trace != null)
				m_trace.println("Sheet has null row");
			return new JSMResponse("OK","0");
		}
		// getLastCellNum is one past the last cell index, so gaps count: a row with cells only in
		// columns A and D reports 4.
		int count = xlRow.getLastCellNum();
		return new JSMResponse("OK",Integer.toString(count));
	}
	
	//==========================================================================================================================||
	// Function : GET COLUMN COUNT
	//==========================================================================================================================||
	private final JSMResponse getColumnCount(JSMCommand command) {
		//Get the sheet
		Sheet sheet = getSheet(command);
		if(sheet == null)
			return new JSMResponse("NOSHEET",EMPTY_STRING);
		
		//Get the column count for all rows
		int found = sheet.getLastRowNum();
		if(m_trace != null) {
			m_trace.println("Last row : ",Integer.toString(found+1));
		}
		// Every row up to the last one is scanned and the largest getLastCellNum kept. Missing
		// rows are skipped, and a row with no cells gives -1, which never beats the starting 0.
		short count = 0;
		for(int i=0; i<=found; i++) {
			Row xlRow = sheet.getRow(i);
			if(xlRow == null)
				continue;
			short rowCount = xlRow.getLastCellNum();
			if(rowCount > count)
				count = rowCount;
		}
		return new JSMResponse("OK",Integer.toString(count));
	}
	
	//==========================================================================================================================||
	// Function : REMOVE NAME
	//==========================================================================================================================||
	private final JSMResponse removeName(JSMCommand command) {
		String name = command.getKeywordValue("NAME");
		if(name == null)
			return new JSMResponse("ERROR",ServiceHelper.getServiceMessage(m_trace,m_serviceResource,"message.011"));
		// Removal is by name through the workbook; any exception POI throws here is turned into an
		// error response by command().
		m_book.removeName(name);
		return new JSMResponse(EMPTY_STRING);
	}

	//==========================================================================================================================||
	// Function : REMOVE SHEET
	//==========================================================================================================================||
	private final JSMResponse removeSheet(JSMCommand command) {
		//Which sheet - named or context sheet?
		String name = command.getKeywordValue("SHEET");
		// Without SHEET the context sheet is removed, and with no context sheet this is ERROR
		// message.010 rather than NOSHEET.
		if(name == null) {
			if(m_sheet == null)
				return new JSMResponse("ERROR",ServiceHelper.getServiceMessage(m_trace,m_serviceResource,"message.010"));
			name = m_sheet.getSheetName();
		}
		
		//Get the sheet we are to remove
		Sheet sheet = m_book.getSheet(name);
		if(sheet == null)
			return new JSMResponse("NOSHEET",EMPTY_STRING);
		
		//Remove the sheet
		if(m_trace != null)
			m_trace.println("Remove sheet : ",name);
		// The index is looked up right before removal because sheet positions shift as sheets come
		// and go. If the removed sheet was the context sheet, m_sheet is cleared so later commands
		// cannot reach a detached sheet; no other sheet becomes the context.
		m_book.removeSheetAt(m_book.getSheetIndex(sheet));
		if(m_sheet != null  &&  m_sheet == sheet)
			m_sheet = null;
		return new JSMResponse(EMPTY_STRING);
	}
	
	//==========================================================================================================================||
	// Function : REMOVE SHEET CELLSTYLE
	//==========================================================================================================================||
	private final JSMResponse removeSheetCellStyle(JSMCommand command) {
		//Which sheet - named or context sheet?
		String name = command.getKeywordValue("SHEET");
		if(name == null) {
			if(m_sheet == null)
				return new JSMResponse("ERROR",ServiceHelper.getServiceMessage(m_trace,m_serviceResource,"message.010"));
			name = m_sheet.getSheetName();
		}
		
		//Remove all cell styles?
		if(name.equalsIgnoreCase("*ALL")) {
			if(m_trace != null)
				m_trace.println("Clear all cell styles");
			m_sheetStyles.clear();
			return new JSMResponse(EMPTY_STRING);
		}

		//Remove sheet styles
		if(m_trace != null)
			m_trace.println("Clear cell styles for sheet : ",name);
		// Matches are gathered first and removed afterwards, so the scan is not disturbed by
		// removals. Only the definitions go; cells already written keep the styles they were
		// given.
		int count = m_sheetStyles.size();
		Vector<ExcelServiceCellStyle> remove = new Vector<ExcelServiceCellStyle>(count);
		for(int i=0; i<count; i++) {
			ExcelServiceCellStyle style = m_sheetStyles.get(i);
			if(style.belongsToSheet(name))
				remove.add(style);
		}
		m_sheetStyles.removeAll(remove);
		return new JSMResponse(EMPTY_STRING);
	}

	//==========================================================================================================================||
	// Function : REMOVE SHEET ROW
	//==========================================================================================================================||
	private final JSMResponse removeSheetRow(JSMCommand command) {
		//Get the sheet
		Sheet sheet = getSheet(command);
		if(sheet == null)
			return new JSMResponse("NOSHEET",EMPTY_STRING);
		
		//Get the range 
		String range = command.getKeywordValue("RANGE");
		// RANGE is one-based and inclusive (see getRange). A missing or malformed RANGE throws,
		// and command() reports it as an error.
		int[] array = getRange(range);
		int count = (array[1] - array[0]) + 1;
		if(m_trace != null) {
			if(count == 1)
				m_trace.println("Remove row: ",Integer.toString(array[0]));
			else
				m_trace.println("Remove rows: ",Integer.toString(array[0])," to ",Integer.toString(array[1]));
		}
		// Converted to zero-based indexes; for example RANGE 3,5 gives first 2 and last 4.
		int first = array[0] - 1;
		int last = array[1] - 1;
		
		//Remove rows
		for(int i=first; i<=last; i++) {
			// Rows in the range are removed from the sheet; positions with no row are skipped.
			Row row = sheet.getRow(i);
			if(row == null) 
				continue;
			sheet.removeRow(row);
		}
		
		//Shift the remaining rows up
		int lastRow = sheet.getLastRowNum();
		// Rows below the range move up by its size to close the gap. With RANGE 3,5 and last row
		// index 9, rows 5..9 shift by -3 to indexes 2..6. When the range reaches the last row,
		// nothing is shifted.
		if(last < lastRow)
			sheet.shiftRows((last+1),lastRow,(-1*(last-first+1)));
		return new JSMResponse(EMPTY_STRING);
	}
	
	//==========================================================================================================================||
	// Function : REMOVE SHEET COLUMN
	//==========================================================================================================================||
	private final JSMResponse removeSheetColumn(JSMCommand command) {
		//Get the sheet
		Sheet sheet = getSheet(command);
		if(sheet == null)
			return new JSMResponse("NOSHEET",EMPTY_STRING);
		
		//Get the range 
		String range = command.getKeywordValue("RANGE");
		int[] array = getRange(range);
		// The same column position is removed count times because each removal shifts the next
		// column into it. RANGE 2,4 removes index 1 three times, which takes out the original
		// columns B, C and D.
		int count = (array[1] - array[0]) + 1;
		if(m_trace != null) {
			if(count == 1)
				m_trace.println("Remove column: ",Integer.toString(array[0]));
			else
				m_trace.println("Remove columns: ",Integer.toString(array[0])," to ",Integer.toString(array[1]));
		}
		
		//Read the contents of the columns and put them in position
		for(int i=0; i<count; i++) {
			//Remove slot
			removeSheetColumn(sheet,array[0]-1);
		}
		return new JSMResponse(EMPTY_STRING);
	}
	
	//==========================================================================================================================||
	// Function : REMOVE SHEET COLUMN
	//==========================================================================================================================||
	private final void removeSheetColumn(Sheet sheet, int index) {
		//Remove the cell slot at the specified column index and 
		//  shift remaining cells to the left.  Make the last cell blank.
		short maxCount = 0;
		// Works row by row because cells live in rows. maxCount records the widest row so the
		// column widths can be shifted over that span afterwards.
		int lastRow = sheet.getLastRowNum();
		for(int r=0; r<=lastRow; r++) {
			Row row = sheet.getRow(r);
			if(row == null)
				continue;
			short lastCell = row.getLastCellNum();
			if(lastCell > maxCount)
				maxCount = lastCell;
			// Rows that end before the index have nothing to remove. A row whose last cell number
			// equals the index passes, finds no cell there and shifts nothing.
			if(lastCell < index)
				continue;
			
			//Delete the cell at the specified column index
			Cell cell = row.getCell(index);
			// The cell at the index is dropped first; the loop below then refills that slot from
			// its right neighbour.
			if(cell != null) 
				row.removeCell(cell);
			
			//Shift remaining cells to the left
			for(int c=index; c<lastCell; c++) {
				// Each cell at c+1 is copied into a new cell at c and then removed, so the row's
				// last slot ends empty. Cells A..E with index 1 end as A, C, D, E. A gap at c+1 is
				// skipped, which leaves c empty as well and preserves the gap.
				Cell nextCell = row.getCell(c+1);
				if(nextCell == null)
					continue;
				// The slot is created blank and cloneCell then copies style, comment and value
				// from the neighbour.
				Cell thisCell = row.createCell(c,Cell.CELL_TYPE_BLANK);
				cloneCell(nextCell,thisCell);
				row.removeCell(nextCell);
			}
		}
		
		//Shift the column widths to the left
		for(int i=index; i<maxCount; i++) {
			// Widths move left by one over the widest row's span, so column i takes column i+1's
			// width; the width at maxCount itself is left as it was.
			int width = sheet.getColumnWidth(i+1);
			sheet.setColumnWidth(i,width);
		}
	}
	
	//==========================================================================================================================||
	// Function : REMOVE SHEET PRINT AREA
	//==========================================================================================================================||
	private final JSMResponse removeSheetPrintArea(JSMCommand command) {
		//Get the sheet
		Sheet sheet = getSheet(command);
		if(sheet == null)
			return new JSMResponse("NOSHEET",EMPTY_STRING);
		
		//Remove the print area
		m_book.removePrintArea(m_book.getSheetIndex(sheet));
		return new JSMResponse(EMPTY_STRING);
	}
	
	//==========================================================================================================================||
	// CloneCell
	//==========================================================================================================================||
	private final void cloneCell(Cell src, Cell dst) {
		// The source type decides which getter is used, because POI throws when a value getter
		// does not match the cell type. Each branch reads only its own kind of value.
		int type = src.getCellType();
		
		//Clone
		dst.setCellStyle(src.getCellStyle());
		// Style and comment are carried over before the value. A blank source leaves the
		// destination blank with that style, and a type with no branch below gets no value.
		dst.setCellComment(src.getCellComment());
		
		//All cell types
		switch(type) {
			case Cell.CELL_TYPE_BLANK: 
				break;

			// The formula text is copied unchanged into the destination cell.
			case Cell.CELL_TYPE_FORMULA:
				dst.setCellType(type);
				dst.setCellFormula(src.getCellFormula());
				break;
				
			case Cell.CELL_TYPE_STRING:
				dst.setCellType(type);
				dst.setCellValue(src.getStringCellValue());
				break;

			case Cell.CELL_TYPE_BOOLEAN:
				dst.setCellType(type);
				dst.setCellValue(src.getBooleanCellValue());
				break;

			case Cell.CELL_TYPE_NUMERIC:
				dst.setCellType(type);
				dst.setCellValue(src.getNumericCellValue());
				break;

			case Cell.CELL_TYPE_ERROR:
				dst.setCellType(type);
				dst.setCellErrorValue(src.getErrorCellValue());
				break;
		}
	}

	//==========================================================================================================================||
	// Function : GET RANGE
	//==========================================================================================================================||
	private final int[] getRange(String value) {
		// A null RANGE throws IllegalArgumentException, which command() turns into an error
		// response.
		if(value == null)
			throw new IllegalArgumentException("ExcelService: no range");
			
		//Parse the range
		int[] array = new int[2];
		// The value is split as CSV: "4" means 4 to 4, and "2,6" means 2 to 6. More than two parts
		// throws, as does a part that is not an integer.
		String[] range = JSMCSVTokenizer.getStringArray(value,true);
		if(range.length == 1) {
			array[0] = Integer.parseInt(range[0]);
			array[1] = array[0];
		}
		else if(range.length == 2) {
			array[0] = Integer.parseInt(range[0]);
			array[1] = Integer.parseInt(range[1]);
		}
		else 
			throw new IllegalArgumentException("ExcelService: illegal range format : "+value);
		
		//Check
		if(array[0] <= 0)
			throw new IllegalArgumentException("ExcelService: illegal range value : "+value);
		if(array[1] <= 0)
			throw new IllegalArgumentException("ExcelService: illegal range value : "+value);
		// Both bounds must be positive and ascending, so 0,3 and 5,2 are rejected. The result
		// stays one-based and callers subtract 1.
		if(array[0] > array[1])
			throw new IllegalArgumentException("ExcelService: illegal range value : "+value);
		return array;
	}
	
	//==========================================================================================================================||
	// Function : Read a cell
	//==========================================================================================================================||
	private final JSMResponse readCell(JSMCommand command) {
	    //Get the sheet
		Sheet sheet = getSheet(command);
		// With neither R1C1 nor NAME the first cell of the sheet is read. NAME is applied after
		// R1C1, so it wins when both are given.
		int row = 0;
		int col = 0;
		
		//Scale and decimal separator
        int scale = getDecimalScale(command);
		// SCALE and the decimal separator matter only for plain numeric cells, in
		// getNumberCellValue.
		String sep = getDecimalSeparator(command);

		//Use R1C1 format ?
		String rc = command.getKeywordValue("R1C1");
		if(rc != null) {
			// R1C1 is a one-based "row,column" pair: "3,2" reads row index 2, column index 1,
			// which is cell B3.
			String[] array = JSMCSVTokenizer.getStringArray(rc,true);
			if(array.length != 2)
				return new JSMResponse("ERROR",ServiceHelper.getServiceMessage(m_trace,m_serviceResource,"message.012",rc));
			row = Integer.parseInt(array[0]) - 1;
			col = Integer.parseInt(array[1]) - 1;
			// Zero or negative coordinates are rejected. The message carries the zero-based value,
			// so R1C1 0,1 reports -1.
			if(row < 0)
				return new JSMResponse("ERROR",ServiceHelper.getServiceMessage(m_trace,m_serviceResource,"message.013",Integer.toString(row)));
			if(col < 0)
				return new JSMResponse("ERROR",ServiceHelper.getServiceMessage(m_trace,m_serviceResource,"message.014",Integer.toString(col)));
		}
		
		//Use a defined name ?
		String name = command.getKeywordValue("NAME");
		if(name != null) {
			// An unknown defined name answers NOCELL, not ERROR.
			Name n = m_book.getName(name);
			if(n == null) {
				if(m_trace != null)
					m_trace.println("Book does not contain defined name: ",name);
				return new JSMResponse("NOCELL",EMPTY_STRING);
			}
			try {
				// The name's formula is parsed as a single cell reference such as Data!$B$3. A
				// range or other text that CellReference cannot handle lands in the catch and also
				// answers NOCELL.
				String formula = n.getRefersToFormula();
				if(m_trace != null)
					m_trace.println("Reference          : ",formula);
				CellReference cellRef = new CellReference(formula);
				String[] refs = cellRef.getCellRefParts();
				if(m_trace != null) {
					m_trace.println("             sheet : ",refs[0]);
					m_trace.println("               row : ",refs[1]);
					m_trace.println("            column : ",refs[2]);
				}
				// When the reference names a sheet, that sheet replaces the SHEET or context
				// sheet, even if the command named another one. This also lets a name work when no
				// sheet is otherwise available.
				if(refs[0] != null) {
					if(m_trace != null)
						m_trace.println("Use reference sheet");
					Sheet s = m_book.getSheet(refs[0]);
					if(s == null) 
						return new JSMResponse("NOSHEET",EMPTY_STRING);
					sheet = s;
				}
				// CellReference gives zero-based row and column, the same form as the R1C1 values
				// after their -1.
				row = cellRef.getRow();
				col = cellRef.getCol();
			}
			catch(Exception ignore) {
				if(m_trace != null)
					m_trace.println("Invalid name formula reference");
				return new JSMResponse("NOCELL",EMPTY_STRING);
			}
		}
		
		//Get the row
		if(sheet == null)
			return new JSMResponse("NOSHEET",EMPTY_STRING);
		// Each missing level answers NOCELL: a row past the last row, an absent row, a column at
		// or past getLastCellNum, or an absent cell. A row with cells A..C has last cell number 3,
		// so column index 3 answers NOCELL.
		int found = sheet.getLastRowNum();
		if(m_trace != null) {
			m_trace.println("R1C1               : ",Integer.toString(row+1),",",Integer.toString(col+1));
			m_trace.println("Last row           : ",Integer.toString(found+1));
			m_trace.println("Decimal scale      : ",Integer.toString(scale));
			m_trace.println("Decimal separator  : ",sep);
		}
		if(row > found) {
			if(m_trace != null)
				m_trace.println("Sheet has no row");
			return new JSMResponse("NOCELL",EMPTY_STRING);
		}
		Row xlRow = sheet.getRow(row);
		if(xlRow == null) {
			if(m_trace != null)
				m_trace.println("Sheet has null row");
			return new JSMResponse("NOCELL",EMPTY_STRING);
		}
		found = xlRow.getLastCellNum();
		if(col >= found) {
			if(m_trace != null)
				m_trace.println("Row has no cell, last cell is ",Integer.toString(found));
			return new JSMResponse("NOCELL",EMPTY_STRING);
		}
		
		//Read the cell
		Cell xlCell = xlRow.getCell(col);
		if(xlCell == null) {
			if(m_trace != null)
				m_trace.println("Row has null cell");
			return new JSMResponse("NOCELL",EMPTY_STRING);
		}
		// Conversion uses the load-time date format, zone and read replacements; a formula cell is
		// read through its cached result.
		String value = getCellValue(xlCell,scale,sep,m_dateFormat,m_timeZone,m_replaceReadArray);
		return new JSMResponse(value);
	}
	
	//==========================================================================================================================||
	// Function : Read a sheet
	//==========================================================================================================================||
	private final JSMResponse readSheet(JSMCommand command, JSMList list) {
	    //Get the sheet
		Sheet sheet = getSheet(command);
		if(sheet == null)
			return new JSMResponse("NOSHEET",EMPTY_STRING);
        
        //Get the row/col to start reading
		int row = 0;
		int col = 0;
        // SCALE defaults to 4 and applies to general-format numbers in every cell of the block.
        int scale = getDecimalScale(command);
		String sep = getDecimalSeparator(command);
		// R1C1 gives the one-based top-left cell of the block and defaults to A1. The column count
		// per row comes from the list's entry width.
		String rc = command.getKeywordValue("R1C1");
		if(rc != null) {
			String[] array = JSMCSVTokenizer.getStringArray(rc,true);
			if(array.length != 2)
				return new JSMResponse("ERROR",ServiceHelper.getServiceMessage(m_trace,m_serviceResource,"message.012",rc));
			row = Integer.parseInt(array[0]) - 1;
			col = Integer.parseInt(array[1]) - 1;
			if(row < 0)
				return new JSMResponse("ERROR",ServiceHelper.getServiceMessage(m_trace,m_serviceResource,"message.013",Integer.toString(row)));
			if(col < 0)
				return new JSMResponse("ERROR",ServiceHelper.getServiceMessage(m_trace,m_serviceResource,"message.014",Integer.toString(col)));
		}

		//Get option to ignore empty rows
		boolean ignoreEmpty = false;
		// Only IGNORE *EMPTY drops rows whose selected cells are all empty; any other value, or
		// none, keeps them.
		String ignore = command.getKeywordValue("IGNORE");
		if(ignore == null)
			ignore = REPLACE_NONE;
		else if(ignore.equalsIgnoreCase("*EMPTY"))
			ignoreEmpty = true;
		
        //Read rows
		int count = 0;
		// A sheet with no physical rows returns an empty response rather than the list.
		int found = (sheet.getPhysicalNumberOfRows() == 0) ? -1 : sheet.getLastRowNum();
		if(found < 0) {
			if(m_trace != null)
				m_trace.println("Sheet has no rows");
			return new JSMResponse(EMPTY_STRING);
		}
		// ROWCOUNT defaults to the rows from the start row to the last row: start row 3 with last
		// row index 9 gives 9 - 2 + 1 = 8. A start row two or more past the end gives a negative
		// count, which returns an empty response, as does a negative ROWCOUNT.
		String rowCount = command.getKeywordValue("ROWCOUNT");
		if(rowCount == null)
			count = found - row + 1;
		else
			count = Integer.parseInt(rowCount);
		if(count < 0) {
			if(m_trace != null)
				m_trace.println("Illegal row count");
			return new JSMResponse(EMPTY_STRING);
		}
		
		//Read rows
		readSheet(sheet,row,col,count,list,ignoreEmpty,scale,sep);
		return new JSMResponse(list);
	}
	
	//==========================================================================================================================||
	// Function : Read sheet
	//==========================================================================================================================||
	private final void readSheet(Sheet sheet, int startRow, int startCol, int rowCount, JSMList list, boolean ignoreEmpty, int scale, String sep) {
        //Read rows
        String[] entry = null;
		// At most rowCount rows are read from startRow, stopping early at the last row. Each row
		// fills one entry whose width is set by the list, not by the sheet.
		int found = sheet.getLastRowNum();
		if(m_trace != null) {
			m_trace.println("R1C1               : ",Integer.toString(startRow+1),",",Integer.toString(startCol+1));
			m_trace.println("Last row           : ",Integer.toString(found+1));
			m_trace.println("Row count          : ",Integer.toString(rowCount));
			m_trace.println("Decimal scale      : ",Integer.toString(scale));
			m_trace.println("Decimal separator  : ",sep);
			m_trace.println("Ignore empty entry : ",Boolean.toString(ignoreEmpty));
		}
		for(int i=0; i<rowCount; i++) {
			int r = startRow + i;
			if(r > found) {
				if(m_trace != null) {
					m_trace.println(EMPTY_STRING);
					m_trace.println("Reached end of sheet");
				}
				break;
			}
			// A missing row is still passed on; readRow fills its entry with empty strings, so it
			// is added unless IGNORE *EMPTY is set.
			Row row = sheet.getRow(r);
			if(m_trace != null) {
				if(i > 0)
					m_trace.println(EMPTY_STRING);
				m_trace.println("Read row : ",Integer.toString(r+1));
			}
			
			//Read the row column values
			entry = list.newEntryArray();
			readRow(row,startCol,entry,scale,sep,m_dateFormat,m_timeZone,m_replaceReadArray);
			if(ignoreEmpty  &&  isEmptyEntry(entry)) {
				if(m_trace != null)
					m_trace.println("Ignore empty entry");
			}
			else
				list.add(entry);
		}
	}
	
	//==========================================================================================================================||
	// Function : IsEmptyEntry
	//==========================================================================================================================||
	private final boolean isEmptyEntry(String[] entry) {
		// True only when every slot equals the empty string; a single non-empty column keeps the
		// row.
		int count = entry.length;
		for(int i=0; i<count; i++) 
			if(!entry[i].equals(EMPTY_STRING)) 
				return false;
		return true;
	}
	
	//==========================================================================================================================||
	// Function : Write a sheet
	//==========================================================================================================================||
	private final JSMResponse writeSheet(JSMCommand command, JSMList list) {
	    //Get the sheet
		Sheet sheet = getSheet(command);
		if(sheet == null)
			return new JSMResponse("NOSHEET",EMPTY_STRING);
        
        //Get the row/col to start writing
		int row = 0;
		int col = 0;
		// R1C1 gives the one-based top-left target cell and defaults to A1.
		String rc = command.getKeywordValue("R1C1");
		if(rc != null) {
			String[] array = JSMCSVTokenizer.getStringArray(rc,true);
			if(array.length != 2)
				return new JSMResponse("ERROR",ServiceHelper.getServiceMessage(m_trace,m_serviceResource,"message.012",rc));
			row = Integer.parseInt(array[0]) - 1;
			col = Integer.parseInt(array[1]) - 1;
			if(row < 0)
				return new JSMResponse("ERROR",ServiceHelper.getServiceMessage(m_trace,m_serviceResource,"message.013",Integer.toString(row)));
			if(col < 0)
				return new JSMResponse("ERROR",ServiceHelper.getServiceMessage(m_trace,m_serviceResource,"message.014",Integer.toString(col)));
		}
		
		//Any fields to exclude?
		String[] exclude = getExcludeFields(command);
		
        //Write rows
        writeSheet(sheet,row,col,list,exclude);
		return new JSMResponse(EMPTY_STRING);
	}
	
	//==========================================================================================================================||
	// Function : Write sheet
	//==========================================================================================================================||
	private final void writeSheet(Sheet sheet, int startRow, int startCol, JSMList list, String[] exclude) {
		//Values
		int listLength = list.getEntryCount();
		// Field names, long names and field definitions are parallel arrays indexed by list
		// column. The field's data type decides how a new or blank cell is typed.
		String[] fnames = list.getNameArray();
		String[] lnames = list.getLongNameArray();
		JSMField[] fields = list.getFieldArray();
		if(m_trace != null) {
			m_trace.println("R1C1       : ",Integer.toString(startRow+1),",",Integer.toString(startCol+1));
			m_trace.println("List count : ",Integer.toString(listLength));
			m_trace.println("Write rows");
		}
		
		//Write 1 or more rows
		int col = 0;
		// Entry i goes to row startRow+i. Excluded fields do not take a column, so later fields
		// close up: fields A, B, C with B excluded write into two adjacent columns.
		for(int i=0; i<listLength; i++) {
			//Next cell column
			col = startCol;
			
			//Get values in entry
			String[] entry = list.getStringArray(i);
			int count = entry.length;
			for(int j=0; j<count; j++) {
				//Exclude this field?
				String fn = fnames[j];
				String ln = lnames[j];
				if(excludeField(exclude,fn,ln)) 
					continue;
					
				//Write cell
				writeCell(sheet,(startRow+i),col,entry[j],fields[j]);
				col++;
			}
		}
	}
	
	//==========================================================================================================================||
	// Function : GetExcludeFields
	//==========================================================================================================================||
	private final String[] getExcludeFields(JSMCommand command) {
		// EXCLUDE is a CSV list of field names; null means nothing is excluded.
		String exclude = command.getKeywordValue("EXCLUDE");
		if(exclude == null)
			return null;
		return JSMCSVTokenizer.getStringArray(exclude,true);
	}
	
	//==========================================================================================================================||
	// Function : ExcludeField
	//==========================================================================================================================||
	private final boolean excludeField(String[] exclude, String fn, String ln) {
		//Return true if the field should be excluded.
		if(exclude == null)
			return false;
		// A field is skipped when any excluded name matches either its short or its long name,
		// ignoring case.
		int count = exclude.length;
		for(int i=0; i<count; i++) {
			String value = exclude[i];
			if(value.equalsIgnoreCase(fn))
				return true;
			if(value.equalsIgnoreCase(ln))
				return true;
		}
		return false;
	}

	//==========================================================================================================================||
	// Function : Write a row
	//==========================================================================================================================||
	private final JSMResponse writeRow(JSMCommand command, JSMList list) {
	    //Get the sheet
		Sheet sheet = getSheet(command);
		if(sheet == null)
			return new JSMResponse("NOSHEET",EMPTY_STRING);
        
        //Get row number
		int row = Integer.parseInt(command.getKeywordValue("ROW")) - 1;
		
        //Create or get the row to start writing
        Row xlRow = sheet.getRow(row);
        // ROW is one-based, so ROW 5 writes row index 4; the row is created when absent.
        if(xlRow == null)
        	xlRow = sheet.createRow(row);
        if(m_trace != null)
        	m_trace.println("Write row : ",Integer.toString(row+1));
        
        //Write the entry
        int count = list.getEntryCount();
        // Only the list's first column is used. Entry i goes to cell index i starting at column A,
        // and the first field's data type applies to every cell.
        JSMField field = list.getFieldArray()[0];
        for(int i=0; i<count; i++) {
			//Get values in entry
			String[] array = list.getEntryArray(i);
			if(m_trace != null)
				m_trace.println("  cell [",Integer.toString((i+1)),"] [",array[0],"]");

			//Get row
			Cell cell = xlRow.getCell(i);
			// Missing cells are created from the field type; existing ones are updated so that
			// their current type and style guide the write.
			if(cell == null)
				createWriteCell(sheet,xlRow,row,i,array[0],field);
			else
				updateWriteCell(sheet,xlRow,cell,row,i,array[0],field);
        }
		return new JSMResponse(EMPTY_STRING);
	}
	
	//==========================================================================================================================||
	// Function : WriteCell
	//==========================================================================================================================||
	private final void writeCell(Sheet sheet, int row, int col, String value, JSMField field) {
		if(m_trace != null) 
			m_trace.println("  cell [",Integer.toString(row+1),",",Integer.toString(col+1),"] [",value,"]");
	    
	    //Create or get the row
	    Row xlRow = sheet.getRow(row);
	    // Row and cell are created on demand. The existing-cell path keeps that cell's type and
	    // formatting where the value fits.
	    if(xlRow == null)
	    	xlRow = sheet.createRow(row);

		//Create or get the cell
		Cell xlCell = xlRow.getCell(col);
		if(xlCell == null) 
			createWriteCell(sheet,xlRow,row,col,value,field);
		else
			updateWriteCell(sheet,xlRow,xlCell,row,col,value,field);
	}
	
	//==========================================================================================================================||
	// Function : Create a new cell
	//==========================================================================================================================||
	private final void createWriteCell(Sheet sheet,Row row,int r,int c,String value,JSMField field) {
		final boolean trace = true;
		
		//Does a cell style apply. 
		ExcelServiceCellStyle style = getDefinedCellStyle(sheet,r,c);
		// A defined cell style covering this position takes priority over the field type, and that
		// style creates the cell from the value.
		if(style == null) {
			createWriteCellNoDefinedCellStyle(sheet,row,r,c,value,field);
			return;
		}
		
		//Create the cell with the defined cell style
		if(trace  &&  m_trace != null)
			m_trace.println("  create new cell, using cell style: ",style);
		// Write replacements are applied only when the defined style is a string style; other
		// styles receive the value unchanged.
		if(style.isString()) 
			value = replaceWrite(value,m_replaceWriteArray);
		style.createCell(row,c,value,m_timeZone);
	}
	
	//==========================================================================================================================||
	// Function : Create a new cell for a sheet that does not define the cell style
	//==========================================================================================================================||
	private final void createWriteCellNoDefinedCellStyle(Sheet sheet,Row row,int r,int c,String value,JSMField field) {
		final boolean trace = true;
		int xlType = 0;
		Cell xlCell = null;
		CellStyle style = null;
		
		//Boolean type - for now will be done as string type.
		if(isFieldBoolean(field)) {
		}
		
		//Numeric type
		if(isFieldNumeric(field)) {
			if(trace  &&  m_trace != null)
				m_trace.println("  create new numeric field cell");
			// Numeric fields become numeric cells. A column style, when the column has one, wins.
			// Otherwise a shared numeric style for the field's scale is used, so fields of scale 2
			// share the style cached under "2".
			xlType = Cell.CELL_TYPE_NUMERIC;
			xlCell = row.createCell(c,xlType);
			style = getColumnStyle(sheet,c);
			if(style == null) {
				style = getReuseStyleNumeric(getFieldScale(field));
				xlCell.setCellStyle(style);
			}
			else {
				if(trace  &&  m_trace != null)
					m_trace.println("  use existing column style");
				xlCell.setCellStyle(style);
			}
			xlCell.setCellValue(ExcelServiceCellStyle.getNumberValue(value));
			return;
		}

		//Date type - as numeric type or string that is empty or equals default date
		if(isFieldDate(field)) {
			if(trace  &&  m_trace != null)
				m_trace.println("  create new date field cell");
			// A date field with a recognised date value is stored as a date number with the date
			// or column style. A value starting with the SQLNULL_DATE prefix instead gives a blank
			// cell that still carries that style.
			if(ExcelServiceCellStyle.isDateValue(value)) {
				if(value.startsWith(SQLNULL_DATE)) {
					if(m_trace != null)
						m_trace.println("  create blank cell");
					xlCell = row.createCell(c,Cell.CELL_TYPE_BLANK);
					style = getColumnStyle(sheet,c);
					if(style == null) {
						xlCell.setCellStyle(getReuseStyleDate());
					}
					else {
						if(trace  &&  m_trace != null)
							m_trace.println("  use existing column style");
						xlCell.setCellStyle(style);
					}
					return;
				}
				
				xlType = Cell.CELL_TYPE_NUMERIC;
				xlCell = row.createCell(c,xlType);
				style = getColumnStyle(sheet,c);
				if(style == null) {
					xlCell.setCellStyle(getReuseStyleDate());
				}
				else {
					if(trace  &&  m_trace != null)
						m_trace.println("  use existing column style, assume date style");
					xlCell.setCellStyle(style);
				}
				// The date string is converted using the load-time zone.
				xlCell.setCellValue(ExcelServiceCellStyle.getDateValue(value,m_timeZone));
				return;
			}

			// An empty date value also gives a blank cell carrying the date or column style.
			if(value.equals(EMPTY_STRING)) {
				if(m_trace != null)
					m_trace.println("  create blank cell");
				xlType = Cell.CELL_TYPE_BLANK;
				xlCell = row.createCell(c,xlType);
				style = getColumnStyle(sheet,c);
				if(style == null) {
					xlCell.setCellStyle(getReuseStyleDate());
				}
				else {
					if(trace  &&  m_trace != null)
						m_trace.println("  use existing column style");
					xlCell.setCellStyle(style);
				}
				return;
			}
			
			// Any other text in a date field is stored as a plain string under the same date or
			// column style.
			if(m_trace != null)
				m_trace.println("  create string cell");
			xlType = Cell.CELL_TYPE_STRING;
			xlCell = row.createCell(c,xlType);
			style = getColumnStyle(sheet,c);
			if(style == null) {
				xlCell.setCellStyle(getReuseStyleDate());
			}
			else {
				if(trace  &&  m_trace != null)
					m_trace.println("  use existing column style");
				xlCell.setCellStyle(style);
			}
			xlCell.setCellValue(value);
			return;
		}
		
		//String type
		if(trace  &&  m_trace != null)
			m_trace.println("  create new string field cell");
		// Every other field type becomes a string cell with write replacements applied. It gets no
		// style unless the column has one.
		xlType = Cell.CELL_TYPE_STRING;
		xlCell = row.createCell(c,xlType);
		style = getColumnStyle(sheet,c);
		if(style == null) {
			if(trace && m_trace != null)
				m_trace.println("  use no style");
		}
		else {
			if(trace  &&  m_trace != null)
				m_trace.println("  use existing column style");
			xlCell.setCellStyle(style);
		}
		setStringCellValue(xlCell,value,m_replaceWriteArray);
	}

	//==========================================================================================================================||
	// Function : Get the column style, null where none is set (XSSF answers the default style, index 0)
	//==========================================================================================================================||
	private static final CellStyle getColumnStyle(Sheet sheet, int c) {
		// Index 0 counts as no style, so the workbook's default style never displaces the numeric
		// and date styles the callers pick.
		CellStyle style = sheet.getColumnStyle(c);
		return (style == null || style.getIndex() == 0) ? null : style;
	}

	//==========================================================================================================================||
	// Function : Update an existing cell
	//==========================================================================================================================||
	private final void updateWriteCell(Sheet sheet,Row row,Cell cell,int r,int c,String value,JSMField field) {
		final boolean trace = true;

		//Does a cell style apply. 
		ExcelServiceCellStyle style = getDefinedCellStyle(sheet,r,c);
		// As with new cells, a defined style wins over the existing cell.
		if(style == null) {
			updateWriteCellNoDefinedCellStyle(sheet,row,cell,r,c,value,field);
			return;
		}
		
		//Create the cell with the defined cell style
		if(trace  &&  m_trace != null)
			m_trace.println("  replace cell, using cell style: ",style);
		// The old cell is removed and the style builds a new one, so the previous type and style
		// do not carry over.
		row.removeCell(cell);
		if(style.isString()) 
			value = replaceWrite(value,m_replaceWriteArray);
		style.createCell(row,c,value,m_timeZone);
	}
	
	//==========================================================================================================================||
	// Function : Update an existing cell for a sheet that does not define the cell style
	//==========================================================================================================================||
	private final void updateWriteCellNoDefinedCellStyle(Sheet sheet,Row row,Cell cell,int r,int c,String value,JSMField field) {
		final boolean trace = true;

		//Cell types in POI
		//	CELL_TYPE_NUMERIC     = Numeric, date and numeric with style
		//	CELL_TYPE_STRING      = String
		//	CELL_TYPE_FORMULA     = Formula expression
		//	CELL_TYPE_BLANK       = Blank
		//	CELL_TYPE_BOOLEAN     = Boolean true/false
		//	CELL_TYPE_ERROR       = Error
		int type = cell.getCellType();
		
		//Cell type is string
		if(type == Cell.CELL_TYPE_STRING) {
			// An existing string cell stays a string whatever the field type, with write
			// replacements applied.
			if(trace  &&  m_trace != null)
				m_trace.println("  update existing string cell");
			setStringCellValue(cell,value,m_replaceWriteArray);
			return;
		}
		
		//Cell type is boolean
		if(type == Cell.CELL_TYPE_BOOLEAN) {
			if(trace  &&  m_trace != null)
				m_trace.println("  update existing boolean cell");
			// A boolean cell keeps its type only for values the helper accepts as boolean; any
			// other text turns it into a string cell holding the raw value.
			if(ExcelServiceCellStyle.isBooleanValue(value)) {
				cell.setCellValue(ExcelServiceCellStyle.getBooleanValue(value));
				return;
			}
			if(m_trace != null)
				m_trace.println("  an attempt to add a non-boolean value to an existing boolean cell : ",value);
			cell.setCellType(Cell.CELL_TYPE_STRING);
			cell.setCellValue(value);
			return;
		}
		
		//Cell type is numeric or a date
		if(type == Cell.CELL_TYPE_NUMERIC) {
			// Numeric cells split by display format. Date-formatted cells take date values, and
			// the SQLNULL_DATE prefix blanks them; plain numeric cells take numbers. In both, text
			// that does not fit turns the cell into a string holding the raw value.
			if(DateUtil.isCellDateFormatted(cell)) {
				if(trace  &&  m_trace != null)
					m_trace.println("  update existing date cell");
				if(ExcelServiceCellStyle.isDateValue(value)) {
					if(value.startsWith(SQLNULL_DATE)) {
					    cell.setCellType(Cell.CELL_TYPE_BLANK);
					}
					else
						cell.setCellValue(ExcelServiceCellStyle.getDateValue(value,m_timeZone));
					return;
				}
				if(m_trace != null)
					m_trace.println("  an attempt to add a non-date value to an existing date cell : ",value);
				cell.setCellType(Cell.CELL_TYPE_STRING);
				cell.setCellValue(value);
				return;
			}
			
			if(trace  &&  m_trace != null)
				m_trace.println("  update existing numeric cell");
			if(ExcelServiceCellStyle.isNumberValue(value)) {
				cell.setCellValue(ExcelServiceCellStyle.getNumberValue(value));
				return;
			}
			if(m_trace != null)
				m_trace.println("  an attempt to add a non-numeric value to an existing numeric cell : ",value);
			cell.setCellType(Cell.CELL_TYPE_STRING);
			cell.setCellValue(value);
			return;
		}
		
		//Cell is a blank cell
		if(type == Cell.CELL_TYPE_BLANK) {
			// A blank cell takes its type from the field. Numeric fields give numbers; date fields
			// give dates, while an empty value or the SQLNULL_DATE prefix leaves the cell blank.
			// Everything else becomes a string.
			if(trace  &&  m_trace != null)
				m_trace.println("  update existing blank cell");
			if(isFieldBoolean(field)) {
			}
			if(isFieldNumeric(field)) {
				if(trace  &&  m_trace != null)
					m_trace.println("  change blank cell to numeric cell");
				cell.setCellType(Cell.CELL_TYPE_NUMERIC);
				cell.setCellValue(ExcelServiceCellStyle.getNumberValue(value));
				return;
			}
			if(isFieldDate(field)  &&  value.equals(EMPTY_STRING))
				return;
			if(isFieldDate(field)  &&  ExcelServiceCellStyle.isDateValue(value)) {
				if(value.startsWith(SQLNULL_DATE))
					return;
				if(trace  &&  m_trace != null)
					m_trace.println("  change blank cell to date cell");
				cell.setCellType(Cell.CELL_TYPE_NUMERIC);
				// The default date style is added only when the cell's existing style is not
				// already a date format, so a pre-formatted template cell keeps its own date look.
				if(!DateUtil.isCellDateFormatted(cell)) {
					cell.setCellStyle(getReuseStyleDate());
				}
				cell.setCellValue(ExcelServiceCellStyle.getDateValue(value,m_timeZone));
				return;
			}
			if(trace  &&  m_trace != null)
				m_trace.println("  change blank cell to string cell");
			cell.setCellType(Cell.CELL_TYPE_STRING);
			cell.setCellValue(value);
			return;
		}

		//Cell is a non-supported cell type, so convert to string type
		if(trace  &&  m_trace != null)
			m_trace.println("  change unsupported cell to string cell");
		// Formula, error and any other cell types are overwritten as strings, so an existing
		// formula is replaced by the text.
		cell.setCellType(Cell.CELL_TYPE_STRING);
		cell.setCellValue(value);
		return;
	}
	
	//==========================================================================================================================||
	// Function : IsFieldDate
	//==========================================================================================================================||
	private final boolean isFieldDate(JSMField field) {
		// Decided by DataTypeText from the field's data type text.
		return DataTypeText.isDate(field.getDataType());
	}
	
	//==========================================================================================================================||
	// Function : IsFieldBoolean
	//==========================================================================================================================||
	private final boolean isFieldBoolean(JSMField field) {
		return false;
	}
	
	//==========================================================================================================================||
	// Function : IsFieldNumber
	//==========================================================================================================================||
	private final boolean isFieldNumeric(JSMField field) {
		// Decided by DataTypeText from the field's data type text; numeric fields are written as
		// numbers on new or blank cells.
		return DataTypeText.isNumeric(field.getDataType());
	}
	
	//==========================================================================================================================||
	// Function : GetFieldScale
	//==========================================================================================================================||
	private final int getFieldScale(JSMField field) {
		// Decimal places from the field's data type, used as the key for the shared numeric
		// styles.
		return DataTypeText.getNumericScale(field.getDataType());
	}
	
	//==========================================================================================================================||
	// Function : Get defined cell style
	//==========================================================================================================================||
	private final ExcelServiceCellStyle getDefinedCellStyle(Sheet sheet, int row, int col) {
		//Get styles that apply to this sheet
		String sheetName = sheet.getSheetName();
		// Styles are checked in the order they were added, and the first one for this sheet that
		// covers the one-based position wins. Zero-based row 0, column 2 is tested as 1,3.
		int count = m_sheetStyles.size();
		for(int i=0; i<count; i++) {
			ExcelServiceCellStyle style = m_sheetStyles.get(i);
			if(!style.belongsToSheet(sheetName))
				continue;
			if(style.appliesTo(row+1,col+1))
				return style;
		}
		return null;
	}
	
	//==========================================================================================================================||
	// Function : Read a row
	//==========================================================================================================================||
	private final JSMResponse readRow(JSMCommand command, JSMList list) {
	    //Get the sheet
		Sheet sheet = getSheet(command);
		if(sheet == null)
			return new JSMResponse("NOSHEET",EMPTY_STRING);

		//Get row number
        int rownum = Integer.parseInt(command.getKeywordValue("ROW")) - 1;
		int scale = getDecimalScale(command);
		String sep = getDecimalSeparator(command);

		//Get the row
		Row row = sheet.getRow(rownum);
		// Unlike readCell, an absent row answers NOROW. ROW is one-based, so ROW 1 reads index 0.
		if(row == null) {
			if(m_trace != null)
				m_trace.println("Sheet has no row");
			return new JSMResponse("NOROW",EMPTY_STRING);
		}
		
		//Read the cells
		int count = row.getLastCellNum();
		if(m_trace != null) {
			m_trace.println("Read row          : ",Integer.toString(rownum+1));
			m_trace.println("Last cell         : ",Integer.toString(count));
			m_trace.println("Decimal scale     : ",Integer.toString(scale));
			m_trace.println("Decimal separator : ",sep);
		}
		// Each cell from column A up to getLastCellNum becomes its own entry with the value in
		// column one, and gaps give empty strings. A row with no cells has last cell number -1 and
		// adds nothing.
		for(int i=0; i<count; i++) {
			String[] entry = list.newEntryArray();
			Cell xlCell = row.getCell(i);
			entry[0] = getCellValue(xlCell,scale,sep,m_dateFormat,m_timeZone,m_replaceReadArray);
			if(m_trace != null)
				m_trace.println("  cell [",Integer.toString((i+1)),"] [",entry[0],"]");
			list.add(entry);
		}
		return new JSMResponse(list);
	}

	//==========================================================================================================================||
	// Function : Read a row
	//==========================================================================================================================||
	private final void readRow(Row row, int startCol, String[] entry, int scale, String sep, DateFormat df, TimeZone tm, int[] replace) {
		// Every slot is cleared to the empty string first, so slots for absent cells or columns
		// past the row end stay empty.
		int startAt = 0;
		int listSize = entry.length;
		
		//Clear entry
		for(int i=0; i<listSize; i++)
			entry[i] = EMPTY_STRING;
		
		//Row provided?
		if(row == null) {
			if(m_trace != null)
				m_trace.println("  no row");
			return;
		}
		
		//Get the last cell
		int lastCell = row.getLastCellNum();
		if(m_trace != null)
			m_trace.println("List size: ",Integer.toString(listSize));
		if(m_trace != null)
			m_trace.println("Last cell: ",Integer.toString(lastCell));
		
		//Get cell values
		startAt = startCol;
		// Slot c maps to sheet column startCol+c, so startCol 2 with a three-column list reads
		// columns C, D and E. Slots past the row's last cell stay empty.
		for(int c=0; c<listSize; c++) {
			//Stop at the end of the row
			int xlPos = (startAt + c);
			if(xlPos >= lastCell)
				continue;
			
			//Get and save
			Cell xlCell = row.getCell(xlPos);
			entry[c] = getCellValue(xlCell,scale,sep,df,tm,replace);
			if(m_trace != null)
				m_trace.println("  cell [",Integer.toString((startAt+c+1)),"] [",entry[c],"]");
		}
	}

	//==========================================================================================================================||
	// Function : Get the cell value
	//==========================================================================================================================||
	private static final String getCellValue(Cell xlCell,int scale, String sep,DateFormat df,TimeZone tm,int[] replace) {
		//Must provide cell
		if(xlCell == null)
			return EMPTY_STRING;
		
		//Get cell type to use
		int type = xlCell.getCellType();
		// A formula cell is read through the type of its cached result, so no evaluation happens
		// here.
		if(type == Cell.CELL_TYPE_FORMULA)
			type = xlCell.getCachedFormulaResultType();
		
		//Return cell value as string based on cell type
		if(type == Cell.CELL_TYPE_ERROR)
			return EMPTY_STRING;
		// Error and blank cells both read as the empty string.
		if(type == Cell.CELL_TYPE_BLANK)
			return EMPTY_STRING;
		if(type == Cell.CELL_TYPE_STRING)
			return getStringCellValue(xlCell,replace);
		if(type == Cell.CELL_TYPE_BOOLEAN)
			return getBooleanCellValue(xlCell);
		// Numeric cells with a date display format are rendered through the given date format and
		// zone; others become numbers with scale and separator.
		if(type == Cell.CELL_TYPE_NUMERIC) {
			if(DateUtil.isCellDateFormatted(xlCell))
				return getDateCellValue(xlCell,df,tm);
			return getNumberCellValue(xlCell,scale,sep);
		}
		// Any other cell type throws, and command() then reports the whole read as an error.
		throw new IllegalArgumentException("ExcelService: unsupported excel cell type at ( "+xlCell.getRowIndex()+","+xlCell.getColumnIndex()+" )");
	}
	
	//==========================================================================================================================||
	// Function : Get Boolean Cell Value
	//==========================================================================================================================||
	private static final String getBooleanCellValue(Cell xlCell) {
		// Booleans are read as 1 or 0, not as true or false.
		if(xlCell.getBooleanCellValue())
			return "1";
		return "0";
	}

	//==========================================================================================================================||
	// Function : Get Date Cell Value
	//==========================================================================================================================||
	private static final String getDateCellValue(Cell xlCell,DateFormat df,TimeZone tm) {
		// The stored serial number is converted to a date in the given zone, then formatted with
		// the given DateFormat.
		return df.format(DateUtil.getJavaDate(xlCell.getNumericCellValue(),tm));
	}
	
	//==========================================================================================================================||
	// Function : Get String Cell Value
	//==========================================================================================================================||
	private static final String getStringCellValue(Cell xlCell,int[] replace) {
		// Read replacements are applied first, and the result is then trimmed by
		// ServiceHelper.trimValue.
		return ServiceHelper.trimValue(3,replaceRead(xlCell.getStringCellValue(),replace));
	}
	
	//==========================================================================================================================||
	// Function : Set String Cell Value
	//==========================================================================================================================||
	private static final void setStringCellValue(Cell xlCell, String value,int[] replace) {
		// Write replacements are applied before the text is stored in the cell.
		xlCell.setCellValue(replaceWrite(value,replace));
	}
	
	//==========================================================================================================================||
	// Function : Get REPLACE parm values for read
	//  REPLACE_DASH       = "*DASH";       //En Dash
	//  REPLACE_MINUS      = "*MINUS";      //Minus
	//  REPLACE_HYPHEN     = "*HYPHEN";     //Non Breaking Hyphen
	//  REPLACE_QUOTATION  = "*QUOTATION";  //Quotation Marks
	//  REPLACE_APOSTROPHE = "*APOSTROPHE"; //Apostrophes
	//==========================================================================================================================||
	private final int[] getReplaceRead(JSMCommand command) {
		//*DASH 	#x2013 (–)
		//*MINUS 	#x2212 (−)
		//*HYPHEN 	#x2011 (‑)
		//*QUOTATION 	#x201D (”),#x201C (“),#x2033 (″)
		//*APOSTROPHE 	#x2018 (‘),#x2019 (’),#x2032 (′)

		//Look for defaults
		String value = command.getKeywordValue("REPLACE_READ");
		// Without REPLACE_READ all five read sets are on, so typographic dashes, quotes and
		// apostrophes read back as their plain keyboard forms by default. *NONE gives an empty
		// array that turns every replacement off.
		if(value == null) {
			return new int[] { REPLACE_ID_DASH,   
				               REPLACE_ID_MINUS,  
				               REPLACE_ID_HYPHEN, 
				               REPLACE_ID_QUOTATION, 
				               REPLACE_ID_APOSTROPHE } ;
		}
		
		//No replacements
		if(value.equalsIgnoreCase(REPLACE_NONE))
			return new int[] {};

		//Crete array of replace values
		String[] array = JSMCSVTokenizer.getStringArray(value,' ',true);
		// Otherwise the value is split on spaces, so "*DASH *QUOTATION" gives two codes. An
		// unknown token becomes the no-op code rather than an error.
		int length = array.length;
		int[] replace = new int[length];
		for(int i=0; i<length; i++) {
			String entry = array[i];
			if(entry.equalsIgnoreCase(REPLACE_NONE)) 
				replace[i] = REPLACE_ID_NONE;
			else if(entry.equalsIgnoreCase(REPLACE_DASH)) 
				replace[i] = REPLACE_ID_DASH;
			else if(entry.equalsIgnoreCase(REPLACE_MINUS))
				replace[i] = REPLACE_ID_MINUS;
			else if(entry.equalsIgnoreCase(REPLACE_HYPHEN))
				replace[i] = REPLACE_ID_HYPHEN;
			else if(entry.equalsIgnoreCase(REPLACE_QUOTATION))
				replace[i] = REPLACE_ID_QUOTATION;
			else if(entry.equalsIgnoreCase(REPLACE_APOSTROPHE))
				replace[i] = REPLACE_ID_APOSTROPHE;
			else 
				replace[i] = REPLACE_ID_NONE;
		}
		return replace;
	}
	
	//==========================================================================================================================||
	// Function : Create string for replace read parameter
	//==========================================================================================================================||
	private final String createReplaceRead(int[] values) {
		// Builds the space-separated form for the load trace; an empty array prints as *NONE.
		if(values.length == 0)
			return REPLACE_NONE;
		StringBuffer buffer = new StringBuffer(32);
		for(int i=0; i<values.length; i++) {
			if(i > 0)
				buffer.append(" ");
			if(values[i] == REPLACE_ID_NONE)  
				buffer.append(REPLACE_NONE);
			else if(values[i] == REPLACE_ID_DASH)
				buffer.append(REPLACE_DASH);
			else if(values[i] == REPLACE_ID_MINUS)
				buffer.append(REPLACE_MINUS);
			else if(values[i] == REPLACE_ID_HYPHEN)
				buffer.append(REPLACE_HYPHEN);
			else if(values[i] == REPLACE_ID_QUOTATION)
				buffer.append(REPLACE_QUOTATION);
			else if(values[i] == REPLACE_ID_APOSTROPHE)
				buffer.append(REPLACE_APOSTROPHE);
		}
		return new String(buffer);
	}
	
	//==========================================================================================================================||
	// Function : Execute replace read character values
	//==========================================================================================================================||
	private static final String replaceRead(String value, int[] replace) {
		//No replacement required
		if(replace.length == 0) 
			return value;
		
		//Replace if value contains specific values
		for(int i=0; i<replace.length; i++) {
			// Each selected set rewrites its characters to plain ones: with *DASH and *QUOTATION,
			// an en dash becomes '-' and curly double quotes become '"'. The order of the sets
			// does not matter because no set produces a character that another set replaces.
			if(replace[i] == REPLACE_ID_DASH) 
				value = value.replace('\u2013','-');
			else if(replace[i] == REPLACE_ID_MINUS) 
				value = value.replace('\u2212','-');
			else if(replace[i] == REPLACE_ID_HYPHEN) 
				value = value.replace('\u2011','-');
			else if(replace[i] == REPLACE_ID_QUOTATION) 
				value = value.replace('\u201C','\"').replace('\u201D','\"').replace('\u2033','\"');
			else if(replace[i] == REPLACE_ID_APOSTROPHE) 
				value = value.replace('\u2018','\'').replace('\u2019','\'').replace('\u2032','\'');
		}
		return value;
	}

	//==========================================================================================================================||
	// Function : Get REPLACE parm values for write
	//  REPLACE_CP939A     = "*CP939A";
	//==========================================================================================================================||
	private final int[] getReplaceWrite(JSMCommand command) {
		//When writing to excel, handle replacement of characters
		//--------------------------|------------------------|-------------------------
		//    x2014 Em Dash             --> x2015 Horizontal Bar
		//    x301C Wave Dash           --> xFF5E Fullwidth Tilde
		//    x2016 Double Vertical Line --> x2225 Parallel To
		//    x2212 Minus Sign          --> xFF0D Fullwidth Hyphen-Minus
		//    x00A6 Broken Bar          --> xFFE4 Fullwidth Broken Bar
		//--------------------------|------------------------|-------------------------

		//Look for defaults
		String value = command.getKeywordValue("REPLACE_WRITE");
		// Write replacements are off unless REPLACE_WRITE asks for them, so the default and *NONE
		// both give an empty array.
		if(value == null) 
			return new int[] {};
		
		//No replacements
		if(value.equalsIgnoreCase(REPLACE_NONE))
			return new int[] {};

		//Crete array of replace values
		String[] array = JSMCSVTokenizer.getStringArray(value,' ',true);
		// The value is split on spaces; every token other than *CP939A, including *NONE, becomes
		// the no-op code.
		int length = array.length;
		int[] replace = new int[length];
		for(int i=0; i<length; i++) {
			String entry = array[i];
			if(entry.equalsIgnoreCase(REPLACE_NONE)) 
				replace[i] = REPLACE_ID_NONE;
			else if(entry.equalsIgnoreCase(REPLACE_CP939A)) 
				replace[i] = REPLACE_ID_CP939A;
			else 
				replace[i] = REPLACE_ID_NONE;
		}
		return replace;
	}
	
	//==========================================================================================================================||
	// Function : Create string for replace write parameter
	//==========================================================================================================================||
	private final String createReplaceWrite(int[] values) {
		// Builds the space-separated form for the load trace; an empty array prints as *NONE.
		if(values.length == 0)
			return REPLACE_NONE;
		StringBuffer buffer = new StringBuffer(32);
		for(int i=0; i<values.length; i++) {
			if(i > 0)
				buffer.append(" ");
			if(values[i] == REPLACE_ID_NONE)  
				buffer.append(REPLACE_NONE);
			else if(values[i] == REPLACE_ID_CP939A)
				buffer.append(REPLACE_CP939A);
		}
		return new String(buffer);
	}

	//==========================================================================================================================||
	// Function : Execute replace write character values
	//==========================================================================================================================||
	private static final String replaceWrite(String value, int[] replace) {
		//No replacement required
		if(replace.length == 0) 
			return value;
		
		//Replace if value contains specific values
		for(int i=0; i<replace.length; i++) {
			// *CP939A swaps the five characters listed in getReplaceWrite for their counterparts.
			// A repeated token changes nothing further because no target character is also a
			// source.
			if(replace[i] == REPLACE_ID_CP939A) 
				value = value.replace('\u2014','\u2015').
							  replace('\u301C','\uFF5E').
							  replace('\u2016','\u2225').
							  replace('\u2212','\uFF0D').
							  replace('\u00A6','\uFFE4');
		}
		return value;
	}
	
	//==========================================================================================================================||
	// Function : Get number cell value
	//==========================================================================================================================||
	private static final String getNumberCellValue(Cell xlCell,int scale,String decimalSeparator) {
		BigDecimal value = null;
		boolean generalScale = false;
		int reqscale = 0;
		// The cell's display format sets the scale; only formats that getScale maps to
		// SCALE_GENERAL fall back to the requested scale.
		int cellScale = getScale(xlCell);
        int method = BigDecimal.ROUND_HALF_UP;

        // The double goes through Double.toString so the BigDecimal starts from its shortest
        // decimal form; 0.1 stays 0.1 instead of a long binary expansion.
        value = new BigDecimal(Double.toString(xlCell.getNumericCellValue()));
        String result;
        // Rounding is half up: 2.5 under a format of scale 0 gives 3, and 1.23456 under requested
        // scale 4 gives 1.2346.
        if(cellScale == SCALE_GENERAL) {
	        generalScale = true;
        	reqscale = scale;
			result = DataTypeText.toBigDecimalString(value.setScale(reqscale,method));
        }
        else {
        	reqscale = cellScale;
			result = DataTypeText.toBigDecimalString(value.setScale(reqscale,method));
        }
        
		//Strip trailing zeros
		if(generalScale) {
			// Only the requested-scale path goes through DataTypeText.toNumberString, so under
			// scale 4 a value of 2.5 comes back as 2.5 rather than 2.5000. A fixed-scale format
			// keeps its zeros, so 2.5 under scale 2 stays 2.50.
			value = new BigDecimal(result);
			result = DataTypeText.toNumberString(value);
		}
			
		//Set decimal separator
		if(decimalSeparator == null)
			return result;
		// The separator from the number format replaces '.' in the result, so a comma separator
		// turns 1234.5 into 1234,5. Null or '.' leaves the text as it is.
		if(decimalSeparator.equals("."))
			return result;
		return result.replace('.',decimalSeparator.charAt(0));
	}
	
	//==========================================================================================================================||
	// Function : Get number formatting scale
	//   Built in formats map to a fixed scale or SCALE_GENERAL, other formats are inspected
	//   for the number of 0 or # digits following a "." decimal point.
	//==========================================================================================================================||
	private static final int getScale(Cell xlCell) {
		//Built in formats
		CellStyle style = xlCell.getCellStyle();
		// Format indexes 0 to 49 are answered from the fixed table below, each giving 0, 2 or
		// SCALE_GENERAL. Any higher index is a workbook-defined format whose pattern text is
		// inspected further down.
		short type = style.getDataFormat();
		if(type == 0) 
			return SCALE_GENERAL;
		if(type == 1)
			return 0;
		if(type == 2)
			return 2;
		if(type == 3)
			return 0;
		if(type == 4)
			return 2;
		if(type == 5)
			return 0;
		if(type == 6)
			return 0;
		if(type == 7)
			return 2;
		if(type == 8)
			return 2;
		if(type == 9)
			return SCALE_GENERAL;
		if(type == 10)
			return SCALE_GENERAL;
		if(type == 11)
			return SCALE_GENERAL;
		if(type == 12)
			return SCALE_GENERAL;
		if(type == 13)
			return SCALE_GENERAL;
		if(type >= 14  &&  type <= 22) //Date and time values
		    return SCALE_GENERAL;
		if(type >= 23  &&  type <= 36)
			return SCALE_GENERAL;
		if(type == 37)
			return 0;
		if(type == 38)
			return 0;
		if(type == 39)
			return 2;
		if(type == 40)
			return 2;
		if(type == 41)
			return 0;
		if(type == 42)
			return 0;
		if(type == 43)
			return 2;
		if(type == 44)
			return 2;
		if(type >= 45  &&  type <= 47) //Time values
			return SCALE_GENERAL;
		if(type == 48)
			return SCALE_GENERAL;
		if(type == 49) //Text
			return SCALE_GENERAL;

		//Is it dynamic formatting
		String text = style.getDataFormatString();
		
		//Look for pure scientific
		if(isPatternScientific(text))
			return SCALE_GENERAL;
		
		//Get location of digits after the decimal point.
		int offset = getScaleLocation(text); 
		// A pattern with no recognised decimal point gives scale 0, so "#,##0" rounds values to
		// whole numbers.
		if(offset == -1)
			return 0;
		
		//Walk thru pattern until 0 or # don't appear
		int scale = 0;
		int length = text.length();
		// Placeholders are counted from just after the decimal point up to the first other
		// character. "0.00_);(0.00)" gives 2, and "#,##0.0##" gives 3.
		for(int i=offset; i<length; i++) {
			char c = text.charAt(i);
			if(c == '0') 
				scale++;
			else if(c == '#') 
				scale++;
			else 
				return scale;
		}
		return scale;
	}
	
	//==========================================================================================================================||
	// Function : Get location 
	// Uses "." as the decimal separator pattern char
	//==========================================================================================================================||
	private static final int getScaleLocation(String value) {
		// The four placeholder-dot-placeholder pairs are tried in a fixed order, and the index
		// just after the '.' of the first one found is returned. In "$#,##0.00" the "0.0" match at
		// index 5 gives 7.
		int loc = value.indexOf("0.0");
		if(loc != -1)
			return loc+2;
			
		loc = value.indexOf("#.0");
		if(loc != -1)
			return loc+2;
			
		loc = value.indexOf("0.#");
		if(loc != -1)
			return loc+2;
			
		loc = value.indexOf("#.#");
		if(loc != -1)
			return loc+2;
			
		return -1;
	}

	//==========================================================================================================================||
	// Function : IsPatternScientific
	// Returns true if the pattern only contains #, 0, ., + and - and exactly one E followed by + or -
	//==========================================================================================================================||
	private static final boolean isPatternScientific(String value) {
		// Accepts patterns such as "0.00E+00" or "##0.0E-0" that hold only placeholders, '.',
		// signs and one E followed by a sign. A currency symbol, a second E or a bare trailing E
		// makes the pattern non-scientific, and it falls through to decimal counting.
		boolean foundE = false;
		int length = value.length();
		for(int i=0; i<length; i++) {
			char c = value.charAt(i);
			if(c == '#') 
				;
			else if(c == '0') 
				;
			else if(c == '.') 
				;
			else if(c == '+') 
				;
			else if(c == '-') 
				;
			else if(c == 'E') {
				if(foundE)
					return false;
				if(i == (length-1))
					return false;
				char c1 = value.charAt(i+1);
				if(c1 == '+')
					;
				else if(c1 == '-')
					;
				else 
					return false;
				foundE = true;
			}
			else
				return false;
		}
		if(foundE)
			return true;
		return false;
	}

	//==========================================================================================================================||
	// Function : Get decimal scale option
	//==========================================================================================================================||
	private final int getDecimalScale(JSMCommand command) {
		// SCALE defaults to 4 decimal places for general-format numbers. A non-numeric value
		// throws NumberFormatException, which command() reports.
		String scale = command.getKeywordValue("SCALE");
		if(scale == null) 
			return 4;
		else
			return Integer.parseInt(scale);
	}
	
	//==========================================================================================================================||
	// Function : Get decimal separator
	//==========================================================================================================================||
	private final String getDecimalSeparator(JSMCommand command) {
		// The separator comes from the locale of the number format FunctionBindHelper derives from
		// the command; a German locale gives ','. With no format the result is null and numbers
		// keep '.'.
		JSMNumberFormat format = FunctionBindHelper.getNumberFormat(command,m_trace,m_serviceResource,null);
		if(format == null) 
			return null;
		Locale locale = format.getLocale();
		DecimalFormatSymbols symbols = new DecimalFormatSymbols(locale);
		return Character.toString(symbols.getDecimalSeparator());
	}
	
	//==========================================================================================================================||
	// Function : Get a sheet
	//==========================================================================================================================||
	private final Sheet getSheet(JSMCommand command) {
		//Which sheet - named or context sheet?
		String name = command.getKeywordValue("SHEET");
		// Without SHEET the context sheet is used. A named SHEET that does not exist returns null
		// just like a missing context sheet, so callers cannot tell the two apart.
		if(name == null) {
			if(m_sheet == null)
				return null;
			if(m_trace != null)
				m_trace.println("Using context sheet : ",m_sheet.getSheetName());
			return m_sheet;
		}
		
		//Get the sheet
		Sheet sheet = m_book.getSheet(name);
		if(sheet == null) 
			return null;
		if(m_trace != null)
			m_trace.println("Using specified sheet : ",sheet.getSheetName());
		return sheet;
	}
	
	//==========================================================================================================================||
	// Function : Set SHEET CONTEXT
	//==========================================================================================================================||
	private final JSMResponse setSheetContext(JSMCommand command) {
		//Which sheet
		String name = command.getKeywordValue("SHEET");
		// Unlike getSheet, SHEET is mandatory here; the named sheet becomes the context for later
		// commands.
		if(name == null)
			return new JSMResponse("ERROR",ServiceHelper.getServiceMessage(m_trace,m_serviceResource,"message.017"));
		Sheet sheet = m_book.getSheet(name);
		if(sheet == null)
			return new JSMResponse("NOSHEET",EMPTY_STRING);
		
		//Set context
		if(m_trace != null)
			m_trace.println("Set context sheet : ",sheet.getSheetName());
		m_sheet = sheet;
		return new JSMResponse(EMPTY_STRING);
	}
	
	//==========================================================================================================================||
	// Function : SetSheetProperties
	//==========================================================================================================================||
	private final JSMResponse setSheet(JSMCommand command) {
	    //Which sheet
		Sheet sheet = getSheet(command);
		if(sheet == null)
			return new JSMResponse("NOSHEET",EMPTY_STRING);
		
		//Get options
		String selected = command.getKeywordValue("SELECTED");
		// Each option is applied only when its keyword is present. For the yes/no options, *YES in
		// any case turns the feature on and any other value turns it off.
		if(selected != null) {
			if(selected.equalsIgnoreCase("*YES")) {
				if(m_trace != null)
					m_trace.println("Set selected");
				sheet.setSelected(true);
			}
			else {
				if(m_trace != null)
					m_trace.println("Unset selected");
				sheet.setSelected(false);
			}
		}
		String displayGrid = command.getKeywordValue("DISPLAYGRID");
		if(displayGrid != null) {
			if(displayGrid.equalsIgnoreCase("*YES")) {
				if(m_trace != null)
					m_trace.println("Display grid lines");
				sheet.setDisplayGridlines(true);
			}
			else {
				if(m_trace != null)
					m_trace.println("Do not display grid lines");
				sheet.setDisplayGridlines(false);
			}
		}
		String printGrid = command.getKeywordValue("PRINTGRID");
		if(printGrid != null) {
			if(printGrid.equalsIgnoreCase("*YES")) {
				if(m_trace != null)
					m_trace.println("Print grid lines");
				sheet.setPrintGridlines(true);
			}
			else {
				if(m_trace != null)
					m_trace.println("Do not print grid lines");
				sheet.setPrintGridlines(false);
			}
		}
		String printArea = command.getKeywordValue("PRINTAREA");
		if(printArea != null) {
			if(m_trace != null)
				m_trace.println("Set print area: ",printArea);
			// PRINTAREA is handed to POI as given, keyed by the sheet's current index.
			m_book.setPrintArea(m_book.getSheetIndex(sheet),printArea);
		}
		String printToFit = command.getKeywordValue("PRINTTOFIT");
		if(printToFit != null) {
			if(printToFit.equalsIgnoreCase("*YES")) {
				if(m_trace != null)
					m_trace.println("Turn on fit to pages");
				sheet.setFitToPage(true);
			}
			else {
				if(m_trace != null)
					m_trace.println("Turn off fit to pages");
				sheet.setFitToPage(false);
			}
		}
		String protect = command.getKeywordValue("PROTECT");
		// PROTECT *NO removes protection. *YES protects with PASSWORD, and without PASSWORD it
		// passes null, which removes protection, as the trace says. Other values do nothing.
		if(protect != null) {
			if(protect.equalsIgnoreCase("*NO")) {
				if(m_trace != null)
					m_trace.println("Remove sheet protection");
				sheet.protectSheet(null);
			}
			if(protect.equalsIgnoreCase("*YES")) {
				String text = command.getKeywordValue("PASSWORD");
				if(text == null) {
					if(m_trace != null)
						m_trace.println("Remove sheet protection");
				}
				else {
					if(m_trace != null)
						m_trace.println("Set sheet protection");
				}
				sheet.protectSheet(text);
			}
		}
		String freeze = command.getKeywordValue("FREEZE");
		if(freeze != null) {
			// FREEZE takes two numbers, the columns and rows to freeze, or four, which add the
			// leftmost visible column and top visible row. Any other count is ignored.
			String[] array = JSMCSVTokenizer.getStringArray(freeze,true);
			if(array.length == 2) {
				if(m_trace != null)
					m_trace.println("Create freeze pane: ",freeze);
				sheet.createFreezePane(Integer.parseInt(array[0]),Integer.parseInt(array[1]));
			}
			if(array.length == 4) {
				if(m_trace != null) {
					m_trace.println("Create freeze pane: ",freeze);
				}
				sheet.createFreezePane(Integer.parseInt(array[0]),Integer.parseInt(array[1]),
						Integer.parseInt(array[2]),Integer.parseInt(array[3]));
			}
		}
		
		//Margins
		String margin = command.getKeywordValue("MARGIN");
		if(margin != null) {
			if(m_trace != null)
				m_trace.println("Set margins");
			String[] array = JSMCSVTokenizer.getStringArray(margin,true);
			// MARGIN needs exactly six CSV parts in the order top, bottom, left, right, header,
			// footer; ",,0.5,0.5,," changes only left and right. Options handled before MARGIN are
			// already applied when a bad count returns ERROR.
			if(array.length != 6) 
				return new JSMResponse("ERROR",ServiceHelper.getServiceMessage(m_trace,m_serviceResource,"message.018"));
			String mtop 	= array[0];
			String mbottom 	= array[1];
			String mleft 	= array[2];
			String mright 	= array[3];
			String mheader 	= array[4];
			String mfooter 	= array[5];
			if(!mtop.equals(EMPTY_STRING)) {
				if(m_trace != null)
					m_trace.println("Set top margin: ",mtop);
				sheet.setMargin(Sheet.TopMargin,Double.parseDouble(mtop));
			}
			if(!mbottom.equals(EMPTY_STRING)) {
				if(m_trace != null)
					m_trace.println("Set bottom margin: ",mbottom);
				sheet.setMargin(Sheet.BottomMargin,Double.parseDouble(mbottom));
			}
			if(!mleft.equals(EMPTY_STRING)) {
				if(m_trace != null)
					m_trace.println("Set left margin: ",mleft);
				sheet.setMargin(Sheet.LeftMargin,Double.parseDouble(mleft));
			}
			if(!mright.equals(EMPTY_STRING)) {
				if(m_trace != null)
					m_trace.println("Set right margin: ",mright);
				sheet.setMargin(Sheet.RightMargin,Double.parseDouble(mright));
			}
			if(!mheader.equals(EMPTY_STRING)) {
				if(m_trace != null)
					m_trace.println("Set header margin: ",mheader);
				sheet.setMargin(Sheet.HeaderMargin,Double.parseDouble(mheader));
			}
			if(!mfooter.equals(EMPTY_STRING)) {
				if(m_trace != null)
					m_trace.println("Set footer margin: ",mfooter);
				sheet.setMargin(Sheet.FooterMargin,Double.parseDouble(mfooter));
			}
		}
		
		//Header
		String header = command.getKeywordValue("HEADER");
		if(header != null) {
			Header h = sheet.getHeader();
			String content = command.getKeywordValue("CONTENT");
			if(content == null)
				content = EMPTY_STRING;
			// Each &NL in CONTENT becomes a newline. HEADER and FOOTER choose the part to set and
			// share the same CONTENT; values other than *LEFT, *RIGHT or *CENTER set nothing.
			String value = content.replaceAll("&NL","\n");
			if(header.equalsIgnoreCase("*LEFT")) 
				h.setLeft(value);
			if(header.equalsIgnoreCase("*RIGHT")) 
				h.setRight(value);
			if(header.equalsIgnoreCase("*CENTER")) 
				h.setCenter(value);
		}
		
		//Footer
		String footer = command.getKeywordValue("FOOTER");
		if(footer != null) {
			Footer f = sheet.getFooter();
			String content = command.getKeywordValue("CONTENT");
			if(content == null)
				content = EMPTY_STRING;
			String value = content.replaceAll("&NL","\n");
			if(footer.equalsIgnoreCase("*LEFT")) 
				f.setLeft(value);
			if(footer.equalsIgnoreCase("*RIGHT")) 
				f.setRight(value);
			if(footer.equalsIgnoreCase("*CENTER")) 
				f.setCenter(value);
		}
		return new JSMResponse(EMPTY_STRING);
	}
	
	//==========================================================================================================================||
	// Function : SetSheetHideRow
	//==========================================================================================================================||
	private final JSMResponse setSheetHideRow(JSMCommand command) {
	    //Get the sheet
		Sheet sheet = getSheet(command);
		if(sheet == null)
			return new JSMResponse("NOSHEET",EMPTY_STRING);
		
		//Get the range 
		String range = command.getKeywordValue("RANGE");
		int[] array = getRange(range);
		int count = (array[1] - array[0]) + 1;
		if(m_trace != null) {
			if(count == 1)
				m_trace.println("Hide row: ",Integer.toString(array[0]));
			else
				m_trace.println("Hide rows: ",Integer.toString(array[0])," to ",Integer.toString(array[1]));
		}
		
		//Hide all the rows in the range
		for(int i=array[0]; i<=array[1]; i++) {
			// Rows are hidden by giving them zero height. Positions with no row object are
			// skipped, so they stay visible.
			Row row = sheet.getRow(i-1);
			if(row == null) 
				continue;
			row.setZeroHeight(true);
		}
		return new JSMResponse(EMPTY_STRING);
	}
	
	//==========================================================================================================================||
	// Function : SetSheetHideColumn
	//==========================================================================================================================||
	private final JSMResponse setSheetHideColumn(JSMCommand command) {
	    //Get the sheet
		Sheet sheet = getSheet(command);
		if(sheet == null)
			return new JSMResponse("NOSHEET",EMPTY_STRING);
		
		//Get the range 
		String range = command.getKeywordValue("RANGE");
		int[] array = getRange(range);
		// Columns need no existing cells, so every column in the one-based range is hidden; RANGE
		// 2,3 hides B and C.
		int count = (array[1] - array[0]) + 1;
		if(m_trace != null) {
			if(count == 1)
				m_trace.println("Hide column: ",Integer.toString(array[0]));
			else
				m_trace.println("Hide columns: ",Integer.toString(array[0])," to ",Integer.toString(array[1]));
		}
		
		//Hide all the columns in the range
		for(int i=array[0]; i<=array[1]; i++) 
			sheet.setColumnHidden(i-1,true);
		return new JSMResponse(EMPTY_STRING);
	}

	//==========================================================================================================================||
	// Function : SetSheetColumnWidth
	//==========================================================================================================================||
	private final JSMResponse setSheetColumnWidth(JSMCommand command) {
	    //Get the sheet
		Sheet sheet = getSheet(command);
		if(sheet == null)
			return new JSMResponse("NOSHEET",EMPTY_STRING);
		
		//Get the width, defaulting to 2560
		String width = command.getKeywordValue("WIDTH");
		// WIDTH is passed straight to setColumnWidth, and the same value is used for every column
		// in the one-based RANGE.
		if(width == null)
			width = "2560";
		int newWidth = Integer.parseInt(width);
		
		//Get the range 
		String range = command.getKeywordValue("RANGE");
		int[] array = getRange(range);
		for(int i=array[0]; i<=array[1]; i++) {
			if(m_trace != null)
				m_trace.println("Set column ",Integer.toString(i)," width "+Integer.toString(newWidth));
			sheet.setColumnWidth(i-1,newWidth);
		}
		return new JSMResponse(EMPTY_STRING);
	}

	//==========================================================================================================================||
	// Function : Add a name
	//==========================================================================================================================||
	private final JSMResponse addName(JSMCommand command) {
		//Parms
		String name = command.getKeywordValue("NAME");
		// NAME and REFERENCE are required, while COMMENT defaults to empty text.
		if(name == null)
			return new JSMResponse("ERROR",ServiceHelper.getServiceMessage(m_trace,m_serviceResource,"message.011"));
		String comment = command.getKeywordValue("COMMENT");
		if(comment == null)
			comment = EMPTY_STRING;
		String refers = command.getKeywordValue("REFERENCE");
		if(refers == null)
			return new JSMResponse("ERROR",ServiceHelper.getServiceMessage(m_trace,m_serviceResource,"message.019"));
		Sheet sheet = null;
		
		//Scope
		String scope = command.getKeywordValue("SCOPE");
		if(scope == null)
			scope = "*WORKBOOK";
		// With workbook scope, SHEET only prefixes the reference: SHEET Data and REFERENCE $A$1
		// give Data!$A$1, and a sheet name containing a space is quoted, as in 'My Data'!$A$1. Any
		// other SCOPE value is taken as a sheet name that scopes the name, and REFERENCE is then
		// used as given.
		if(scope.equalsIgnoreCase("*WORKBOOK")) {
			if(m_trace != null)
				m_trace.println("Name scoped to book");
			
			//Resolve name to cell
			String sheetname = command.getKeywordValue("SHEET");
			if(sheetname != null) {
				if(sheetname.indexOf(' ') == -1) {
					refers = sheetname + "!" + refers;
				}
				else {
					refers = "'"+sheetname+"'" + "!" + refers;
				}
			}
		}
		else {
			if(m_trace != null)
				m_trace.println("Name scoped to sheet: ",scope);
			sheet = m_book.getSheet(scope);
			if(sheet == null)
				return new JSMResponse("ERROR",ServiceHelper.getServiceMessage(m_trace,m_serviceResource,"message.010"));
		}
		
		//Add the name
		if(m_trace != null)
			m_trace.println("Add name : ",name,"[",refers,"],[",comment,"]");
		// A new name is created on every call. For sheet scope, the sheet index is set before the
		// name text, comment and formula.
		Name n = m_book.createName();
		if(sheet != null)
			n.setSheetIndex(m_book.getSheetIndex(sheet));
		n.setNameName(name);
		n.setComment(comment);
		n.setRefersToFormula(refers);
		return new JSMResponse(EMPTY_STRING);
	}
	
	//==========================================================================================================================||
	// Function : Add a sheet
	//==========================================================================================================================||
	private final JSMResponse addSheet(JSMCommand command) {
		//See if the sheet exists
		String sheetname = command.getKeywordValue("SHEET");
		if(sheetname == null)
			return new JSMResponse("ERROR",ServiceHelper.getServiceMessage(m_trace,m_serviceResource,"message.017"));

		// Adding an existing sheet is not an error: that sheet just becomes the context sheet, so
		// ADD *SHEET works as select-or-create.
		Sheet sheet = m_book.getSheet(sheetname);
		if(sheet == null)
			sheet = m_book.createSheet(sheetname);
		if(m_trace != null)
			m_trace.println("Add/set context sheet : ",sheet.getSheetName());
		m_sheet = sheet;
		return new JSMResponse(EMPTY_STRING);
	}
	
	//==========================================================================================================================||
	// Function : AddSheetCellStyle
	//==========================================================================================================================||
	private final JSMResponse addSheetCellStyle(JSMCommand command) {
		//Get the sheet
		String sheetName = command.getKeywordValue("SHEET");
		if(sheetName == null) {
			if(m_sheet == null)
				return new JSMResponse("ERROR",ServiceHelper.getServiceMessage(m_trace,m_serviceResource,"message.010"));
			sheetName = m_sheet.getSheetName();
		}

		//Create a defined cell style
		if(m_trace != null)
			m_trace.println("Add cell style to sheet : ",sheetName);
		// The definition is built from this command's own keywords by ExcelServiceCellStyle and
		// kept until it is removed or reset. It affects only cells written afterwards.
		m_sheetStyles.add(new ExcelServiceCellStyle(m_book,sheetName,command));
		return new JSMResponse(EMPTY_STRING);
	}
	
	//==========================================================================================================================||
	// Function : AddSheetImage
	//==========================================================================================================================||
	private final JSMResponse addSheetImage(JSMCommand command) throws IOException {
	    //Get the sheet
		Sheet sheet = getSheet(command);
		if(sheet == null)
			return new JSMResponse("NOSHEET",EMPTY_STRING);

		//Get the starting row/col
		int row = 0;
		int col = 0;
		// R1C1 is required here and places the picture's top-left corner; the same one-based
		// checks as elsewhere apply.
		String rc = command.getKeywordValue("R1C1");
		if(rc == null) 
			return new JSMResponse("ERROR",ServiceHelper.getServiceMessage(m_trace,m_serviceResource,"message.020"));
			
		String[] array = JSMCSVTokenizer.getStringArray(rc,true);
		if(array.length != 2)
			return new JSMResponse("ERROR",ServiceHelper.getServiceMessage(m_trace,m_serviceResource,"message.012",rc));
		row = Integer.parseInt(array[0]) - 1;
		col = Integer.parseInt(array[1]) - 1;
		if(row < 0)
			return new JSMResponse("ERROR",ServiceHelper.getServiceMessage(m_trace,m_serviceResource,"message.013",Integer.toString(row)));
		if(col < 0)
			return new JSMResponse("ERROR",ServiceHelper.getServiceMessage(m_trace,m_serviceResource,"message.014",Integer.toString(col)));

		//Get the anchor type - move and/or resize
		int anchor = ClientAnchor.MOVE_AND_RESIZE;
		// ANCHOR chooses how the picture follows cell moves and resizes. An absent or unrecognised
		// value keeps MOVE_AND_RESIZE.
		String anchorType = command.getKeywordValue("ANCHOR");
		if(anchorType == null) 
			anchor = ClientAnchor.MOVE_AND_RESIZE;
		else if(anchorType.equalsIgnoreCase("*MOVE"))
			anchor = ClientAnchor.MOVE_DONT_RESIZE;
		else if(anchorType.equalsIgnoreCase("*RESIZE"))
			anchor = 1;
		else if(anchorType.equalsIgnoreCase("*MOVEANDRESIZE"))
			anchor = ClientAnchor.MOVE_AND_RESIZE;
		
		//Get the resize value
		String resize = command.getKeywordValue("RESIZE");
		// RESIZE is the scale factor given to Picture.resize; the default 1.0 keeps the image's
		// own size.
		if(resize == null)
			resize = "1.0";

		//Get the image file name
		String file = command.getKeywordValue("FILE");
		if(file == null)
			return new JSMResponse("ERROR",ServiceHelper.getServiceMessage(m_trace,m_serviceResource,"message.004"));
		
		//Determine the file type
		int pictureType = 0;
		// The whole image file is read into memory. Files shorter than eight bytes are rejected
		// before the header checks index into them.
		byte[] bytes = readFile(new File(file));
		if(bytes.length < 8) {
			if(m_trace != null)
				m_trace.println("Image file is too small");
			return new JSMResponse("ERROR",ServiceHelper.getServiceMessage(m_trace,m_serviceResource,"message.021"));
		}
		
		//Determine the picture type
		if(bytes[0] == (byte)0x89  &&
		   bytes[1] == (byte)0x50  &&
		   bytes[2] == (byte)0x4E  &&
		   bytes[3] == (byte)0x47  &&
		   bytes[4] == (byte)0x0D  &&
		   bytes[5] == (byte)0x0A  &&
		   bytes[6] == (byte)0x1A  &&
		   bytes[7] == (byte)0x0A) 
			pictureType = Workbook.PICTURE_TYPE_PNG;
		else if(bytes[0] == (byte)0xFF  && 
				bytes[1] == (byte)0xD8  && 
				bytes[2] == (byte)0xFF) 
			pictureType = Workbook.PICTURE_TYPE_JPEG; 
		else {
			// Only the two recognised header patterns are accepted; any other file answers ERROR
			// message.021 before anything is added to the workbook.
			if(m_trace != null)
				m_trace.println("Unsupported image file");
			return new JSMResponse("ERROR",ServiceHelper.getServiceMessage(m_trace,m_serviceResource,"message.021"));
		}
		
		//Add the image to the cell
		if(m_trace != null)
			m_trace.println("Add image to cell");
		// The anchor sets only the first corner. resize then works out the far corner from the
		// picture's size times RESIZE.
		Drawing drawing = sheet.createDrawingPatriarch();
		ClientAnchor clientAnchor = m_book.getCreationHelper().createClientAnchor();
		clientAnchor.setRow1(row);
		clientAnchor.setCol1(col);
		clientAnchor.setAnchorType(anchor);
		int pictureIdx = m_book.addPicture(bytes,pictureType);
		Picture pict = drawing.createPicture(clientAnchor,pictureIdx);
		pict.resize(Double.parseDouble(resize));
		return new JSMResponse(EMPTY_STRING);
	}
	
	//==========================================================================================================================||
	// Function : Add a sheet cell comment
	//==========================================================================================================================||
	private final JSMResponse addSheetComment(JSMCommand command) {
	    //Get the sheet
		Sheet sheet = getSheet(command);
		if(sheet == null)
			return new JSMResponse("NOSHEET",EMPTY_STRING);

		//Get the starting row/col to start reading
		String rc = command.getKeywordValue("R1C1");
		if(rc == null) 
			return new JSMResponse("ERROR",ServiceHelper.getServiceMessage(m_trace,m_serviceResource,"message.020"));
		String[] array = JSMCSVTokenizer.getStringArray(rc,true);
		if(array.length != 2)
			return new JSMResponse("ERROR",ServiceHelper.getServiceMessage(m_trace,m_serviceResource,"message.012",rc));
		int row = Integer.parseInt(array[0]) - 1;
		int col = Integer.parseInt(array[1]) - 1;
		if(row < 0)
			return new JSMResponse("ERROR",ServiceHelper.getServiceMessage(m_trace,m_serviceResource,"message.013",Integer.toString(row)));
		if(col < 0)
			return new JSMResponse("ERROR",ServiceHelper.getServiceMessage(m_trace,m_serviceResource,"message.014",Integer.toString(col)));
		
		//Get the comment area to contain text
		String area = command.getKeywordValue("AREA");
		// AREA is the comment box size as columns,rows and defaults to 2 columns by 4 rows.
		if(area == null)
			area = "2,4";
		String[] areaArray = JSMCSVTokenizer.getStringArray(area,true);
		if(areaArray.length != 2)
			return new JSMResponse("ERROR",ServiceHelper.getServiceMessage(m_trace,m_serviceResource,"message.022",area));

        //Make sure the cell exists
        Row xlRow = sheet.getRow(row);
        // The target cell must exist to hold a comment. A missing cell is created blank or, when a
        // defined style covers it, through that style with an empty value. An existing cell only
        // has its style replaced by a covering defined style.
        if(xlRow == null)
        	xlRow = sheet.createRow(row);
        ExcelServiceCellStyle cellStyle = getDefinedCellStyle(sheet,row,col);
        Cell xlCell = xlRow.getCell(col);
        if(xlCell == null) {
        	if(cellStyle == null) {
	        	if(m_trace != null)
	        		m_trace.println("Create blank cell");
				xlCell = xlRow.createCell(col,Cell.CELL_TYPE_BLANK);
        	}
        	else {
	        	if(m_trace != null)
	        		m_trace.println("Create defined empty cell");
				xlCell = cellStyle.createCell(xlRow,col,EMPTY_STRING,m_timeZone);
        	}
        }
		else if(cellStyle != null) {
			if(m_trace != null)
				m_trace.println("Update cell with defined style");
			xlCell.setCellStyle(cellStyle.getCellStyle());
		}

		//Remove the comment from the cell?
		String text = command.getKeywordValue("COMMENT");
		// Without COMMENT the cell's comment is removed instead; a cell created above remains in
		// the row.
		if(text == null) {
			if(m_trace != null)
				m_trace.println("Remove comment from cell");
	        xlCell.removeCellComment();
			return new JSMResponse(EMPTY_STRING);
		}

        //Add a comment to the cell
		if(m_trace != null)
			m_trace.println("Add comment to cell");
		Drawing drawing = sheet.createDrawingPatriarch();
		CreationHelper factory = m_book.getCreationHelper();
		// The box runs from the cell to AREA columns right and rows down. R1C1 3,2 with the
		// default AREA gives zero-based anchor rows 2..6 and columns 1..3.
		ClientAnchor anchor = factory.createClientAnchor();
		anchor.setRow1(row);
		anchor.setRow2(row+Integer.parseInt(areaArray[1]));
		anchor.setCol1(col);
		anchor.setCol2(col+Integer.parseInt(areaArray[0]));
		RichTextString richText = factory.createRichTextString(text);
		Comment comment = drawing.createCellComment(anchor);
		comment.setString(richText);
		xlCell.setCellComment(comment);
		return new JSMResponse(EMPTY_STRING);
	}
	
	//==========================================================================================================================||
	// Function : AddSheetFormula
	//==========================================================================================================================||
	private final JSMResponse addSheetFormula(JSMCommand command) {
	    //Get the sheet
		Sheet sheet = getSheet(command);
		if(sheet == null)
			return new JSMResponse("NOSHEET",EMPTY_STRING);

		//Get the cell location where the formula is to be added
		String rc = command.getKeywordValue("R1C1");
		if(rc == null) 
			return new JSMResponse("ERROR",ServiceHelper.getServiceMessage(m_trace,m_serviceResource,"message.020"));
		String[] array = JSMCSVTokenizer.getStringArray(rc,true);
		if(array.length != 2)
			return new JSMResponse("ERROR",ServiceHelper.getServiceMessage(m_trace,m_serviceResource,"message.012",rc));
		int row = Integer.parseInt(array[0]) - 1;
		int col = Integer.parseInt(array[1]) - 1;
		if(row < 0)
			return new JSMResponse("ERROR",ServiceHelper.getServiceMessage(m_trace,m_serviceResource,"message.013",Integer.toString(row)));
		if(col < 0)
			return new JSMResponse("ERROR",ServiceHelper.getServiceMessage(m_trace,m_serviceResource,"message.014",Integer.toString(col)));
		
		//Get formula to set in the cell
		String formula = command.getKeywordValue("FORMULA");
		// FORMULA is required; its absence answers ERROR message.023 before any row is created.
		if(formula == null)
			return new JSMResponse("ERROR",ServiceHelper.getServiceMessage(m_trace,m_serviceResource,"message.023"));
		
		//Make sure row exists
        Row xlRow = sheet.getRow(row);
        if(xlRow == null) 
        	xlRow = sheet.createRow(row);
        
        //Find the formula cell
        ExcelServiceCellStyle cellStyle = getDefinedCellStyle(sheet,row,col);
		// A covering defined style is applied to new and existing cells alike; without one an
		// existing cell keeps its style.
		Cell xlCell = xlRow.getCell(col);
		if(xlCell == null) {
        	if(cellStyle == null) {
	        	if(m_trace != null)
	        		m_trace.println("Create formula cell");
	    		xlCell = xlRow.createCell(col,Cell.CELL_TYPE_FORMULA);
        	}
        	else {
	        	if(m_trace != null)
	        		m_trace.println("Create formula cell with defined style");
	    		xlCell = xlRow.createCell(col,Cell.CELL_TYPE_FORMULA);
	    		xlCell.setCellStyle(cellStyle.getCellStyle());
        	}
		}
		else if(cellStyle != null) {
			if(m_trace != null)
				m_trace.println("Update cell with defined style");
			xlCell.setCellStyle(cellStyle.getCellStyle());
		}

		//Add formula
		if(m_trace != null)
			m_trace.println("Add formula to cell");
		// The formula text is set as given. Its result is worked out when the saved workbook is
		// recalculated, which SAVE requests.
		xlCell.setCellType(Cell.CELL_TYPE_FORMULA);
		xlCell.setCellFormula(formula);
		return new JSMResponse(EMPTY_STRING);
	}

	//==========================================================================================================================||
	// Function : AddSheetHyperlink
	//==========================================================================================================================||
	private final JSMResponse addSheetHyperlink(JSMCommand command) {
	    //Get the sheet
		Sheet sheet = getSheet(command);
		if(sheet == null)
			return new JSMResponse("NOSHEET",EMPTY_STRING);

		//Get the cell location where the hyperlink is to be added
		String rc = command.getKeywordValue("R1C1");
		if(rc == null) 
			return new JSMResponse("ERROR",ServiceHelper.getServiceMessage(m_trace,m_serviceResource,"message.020"));
		String[] array = JSMCSVTokenizer.getStringArray(rc,true);
		if(array.length != 2)
			return new JSMResponse("ERROR",ServiceHelper.getServiceMessage(m_trace,m_serviceResource,"message.012",rc));
		int row = Integer.parseInt(array[0]) - 1;
		int col = Integer.parseInt(array[1]) - 1;
		if(row < 0)
			return new JSMResponse("ERROR",ServiceHelper.getServiceMessage(m_trace,m_serviceResource,"message.013",Integer.toString(row)));
		if(col < 0)
			return new JSMResponse("ERROR",ServiceHelper.getServiceMessage(m_trace,m_serviceResource,"message.014",Integer.toString(col)));
		
		//Make sure row exists
        Row xlRow = sheet.getRow(row);
        if(xlRow == null) 
        	xlRow = sheet.createRow(row);
        
        //Find the string hyperlink cell
        ExcelServiceCellStyle cellStyle = getDefinedCellStyle(sheet,row,col);
		Cell xlCell = xlRow.getCell(col);
		if(xlCell == null) {
			// A new cell without a defined style gets the shared hyperlink style. Existing cells
			// keep their own style unless a defined style covers them.
			if(cellStyle == null) {
	        	if(m_trace != null)
	        		m_trace.println("Create string cell with hyperlink style");
	    		xlCell = xlRow.createCell(col,Cell.CELL_TYPE_STRING);
				xlCell.setCellStyle(getReuseStyleHyperLink());			
			}
			else {
	        	if(m_trace != null)
	        		m_trace.println("Create string cell with defined style");
	    		xlCell = xlRow.createCell(col,Cell.CELL_TYPE_STRING);
	    		xlCell.setCellStyle(cellStyle.getCellStyle());
			}
		}
		else if(cellStyle != null) {
			if(m_trace != null)
				m_trace.println("Update cell with defined style");
			xlCell.setCellStyle(cellStyle.getCellStyle());
		}
		
		//Get hyperlink type
		String linkType = command.getKeywordValue("TYPE");
		// TYPE defaults to *URL, and unrecognised types also fall back to URL links.
		if(linkType == null)
			linkType = "*URL";
		
		//Label
		String label = command.getKeywordValue("LABEL");
		if(label == null) 
			label = EMPTY_STRING;
		
		//Address
		String address = command.getKeywordValue("ADDRESS");
		// ADDRESS is checked after the cell is created, so an ERROR here still leaves that cell in
		// the row.
		if(address == null) 
			return new JSMResponse("ERROR",ServiceHelper.getServiceMessage(m_trace,m_serviceResource,"message.024"));
		
		//Add hyperlink to the cell
		Hyperlink hyperlink = null;
		CreationHelper factory = m_book.getCreationHelper();
		if(linkType.equalsIgnoreCase("*URL")) 
			hyperlink = factory.createHyperlink(Hyperlink.LINK_URL);
		else if(linkType.equalsIgnoreCase("*FILE"))
			hyperlink = factory.createHyperlink(Hyperlink.LINK_FILE);
		else if(linkType.equalsIgnoreCase("*EMAIL"))
			hyperlink = factory.createHyperlink(Hyperlink.LINK_EMAIL);
		else if(linkType.equalsIgnoreCase("*DOCUMENT"))
			hyperlink = factory.createHyperlink(Hyperlink.LINK_DOCUMENT);
		else
			hyperlink = factory.createHyperlink(Hyperlink.LINK_URL);
		
		//Add it to the cell
		if(m_trace != null)
			m_trace.println("Add hyperlink to cell");
		// The label is both the link's label and the cell's displayed string, so any existing
		// value in the cell is replaced. LABEL defaults to empty text.
		hyperlink.setLabel(label);
		hyperlink.setAddress(address);
		xlCell.setHyperlink(hyperlink);
		xlCell.setCellType(Cell.CELL_TYPE_STRING);
		xlCell.setCellValue(label);
		return new JSMResponse(EMPTY_STRING);
	}
	
	//==========================================================================================================================||
	// Function : AddSheetCellMerge
	//==========================================================================================================================||
	private final JSMResponse addSheetCellMerge(JSMCommand command) {
	    //Get the sheet
		Sheet sheet = getSheet(command);
		if(sheet == null)
			return new JSMResponse("NOSHEET",EMPTY_STRING);

		//Get starting cell where the merge is to start
		String rc = command.getKeywordValue("R1C1");
		int firstCol = 0;
		int firstRow = 0;
		if(rc == null) 
			return new JSMResponse("ERROR",ServiceHelper.getServiceMessage(m_trace,m_serviceResource,"message.020"));
		String[] array = JSMCSVTokenizer.getStringArray(rc,true);
		if(array.length != 2)
			return new JSMResponse("ERROR",ServiceHelper.getServiceMessage(m_trace,m_serviceResource,"message.012",rc));
		int row = Integer.parseInt(array[0]) - 1;
		firstRow = row;
		int col = Integer.parseInt(array[1]) - 1;
		firstCol = col;
		if(firstRow < 0)
			return new JSMResponse("ERROR",ServiceHelper.getServiceMessage(m_trace,m_serviceResource,"message.013",Integer.toString(row)));
		if(firstCol < 0)
			return new JSMResponse("ERROR",ServiceHelper.getServiceMessage(m_trace,m_serviceResource,"message.014",Integer.toString(col)));

		//Get cell location defining the end location for the merge
		String area = command.getKeywordValue("R2C2");
		// R2C2 is the one-based bottom-right cell and must not lie above or left of R1C1. R1C1 2,1
		// with R2C2 3,4 merges zero-based rows 1..2 and columns 0..3.
		if(area == null) 
			return new JSMResponse("ERROR",ServiceHelper.getServiceMessage(m_trace,m_serviceResource,"message.025"));
		String[] areaArray = JSMCSVTokenizer.getStringArray(area,true);
		if(areaArray.length != 2)
			return new JSMResponse("ERROR",ServiceHelper.getServiceMessage(m_trace,m_serviceResource,"message.026",area));
				
		//Validate end location
		int lastRow = Integer.parseInt(areaArray[0]) - 1;
		if(lastRow < firstRow)
			return new JSMResponse("ERROR",ServiceHelper.getServiceMessage(m_trace,m_serviceResource,"message.027",Integer.toString(lastRow)));
		int lastCol = Integer.parseInt(areaArray[1]) - 1;
		if(lastCol < firstCol)
			return new JSMResponse("ERROR",ServiceHelper.getServiceMessage(m_trace,m_serviceResource,"message.028",Integer.toString(lastCol)));
		
		//Merge region
		if(m_trace != null)
			m_trace.println("Add merged cell region");
		CellRangeAddress range = new CellRangeAddress(firstRow,lastRow,firstCol,lastCol);
		// Only the merged region is recorded; the cells' contents are left as they are.
		sheet.addMergedRegion(range);
		return new JSMResponse(EMPTY_STRING);
	}
	
	//==========================================================================================================================||
	// Function : GetReuseStyleDate
	//==========================================================================================================================||
	private final CellStyle getReuseStyleDate() {
		//Lazy create
		if(m_reuseStyleDate == null) 
			m_reuseStyleDate = ExcelServiceStyle.getDefaultStyleDate(m_book);
		// Built once per workbook by ExcelServiceStyle and cached until reset, since a cell style
		// belongs to the workbook that created it.
		return m_reuseStyleDate;
	}
	
	//==========================================================================================================================||
	// Function : GetReuseStyleHyperLink
	//==========================================================================================================================||
	private final CellStyle getReuseStyleHyperLink() {
		//Lazy create
		if(m_reuseStyleHyperLink == null) 
			m_reuseStyleHyperLink = ExcelServiceStyle.getDefaultStyleHyperLink(m_book);
		// Built once per workbook by ExcelServiceStyle and shared by every new hyperlink cell
		// without a defined style.
		return m_reuseStyleHyperLink;
	}
	
	//==========================================================================================================================||
	// Function : GetReuseStyleNumeric
	//==========================================================================================================================||
	private final CellStyle getReuseStyleNumeric(int scale) {
		//Check whether a style exists for this scale
		String hashid = Integer.toString(scale);
		// Looked up by scale text; a miss builds the style once through ExcelServiceStyle and
		// stores it, so all numeric cells of one scale share one workbook style.
		CellStyle style = m_reuseStyleNumeric.get(hashid);
		if(style == null) {
			style = ExcelServiceStyle.getDefaultStyleNumeric(m_book,scale);
			m_reuseStyleNumeric.put(hashid,style);
			return style;
		}
		
		//Return cached value
		return style;
	}
	
	//==========================================================================================================================||
	// Function : IsReadOnly
	//==========================================================================================================================||
	private final boolean isReadOnly(JSMCommand command) {
		// Only *YES in any case selects read-only mode; absent or any other value opens normally.
		String ro = command.getKeywordValue("READONLY");
		if(ro == null)
			return false;
		if(ro.equalsIgnoreCase("*YES"))
			return true;
		else
			return false;
	}
	
	//==========================================================================================================================||
	//Open the workbook file
    //==========================================================================================================================||
	private final Workbook readWorkbook(File file) throws Exception {
		// Reads the whole file into an in-memory workbook and closes the stream at once, so the
		// file is not held open afterwards. The format is chosen by extension, as in isXLS.
		FileInputStream stream = null;
        Workbook workbook = null;
		try {
	        stream = new FileInputStream(file);
	        if(isXLS(file)) 
	            workbook = new HSSFWorkbook(stream, true);  // true preserves nodes
	        else
	            workbook = new XSSFWorkbook(stream);
			stream.close();
			return workbook;
		}
		catch(Exception ex) {
			// On failure the stream is closed quietly and the original exception is rethrown for
			// command() to report.
			try { stream.close(); } catch(Exception ignore) {}
			throw ex;
		}
	}
    
	//==========================================================================================================================||
	// Function : Check file type
	//  xls, xlt, xlm
	//==========================================================================================================================||
	private final boolean isXLS(File file) {
		// Binary format is assumed only for names ending in .xls, .xlt or .xlm, compared in lower
		// case, so BOOK.XLS also counts.
		String name = file.getName().toLowerCase();
		if(name.endsWith(".xls"))
			return true;
		if(name.endsWith(".xlt"))
			return true;
		if(name.endsWith(".xlm"))
			return true;
		return false;
	}

	//==========================================================================================================================||
	// Function : Check file type
	//  xlsx, xlsm, xltx, xltm
	//==========================================================================================================================||
	private final boolean isXLSX(File file) {
		// Recognises the four XML-format extensions, compared in lower case.
		String name = file.getName().toLowerCase();
		if(name.endsWith(".xlsx"))
			return true;
		if(name.endsWith(".xlsm"))
			return true;
		if(name.endsWith(".xltx"))
			return true;
		if(name.endsWith(".xltm"))
			return true;
		return false;
	}

	//==========================================================================================================================||
	// Read a file to a byte array
	//==========================================================================================================================||
	private static final byte[] readFile(File file) throws IOException {
        // The buffer is sized from the file length and filled with readNBytes, which keeps reading
        // until that many bytes arrive or the stream ends.
        byte[] buffer = new byte[(int)file.length()];
        try(FileInputStream stream = new FileInputStream(file)) {
            stream.readNBytes(buffer,0,buffer.length);
        }
        return buffer;
    }
}
