package app.topics.model;

import app.database.TopicRepository;

public class TopicItem {
    public int id;
    public String name;
    public boolean isPublic;
    public int sampleCount;
    public String page;
    public int freeCount;
    public TopicRepository database;

    /**
     * The constructor takes freeCount before page, unlike the field order, so callers must
     * pass them in that order.
     */
    public TopicItem(int id, String name, boolean isPublic, int sampleCount, int freeCount, String page, TopicRepository database) {
        this.id = id;
        this.name = name;
        this.isPublic = isPublic;
        this.sampleCount = sampleCount;
        this.page = page;
        this.freeCount = freeCount;
        this.database = database;
    }
}
