/*
 * Holds three fixed integer constants in an abstract, field-only holder class.
 */
package app.ids;

public abstract class ResourceIds {

	static public final int resIdOne = 2130968628;
	static public final int resIdTwo = 2130969216;
	static public final int resIdThree = 2130969456;
}
