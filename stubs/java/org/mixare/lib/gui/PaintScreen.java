/*
 * Stand-in for mixare's PaintScreen (not served): what the radar draws through.
 */
package org.mixare.lib.gui;

public class PaintScreen {
}
