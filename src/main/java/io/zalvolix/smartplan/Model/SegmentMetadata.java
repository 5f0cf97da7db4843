package io.zalvolix.smartplan.Model;

/**
 * One segment of a page's segmented control, as the navigation clients read it from the page.
 */
public class SegmentMetadata {
    private final String title;
    private final boolean selected;

    public SegmentMetadata(String title, boolean selected) {
        this.title = title;
        this.selected = selected;
    }

    public String getTitle() {
        return title;
    }

    public boolean getSelected() {
        return selected;
    }
}
