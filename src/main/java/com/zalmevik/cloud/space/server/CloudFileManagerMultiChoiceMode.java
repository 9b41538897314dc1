/*
 * Drives the contextual action mode used to multi-select entries in the current folder list.
 * onCreateActionMode builds a custom title bar with a select-all button, inflates the action menu
 * and installs a fresh selection object on the model for the current folder's full path. Each
 * later check or uncheck updates that shared selection, refreshes the menu button's state, swaps
 * the select-all icon and shows the selected count as the subtitle. Any action item click ends the
 * mode.
 */
package com.zalmevik.cloud.space.server;

import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AbsListView.MultiChoiceModeListener;
import android.widget.ImageButton;
import android.widget.TextView;

import com.zalmevik.cloud.R;
import com.zalmevik.cloud.space.server.domain.CloudFile;
import com.zalmevik.cloud.space.server.view.button.MultiChoiceMenuButton;

final class CloudFileManagerMultiChoiceMode implements MultiChoiceModeListener
{
    private TextView titleView = null;
    private TextView subTitleView = null;
    private ImageButton selectAllButton = null;
    private MultiChoiceMenuButton menuButton;
    private final CloudFileManager manager;
    private final CloudFileModel model;
    private final CloudFileBrowser browser;
    /**
     * Null until onCreateActionMode runs, so onItemCheckedStateChanged depends on the mode having
     * been created first.
     */
    private SimpleCloudFileMultiSelectionInfo selection;
    
    CloudFileManagerMultiChoiceMode(CloudFileBrowser browser, CloudFileManager manager)
    {
        this.manager = manager;
        this.browser = browser;
        // The model is read once here; the selection set on it later is the same object this class
        // changes, so the model sees each change.
        this.model = manager.getModel();
    }
    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu)
    {
        final LayoutInflater inflater = manager.getLayoutInflater();
        // No parent is passed because the view is handed to the action mode instead of being
        // attached here.
        View customView = inflater.inflate(R.layout.actionmode_customview, null);
        mode.setCustomView(customView);
        titleView = (TextView)customView.findViewById(R.id.action_bar_title);
        titleView.setText(manager.getString(R.string.title_multi_selection));
        subTitleView = (TextView)customView.findViewById(R.id.action_bar_subtitle);
        selectAllButton = (ImageButton)customView.findViewById(R.id.ImageButton_SelectAll);
        selectAllButton.setOnClickListener(new OnClickListener()
        {
            public void onClick(View v)
            {
                selectAll();
            }                    
        });
        MenuInflater inf = mode.getMenuInflater();
        inf.inflate(R.menu.multichoice_menu, menu);
        menuButton = new MultiChoiceMenuButton(manager, menu, mode);
        // A new selection is made each time the mode starts, so checks from an earlier mode never
        // carry over.
        selection = new SimpleCloudFileMultiSelectionInfo(model.getCurrentFolder().getFullPath());
        model.setSelectInfo(selection);
        return true;
    }
    private void selectAll()
    {
        browser.selectAll();
    }
    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu)
    {
        // Returning false tells the framework the menu was not changed.
        return false;
    }
    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item)
    {
        // Every action item finishes the mode, which ends the multi-selection.
        mode.finish();
        return true;
    }
    @Override
    public void onDestroyActionMode(ActionMode mode)
    {
    }
    @Override
    public void onItemCheckedStateChanged(ActionMode mode, int position,
        long id, boolean checked)
    {
        // The list position indexes the model directly, so list order must match model order.
        CloudFile file = model.get(position);
        if (checked)
        {
            selection.addItem(file);
        }
        else
        {
            selection.removeItem(file);
        }
        menuButton.updateStatus();
        int selectButtonImgId = R.drawable.actionmode_button_selectall_bk;
        // The cancel icon appears only when the selected count equals the folder's entry count;
        // with 5 entries, 5 checked shows it and 4 checked keeps the select-all icon.
        if (selection.getFiles().size() == model.getFiles().size())
        {
            selectButtonImgId = R.drawable.actionmode_button_cancel_selectall_bk;
        }
        selectAllButton.setImageResource(selectButtonImgId);
        setSubTitle(mode);
    }
    private void setSubTitle(ActionMode mode)
    {
        int count = selection.getFiles().size();
        // Appending to an empty string turns the count into text, so 3 becomes "3"; setText(int)
        // would treat the number as a resource id.
        subTitleView.setText(count + "");
	}
}
