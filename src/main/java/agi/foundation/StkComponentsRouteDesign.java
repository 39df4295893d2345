package agi.foundation;

/**
 * Contains information about the StkComponents RouteDesign library.
 */
public final class StkComponentsRouteDesign {

	/**
	 * Gets the version number of this library of the form {@code "{Major}.{Minor}.{Revision}.{Patch}"}.
	 */
	public static final String Version = "21.1.408.0";	
	/**
	 * Gets the displayed version number of this library.
	 */
	public static final String DisplayVersion = "2021 r1";	
	
	/**
	 * The private constructor keeps this holder of version constants from being instantiated.
	 */
	private StkComponentsRouteDesign() { }
}
