package com.talvelor.services;

/** Called by the control panel when a tile is done with it: show it, and close the panel. */
public interface OnPanelItemClickListner {
    void onItemClicked(boolean show, boolean closePanel);
}
