package app.samples.ui;

import android.view.View;

import app.database.DatabaseRegistry;

public class TopicClickListener implements View.OnClickListener {
    public final TopicListFragment.TopicViewHolder holder;

    public TopicClickListener(TopicListFragment.TopicViewHolder holder) {
        this.holder = holder;
    }

    @Override
    public void onClick(View view) {
        // readTopic fills the parent id from id_topic_parent. It is read at click time, so it
        // follows whatever topic the holder shows then.
        DatabaseRegistry.getDatabase().parentId = holder.topic.parentId;
        TopicListFragment.startMainActivity(holder.fragment, false, false);
    }
}
