package app.ui;

/**
 * Returned by AppContext.getSqlStatus. Only Yes adds a second id to the language list and changes
 * tab selection.
 */
public enum ThreeWayStatus {
	Yes,
	No,
	None
}
