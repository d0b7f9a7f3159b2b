/*
 * Holds one topic's ids, title, count, payment and example flags, and the path strings the list
 * shows as a breadcrumb. Sorting compares titles only.
 */
package app.topics.model;

import java.util.List;

public class TopicData implements Comparable {
    public int id;
    public int parentId;
    public int count;
    public List<String> path;
    public boolean hasExample;
    public boolean needPay;
    public boolean hasCount;
    public String title;

    public TopicData(int id, int parentId, String title, boolean needPay, boolean hasExample, int count, List<String> path) {
        this.id = id;
        this.parentId = parentId;
        this.title = title;
        this.needPay = needPay;
        this.hasExample = hasExample;
        this.count = count;
        // Derived once here, so later changes to count do not update it.
        this.hasCount = count > 0;
        this.path = path;
    }

    @Override
    public int compareTo(Object obj) {
        // Comparing with anything but a TopicData throws ClassCastException; titles are ordered by
        // String.compareTo, so the order is case-sensitive.
        TopicData data = (TopicData)obj;
        return title.compareTo(data.title);
    }
}
