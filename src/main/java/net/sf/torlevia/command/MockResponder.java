package net.sf.torlevia.command;

/**
 * The mock responses of a session (Session.mockResponder). The code that would register or serve
 * mocks is not part of this tree, so the holder has no members yet.
 */
public class MockResponder {
}
