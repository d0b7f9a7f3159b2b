package app.samples.ui;

/**
 * Lets a host redraw a sample view, read its sample id and set its title.
 */
public interface Refreshable {
    void refresh();
    int getSampleId();
    void setTitle(String title);
}
