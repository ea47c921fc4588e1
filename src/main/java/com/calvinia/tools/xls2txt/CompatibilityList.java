package com.calvinia.tools.xls2txt;

/**
 * The phones of one brand that support one version.
 */
public class CompatibilityList {
	String brand;
	String version;
	String[] phones;

	public CompatibilityList(String brand, String version, String[] phones) {
		this.brand = brand;
		this.version = version;
		this.phones = phones;
	}

	public String getVersion() {
		return version;
	}

	public String getPhoneBrand() {
		return brand;
	}

	public String[] getPhoneList() {
		return phones;
	}
}
