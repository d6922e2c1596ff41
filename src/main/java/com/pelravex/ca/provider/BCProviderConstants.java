package com.pelravex.ca.provider;

/**
 * Maintaing the provider name used by the module and other constants
 * 
 */
public class BCProviderConstants {

	/**
	 * It tells to the JDK the name of the BC provider.
	 */
	public static final String PROVIDER = "BC";

	/**
	 * It tels to the JCA system the type of a Certificate store.
	 */
	public static final String CERTSTORE_TYPE = "Collection";

}
