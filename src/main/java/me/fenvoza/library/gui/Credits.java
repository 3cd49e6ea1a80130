package me.fenvoza.library.gui;

/**
 * The credits are the scrolling part of the info screen.
 */
public class Credits extends Info {
}
