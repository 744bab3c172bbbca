/*
 * An empty subclass that reruns the FailTestCase tests under another class name.
 */
package net.sf.torlevia.test;

public class FailTestCaseMSSQL extends FailTestCase {
}
