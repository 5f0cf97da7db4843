/*
 * Declares an empty class with no fields or methods.
 */
package io.zalvolix.smartplan.Util;

public class Settings {
}
