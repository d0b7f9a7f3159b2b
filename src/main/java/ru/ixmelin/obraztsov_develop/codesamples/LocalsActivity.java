/*
 * Lets the user choose a locale from the current database's locale list, shown as a single-choice
 * RecyclerView. The row equal to AppContext.findCurrentLocale starts checked. Tapping a row only
 * changes selectedLocale and redraws the rows. The choice is applied and saved to preferences when
 * the screen is left through the up arrow or the done action.
 */
package ru.ixmelin.obraztsov_develop.codesamples;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.ui.AppContext;
import app.ui.Prefs;
import app.database.DatabaseRegistry;
import app.topics.model.KeyValue;

import java.util.List;

import ru.ixmelin.obraztsov_develop.codesamples_java.R;

public class LocalsActivity extends AppCompatActivity
{
    public LocalsAdapter adapter;
    public KeyValue selectedLocale;
    public boolean isDarkTheme;
    public List<KeyValue> localsList;
    public RecyclerView recyclerView;

    public static Intent newIntent(Context context)
    {
        return new Intent(context, LocalsActivity.class);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        AppContext.context = this;
        isDarkTheme = Prefs.isDarkTheme();
        if (isDarkTheme) {
            setTheme(R.style.AppThemeDark);
            getWindow().setNavigationBarColor(getResources().getColor(R.color.colorNavBarDark));
        }
        setContentView(R.layout.activity_locals);

        // The list comes from the current database, but the initial selection is looked up in the
        // registry's default sections. A row starts checked only if it equals that entry, and the
        // selection may be null.
        localsList = DatabaseRegistry.getDatabase().getLocales();
        selectedLocale = AppContext.findCurrentLocale();
        adapter = new LocalsAdapter();
        recyclerView = findViewById(R.id.locals_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        recyclerView.setAdapter(adapter);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.local_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            default:
                return super.onOptionsItemSelected(item);

            // Both leaving the screen and "done" apply the selected locale
            case android.R.id.home:
            case R.id.menu_done:
                // Updating the in-memory key first means findCurrentLocale will not reload the old
                // value from preferences. The key is stored as "localKey". With no row selected
                // the screen only closes.
                if (selectedLocale != null) {
                    AppContext.localeKey = selectedLocale.key;
                    Prefs.applyLocale(selectedLocale.key);

                    // commit writes synchronously, so the key is stored before the activity
                    // finishes.
                    SharedPreferences.Editor editor = Prefs.getPrefs().edit();
                    editor.putString("localKey", selectedLocale.key);
                    editor.commit();
                }

                finish();
                return true;
        }
    }

    /**
     * Each holder keeps the KeyValue bound to it, so a click knows which locale its row shows.
     */
    public class LocalViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
    {
        public CheckedTextView checkedText;
        public KeyValue local;

        public LocalViewHolder(View itemView)
        {
            super(itemView);

            itemView.setOnClickListener(this);
            checkedText = itemView.findViewById(R.id.checked_text);
        }

        @Override
        public void onClick(View v)
        {
            LocalsActivity.this.selectedLocale = this.local;
            // Every row is rebound because the previously checked row could be anywhere in the
            // list. Binding clears every check mark except the one equal to the new selection.
            LocalsActivity.this.adapter.notifyItemRangeChanged(0, LocalsActivity.this.localsList.size());
        }
    }

    public class LocalsAdapter extends RecyclerView.Adapter
    {
        public LocalsAdapter() {
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            LayoutInflater layoutInflater = LayoutInflater.from(LocalsActivity.this);

            View view = layoutInflater.inflate(R.layout.list_item_checked, parent, false);
            return new LocalViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
        {
            LocalsActivity.LocalViewHolder localViewHolder = (LocalsActivity.LocalViewHolder)holder;
            KeyValue item = LocalsActivity.this.localsList.get(position);
            localViewHolder.local = item;
            localViewHolder.checkedText.setText(item.value);
            // equals decides which row is checked, so a null selection leaves every row unmarked.
            // The check-mark drawable follows the theme.
            if (item.equals(LocalsActivity.this.selectedLocale)) {
                localViewHolder.checkedText.setCheckMarkDrawable((isDarkTheme)? R.drawable.checked_dark : R.drawable.checked); }
            else {
                localViewHolder.checkedText.setCheckMarkDrawable(null); }
        }

        @Override
        public int getItemCount()
        {
            // Tracks localsList, which is assigned only in onCreate.
            return LocalsActivity.this.localsList.size();
        }
    }
}
