/*
 * Keeps a registry of barcode generators keyed by the upper-cased form of every symbology name
 * each generator reports, so a lookup matches any alias in any letter case. getDefault builds one
 * shared instance on its first call and fills it with the default generators; other instances
 * start empty until loadDefaultGenerators or registerGenerator is called. Later registrations
 * replace earlier ones that report the same name. The GS1Validator created here is shared with the
 * GS1-128 generator through its GS1Filter, and getGs1Validator exposes it.
 */
package com.brabera.util.barcode;

import com.brabera.util.barcode.generators.CodaBar;
import com.brabera.util.barcode.generators.Code128;
import com.brabera.util.barcode.generators.Code39;
import com.brabera.util.barcode.generators.EAN;
import com.brabera.util.barcode.generators.EAN8;
import com.brabera.util.barcode.generators.GS1Filter;
import com.brabera.util.barcode.generators.GS1_128;
import com.brabera.util.barcode.generators.I2of5;
import com.brabera.util.barcode.generators.QuietZoneGap;
import com.brabera.util.barcode.generators.UPC;
import com.brabera.util.barcode.gs1.GS1Validator;

import java.util.Hashtable;
import java.util.Set;
import java.util.TreeSet;

public class BarcodeGeneratorFactory {
	
	/**
	 * Holds one entry per alias, so a generator with several names appears several times among the
	 * values.
	 */
	private Hashtable<String, BarcodeGenerator> generators = new Hashtable<String, BarcodeGenerator>();
	private GS1Validator gs1Validator = new GS1Validator();
	
	private static BarcodeGeneratorFactory defFactory;
	
	/**
	 * Synchronized so concurrent first calls create and load only one default instance.
	 */
	public static synchronized BarcodeGeneratorFactory getDefault(){
		if(defFactory == null){
			defFactory = new BarcodeGeneratorFactory();
			defFactory.loadDefaultGenerators();
		}
		return defFactory;
	}
	
	public BarcodeGenerator getGenarator(BarCode barcode){
		return getGenarator(barcode.symbology);
	}
	
	/**
	 * Returns null for an unregistered name; getGenaratorNotNull turns that case into a
	 * BarCodeException.
	 */
	public BarcodeGenerator getGenarator(String symbology){
		return generators.get(symbology.toUpperCase());
	}
	
	public BarcodeGenerator getGenaratorNotNull(BarCode barcode) throws BarCodeException{
		BarcodeGenerator generator = getGenarator(barcode.symbology);
		if(generator == null)
			throw new BarCodeException("Unknown symbology");
		return generator;
	}
	
	/**
	 * Each alias is stored upper-cased, matching the upper-casing done on lookup.
	 */
	public void registerGenerator(BarcodeGenerator generator){
		for(String s : generator.getSymbologies())
			generators.put(s.toUpperCase(), generator);
	}

	public void loadDefaultGenerators() {
		GS1Filter gs1Filter = new GS1Filter(gs1Validator);
		registerGenerator(new UPC());
		registerGenerator(new EAN());
		registerGenerator(new EAN8());
		registerGenerator(new Code39());
		registerGenerator(new Code128());
		registerGenerator(new GS1_128(gs1Filter));
		registerGenerator(new I2of5());
		registerGenerator(new CodaBar());
	}
	
	/**
	 * The first alias names each generator, and the TreeSet drops repeats from the alias entries
	 * and sorts the result, so each generator is listed once.
	 */
	public Set<String> listUniqueSymbologies(){
		Set<String> set = new TreeSet<String>();
		for(BarcodeGenerator bg : generators.values())
			set.add(bg.getSymbologies()[0]);
		return set;
	}
	
	public String[] listUniqueSymbologiesArray(){
		Set<String> set = listUniqueSymbologies();
		return set.toArray(new String[0]);
	}
	/**
	 * Registers a generator that loadDefaultGenerators does not include, so callers must ask for
	 * it explicitly.
	 */
	public void loadExtraGenerators(){
		registerGenerator(new QuietZoneGap());
	}

	public GS1Validator getGs1Validator() {
		return gs1Validator;
	}

}
