/*
 * Stand-in for Parse's ParseException (com.parse.ParseException), the error of a failed save.
 */
package com.parse;

public class ParseException extends Exception {
    public ParseException(String message) {
        super(message);
    }
}
