/*
 * Lets list screens display any item by asking it for one string.
 */
package me.fenvoza.library.core;

/**
 * An item that can be shown in the simple lists: list() gives the text to show.
 */
public interface SimpleListable {

    String list();

}
