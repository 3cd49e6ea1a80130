/*
 * Row set once through the constructor with an image id, title and description; only the title can
 * be read back.
 */
package me.fenvoza.library.core;

/**
 * One row of a picture/description list.
 */
public class RowItem {

    private int imageId;
    private String title;
    private String desc;

    public RowItem(int imageId, String title, String desc) {
        this.imageId = imageId;
        this.title = title;
        this.desc = desc;
    }

    public String getTitle() {
        return title;
    }

}
