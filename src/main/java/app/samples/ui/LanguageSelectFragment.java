/*
 * Shows every language in a checklist. The user taps rows to choose languages and drags rows by
 * their handle to change the order. Two lists hold the state: languages keeps the display order
 * and selectedIds keeps the chosen ids. Both the row click handler and the drag callback write
 * these lists back through syncSelection. When the ItemTouchHelper callback is asked for a row's
 * movement flags, it highlights that row and stores it in draggedHolder. The handle listener and
 * DragTouchListener read that field to clear the highlight or to start a drag.
 */
package app.samples.ui;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.topics.model.TopicItem;
import app.ui.AppContext;
import app.ui.Prefs;

import ru.ixmelin.obraztsov_develop.codesamples_java.R;

import java.util.ArrayList;
import java.util.List;

public class LanguageSelectFragment extends Fragment{

    /**
     * Holds the chosen language ids. onCreateView replaces it from Prefs, so this empty list only
     * matters before the view exists. Calls to contains and remove compare by id value.
     */
    public List<Integer> selectedIds = new ArrayList<>();
    /**
     * Holds the display order of all languages, loaded when the fragment object is built. onMove
     * reorders this same list in place, and the adapter reads it by position.
     */
    public List<TopicItem> languages = Prefs.getLangOrder();
    public RecyclerView recyclerView;
    public LanguageAdapter adapter;
    public ItemTouchHelper itemTouchHelper;
    /**
     * The row most recently asked for movement flags and highlighted. The touch callback, the
     * handle listener and DragTouchListener all share it, and it is null when no row is
     * highlighted.
     */
    public RecyclerView.ViewHolder draggedHolder = null;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        View view  = inflater.inflate(R.layout.fragment_lang_select, container, false);
        selectedIds = Prefs.getLangList();

        adapter = new LanguageAdapter();
        recyclerView = view.findViewById(R.id.lang_select_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);

        // Each time getMovementFlags runs, it paints that row light gray and records it as draggedHolder before
        // returning its flags.
        itemTouchHelper = new ItemTouchHelper(
                new ItemTouchHelper.Callback() {  @Override
                              public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                                  viewHolder.itemView.setBackgroundColor(LanguageSelectFragment.this.getResources().getColor(R.color.colorLightGray));
                                  draggedHolder = viewHolder;
                                  // drag flags for up and down, no swipe
                                  return makeFlag(ItemTouchHelper.ACTION_STATE_DRAG, ItemTouchHelper.UP | ItemTouchHelper.DOWN);
                              }

                              // The dragged row takes the target's place; the new order is saved.
                              @Override
                              public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                                  // For example, moving from 0 to 2 in [A, B, C] removes A to give
                                  // [B, C], then reinserts it at 2 to give [B, C, A].
                                  // ItemTouchHelper calls onMove each time the row passes another
                                  // one, so a long drag becomes a chain of these moves, each one
                                  // saved.
                                  int from = viewHolder.getAdapterPosition();
                                  int to = target.getAdapterPosition();
                                  languages.add(to, languages.remove(from));
                                  // The notification follows the list change so that adapter
                                  // positions match languages when the moved rows are rebound.
                                  adapter.notifyItemMoved(from, to);
                                  syncSelection(LanguageSelectFragment.this);
                                  return true;
                              }

                              @Override
                              public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                              }
                });

        // attach the touch helper to the recycler view
        itemTouchHelper.attachToRecyclerView(recyclerView);

        return view;
    }

    /**
     * One row. The adapter must set language in onBindViewHolder before onClick can run, because onClick reads
     * language.id.
     */
    public class LanguageHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        public TopicItem language;
        public CheckedTextView checkedText;
        /**
         * The theme flag is read once, when the holder is built. onBindViewHolder uses it to pick
         * the check mark drawable.
         */
        public Boolean darkTheme = Prefs.isDarkTheme();

        public LanguageHolder(View itemView){
            super(itemView);

            itemView.setOnClickListener(this);
            checkedText = itemView.findViewById(R.id.checked_text);

            ImageButton moveButton = itemView.findViewById(R.id.move_button);
            moveButton.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    // On press, the previous row's highlight is removed.
                    // Pressing the handle of the row that is already highlighted only removes its
                    // highlight. Any other row starts a drag.
                    if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                        if(draggedHolder != null){
                            draggedHolder.itemView.setBackgroundColor(Color.TRANSPARENT);
                            RecyclerView.ViewHolder lastDragged =  getFragment().draggedHolder;
                            getFragment().draggedHolder = null;
                            if(lastDragged == LanguageHolder.this) return false;

                        }
                        // startDrag hands this row to ItemTouchHelper. ItemTouchHelper then asks
                        // getMovementFlags, which highlights this row and stores it in
                        // draggedHolder.
                        getFragment().itemTouchHelper.startDrag(LanguageHolder.this);
                    }
                    // Returning false leaves the event to the button's own handling.
                    return false;
                }
            });

        }

        private LanguageSelectFragment getFragment() {
            return LanguageSelectFragment.this;
        }

        @Override
        public void onClick(View v){
            int id = language.id;
            if(selectedIds.contains(id)){
                // Deselecting is refused when this is the only selected id, so a click never
                // empties the selection.
                if(selectedIds.size() > 1 )
                    selectedIds.remove(Integer.valueOf(id));
                else Toast.makeText(LanguageSelectFragment.this.getActivity(),
                                    AppContext.getResString(R.string.min_one_lang),
                                    Toast.LENGTH_LONG).show();
            } else {
               // For example, with five languages selected where is_tablet is false, tapping a
               // sixth shows the max_five_lang toast. Where is_tablet is true, the id is added and
               // there is no upper bound.
               boolean isLargeScreenDevice = LanguageSelectFragment.this.getResources().getBoolean(R.bool.is_tablet);
                if(selectedIds.size() < 5 || isLargeScreenDevice)
                    selectedIds.add(Integer.valueOf(id));
                else Toast.makeText(LanguageSelectFragment.this.getActivity(),
                                    AppContext.getResString(R.string.max_five_lang),
                                    Toast.LENGTH_LONG).show();
            }
            // Saving and rebinding run even when the tap was refused. Every row is rebound because
            // the check marks only change when a row is bound.
            syncSelection(LanguageSelectFragment.this);
            adapter.notifyItemRangeChanged(0, languages.size());
        }
    }

    public class LanguageAdapter extends RecyclerView.Adapter{

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            LayoutInflater layoutInflater = LayoutInflater.from(LanguageSelectFragment.this.getActivity());

            View view = layoutInflater.inflate(R.layout.list_item_checked, parent, false);
            // Touches on the whole row go through DragTouchListener. On release it clears the
            // highlight, and on press it starts a drag for the stored row.
            view.setOnTouchListener(new DragTouchListener() );

            return new LanguageHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int i){
            LanguageHolder lhold = (LanguageHolder) holder;
            TopicItem lang = languages.get(i);

            lhold.language = lang;

            String title = lang.name;

            // Rows whose item is not public get the under_development text appended in brackets,
            // as in "Name [ text ]".
            if(!lang.isPublic)
                title += " [ " + AppContext.getResString(R.string.under_development) + " ]";

            lhold.checkedText.setText(title);
            // The check mark shows membership in selectedIds at bind time. Unselected rows clear
            // it explicitly because holders are reused for other positions.
            if(selectedIds.contains(lang.id))
                lhold.checkedText.setCheckMarkDrawable(lhold.darkTheme ? R.drawable.checked_dark :
                        R.drawable.checked);
            else
                lhold.checkedText.setCheckMarkDrawable(null);
        }

        @Override
        public int getItemCount() {
            return languages.size();
        }


    }

    /**
     * On release, it drops the touched row's highlight and forgets draggedHolder. On press, it
     * starts a drag for whichever row draggedHolder holds, which may not be the touched row.
     * Returning false lets the row's click listener still run.
     */
    public final class DragTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                view.setBackgroundColor(Color.TRANSPARENT);
                draggedHolder = null;
            }
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                if(draggedHolder != null){
                    itemTouchHelper.startDrag(draggedHolder);
                }
            }
            return false;
        }
    }

    /**
     * Saves the selected ids filtered and ordered by the display list, then saves the display
     * order itself. For example, languages with ids [1, 2, 3] and selectedIds [3, 1] saves [1, 3].
     * Any selected id that is not in languages is left out of what is saved.
     */
    public static void syncSelection(LanguageSelectFragment lsf){

        ArrayList<Integer> list = new ArrayList<>();

        for (TopicItem t: lsf.languages) {
            if(lsf.selectedIds.contains(t.id))
                list.add(Integer.valueOf(t.id));
        }
        Prefs.saveLangList(list);
        Prefs.saveLangOrder(lsf.languages);
    }
}
