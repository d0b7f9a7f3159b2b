package app.topics.model;

import app.database.TopicRepository;

public class TopicItem {
    public int id;
    public String name;
    public boolean isPublic;
    public int level;
    public String description;
    public int position;
    public TopicRepository category;

    /**
     * The constructor takes position before description, unlike the field order, so callers must
     * pass them in that order.
     */
    public TopicItem(int id, String name, boolean isPublic, int level, int position, String description, TopicRepository category) {
        this.id = id;
        this.name = name;
        this.isPublic = isPublic;
        this.level = level;
        this.description = description;
        this.position = position;
        this.category = category;
    }
}
