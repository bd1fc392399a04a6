/*
 * Lets the user pick favorite entries from a code list bundled as a raw resource, and saves the
 * picks as JSON. The adapter's section position is a boundary that the click handler, the search
 * close handler and saveSelectedCodes all share: saveSelectedCodes writes entries 1 through
 * sectionPosition - 1. Both loops in this class start at index 1 and skip index 0. Tapping a row
 * flips its selected flag and moves it across that boundary. Confirm writes the entries below the
 * boundary and finishes, while back finishes without writing.
 */
package money.com.cwinvoice.activity;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.core.content.ContextCompat;

import app.adapter.LoveCodeAdapter;
import app.feature.CodeListLoader;
import app.feature.ThemeManager;
import app.invoice.KeyPair;
import app.prefs.Analytics;
import app.ui.listener.OnItemClickListener;

import java.util.List;

import money.com.cwinvoice.R;
import money.com.cwinvoice.base.CustomLinearLayoutManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoveCodeActivity extends Activity
{
    public final String className = this.getClass().getSimpleName();

    public RelativeLayout toolbar;

    public ImageView toolbarWallpaper;

    public RelativeLayout backLayout;

    public TextView confirmText;

    public SearchView searchView;

    public TextView searchSrcText;

    public RecyclerView recyclerView;

    public LoveCodeAdapter adapter;

    /**
     * The click handler edits this list and saveSelectedCodes reads it. Each KeyPair's first value
     * is written as "code" and its second as "fullName".
     */
    public List<KeyPair> codeList;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The theme style is applied before setContentView so that the inflated layout picks up
        // its attributes.
        getTheme().applyStyle(ThemeManager.themeStyleRes, true);
        setContentView(R.layout.activity_love_code);

        toolbar = (RelativeLayout) findViewById(R.id.toolbar);
        toolbarWallpaper = (ImageView) findViewById(R.id.iv_toolbar_wallpaper);
        backLayout = (RelativeLayout) findViewById(R.id.rl_back);
        confirmText = (TextView) findViewById(R.id.tv_confirm);
        searchView = (SearchView) findViewById(R.id.searchview);
        // This is the SearchView's own query field. The click handler reads its text to tell a
        // blank query from an active filter.
        searchSrcText = (TextView) searchView.findViewById(R.id.search_src_text);
        recyclerView = (RecyclerView) findViewById(R.id.rv_love_code);

        LinearLayoutManager mLayoutManager = new CustomLinearLayoutManager(this);
        mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(mLayoutManager);

        CodeListLoader codeListLoader = new CodeListLoader(getResources().openRawResource(R.raw.love_code_list));
        codeList = codeListLoader.loadCodeList(this);
        adapter = new LoveCodeAdapter(codeList);
        // The boundary starts one past the loader's favorite count. For example, three favorites
        // give section position 4, so saveSelectedCodes would write indices 1 to 3.
        adapter.setSectionPosition(codeListLoader.getFavoriteCount() + 1);
        recyclerView.setAdapter(adapter);
        recyclerView.setOverScrollMode(RecyclerView.OVER_SCROLL_NEVER);

        applyToolbarColor();

        setupListeners();

        // 記錄事件
        Analytics.logEvent(this, "新增愛心碼");
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    public final void applyToolbarColor()
    {
        toolbar.setBackgroundColor(ContextCompat.getColor(this, ThemeManager.themePrimaryRes));
    }

    /**
     * Counts consecutive selected entries starting at index 1 and stops at the first unselected
     * one, so selected entries after a gap are not counted. Example: selected flags [any, true,
     * true, false, true] give 2. A list of size 0 or 1 gives 0.
     */
    public final int countLeadingChecked()
    {
        int count = 0;

        for (int i = 1; i < codeList.size(); ++i)
        {
            if (!codeList.get(i).selected)
            {
                break;
            }

            ++count;
        }

        return count;
    }

    /**
     * Registers listeners on the adapter, so it must run after onCreate has created it.
     */
    public final void setupListeners()
    {
        searchView.setOnSearchClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Opening search switches to the rounded background, and onClose switches back to
                // white.
                searchView.setBackgroundResource(R.drawable.rounded_border_searchview);
            }
        });

        searchView.setOnCloseListener(new SearchView.OnCloseListener()
        {
            @Override
            public boolean onClose()
            {
                // 關閉搜尋要把搜尋列背景色換回去
                searchView.setBackgroundColor(Color.parseColor("#ffffff"));
                // Filtering can leave the boundary out of date, so the adapter recomputes it and
                // the whole list is redrawn when search closes. Returning false lets SearchView
                // clear and collapse as usual.
                adapter.setSectionPosition(adapter.computeSectionPosition());
                adapter.notifyDataSetChanged();

                return false;
            }
        });

        SearchView.OnQueryTextListener queryTextListener = new SearchView.OnQueryTextListener()
        {
            @Override
            public boolean onQueryTextSubmit(String query)
            {
                // Returning false leaves submit handling to SearchView, since the list is already
                // filtered on every change.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String query)
            {
                // Every keystroke re-filters the adapter. Filter does its work off the main thread
                // and publishes the result back on it, so the adapter's items change after this
                // call returns. The completion callback does nothing.
                adapter.getFilter().filter(query, new Filter.FilterListener()
                {
                    @Override
                    public void onFilterComplete(int count)
                    {
                    }
                });

                return false;
            }
        };

        searchView.setOnQueryTextListener(queryTextListener);

        adapter.setListener(new OnItemClickListener()
        {
            @Override
            public void onItemClick(View view, int position)
            {
                // When searchView.isIconified() is true, position indexes codeList; otherwise it indexes the
                // adapter's current items.
                final KeyPair item = (searchView.isIconified() ?
                        codeList : adapter.getItems()).get(position);

                // Deselect path, unfiltered. Example with boundary 4 and a tap at position 2: the
                // removal shifts entries 3 and 4 down to 2 and 3. Inserting at 4 places the entry
                // just after the one now at 3, and the boundary becomes 3.
                if (item.selected)
                {
                    // 切換選定狀態
                    item.selected = false;

                    // The box counts as unfiltered when it is closed or its trimmed text is empty.
                    // Only a non-blank query takes the filtered branch.
                    if (searchView.isIconified() || searchSrcText.getText().toString().trim().isEmpty())
                    {
                        // 移除現有位置項目
                        codeList.remove(position);
                        adapter.notifyItemRemoved(position);

                        // 將該項目丟到第一個非愛心碼項目
                        codeList.add(adapter.getSectionPosition(), item);
                        adapter.setSectionPosition(adapter.getSectionPosition() - 1);
                        adapter.notifyDataSetChanged();
                    }
                    else
                    {
                        // 移除原位置項目
                        codeList.remove(item);

                        // Filtered deselect: the entry was removed by identity, then inserted one
                        // slot past the leading selected run plus one. For example, with two
                        // selected entries left at 1 and 2, countLeadingChecked gives 2 and the
                        // entry lands at 4.
                        codeList.add(countLeadingChecked() + 2, item);

                        // 移除記錄位置上的項目
                        adapter.getItems().remove(position);

                        // The filtered items are edited separately from codeList. The entry goes
                        // one past the value computeSectionPosition returns for them.
                        adapter.getItems().add(adapter.computeSectionPosition() + 1, item);

                        adapter.setSectionPosition(adapter.computeSectionPosition());

                        adapter.notifyItemRemoved(position);
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    // 切換選定狀態
                    item.selected = true;

                    // Select path, unfiltered. Example with boundary 4 and a tap at position 9:
                    // inserting at 4 pushes the entry that was at 4 down and makes the tapped
                    // entry the last favorite. The boundary then becomes 5.
                    if (searchView.isIconified() || searchSrcText.getText().toString().trim().isEmpty())
                    {
                        // 移除現有位置項目
                        codeList.remove(position);
                        adapter.notifyItemRemoved(position);

                        codeList.add(adapter.getSectionPosition(), item);
                        adapter.setSectionPosition(adapter.getSectionPosition() + 1);
                        adapter.notifyDataSetChanged();
                    }
                    else
                    {
                        // 移除原位置項目
                        codeList.remove(item);
                        adapter.notifyItemRemoved(position);

                        // 將該項目移動到已勾選的愛心碼後面
                        codeList.add(countLeadingChecked() + 1, item);

                        // 移除記錄位置上的項目
                        adapter.getItems().remove(position);

                        // In codeList the entry went to countLeadingChecked() + 1. It was out of
                        // the list during the count, so with two other favorites at 1 and 2 it
                        // lands at 3. In the filtered items it goes at computeSectionPosition()
                        // itself, without the +1 used when deselecting.
                        adapter.getItems().add(adapter.computeSectionPosition(), item);

                        adapter.setSectionPosition(adapter.computeSectionPosition());

                        adapter.notifyItemRemoved(position);
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        });

        // Confirm saves before finishing. Back, below, finishes without calling saveSelectedCodes.
        confirmText.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // 記錄事件
                Analytics.logEvent(LoveCodeActivity.this, "確定新增愛心碼");

                saveSelectedCodes();

                finish();
            }
        });

        backLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });
    }

    /**
     * Builds a JSON array of {fullName, code} objects from codeList indices 1 to boundary - 1 and
     * passes the string to CodeListLoader.saveFavorites. Which entries are written is decided by
     * the boundary, not by the selected flags, and the source is codeList, not the filtered items.
     * With boundary 1 the loop never runs and "[]" is saved.
     */
    public final void saveSelectedCodes()
    {
        JSONArray ja = new JSONArray();

        for (int i = 1; i < adapter.getSectionPosition(); ++i)
        {
            try
            {
                // A JSONException here drops only this entry, and the loop carries on.
                JSONObject node = new JSONObject();

                node.put("fullName", codeList.get(i).second);
                node.put("code", codeList.get(i).first);

                ja.put(node);
            }
            catch (JSONException e)
            {
            }
        }

        CodeListLoader.saveFavorites(this, ja.toString());
    }
}
