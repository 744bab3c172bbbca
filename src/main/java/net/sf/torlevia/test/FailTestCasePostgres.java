/*
 * Declares a FailTestCase subclass that adds nothing, so it runs only the tests it inherits.
 */
package net.sf.torlevia.test;

public class FailTestCasePostgres extends FailTestCase{}
