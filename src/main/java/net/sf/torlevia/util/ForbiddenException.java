package net.sf.torlevia.util;

import java.security.AccessControlException;
import java.security.Permission;

/**
 * Extends AccessControlException, so handlers for that exception or for SecurityException also
 * catch it.
 */
public class ForbiddenException extends AccessControlException{

    private static final long serialVersionUID = 2359976290248580984L;

     public ForbiddenException(String s){
        super(s);
    }

    /**
     * Constructs a <code>ForbiddenException</code> with the specified detail
     * message. The detail message is a String that describes this particular
     * exception.
     *
     * @param s
     *            the detail message
     */

    public ForbiddenException(String s, java.security.Permission p){
        super(s, p);
    }

}
