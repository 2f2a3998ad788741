/*
 * Builds a table from Application Identifier codes to InfoAI entries (regex, format help,
 * description) out of a flat data array, then checks AI/value pairs against it. split turns text
 * like "(01)123(10)AB" into AI objects, validate looks up each code, trims the value and checks
 * its format, and filter validates a list and joins it into FNC1-separated output. Lookup falls
 * back to keys ending in 'n', which stand for any last digit, so "3102" finds "310n". Two local
 * caches let equal regexes and strings share one instance while the table is built.
 */
package com.brabera.util.barcode.gs1;

import com.brabera.util.barcode.BarCodeException;
import com.brabera.util.barcode.generators.SpecialChars;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** This class validates the validity of Application Identifiers (AI).
 * NOTE: The AI standard may be updated from time to time and this class should be
 * updated to reflect any changes to the official standard.
*/
public class GS1Validator {
    /**
     * Group 1 captures the two to four digits inside the parentheses: "(8003)" yields "8003".
     */
    private static final String AI_REGEX="\\((\\d{2,4})\\)";
    Pattern pAI=Pattern.compile(AI_REGEX);
    /**
     * Keys are exact AI codes or codes whose last character is 'n', which getInfoAI treats as any
     * final digit.
     */
    private Hashtable<String, InfoAI> aiMap=new Hashtable<String, InfoAI>();
    /**
     * Each instance compiles its own patterns, so reusing one validator avoids repeating this
     * work.
     */
    public GS1Validator() {
	// The many "\\d{6}" entries compile into one shared Pattern instead of one per AI.
	Hashtable<String, Pattern> patternCache=new Hashtable<String, Pattern>();
	Hashtable<String, String> strCache=new Hashtable<String, String>();
	String[] aiInfoData=getAiInfoData();
	// Steps by four because each entry is AI, regex, format help and description; an array length
	// that is not a multiple of four would overrun at i+3.
	for(int i=0; i<aiInfoData.length; i+=4) {
	    // Hashtable.put replaces an earlier entry with the same key, so a repeated AI code keeps
	    // its last definition.
	    aiMap.put(aiInfoData[i], new InfoAI(
                getPattern(patternCache, aiInfoData[i+1]), getStr(strCache, aiInfoData[i+2]),
                getStr(strCache, aiInfoData[i+3])));
	}
	// Only the InfoAI entries in aiMap are needed after construction; both caches exist just for
	// the build.
	patternCache.clear();
    }
    /**
     * Compiles each distinct regex string once; a malformed regex would make the constructor throw
     * PatternSyntaxException, while the empty regex for "30" compiles normally.
     */
    private static Pattern getPattern(Hashtable<String, Pattern> cache, String p) {
	Pattern pattern=cache.get(p);
	if (pattern==null) {
	    pattern=Pattern.compile(p);
	    cache.put(p, pattern);
	}
	return pattern;
    }
    /**
     * Returns the first instance seen for an equal string, so identical help and description texts
     * share one String object.
     */
    private static String getStr(Hashtable<String, String> cache, String s) {
	String str=cache.get(s);
	// The assignment inside put stores s as both key and value and returns it.
	if (str==null) cache.put(s, str=s);
	return str;
    }

    /** Checks info data for the given ai String */
    public InfoAI getInfoAI(String ai) {
	InfoAI info=aiMap.get(ai);
	// Exact match first; failing that, a code longer than two characters retries with its last
	// character replaced by 'n': "3102" becomes "310n", "231" becomes "23n", while an unknown
	// two-character code returns null.
	return (info!=null || ai.length()<=2) ? info: aiMap.get(ai.substring(0, ai.length()-1)+"n");
    }

    /** Checks validity for given AI */
    public void validate(AI ai) throws BarCodeException {
	// An unknown code is rejected before the value is looked at.
	InfoAI info=getInfoAI(ai.ai);
	if (info==null) throw new BarCodeException("Invalid AI: "+ai.ai);
	// ai.val is overwritten with the trimmed value before the format check, so the AI object is
	// changed even when the check then fails.
	ai.val=info.trim(ai.val);
	// The message carries the format help text, e.g. "6 digits" for "3102".
	if (!info.isValid(ai.val)) throw new BarCodeException("Invalid format for AI ("+ai.ai+"): expected "+info.formatHelp);
    }
    public void validate(List<AI> ais) throws BarCodeException {
	// Stops at the first invalid AI; AIs before it have already had their values trimmed.
	for(AI ai: ais) validate(ai);
    }

    /**
     * Split and check in one call; the returned list holds the trimmed values.
     */
    public List<AI> splitAndValidate(String ais) throws BarCodeException {
	List<AI> ret=split(ais);
	validate(ret);
	return ret;
    }

    /**
     * Each match appends the text since the previous match to sb, dropping the "(ai)" itself, and
     * that text becomes the value of the previous AI. Trace "(01)123(10)AB": the first match finds
     * sb empty and no pending AI; the second closes AI 01 with "123"; appendTail then closes AI 10
     * with "AB". Empty input gives an empty list, and text before the first "(ai)" throws.
     */
    public List<AI> split(String ais) throws BarCodeException {
	StringBuffer sb=new StringBuffer(ais.length()+16);
	ArrayList<AI> ret=new ArrayList<AI>();
	Matcher ma=pAI.matcher(ais);
	AI next=null;
	while(ma.find()) {
	    ma.appendReplacement(sb, "");
	    addNext(ret, next, sb);
	    // The value stays null until the next match or the tail supplies it.
	    next=new AI(ma.group(1), null);
	}
	ma.appendTail(sb);
	addNext(ret, next, sb);
	return ret;
    }
    private static void addNext(ArrayList<AI> ret, AI next, StringBuffer sb) throws BarCodeException {
	// Text with no pending AI can only come before the first "(ai)" or from input containing no AI
	// at all.
	if (next!=null) { next.val=sb.toString(); ret.add(next); }
	else if (sb.length()>0) throw new BarCodeException("Missing AI (????)");
	// Clearing sb makes each value start at the end of the previous match.
	sb.setLength(0);
    }

    /** Splits an AI string of the form "(ai)value..." and converts it to GS1 AI-format */
    public String filter(String ais) throws BarCodeException { return filter(split(ais)); }
    /** Takes a list of AIs and converts it to GS1 AI-format */
    public String filter(List<AI> ais) throws BarCodeException {
        // Validation runs before any output is built, so values are trimmed first and an invalid
        // AI throws without producing a string.
        validate(ais);
        StringBuffer sb=new StringBuffer(128);
        for(AI ai: ais) {
            // The parentheses are dropped and FNC1 marks each AI instead: (01)123 becomes FNC1
            // followed by "01123".
            sb.append(SpecialChars.FNC1).append(ai.ai);
            sb.append(ai.val);
        }
        return sb.toString();
    }
    /**
     * Joins the AIs by their own toString without validating them first.
     */
    public static String concat(List<AI> ais) throws BarCodeException {
        StringBuffer sb=new StringBuffer(128);
        for(AI ai: ais) { sb.append(ai); }
        return sb.toString();
    }


    /**
     * Flat data, four strings per AI: code, value regex, format help and description. Codes ending
     * in 'n' cover all ten final digits through getInfoAI, and a new array is built on each call.
     */
    private static final String[] getAiInfoData() { return new String[] { // AI, regex, format help, description
"00", "\\d{18}", "18 digits", "Serial Shipping Container Code(SSCC-18)",
"01", "\\d{14}", "14 digits", "Global Trade Item Number (GTIN), Shipping Container Code (SSCC-14)",
"02", "\\d{14}", "14 digits", "Number of containers",
"10", ".{1,20}", "1-20 alphanumeric", "Batch Number",
"11", "\\d{6}", "6 digits: YYMMDD", "Production Date",
"13", "\\d{6}", "6 digits: YYMMDD", "Packaging Date",
"15", "\\d{6}", "6 digits: YYMMDD", "Sell by Date (Quality Control)",
"17", "\\d{6}", "6 digits: YYMMDD", "Expiration Date",
"20", "\\d{2}", "2 digits", "Product Variant",
"21", ".{1,20}", "1-20 alphanumeric", "Serial Number",
"22", ".{1,29}", "1-29 alphanumeric", "HIBCC Quantity, Date, Batch and Link",
"23n", ".{1,19}", "1-19 alphanumeric", "Lot Number",
"240", ".{1,30}", "1-30 alphanumeric", "Additional Product Identification",
"250", ".{1,30}", "1-30 alphanumeric", "Second Serial Number",
"30", "", "-", "Quantity Each",
"310n", "\\d{6}", "6 digits", "Product Net Weight in kg",
"311n", "\\d{6}", "6 digits", "Product Length/1st Dimension, in meters",
"312n", "\\d{6}", "6 digits", "Product Width/Diameter/2nd Dimension, in meters",
"313n", "\\d{6}", "6 digits", "Product Depth/Thickness/3rd Dimension, in meters",
"314n", "\\d{6}", "6 digits", "Product Area, in square meters",
"315n", "\\d{6}", "6 digits", "Product Volume, in liters",
"316n", "\\d{6}", "6 digits", "Product Volume, in cubic meters",
"320n", "\\d{6}", "6 digits", "Product Net Weight, in pounds",
"321n", "\\d{6}", "6 digits", "Product Length/1st Dimension, in inches",
"322n", "\\d{6}", "6 digits", "Product Length/1st Dimension, in feet",
"323n", "\\d{6}", "6 digits", "Product Length/1st Dimension, in yards",
"324n", "\\d{6}", "6 digits", "Product Width/Diameter/2nd Dimension, in inches",
"325n", "\\d{6}", "6 digits", "Product Width/Diameter/2nd Dimension, in feet",
"326n", "\\d{6}", "6 digits", "Product Width/Diameter/2nd Dimension, in yards",
"327n", "\\d{6}", "6 digits", "Product Depth/Thickness/3rd Dimension, in inches",
"328n", "\\d{6}", "6 digits", "Product Depth/Thickness/3rd Dimension, in feet",
"329n", "\\d{6}", "6 digits", "Product Depth/Thickness/3rd Dimension, in yards",
"330n", "\\d{6}", "6 digits", "Container Gross Weight (Kg)",
"331n", "\\d{6}", "6 digits", "Container Length/1st Dimension (Meters)",
"332n", "\\d{6}", "6 digits", "Container Width/Diameter/2nd Dimension (Meters)",
"333n", "\\d{6}", "6 digits", "Container Depth/Thickness/3rd Dimension (Meters)",
"334n", "\\d{6}", "6 digits", "Container Area (Square Meters)",
"335n", "\\d{6}", "6 digits", "Container Gross Volume (Liters)",
"336n", "\\d{6}", "6 digits", "Container Gross Volume (Cubic Meters)",
"340n", "\\d{6}", "6 digits", "Container Gross Weight (Pounds)",
"341n", "\\d{6}", "6 digits", "Container Length/1st Dimension, in inches",
"342n", "\\d{6}", "6 digits", "Container Length/1st Dimension, in feet",
"343n", "\\d{6}", "6 digits", "Container Length/1st Dimension in, in yards",
"344n", "\\d{6}", "6 digits", "Container Width/Diamater/2nd Dimension, in inches",
"345n", "\\d{6}", "6 digits", "Container Width/Diameter/2nd Dimension, in feet",
"346n", "\\d{6}", "6 digits", "Container Width/Diameter/2nd Dimension, in yards",
"347n", "\\d{6}", "6 digits", "Container Depth/Thickness/Height/3rd Dimension, in inches",
"348n", "\\d{6}", "6 digits", "Container Depth/Thickness/Height/3rd Dimension, in feet",
"349n", "\\d{6}", "6 digits", "Container Depth/Thickness/Height/3rd Dimension, in yards",
"350n", "\\d{6}", "6 digits", "Product Area (Square Inches)",
"351n", "\\d{6}", "6 digits", "Product Area (Square Feet)",
"352n", "\\d{6}", "6 digits", "Product Area (Square Yards)",
"353n", "\\d{6}", "6 digits", "Container Area (Square Inches)",
"354n", "\\d{6}", "6 digits", "Container Area (Square Feet)",
"355n", "\\d{6}", "6 digits", "Container Area (Suqare Yards)",
"356n", "\\d{6}", "6 digits", "Net Weight (Troy Ounces)",
"360n", "\\d{6}", "6 digits", "Product Volume (Quarts)",
"361n", "\\d{6}", "6 digits", "Product Volume (Gallons)",
"362n", "\\d{6}", "6 digits", "Container Gross Volume (Quarts)",
"363n", "\\d{6}", "6 digits", "Container Gross Volume (Gallons)",
"364n", "\\d{6}", "6 digits", "Product Volume (Cubic Inches)",
"365n", "\\d{6}", "6 digits", "Product Volume (Cubic Feet)",
"366n", "\\d{6}", "6 digits", "Product Volume (Cubic Yards)",
"367n", "\\d{6}", "6 digits", "Container Gross Volume (Cubic Inches)",
"368n", "\\d{6}", "6 digits", "Container Gross Volume (Cubic Feet)",
"369n", "\\d{6}", "6 digits", "Container Gross Volume (Cubic Yards)",
"37", "\\d{1,8}", "1-8 digits", "Number of Units Contained",
"400", ".{1,29}", "1-29 alphanumeric", "Customer Purchase Order Number",
"410", "\\d{13}", "13 digits", "Ship To/Deliver To Location Code (EAN13 or DUNS code) (Global Location Number)",
"411", "\\d{13}", "13 digits", "Bill To/Invoice Location Code (EAN13 or DUNS code) (Global Location Number)",
"412", "\\d{13}", "13 digits", "Purchase From Location Code (EAN13 or DUNS code) (Global Location Number)",
"413", "\\d{13}", "13 digits", "Ship for, Deliver for, or Forward to Location Code (Global Location Number)",
"414", "\\d{13}", "13 digits", "Identification of a physical location (Global Location Number)",
"420", ".{1,9}", "1-9 alphanumeric", "Ship To/Deliver To Postal Code (Single Postal Authority)",
"421", ".{4,12}", "4-12 alphanumeric", "Ship To/Deliver To Postal Code (Multiple Postal Authority)",
"7001", ".{1,20}", "?", "NATO Stock Number (NSN)",
"8001", "\\d{14}", "14 digits", "Roll Products - Width/Length/Core Diameter",
"8002", ".{1,20}", "1-20 alphanumeric", "Electronic Serial Number (ESN) for Cellular Phone",
"8003", "\\d{14}.{1,16}", "14 Digit UPC + 1-16 Alphanumeric Serial Number", "UPC/EAN Number and Serial Number of Returnable Asset",
"8004", ".{1,30}", "1-30 Alphanumeric", "UPC/EAN Serial Identification",
"8005", "\\d{6}", "6 digits", "Price per Unit of Measure",
"8100", "\\d{6}", "6 digits", "Coupon Extended Code: Number System and Offer",
"8101", "\\d{10}", "10 digits", "8101 Coupon Extended Code: Number System, Offer, End of Offer",
"8102", "\\d{2}", "2 digits", "Coupon Extended Code: Number System preceded by 0",
"8110", "\\d{21,66}", "21-66 digits", "Coupon",
"90", ".{1,30}", "1-30 alphanumeric", "Mutually Agreed Between Trading Partners",
"91", "\\d{20}", "2-digit service  code, 9-digit customer ID,  8-digit package ID plus 1 Mod10 check digit", "USPS services",
"92", ".{1,30}", "1-30 alphanumeric", "Internal Company Codes",
"93", ".{1,30}", "1-30 alphanumeric", "Internal Company Codes",
"94", ".{1,30}", "1-30 alphanumeric", "Internal Company Codes",
"95", ".{1,30}", "1-30 alphanumeric", "Internal Company Codes",
"96", ".{1,30}", "1-30 alphanumeric", "Internal Company Codes",
"97", ".{1,30}", "1-30 alphanumeric", "Internal Company Codes",
"98", ".{1,30}", "1-30 alphanumeric", "Internal Company Codes",
"99", ".{1,30}", "1-30 alphanumeric", "Internal Company Codes",
    }; }

}
