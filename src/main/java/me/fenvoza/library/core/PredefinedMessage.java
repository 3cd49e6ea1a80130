/*
 * Holds one fixed text, which list() and getData() both return unchanged, so lists show it exactly
 * as stored.
 */
package me.fenvoza.library.core;

/**
 * One stored predefined SMS text.
 */
public class PredefinedMessage implements SimpleListable {

    private String data;

    public PredefinedMessage(String data) {
        this.data = data;
    }

    public String getData() {
        return data;
    }

    @Override
    public String list() {
        return data;
    }

}
