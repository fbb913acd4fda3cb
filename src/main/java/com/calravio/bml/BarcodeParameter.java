package com.calravio.bml;

/**
 * Class that stores barcode parameters
 */
public class BarcodeParameter {
    /** the name of the parameter */
    private final String parName;
    /** the value of the parameter */
    private final String parValue;
    /** indicates that a Java reflection mechanism will be used */
    private final boolean useReflection;

    /**
     * Creates a new instance of this class
     *
     * @param parName the name of the parameter
     * @param parValue the value of the parameter
     * @param useReflection whether the parameter is applied by reflection
     */
    public BarcodeParameter(final String parName, final String parValue,
                            final boolean useReflection) {
        // Both name and value are kept as strings; each consumer parses the value. Parameters not
        // applied by reflection are looked up by name in BarcodeImageFactory.
        this.parName = parName;
        this.parValue = parValue;
        this.useReflection = useReflection;
    }

    /**
     * @return the name
     */
    public String getName() {
        return parName;
    }

    /**
     * @return the value
     */
    public String getValue() {
        return parValue;
    }

	/**
	 * When false, the parameter is skipped by BarcodeImageFactory.createBarcode and only read
	 * directly by name.
	 */
	public boolean useReflection() {
		return useReflection;
	}

}
