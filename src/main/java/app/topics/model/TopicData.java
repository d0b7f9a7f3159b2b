package app.topics.model;

import java.util.List;

public class TopicData implements Comparable {
    public int id;
    public int order;
    public int count;
    public List<String> path;
    public boolean locked;
    public boolean open;
    public boolean hasCount;
    public String title;

    public TopicData(int id, int order, String title, boolean open, boolean locked, int count, List<String> path) {
        this.id = id;
        this.order = order;
        this.title = title;
        this.open = open;
        this.locked = locked;
        this.count = count;
        // Fixed at construction; later changes to count do not update it.
        this.hasCount = count > 0;
        this.path = path;
    }

    @Override
    public int compareTo(Object obj) {
        TopicData data = (TopicData)obj;
        // Orders by title with case-sensitive String.compareTo. A non-TopicData argument throws
        // ClassCastException.
        return title.compareTo(data.title);
    }
}
