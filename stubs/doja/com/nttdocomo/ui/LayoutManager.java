// Stand-in for the DoJa runtime's com.nttdocomo.ui.LayoutManager (the phone's own API is not rebuilt).
package com.nttdocomo.ui;

public interface LayoutManager {
}
