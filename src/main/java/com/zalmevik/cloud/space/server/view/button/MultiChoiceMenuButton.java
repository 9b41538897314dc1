/*
 * Attaches commands to the items of the multi-selection action menu and keeps rename in step with
 * the selection size. The menu must already hold items with the listed ids, because they are
 * looked up, not added. updateStatus reads the manager model's current selection and can be called
 * again whenever that selection changes.
 */
package com.zalmevik.cloud.space.server.view.button;

import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;

import com.zalmevik.cloud.R;
import com.zalmevik.cloud.space.server.CloudFileManager;
import com.zalmevik.cloud.space.server.command.CloudFileCopy;
import com.zalmevik.cloud.space.server.command.CloudFileCut;
import com.zalmevik.cloud.space.server.command.CloudFileDelete;
import com.zalmevik.cloud.space.server.command.CloudFileDownload;
import com.zalmevik.cloud.space.server.command.CloudFileProcess;
import com.zalmevik.cloud.space.server.command.CloudFileRename;
import com.zalmevik.cloud.space.server.command.CloudFileShare;
import com.zalmevik.cloud.space.server.domain.CloudFileMultiSelectionInfo;

public class MultiChoiceMenuButton {
	/**
	 * Item order must match the command order in init. Index 1, rename, is also read by position
	 * in updateStatus.
	 */
	private final int[] BUTTON_ID = { R.id.action_download,
			R.id.action_rename, R.id.action_remove, R.id.action_cut,
			R.id.action_copy, R.id.action_share };
	private MenuItem[] menuItems;
	private CloudFileProcess[] processes;

	private CloudFileManager manager;
	private Menu menu;

	public MultiChoiceMenuButton(CloudFileManager manager, Menu menu,
			ActionMode mode) {
		this.manager = manager;
		this.menu = menu;
		init();
	}

	private void init() {
		processes = new CloudFileProcess[BUTTON_ID.length];

		int index = 0;
		processes[index++] = new CloudFileDownload(manager);
		processes[index++] = new CloudFileRename(manager);
		processes[index++] = new CloudFileDelete(manager);
		processes[index++] = new CloudFileCut(manager);
		processes[index++] = new CloudFileCopy(manager);
		processes[index++] = new CloudFileShare(manager);

		initView();
	}

	private void initView() {
		menuItems = new MenuItem[BUTTON_ID.length];
		for (int index = 0; index < BUTTON_ID.length; index++) {
			// findItem returns null for an id missing from the menu, and the next line would then
			// throw.
			menuItems[index] = menu.findItem(BUTTON_ID[index]);

			menuItems[index].setOnMenuItemClickListener(new MenuButtonClick(
					processes[index]));
		}

	}

	/**
	 * Rename is allowed only for a single entry. With 2 selected, size 2 > 1 disables it; with 1
	 * or 0 selected it is enabled.
	 */
	public void updateStatus() {
		CloudFileMultiSelectionInfo info = manager.getModel().getSelectInfo();

		if (info.getFiles().size() > 1) {
			// disable rename button
			menuItems[1].setEnabled(false);
		} else {
			menuItems[1].setEnabled(true);
		}

	}
}
