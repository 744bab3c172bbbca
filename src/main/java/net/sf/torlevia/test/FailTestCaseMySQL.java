/*
 * Declares nothing itself, so it runs exactly the tests inherited from FailTestCase.
 */
package net.sf.torlevia.test;

public class FailTestCaseMySQL extends FailTestCase {
}
