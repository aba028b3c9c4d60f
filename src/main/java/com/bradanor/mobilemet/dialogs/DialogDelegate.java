package com.bradanor.mobilemet.dialogs;

/**
 * Hears that a dialog has closed.
 */
public interface DialogDelegate {
    void dialogClosed();
}
