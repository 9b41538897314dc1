/*
 * Shows the backup folders under the backup root as a list fragment and lets the user open one for
 * restore in RecoverMinorListActivity. Folders can be deleted one at a time through a context
 * menu, or in a batch through a toggle button. On first resume it starts a cache sync with
 * BackupFilesManager, passing a CloudNotify that names CloudHandler, and shows a modal
 * SyncProgress. CloudHandler dismisses that dialog and fills the list when an end or abort message
 * arrives. RecoverMainListAdapterFr owns the folder list and the show mode, while the button's
 * label records whether batch delete is armed.
 */
package com.zalmevik.cloud.backup;

import android.app.AlertDialog;
import android.app.ListFragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.zalmevik.cloud.R;
import com.zalmevik.cloud.Utility;

public  class RecoverFragment extends  ListFragment implements
View.OnClickListener{

	
	private static final String TAG ="RecoverFragment";
	/**
	 * These mirror the adapter's mode values; onListItemClick compares the adapter's mode with
	 * DEFAULT_MODE (0) to decide between opening a row and toggling it.
	 */
	public static final  int PICKER_DELETE_MODE =1;
	public static final  int DEFAULT_MODE =0;
	
	/**
	 * These message codes are handed to the sync through CloudNotify and dispatched in
	 * CloudHandler: 0 for a finished listing and 1 for an aborted one.
	 */
	public static  final int EVENT_CLOUD_BROWSE_END=0;
	public static  final int EVENT_CLOUD_ABORT =1;
	
	 /**
	  * Menu.FIRST plus an offset keeps the two context item ids distinct, and
	  * onContextItemSelected switches on them.
	  */
	 private static final int CONTEXT_MENU_ID_RESTORE = Menu.FIRST;
	    private static final int CONTEXT_MENU_ID_DELETE = CONTEXT_MENU_ID_RESTORE + 1;

	   
		protected CloudHandler mHandler;
		private Button  mButton;
	    private  RecoverMainListAdapterFr mOnlyAdapter;
	    
		protected SyncProgress mProgressDialog = null;
		
		/**
		 * Only CloudHandler sets this, on EVENT_CLOUD_BROWSE_END; once it is true, onResume just
		 * rereads the folder list instead of syncing again.
		 */
		private boolean getCloudInfoOk=false;
		
		/**
		 * Adapter, handler and progress dialog are built here, before any view exists, because
		 * onResume and the handler use all three; the adapter constructor also creates the backup
		 * root if it is absent.
		 */
		@Override //當第一次建立這個fragment的時候呼叫
		 public void onCreate(Bundle icicle) {
			 super.onCreate(icicle);
			 
			 
			 Utility.d(TAG,"onCreate");	
			 //build a adapter for list fragment 	
			 
			
			 	
	            mOnlyAdapter =new RecoverMainListAdapterFr(getActivity(), this); 
	            setListAdapter(mOnlyAdapter);	
	           
	            mHandler =new CloudHandler(); 
	            
		 	   mProgressDialog =new SyncProgress(getActivity());
		
		 }
		 //onCreateView負責丟入一個view給fragment
		 @Override
		 public View onCreateView(LayoutInflater inflater,  ViewGroup container, 
				 Bundle savedInstanceState){
			 Log.d(TAG,"onCreateView");
			 // The layout must hold a button with id backup_btn and a ListView with
			 // android.R.id.list, which ListFragment looks up.
			 View view = inflater.inflate(R.layout.main_backup, container,false);
			 mButton  =(Button) view.findViewById(R.id.backup_btn);
			 mButton.setText(R.string.multi_delete);
			mButton.setOnClickListener(this);
			 ListView lv= (ListView) view.findViewById(android.R.id.list);
			 
		      // Registering the fragment as the context menu listener routes long presses on rows
		      // to onCreateContextMenu.
		      lv.setOnCreateContextMenuListener(this);
			
			return view;
		     }
		 //當fragment可以互動的時候呼叫
		    @Override public void onResume() {
				Utility.d(TAG,"onResume");

				super.onResume();
				// There are three cases: the data is already synced, so refresh; no sync dialog is
				// showing, so start one; otherwise a sync is still in flight and the view is only
				// redrawn.
				if(getCloudInfoOk){
					showList();
					
				}else if (!mProgressDialog.isShowing()) {
					CloudNotify cn = new CloudNotify();
	    			cn.mHandler = mHandler;
	    			cn.event = EVENT_CLOUD_BROWSE_END;
	    			cn.failevent = EVENT_CLOUD_ABORT;
	    			
					// The CloudNotify carries this fragment's handler and the two event codes that
					// CloudHandler switches on.
					BackupFilesManager.getInstance().cacheSync(MainBackUpActivityFR.DEFAULT_BACKUP_ROOT_DIR,cn);
				
					
					
					mProgressDialog.setMessage(getString(R.string.backup_downloading));
			        // Outside touches cannot close the dialog and SyncProgress consumes the back
			        // key, so it stays up until CloudHandler dismisses it.
			        mProgressDialog.setCanceledOnTouchOutside(false);
			        mProgressDialog.show();
				} else {
			        Utility.d(TAG, "resume form onPause.");
			        getView().invalidate();
			    }
			  
				
		}
		    @Override
			    public void onPause() {
			    	Log.d(TAG,"onPause");
			       super.onPause();
			       
			    }
		    public void showList() {

		    	if(mOnlyAdapter ==null){
		    		Log.e(TAG,"showList adapter haven't create.");	
		    	}else {
		    		// sortImpl rescans the directory and returns the folder count, and above 20 a
		    		// warning toast appears; when getActivity() is null the method returns before
		    		// the button label is updated.
		    		if(mOnlyAdapter.sortImpl()>20)
		    		{		    
		    			Context context= getActivity();
		    			if(context== null){
		    				return ;			    			
		    			}
		    			Toast.makeText(context,
		    					R.string.file_overrun,Toast.LENGTH_SHORT).show();
		    		}

		    		// The button shows the multi_delete label only when there is a folder to
		    		// delete; with zero folders its text is emptied.
		    		if(mOnlyAdapter.getCount()>0){
		    			mButton.setText(R.string.multi_delete);   		
		    		}else{
		    			mButton.setText("");   	
		    		}
		    	}
		    }
	       
		    @Override 
		    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		 
		        Log.d(TAG, "onCreateContextMenu " + menuInfo);

		        AdapterView.AdapterContextMenuInfo info;
		        try {
		             // A menuInfo of another type means the menu did not come from an adapter row,
		             // so no menu is built.
		             info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		        } catch (ClassCastException e) {
		            Log.d(TAG, "onCreateContextMenu bad menuInfo", e);
		            return;
		        }
		        
		        // The header shows the bare folder name, while the chosen action later uses the
		        // full path from getCurrentPath.
		        String mCurrentItem=(String) mOnlyAdapter.getItem(info.position);
		         menu.setHeaderTitle(mCurrentItem);

		        
		        menu.add(0, CONTEXT_MENU_ID_RESTORE, 0, R.string.restore);
		        menu.add(0, CONTEXT_MENU_ID_DELETE, 0, R.string.delete);
		      
		    }
		    
		    @Override
		    public boolean onContextItemSelected(MenuItem item) {
		        AdapterView.AdapterContextMenuInfo info;
		        try {
		             info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		        } catch (ClassCastException e) {
		            Log.d(TAG, "onContextItemSelected bad menuInfo", e);
		            return false;
		        }
		        // Both the restore intent and the delete dialog below use this full path of the
		        // long-pressed folder.
		        String fileName=mOnlyAdapter.getCurrentPath(info.position);
		        Log.d(TAG, "onContextItemSelected fileName: "+fileName);
		         switch (item.getItemId()) {
		          case CONTEXT_MENU_ID_RESTORE: {
		        	  Log.d(TAG,"onContextItemSelected CONTEXT_MENU_ID_RESTORE");
		        	  // setClassName makes the intent explicit, so the action string only labels
		        	  // it; the folder path travels in the filename extra.
		        	  Intent intent = new Intent("android.intent.action.RESTORE");
		        	  intent.setClassName(getActivity(), 
		                      RecoverMinorListActivity.class.getName());
		        	  intent.putExtra("com.zalmevik.cloud.backup.filename", fileName);
		        	  startActivity(intent);
		        	 
		              return true;
		          }
		          case CONTEXT_MENU_ID_DELETE: {
		        		  
		        	 
		        	//  build dialog
		        	  AlertDialog alertdiag;
		      	    
		      		 
		        	  alertdiag =new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT) 
		      			
		      			.setIcon(android.R.drawable.ic_dialog_alert) 
		      			.setTitle(R.string.delete_confirm_alert_title) 
		      			.setMessage(R.string.delete_confirm_alert_msg) 
		      			.setNegativeButton(R.string.button_cancel,null) 
		      			.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener(){	
		      	
		      				@Override
		      				public void onClick(DialogInterface dlg, int which) {
		      				
		      					// Runs only after the user confirms; the adapter deletes the
		      					// folder through BackupFilesManager and rescans, while cancel does
		      					// nothing.
		      					mOnlyAdapter.deleteItem(fileName);
		      				} 
		      			}) 
		      			.create();
		         	
		      		alertdiag.show();			
		        	 
		              return true;
		          }

		         
		    }
		         // Item ids not handled here return false so other handlers can still see the
		         // event.
		         return false;
		
		    }

		    /**
		     * Back goes to the adapter, which consumes it only to leave batch delete mode; other
		     * keys go to the activity, and the result tells the caller whether the key was
		     * handled.
		     */
		    public boolean onKeyDown(int keyCode, KeyEvent event) {
		     	boolean retval =false ;
		        Utility.d(TAG, "onKeyDown : " +keyCode);

		        switch (keyCode) {
		        	case KeyEvent.KEYCODE_BACK: 
			      		retval=mOnlyAdapter.handleBackKeyAction(keyCode,event);
		        		break;
		        	default:
		        		retval=	getActivity().onKeyDown(keyCode, event);
		        		break;  		
		        }
		        return  retval;
		    }
		    
		    @Override
		    public void onListItemClick(ListView l, View v, int position, long id) {
		        super.onListItemClick(l, v, position, id);
		        Utility.d(TAG, "+++onListItemClick +++ v:"+v +" position: "+position+ " id: "+id);
		        
		        // In default mode a tap opens the folder for restore; in batch delete mode the
		        // adapter flips the row's checkmark while the ListView tracks the checked position
		        // itself.
		        if (mOnlyAdapter.getShowMode() == DEFAULT_MODE) {   
			        String fileName=mOnlyAdapter.getCurrentPath(position);
			        Log.d(TAG, "onListItemClick fileName: "+fileName);
			       
			  	  Intent intent = new Intent("android.intent.action.RESTORE");
			  	  intent.setClassName(getActivity(), 
		                    RecoverMinorListActivity.class.getName());
			  	  intent.putExtra("com.zalmevik.cloud.backup.filename", fileName);
			        startActivity(intent);
				
				} else {
					 Log.d(TAG, "onListItemClick multi-selected mode");
		            
					 mOnlyAdapter.onListItemClick(l, v, position, id);
				}
		    }
		    
			 @Override
			 public void onClick(View v) {
		    		Utility.d(TAG, "onClick view id is: " + v.getId());
		    		
		    		switch (v.getId()) {
		    		case R.id.backup_btn:
		    			// The button label doubles as state: multi_delete means batch mode is off,
		    			// so a press turns it on and relabels to menu_delete, while any other
		    			// label runs deleteItem and restores multi_delete.
		    			if (((Button) v).getText().equals(getString(R.string.multi_delete))) {
		    				mOnlyAdapter.setListDeleteMode(this);
		    				((Button) v).setText(R.string.menu_delete);
		    			} else {
		    				
		    	 			deleteItem();

		    				((Button) v).setText(R.string.multi_delete);
		    			}
		    			break;
		    		default:
		    			break;
		    		}
		    	}
			 /**
			  * Checked positions are kept in a field so the confirm dialog's callback can pass
			  * them to operateMultiDelete after deleteItem has returned.
			  */
			 SparseBooleanArray array;
			 void deleteItem(){
				
		
				 Log.d(TAG,"deleteItem choice mode is: " + getListView().getChoiceMode());			
				// The returned array can hold false entries for unchecked rows, so the loop scans
				// the values and stops at the first true one, leaving j at 0 or 1.
				array = getListView().getCheckedItemPositions();		
				if(array!=null){
					int j=0;
					for(int i=0;i<array.size();i++){
						boolean checked=array.valueAt(i);
						if (checked) {
							j++;
							break;
						}
					}
					// When nothing is checked the user gets a toast and the list leaves batch
					// mode, without showing a dialog.
					if(j==0){
					       Log.d(TAG,"  NO item(s) checked!");
					       Toast.makeText(getActivity(),
									R.string.stop_no_item_selected,2).show();
					       mOnlyAdapter.setModeNormal();
					       return;
												
					}

				}else{
					Log.d(TAG,"array is null");
					return;
				}
				
				
				
				AlertDialog alertdiag;
				alertdiag =new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT) 
					.setIcon(android.R.drawable.ic_dialog_alert) 
					.setTitle(R.string.delete_confirm_alert_title) 
					.setMessage(R.string.delete_confirm_alert_msg) 
					.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Cancel also leaves batch mode, which clears the checks and hides the
							// checkboxes.
							mOnlyAdapter.setModeNormal();
							
						
						}
					}) 
					.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {	
						@Override
						public void onClick(DialogInterface dlg, int which) {
							
						// operateMultiDelete deletes each checked folder, returns the list to
						// default mode and rescans.
						mOnlyAdapter.operateMultiDelete( array );
						} 
					}) 
					.create()
		    	    ;
		
					alertdiag.show();			
				 
			}
		    
			/**
		     * a handler to process the received cloud sync messages
		     */
		    private class CloudHandler extends Handler {

		        @Override
		        public void handleMessage(Message msg) {

		        	
		            // The handler was created in onCreate without a looper argument, so these
		            // messages run on that thread and may touch dialogs and views.
		            switch (msg.what) {
		              case EVENT_CLOUD_BROWSE_END:
		                    Log.d(TAG, "EVENT_CLOUD_BROWSE_END");
		                    
		              	if (mProgressDialog != null) {
			    				try {
			    					// Any exception from dismiss is swallowed so the list is still
			    					// shown.
			    					mProgressDialog.dismiss();
			    				} catch (Exception e) {}
			    				
			    			}
		              	// Recording success before refreshing makes later onResume calls skip the
		              	// sync.
		              	getCloudInfoOk =true;
		              	showList();	    				     
		                    break;
		              case EVENT_CLOUD_ABORT:
	                        Log.d(TAG, "EVENT_CLOUD_ERROR"); 
	                        if (mProgressDialog != null) {
				    				try {
				    					mProgressDialog.dismiss();
				    				} catch (Exception e) {}
	                        }

	                        // No toast once the fragment has left its activity.
	                        if (getActivity() != null) {
	                        	Toast.makeText(getActivity(),
	    		      				R.string.cloud_abort_msg,Toast.LENGTH_SHORT).show();
	                        }
	                        // On abort the list is still rebuilt from what the local backup root
	                        // holds, but getCloudInfoOk stays false, so the next onResume syncs
	                        // again.
	                        showList();
	                        break;
		              default:
		                       Utility.e(TAG, "unknow message: " + msg.what);
		                       
		              
		            }
		        }
		    }
		    /**
		     * progress dialog shown while syncing; the back key only shows a hint
		     */
		
		    
			private class SyncProgress extends ProgressDialog {
			
				/**
				 * Only the one-argument constructor stores this; the two-argument constructor
				 * leaves it null.
				 */
				Context context;
				public SyncProgress(Context context) {
					this(context,AlertDialog.THEME_HOLO_LIGHT);
					this.context =context;
					
				}
				public SyncProgress(Context context,int theme) {
					super(context,theme);					
				}
				
				
				
				@Override
				    public boolean onKeyDown(int keyCode, KeyEvent event) {
					
					boolean ret =false;
					Utility.e(TAG, "Showconnectprogress keyCode " + keyCode);
					switch (keyCode) {
					
						
					// Back is consumed (true) with a hint toast, so it cannot cancel the sync
					// dialog; every other key, home included, returns false and keeps its default
					// handling.
					case KeyEvent.KEYCODE_BACK:	{					
							if (mProgressDialog != null ) {
							
								Toast.makeText(getActivity(),
			      				R.string.sync_confirm_alert_msg,Toast.LENGTH_SHORT).show();
								
								Utility.d(TAG, "alert dialog showed.");
								
								ret=true;									
							} 
							break;
						}
						case KeyEvent.KEYCODE_HOME:				
							break;
						default :
							break;
						}	
						return ret;
				  
				}

			}

}
