/*
 * Three-valued flag holding Yes, No or None.
 */
package app.ui;

public enum ThreeWayFlag {
	Yes,
	No,
	None
}
