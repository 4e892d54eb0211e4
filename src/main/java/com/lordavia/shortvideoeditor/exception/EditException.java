package com.lordavia.shortvideoeditor.exception;

/**
 * An edit that cannot be done on the given media.
 */
public class EditException extends Exception {

    public EditException(String message) {
        super(message);
    }
}
