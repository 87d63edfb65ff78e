/*
 * Edit modes that decide how the reader view routes touches and gestures.
 */
package com.gardevik.field365.module.mainpage.pdf;

public enum File365PdfEditMode {
    Viewing, Drawing, Recting, Ovaling, Picing, SavePicing
}
