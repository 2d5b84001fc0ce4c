/*
 * Holds constant version strings for the framework, protocol and build.
 */
package ru.pelraro.mrgservice;

public class MRGSVersion 
{
	public static final String FRAMEWORK_VERSION = "4.0.1";
	public static final String PROTOCOL_VERSION = "1.0";
	public static final String FRAMEWORK_BUILD ="11183";
}
