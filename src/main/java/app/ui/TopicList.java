package app.ui;

import java.util.ArrayList;
import java.util.List;

import app.database.DatabaseRegistry;
import app.topics.model.TopicData;
import ru.ixmelin.obraztsov_develop.codesamples_java.R;

public class TopicList {
	static public List<TopicData> getTopics(String filter) {
		// An empty filter lists all topics. A synthetic favorites entry with id 1000 goes first
		// at the root when the current language's best list is non-empty. Search
		// results never include it.
		if (filter.length() == 0) {
			List<TopicData> result = DatabaseRegistry.getDatabase().loadTopics();
			if (DatabaseRegistry.getDatabase().parentId == 0) {
				int bestCount = Prefs.getBestList(AppContext.defaultCode).size();
				if (bestCount > 0) {
					String favorites = AppContext.getResString(R.string.favorites);
					TopicData bestTopic = new TopicData(1000, 0, favorites, false, false, bestCount, new ArrayList<>());
					result.add(0, bestTopic);
				}
			}
			return result;
		}
		return DatabaseRegistry.getDatabase().searchTopics(filter);
	}
}
