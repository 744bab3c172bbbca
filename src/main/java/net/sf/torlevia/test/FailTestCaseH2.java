/*
 * Inherits all FailTestCase tests unchanged and declares no members of its own.
 */
package net.sf.torlevia.test;

public class FailTestCaseH2 extends FailTestCase {
}
