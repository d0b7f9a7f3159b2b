/*
 * Shows topics in a RecyclerView and filters them by the current query. A row click writes the
 * chosen topic into the shared database state (parentId, topicId), then either starts MainActivity
 * or refreshes the attached listener. The adapter's reload queues a background task. That task
 * waits until the query has been quiet for 500 ms, or ends at once when the query is empty, and
 * then reloads and notifies rows on the main thread. The fragment, adapter and holders share
 * query, listener and selectedLayout; selectedId copies the database parentId in onCreate and
 * refresh.
 */
package app.samples.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.database.DatabaseRegistry;
import app.topics.model.TopicData;
import app.ui.AppContext;
import app.ui.Prefs;
import app.ui.TopicList;

import java.util.Date;
import java.util.List;

import ru.ixmelin.obraztsov_develop.codesamples.MainActivity;
import ru.ixmelin.obraztsov_develop.codesamples_java.R;

public class TopicListFragment extends Fragment implements Refreshable {
    public TopicAdapter adapter;
    public RelativeLayout selectedLayout;
    public Refreshable listener;
    /**
     * Holds -1 until onCreate copies parentId into it; getSampleId returns whatever it holds.
     */
    public int selectedId = -1;
    /**
     * An empty query means browse mode and a non-empty one means search mode, both for how rows
     * are bound and for how long reload waits.
     */
    public String query = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only one queued id is taken per onCreate, and it becomes the parent before MainActivity
        // is opened for it; any others stay in pendingIds.
        if (DatabaseRegistry.pendingIds != null && DatabaseRegistry.pendingIds.size() > 0) {
            DatabaseRegistry.getDatabase().parentId = DatabaseRegistry.pendingIds.poll();
            startMainActivity(this, false, false);
        }
        // Runs after the poll, so selectedId reflects the polled id when there was one.
        selectedId = DatabaseRegistry.getDatabase().parentId;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_topic_list, container, false);
        RecyclerView recyclerView = view.findViewById(R.id.topic_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The first load always uses an empty query, whatever this.query holds; only later reloads
        // use the query.
        adapter = new TopicAdapter(TopicList.getTopics(""));
        recyclerView.setAdapter(adapter);
        return view;
    }

    @Override
    public void refresh() {
        // Before onCreateView there is no adapter, so the method returns without updating
        // selectedId or notifying the listener.
        if (adapter == null) { return; }
        selectedId = DatabaseRegistry.getDatabase().parentId;
        // reload is asynchronous, so the listener is refreshed before the new topics arrive.
        adapter.reload();
        if (listener != null) {
            listener.refresh();
        }
    }

    @Override
    public int getSampleId() {
        return selectedId;
    }

    @Override
    public void setQuery(String query) {
        // onCreateView must have run first, because adapter is used directly.
        this.query = query;
        adapter.reload();
    }


    public class TopicAdapter extends RecyclerView.Adapter {
        public List<TopicData> topics;
        /**
         * Every reload call moves this forward, and the background task measures the quiet period
         * from it.
         */
        public Date lastLoadTime;
        /**
         * Makes sure at most one TopicReloadTask runs at a time; onPostExecute clears it.
         */
        public boolean loading = false;

        public TopicAdapter(List<TopicData> topics) {
            this.topics = topics;
        }

        @Override
        public int getItemCount() {
            return topics.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            TopicViewHolder holderh = (TopicViewHolder) holder;
            TopicData topic = topics.get(position);
            holderh.topic = topic;
            holderh.titleView.setText(topic.title);
            // Counts show only for positive topics without an example. Above 100 the text shrinks
            // to fit.
            if (topic.count > 0 && !topic.hasExample) {
                holderh.countView.setText(new StringBuilder().append(topic.count).toString());
                if (topic.count > 100) {
                    // The one-argument setTextSize uses sp units, while the other branch restores
                    // the pixel size captured in the holder, so a recycled row does not keep the
                    // small size.
                    holderh.countView.setTextSize(9);
                } else {
                    holderh.countView.setTextSize(TypedValue.COMPLEX_UNIT_PX, holderh.countTextSize);
                }
            } else {
                holderh.countView.setText("");
            }

            String parentTitle = "";
            boolean search = holderh.fragment.query.length() > 0;
            // In browse mode only the first row gets a breadcrumb; in search mode every row does.
            if (!search && position > 0) {
                // nothing to do
            } else {
                int levelCount = search ? 3 : 2;
                if (topic.path.size() != 0) {
                    // Walks the path from its last entry back at most levelCount entries. For
                    // example, in search mode a path of 5 entries gives maxLevel 2, so i runs 4,
                    // 3, 2 and the text is entry4->entry3->entry2. A 1-entry path in browse mode
                    // gives maxLevel 0 and just that entry.
                    int maxLevel = Math.max(0, topic.path.size() - levelCount);

                    for (int i = topic.path.size() - 1; i >= maxLevel; --i) {
                        parentTitle = new StringBuilder().append(parentTitle)
                                .append(parentTitle == "" ? "" : "->")
                                .append(topic.path.get(i))
                                .toString();

                    }
                }
            }
            // In search mode the breadcrumb becomes an underlined, coloured link whose click opens
            // the topic's parent through TopicClickListener.
            if (holderh.fragment.query.length() > 0) {
                SpannableString content = new SpannableString(parentTitle);
                content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
                holderh.detailView.setText(content);
                holderh.detailView.setTextColor(holderh.fragment.getResources().getColor(R.color.colorPrimary));
                TopicClickListener topicClickListener = new TopicClickListener(holderh);
                holderh.detailView.setOnClickListener(topicClickListener);
            } else {
                // A row recycled from a search loses the link's colour and click.
                holderh.detailView.setText(parentTitle);
                holderh.detailView.setTextColor(holderh.detailColors);
                holderh.detailView.setOnClickListener(null);
                holderh.detailView.setClickable(false);
            }
            // Rows without a breadcrumb, such as every non-first row in browse mode, hide the
            // detail line.
            if (parentTitle.length() == 0) {
                holderh.detailView.setVisibility(View.GONE);
            } else {
                holderh.detailView.setVisibility(View.VISIBLE);
            }
            // Paid topics show the lock artwork until the purchase is made. topic.hasExample picks
            // code versus list artwork.
            boolean locked = topic.needPay && !AppContext.isFullVersion();
            if (topic.hasExample) {
                holderh.iconView.setImageResource(locked ? R.drawable.code_lock : R.drawable.code);
            } else {
                holderh.iconView.setImageResource(locked ? R.drawable.list_lock: R.drawable.list);
            }
            // The row of the current topicId is highlighted and recorded, so that a later click
            // can clear that highlight.
            if (topic.id == DatabaseRegistry.getDatabase().topicId) {
                holderh.layout.setBackgroundColor(getHighlightColor(holderh.fragment));
                holderh.fragment.selectedLayout = holderh.layout;
            } else {
                holderh.layout.setBackgroundColor(Color.TRANSPARENT);
            }

            boolean dark = Prefs.isDarkTheme();
            // Only the dark theme replaces the arrow; otherwise the image from the layout stays.
            if (dark) {
                holderh.arrowView.setImageResource(R.drawable.arrow_right_dark);
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
            View view = layoutInflater.inflate(R.layout.list_item_topic, parent, false);
            return new TopicViewHolder(view);
        }


        /**
         * While a task is running, further calls only push lastLoadTime forward and so lengthen
         * its wait.
         */
        public void reload() {
            lastLoadTime = new Date();
            if (!loading) {
                loading = true;
                (new TopicReloadTask()).execute();
            }
        }

        /// loads data
        public class TopicReloadTask extends AsyncTask<Void, Void, Void> {
            @Override
            public Void doInBackground(Void... voids) {
                boolean exit = false;
                while (!exit) {
                    // The difference is taken before the 100 ms sleep. With reload calls at 0 ms
                    // and 300 ms, the loop ends at the first check at or after 800 ms, when the
                    // difference reaches 500.
                    long difference = (new Date()).getTime() - lastLoadTime.getTime();
                    try {
                        Thread.sleep(100);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    exit = difference >= 500 || query.length() == 0;
                }
                return null;
            }

            @Override
            public void onPostExecute(Void aVoid) {
                // Runs on the main thread and uses whatever query holds now. If 10 rows become 4,
                // rows 4 to 9 (start 4, count 6) are reported removed and rows 0 to 3 changed; if
                // 4 become 10, rows 4 to 9 are reported inserted and all 10 changed.
                int prevSize = topics.size();
                topics = TopicList.getTopics(query);
                if (prevSize > topics.size()) {
                    notifyItemRangeRemoved(topics.size(), prevSize - topics.size());
                }
                if (topics.size() > prevSize) {
                    notifyItemRangeInserted(prevSize, topics.size() - prevSize);
                }
                if (topics.size() > 0) {
                    notifyItemRangeChanged(0, topics.size());
                }
                // Cleared only after the list is swapped, so a reload call arriving after this
                // point starts a fresh task.
                loading = false;
            }
        }
    }


    public class TopicViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public final TopicListFragment fragment = TopicListFragment.this;
        public RelativeLayout layout;
        public TextView titleView;
        public TextView countView;
        public TextView detailView;
        public ImageView iconView;
        public ImageView arrowView;
        public TopicData topic;
        /**
         * Captured once from the layout's defaults so binding can restore them on recycled rows.
         */
        public float countTextSize;
        public ColorStateList detailColors;


        public TopicViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            layout = itemView.findViewById(R.id.topic_item_main_layout);
            titleView = itemView.findViewById(R.id.topic_title_text_view);
            countView = itemView.findViewById(R.id.topic_count);
            detailView = itemView.findViewById(R.id.topic_detail_text_view);
            iconView = itemView.findViewById(R.id.item_image);
            arrowView = itemView.findViewById(R.id.arrow_right_image);
            countTextSize = countView.getTextSize();
            detailColors = detailView.getTextColors();
        }

        @Override
        public void onClick(View itemView) {
            boolean useTry = false;
            // For a paid example topic without the full version, one try is taken from topicTryKey
            // (default 3) while canTryTopics allows it. Otherwise a purchase is offered and the
            // click ends with no state changed.
            if (topic.needPay && topic.hasExample) {
                if (!AppContext.isFullVersion()) {
                    if (Prefs.canTryTopics()) {
                        int counter = Prefs.getPrefs().getInt("topicTryKey", 3) - 1;
                        SharedPreferences.Editor prefsEditor = Prefs.getPrefs().edit();
                        prefsEditor.putInt("topicTryKey", counter);
                        // commit writes synchronously, so the new counter is stored before the
                        // activity starts.
                        prefsEditor.commit();
                        useTry = true;
                    } else {
                        AppContext.getBilling().offerPurchase(AppContext.defaultCode);
                        return;
                    }
                } else {
                    // With the full version the counter is decremented too, but useTry stays
                    // false.
                    int counter = Prefs.getPrefs().getInt("topicTryKey", 3) - 1;
                    SharedPreferences.Editor prefsEditor = Prefs.getPrefs().edit();
                    prefsEditor.putInt("topicTryKey", counter);
                    prefsEditor.commit();

                }
            }
            // Entries with an example select a topic within the current parent. Others become the
            // new parent and reset topicId to 0.
            if (topic.hasExample) {
                DatabaseRegistry.getDatabase().topicId = topic.id;
            } else {
                DatabaseRegistry.getDatabase().parentId = topic.id;
                DatabaseRegistry.getDatabase().topicId = 0;
            }
            // With a listener, a topic with an example is shown through listener.refresh instead of
            // a new activity.
            if (!topic.hasExample || listener == null) {
                // A list entry always opens a new activity for its children; an example topic does
                // so only when no listener will show it.
                startMainActivity(TopicListFragment.this, topic.hasExample, useTry);
            }
            // Clears the previous highlight before moving it to this row.
            if (selectedLayout != null) {
                selectedLayout.setBackgroundColor(Color.TRANSPARENT);
            }
            layout.setBackgroundColor(getHighlightColor(TopicListFragment.this));
            selectedLayout = layout;
            if (listener != null) {
                listener.refresh();
            }
        }
    };

    public static void startMainActivity(TopicListFragment fragment, boolean showTopicInfo, boolean useTry) {
        // showTopicInfo receives topic.hasExample from row clicks and false from the other callers.
        Intent topicFragmentIntent = MainActivity.newIntent(fragment.getActivity(), showTopicInfo, useTry);
        fragment.getActivity().startActivity(topicFragmentIntent);
    }

    /**
     * Picks a black highlight in the dark theme and light gray otherwise.
     */
    public static int getHighlightColor(TopicListFragment fragment) {
        boolean dark = Prefs.isDarkTheme();
        return fragment.getResources().getColor(
                dark ? R.color.colorBlack : R.color.colorLightGray);
    }
}
