/*
 * Dialog kinds for DialogBuilder: PROGRESS shows a spinner, the other three an OK button.
 */
package com.solmetia.popupdialoglib;

public enum DialogType {
    SUCCESS, FAILED, ALERT, PROGRESS
}
