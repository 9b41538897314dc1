/*
 * Builds the manager's option menu from parallel arrays of titles, icons and CloudFileProcess
 * commands, and attaches a MenuButtonClick to each item. The constructor runs init, which creates
 * the commands and then the items. After that the public methods toggle the paste and
 * create-folder items by their array position. In upload mode the paste item is hidden rather than
 * disabled.
 */
package com.zalmevik.cloud.space.server.view.button;

import android.view.Menu;
import android.view.MenuItem;

import com.zalmevik.cloud.R;
import com.zalmevik.cloud.space.server.CloudFileManager;
import com.zalmevik.cloud.space.server.command.CloudFileCreateNewFolder;
import com.zalmevik.cloud.space.server.command.CloudFileGoToTaskManager;
import com.zalmevik.cloud.space.server.command.CloudFilePaste;
import com.zalmevik.cloud.space.server.command.CloudFileProcess;
import com.zalmevik.cloud.space.server.command.CloudFileRefresh;

public class ManagerOptionMenuButton {
	private final int MENU_ICON_ID_BASE = 0;

	/**
	 * These are positions in menuItems, not menu ids, so they must follow the order in which init
	 * fills processes: task manager, new folder, refresh, paste.
	 */
	private final int MENU_ICON_ID_TASKMGR = MENU_ICON_ID_BASE + 0;
	private final int MENU_ICON_ID_CREATE_FOLDER = MENU_ICON_ID_BASE + 1;
	private final int MENU_ICON_ID_REFRESH = MENU_ICON_ID_BASE + 2;
	private final int MENU_ICON_ID_PASTE = MENU_ICON_ID_BASE + 3;

	/**
	 * Only the length of ACTION_MENU_BUTTON_ID is read here, to size both arrays. menu.add
	 * receives only a title, so these numbers are never given to the menu.
	 */
	private final int REFRESH_ITEM_ID = 3;
	private final int CREATE_FOLDER_ITEM_ID = 2;
	private final int PASTE_ITEM_ID = 4;

	private final int GOTO_TASK_MANAGER_ID = 1;

	private final int[] ACTION_MENU_BUTTON_ID = { GOTO_TASK_MANAGER_ID,
			CREATE_FOLDER_ITEM_ID, REFRESH_ITEM_ID, PASTE_ITEM_ID };

	private final int[] ACTION_MENU_BUTTON_TITLE_ID = { R.string.menu_task_manager,
			R.string.menuItem_create_new_foler, R.string.menu_refresh,
			R.string.menuItem_paste };

	private final int[] ACTION_MENU_BUTTON_ICON_ID = {
			R.drawable.title_taskmgr_button,
			R.drawable.title_new_folder_button_normal,
			R.drawable.title_refresh_button_normal,
			R.drawable.title_paste_button_normal };

	private MenuItem[] menuItems;
	private CloudFileProcess[] processes;

	private CloudFileManager manager;
	private Menu menu;

	public ManagerOptionMenuButton(CloudFileManager manager, Menu menu) {
		this.manager = manager;
		this.menu = menu;
		init();
	}

	/**
	 * The commands must exist before initView runs, because each listener captures
	 * processes[index] at creation. Run in the other order, every listener would hold null.
	 */
	private void init() {
		processes = new CloudFileProcess[ACTION_MENU_BUTTON_ID.length];
		int index = 0;
		processes[index++] = new CloudFileGoToTaskManager(manager);
		processes[index++] = new CloudFileCreateNewFolder(manager);
		processes[index++] = new CloudFileRefresh(manager);
		processes[index++] = new CloudFilePaste(manager);

		initView();
	}

	private void initView() {
		menuItems = new MenuItem[ACTION_MENU_BUTTON_ID.length];

		for (int index = 0; index < ACTION_MENU_BUTTON_ID.length; index++) {
			// Items are added in array order, so title, icon and command for one index always
			// describe the same action.
			menuItems[index] = menu.add(ACTION_MENU_BUTTON_TITLE_ID[index]);
			// Only the first item, task manager, is forced onto the action bar with an icon. The
			// others get no icon and stay wherever the menu places them by default.
			if (index == 0) {
				menuItems[index].setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				menuItems[index].setIcon(ACTION_MENU_BUTTON_ICON_ID[index]);
			}
			menuItems[index].setOnMenuItemClickListener(new MenuButtonClick(
					processes[index]));
		}
		// In upload mode paste is hidden altogether. Otherwise it starts disabled and stays so
		// until enablePaste is called.
		if (manager.isForUploadFile()) {
			hidePaste();
		} else {
			disablePaste();
		}
	}

	public void disablePaste() {
		setEnable_Paste(false);
	}

	public void enablePaste() {
		setEnable_Paste(true);
	}

	public void disableCreateNewFolder() {
		setEnable_CreateNewFolder(false);
	}

	public void enalbeCreateNewFolder() {
		setEnable_CreateNewFolder(true);
	}

	/**
	 * Uses index 3, so this only works after initView has filled menuItems.
	 */
	private void hidePaste() {
		menuItems[MENU_ICON_ID_PASTE].setVisible(false);
	}

	private void setEnable_Paste(boolean enable) {
		menuItems[MENU_ICON_ID_PASTE].setEnabled(enable);
	}

	private void setEnable_CreateNewFolder(boolean enable) {
		menuItems[MENU_ICON_ID_CREATE_FOLDER].setEnabled(enable);
	}
}
