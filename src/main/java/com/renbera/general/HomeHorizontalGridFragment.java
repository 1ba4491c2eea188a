/*
 * Shows a set of modules as a grid of square tiles and opens the module a user taps. newInstance
 * stores the modules and grid sizes in fields. onCreateView builds a HomeHorizontalGridTileAdapter
 * from them and attaches it to the GridView. For each tile, the adapter's getView stores the
 * module's launch intent, id and title as view tags. The click listener reads those tags back to
 * log the open through ActivityMonitor, check the user's profile for chat and check-in modules,
 * and then start the module's activity.
 */
package com.renbera.general;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.renbera.configuration.ConfigurationManager;
import com.renbera.general.api.model.EndUser;
import com.renbera.helpers.ActivityMonitor;
import com.renbera.modules.appsearch.AppObject;
import com.renbera.modules.profile.ProfileActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class HomeHorizontalGridFragment extends Fragment {
	
	protected ConfigurationManager configurationManager;
	protected Context context;
	protected int columns;
	protected int rows;
	protected int itemsCount;
	protected float itemHeight;
	protected float itemWidth;
	/**
	 * Filled only by newInstance; onCreateView hands this list to the adapter, which keeps just
	 * the modules that have an intent.
	 */
	public ArrayList<MyModule> fragmentModules = new ArrayList<MyModule>();
	/**
	 * Kept in step with fragmentModules: entry i holds the id of module i, and modName holds its
	 * name.
	 */
	ArrayList<String> modID = new ArrayList<String>();
	ArrayList<String> modName = new ArrayList<String>();
	
	/**
	 * Values are passed through fields rather than a Bundle, so they are set only on instances
	 * built here. itemsCount is the total number of grid cells, placeholder cells included.
	 */
	public static HomeHorizontalGridFragment newInstance(Context context, ArrayList<MyModule> modules, int rows, int columns, int itemsCount, float itemHeight, float itemWidth) {
		HomeHorizontalGridFragment f = new HomeHorizontalGridFragment();
		f.context = context;
		f.configurationManager = ConfigurationManager.getInstance(context);
		f.fragmentModules.addAll(modules);
		f.itemsCount = itemsCount;
		f.itemHeight = itemHeight;
		f.itemWidth = itemWidth;
		
		f.rows = rows;
		f.columns = columns;
		for(MyModule m : modules) {			
			f.modID.add(m.getModuleId());
			f.modName.add(m.getModuleName());
			
		}
		return f;
		
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.home_grid_fragment, container, false); 
        
		// The adapter can hold fewer modules than fragmentModules, because it drops any module for
		// which AppSupport.pairModuleIntent returns null.
		HomeHorizontalGridTileAdapter adapter = new HomeHorizontalGridTileAdapter(fragmentModules, getActivity());
    			
			
		adapter.notifyDataSetChanged();

		GridView gridView = (GridView) view.findViewById(R.id.home_layout_tile_gridview_frag);
		gridView.setAdapter(adapter);
				gridView.setNumColumns(columns);
				gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						
						// The adapter's getItem returns null for any cell at or past the end of
						// its module list.
						MyModule moduleToShow = (MyModule) parent.getAdapter().getItem(position);
						// Placeholder cells hold no module and open nothing
						if (moduleToShow == null) {
							return;
						}
						
						// The open is logged before any profile check, using the module id that
						// getView stored as a view tag.
						AppObject app = ( (ApplicationHandler) context.getApplicationContext() ).getCurrentApp();
						
						String mode = context.getResources().getBoolean(R.bool.inDev) ? "development" : "production";
						
						ActivityMonitor mon = new ActivityMonitor(context.getApplicationContext(),
								 									app.getAppId(),
								 									app.getApiKey(),
								 									mode,
								 									(String)view.getTag(R.string.mod_id_number),
								 									null,
								 									"LogModule",
								 									null
																	);
						
						mon.execute();
						
						// getView sets this tag only on tiles whose module has an intent; when it
						// is null, nothing is launched.
						Intent intent = (Intent) view.getTag(R.string.intent_store);
						
						ApplicationHandler appHandler = (ApplicationHandler) getActivity().getApplication();
						if(intent != null) {
							
							
							// The type check ignores case, so "Chat" also matches; the dialog then
							// reads "A profile is required for real-time chat."
							if(moduleToShow.getModuleType().equalsIgnoreCase("chat") || moduleToShow.getModuleType().equalsIgnoreCase("checkin")){
								
								EndUser profile = appHandler.getProfile();
								String profileMessage = "A profile is required for ";
								
								profileMessage += moduleToShow.getModuleType().equalsIgnoreCase("chat") ? "real-time chat." : "check-in.";
								
								// A profile counts as missing when it is null or its end-user id
								// is null or empty; the dialog's OK button then opens
								// ProfileActivity instead of the module.
								if(profile == null || profile.getEndUserId() == null || profile.getEndUserId().equalsIgnoreCase("")) 
								{
									AlertDialog.Builder builder = new AlertDialog.Builder(context);
									builder.setMessage(profileMessage);
								    builder.setCancelable(true);
								    builder.setPositiveButton("OK",
								            new DialogInterface.OnClickListener() {
								                @Override
								                public void onClick(DialogInterface dialog, int id) {
								                    dialog.cancel();
								                    
													Intent intent = new Intent(context, ProfileActivity.class);
													startActivity(intent);
													
								                }
								            });
								   
								    AlertDialog alert = builder.create();
								    alert.show();
									
								}
								else
								{
									
									// Only chat also needs a verified phone number; check-in
									// starts as soon as a profile exists.
									if(moduleToShow.getModuleType().equalsIgnoreCase("chat") && !profile.isPhoneVerified()){
										AlertDialog.Builder builder = new AlertDialog.Builder(context);
										builder.setMessage(getString(R.string.chat_phone_not_verified));
									    builder.setCancelable(true);
									    builder.setPositiveButton("OK",
									            new DialogInterface.OnClickListener() {
									                @Override
									                public void onClick(DialogInterface dialog, int id) {
									                    dialog.cancel();
									                    
									                    Intent intent = new Intent(context, ProfileActivity.class);
														startActivity(intent);
														
									                }
									            });
									   
									    AlertDialog alert = builder.create();
									    alert.show(); 
									}
									else
									{
										startActivityForResult(intent, 0);
									}
									
								}
									
									
		
							}
							else
							{
							
								startActivityForResult(intent, 0);
							}
							// This check runs on every branch that has an intent, including those
							// that only showed a dialog, so an intent carrying parentID always
							// closes the host activity.
							if(intent.hasExtra("parentID")) {
								getActivity().finish();
								
							}
						}
						
					}
				});

				// getView sizes each tile from this grid's column width. The grid lays out its
				// tiles only after onCreateView returns, so setting the grid here is early enough.
				adapter.setGridView(gridView);
				
				return view;
    }

    /**
     * Serves itemsCount cells: first the modules that have an intent, then empty placeholder tiles
     * to fill the remaining cells.
     */
    public class HomeHorizontalGridTileAdapter extends BaseAdapter implements ListAdapter {

		private ArrayList<MyModule> gridItemData = new ArrayList<MyModule>();
			
		private Activity parentActivity;
		/**
		 * Read once from the home settings; when true, every tile's title is hidden.
		 */
		private Boolean hideTitles;
		   
		private GridView gridView;
		
		private boolean[] rowHeight;
		
		// constructor
		public HomeHorizontalGridTileAdapter(ArrayList<MyModule> modules, Activity parentActivity) {
			
			this.parentActivity = parentActivity;
			
			ConfigurationManager manager = ConfigurationManager.getInstance(context);
			
			hideTitles = manager.getHomeInfo().getPrefHideTiles(); 
		
			if(modules != null && modules.size() > 0) {
				
				int col = 0;
				int row = -1;
				
				// With 5 modules, 5 / 2 gives 2 in integer division, so numRows is 3.
				int numRows = (int) Math.ceil(modules.size() / 2) + 1;
				
				
				rowHeight = new boolean[numRows];
	
				
				for (MyModule m : modules) {
					
					// col starts a new row on every even count, so 5 modules fall into rows 0, 0,
					// 1, 1, 2, and each of those rows gets a true flag.
					if(col % 2 == 0) {
						col = 0;
						row++;
					}
					
					// This intent only decides whether the module is kept; getView builds a new
					// one each time a tile is drawn.
					Intent intent = AppSupport.pairModuleIntent(m, getActivity());
					
					// create object to add to list if there is an identified intent
					if(intent != null) {
						addItem(m);
					}
					
					rowHeight[row] = true;
					
					col++;
				}
			}
		}
		   
		public void setGridView(GridView gridView) {
			this.gridView = gridView;
		}

		@Override
		public boolean areAllItemsEnabled()
		{
			return true;
		}

		@Override
		public boolean isEnabled(int position)
		{
			return true;
		}

		public void addItem(MyModule module) {
			gridItemData.add(module);
			notifyDataSetChanged();
		}
		      
		// BaseAdapter methods
		@Override
		public int getCount() {
			// The count is itemsCount, not the number of modules. Cells past the module list
			// become placeholders, and modules past itemsCount are not shown.
			return itemsCount;
		}
		     
		@Override
		public MyModule getItem(int i)
		{
			// Placeholders (i from gridItemData.size() on) have no module.
			return i < gridItemData.size() ? gridItemData.get(i) : null;
		}
		      
		@Override
		public long getItemId(int i)
		{
			return i;
		}
		 
		@Override
		public int getItemViewType(int position)
		{
			return 1;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			MyModule m;
			boolean placeHolder;
			
			// positions past the module list are rendered as empty placeholder tiles
			if(position >= gridItemData.size()) {
				placeHolder = true;
				m = null;
			}
			else {
				placeHolder = false;
				m = getItem(position);
			}
			
			if(HomeHorizontalGridFragment.this.context == null) {
				HomeHorizontalGridFragment.this.context = parent.getContext();
			}
			
			// Position 0 never reuses a recycled view; it is always inflated fresh.
			if(position == 0) {
				convertView = null;
			}
			
			HomeHorizontalGridTileViewHolder holder = null;
			
			if(convertView == null) {				
				convertView = LayoutInflater.from(HomeHorizontalGridFragment.this.context).inflate(R.layout.home_layout_tile_item, parent, false);
				
				if(convertView == null) {
					return null;
				}
				
				// The id is set only at inflation, so a recycled view keeps the position it was
				// first made for.
				convertView.setId(position); 
				
				holder = new HomeHorizontalGridTileViewHolder();
				
				ImageView icon = (ImageView) convertView.findViewById(R.id.home_screen_tile_icon); 
				
				TextView title = (TextView) convertView.findViewById(R.id.home_screen_tile_text);
				
				if(icon != null) {
					holder.tile = icon;
				}
				if(title != null) {
					holder.title = title;
				}
				
				convertView.setTag(holder);
			}
			else {
				holder = (HomeHorizontalGridTileViewHolder) convertView.getTag();
			}	
			
			// Width and height both equal the column width, which makes every tile square.
			convertView.setLayoutParams(new AbsListView.LayoutParams(gridView.getColumnWidth(), gridView.getColumnWidth()));
				
			if(m != null) {										
				
				holder.tile.setVisibility(m.getModuleTile() == null ? View.INVISIBLE : View.VISIBLE);
				
				if (m.getModuleTile() != null) {
					
					ImageLoader imageLoader = CommonUtilities.getImageLoader(context);
					
					// The image loads asynchronously and is cached in memory and on disk; nothing
					// is shown while it loads.
					imageLoader.displayImage(m.getModuleTile(), holder.tile, new DisplayImageOptions.Builder().cacheInMemory(true).
							   																				   cacheOnDisc(true)
							   																				   .showImageOnLoading(null)
																											   .build()
																							 );
				}
			}
			else {
				holder.tile.setVisibility(placeHolder ? View.INVISIBLE : View.VISIBLE);
			}
		
			// Titles are hidden on placeholders or when hideTitles is set; otherwise the block
			// below shows the module title, or hides it if there is none.
			holder.title.setVisibility(hideTitles || placeHolder ? View.INVISIBLE : View.VISIBLE);
			
			if(!hideTitles && !placeHolder && m != null) {
				if(m.getModuleTitle() != null) {
					holder.title.setVisibility(View.VISIBLE);
					holder.title.setText(m.getModuleTitle());
				}
				else {
					holder.title.setVisibility(View.INVISIBLE);				
				}
			}
			
			
			Intent intent;
			if(placeHolder) {
				intent = null;
			}
			else {
				// A new intent is built on every bind and given the module id and title as extras.
				intent = AppSupport.pairModuleIntent(m, parentActivity);
			}
			
			if(intent != null) {
				
				intent.putExtra(BaseModule.MODULE_ID_KEY, m.getModuleId());
				intent.putExtra(BaseModule.MODULE_NAME_KEY, m.getModuleTitle());
				
				// These three tags are what the click listener reads to log and launch the module.
				convertView.setTag(R.string.intent_store, intent);
				convertView.setTag(R.string.mod_id_number, m.getModuleId());
				convertView.setTag(R.string.name_store, m.getModuleTitle());
			}
			else {
				convertView.setOnClickListener(null);
			}
		     
			return convertView;
		}
		      	
	}
	
	public static class HomeHorizontalGridTileViewHolder
	{
		ImageView tile;
		TextView title;
	}
	

}
