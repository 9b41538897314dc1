/*
 * Wires the title-bar image buttons to their commands. Task manager and new folder use
 * ButtonClick; More uses ImageButtonClick so its command receives the button view. The views are
 * looked up from the manager by resource id, so the manager's layout must already contain them
 * when the constructor runs.
 */
package com.zalmevik.cloud.space.server.view.button;

import android.widget.ImageButton;

import com.zalmevik.cloud.R;
import com.zalmevik.cloud.space.server.CloudFileManager;
import com.zalmevik.cloud.space.server.command.CloudButtonProcess;
import com.zalmevik.cloud.space.server.command.CloudFileCreateNewFolder;
import com.zalmevik.cloud.space.server.command.CloudFileGoToTaskManager;
import com.zalmevik.cloud.space.server.command.CloudFileMoreButton;
import com.zalmevik.cloud.space.server.command.CloudFileProcess;

public class ManagerTitleImageButton {

	private final int TITLE_IMAGE_BUTTON_INDEX_BASE = 0;

	/**
	 * Array positions that pair each entry of TITLE_IMAGE_BUTTON_RES_ID with the command stored at
	 * the same index in processes.
	 */
	private final int TITLE_IMAGE_BUTTON_INDEX_TASKMGR = TITLE_IMAGE_BUTTON_INDEX_BASE + 0;
	private final int TITLE_IMAGE_BUTTON_INDEX_NEW_FOLDR = TITLE_IMAGE_BUTTON_INDEX_BASE + 1;

	private final int[] TITLE_IMAGE_BUTTON_INDEX = {
			TITLE_IMAGE_BUTTON_INDEX_TASKMGR,
			TITLE_IMAGE_BUTTON_INDEX_NEW_FOLDR };

	private final int[] TITLE_IMAGE_BUTTON_RES_ID = {
			R.id.ImageButton_taskmanager, R.id.ImageButton_NewFolder };
	private ImageButton[] imageButtons;
	private CloudFileProcess[] processes;
	private CloudButtonProcess moreButtonProcess;
	private CloudFileManager manager;
	private ImageButton moreImageButton;

	public ManagerTitleImageButton(CloudFileManager manager) {
		this.manager = manager;
		init();
	}

	/**
	 * The command order here must match TITLE_IMAGE_BUTTON_RES_ID: index 0 is task manager and
	 * index 1 is new folder.
	 */
	private void init() {
		processes = new CloudFileProcess[TITLE_IMAGE_BUTTON_INDEX.length];

		int index = 0;
		processes[index++] = new CloudFileGoToTaskManager(manager);
		processes[index++] = new CloudFileCreateNewFolder(manager);
		moreButtonProcess = new CloudFileMoreButton(manager);

		initView();
	}

	private void initView() {
		// The manager acts as the Context here and as the view source below, so CloudFileManager
		// has to be an Android context that holds a layout.
		moreImageButton = new ImageButton(manager);
		imageButtons = new ImageButton[TITLE_IMAGE_BUTTON_INDEX.length];

		for (int index = 0; index < TITLE_IMAGE_BUTTON_INDEX.length; index++) {
			// If an id is not in the current layout, findViewById yields null and the next call
			// throws.
			imageButtons[index] = (ImageButton) manager
					.findViewById(TITLE_IMAGE_BUTTON_RES_ID[index]);

			imageButtons[index].setOnClickListener(new ButtonClick(
					processes[index]));
		}
		moreImageButton = (ImageButton) manager
				.findViewById(R.id.ImageButton_More);
		// More passes its view to the command, unlike the other two, which go through ButtonClick.
		moreImageButton.setOnClickListener(new ImageButtonClick(
				moreButtonProcess));
	}

}
