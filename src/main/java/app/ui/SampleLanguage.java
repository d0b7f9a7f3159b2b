/*
 * Languages the app can run as; Universal reads the saved comma list.
 */
package app.ui;

public enum SampleLanguage {
	None,
	Universal,
	_1C,
	Java,
	CSharp,
	CPlus,
	Swift,
	Python,
	JavaScript,
	Golang,
	Kotlin,
	SQL,
	SqlEN
}
