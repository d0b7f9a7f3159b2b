package app.samples.ui;

/**
 * Lets a host redraw a sample view, read its sample id and filter it by a query.
 */
public interface Refreshable {
    void refresh();
    int getSampleId();
    void setQuery(String query);
}
