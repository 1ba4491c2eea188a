package com.renbera.modules.ccb.smallgroups;

import android.content.Context;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.renbera.general.R;
import com.renbera.modules.ccb.model.smallgroups.SmallGroup;

import java.util.List;

/**
 * Adapter used in CCBQueryItemPopupFragment to set up list of options in a popup.
 * 
 *
 */
public class CCBPopupListAdapter extends BaseAdapter {
	
    /** The Context of the app */  
    private Context context;
    
    /** The list of SmallGroup entries */
    private List<SmallGroup> items = null;

	/** Inflates the program-defined layout */
	private LayoutInflater inflater;
	
	/** The dialog fragment that holds the list. */
	private DialogFragment dialogFragment = null;
	
	/**
	 * Not read anywhere in this class.
	 */
	private Boolean isEnabled = true;
    
    /** 
     * Default constructor.
     *
     * @param context
     *            The Context used to get the LayoutInflater.
     */
    public CCBPopupListAdapter(Context context) {
    	this.context = context;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Set the data for the list of query items.
     * 
     * @param details
     *            The list of SmallGroup items.    
    */
    public void setData(List<SmallGroup> details) {
        items = details;
    }
    
    /**
     * Required by ListAdapter
     * 
     * @return Integer size of list.
     */
    @Override
    public int getCount() {
    	// Before setData is called, or after it is given null, the list shows zero rows.
    	return items == null ? 0 : items.size();
    }
    
    /**
     * Required by ListAdapter.
     * 
     * @param position
     *            position of the item in the list.
     *            
     * @return The Object considered the SmallGroup or null.
     */
    @Override
    public Object getItem(int position) {
         // Returns null for a null element, but an out-of-range position still throws.
         return items != null && items.get(position) != null ? items.get(position) : null;
    }

    /**
     * Required by ListAdapter.
     * 
     * @param position
     *            position of the item in the list.
     *            
     * @return The raw id of the list item.
     */
    @Override
    public long getItemId(int position) {
         return position;
    }

    /**
     * Required by ListAdapter. This information is used to display the item
     * information in a ListView.
     * 
     * @param position
     *            position of the item in the list.
     * @param convertView
     *            a view to reuse; not used here.
     * @param parent
     *            which View group the cell belongs to. This can be used to get parent LayoutParams.
     * 
     * @return A populated view for a list item in the query picker to use in a
     *         layout.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new view is inflated for every row, and convertView is never reused.
        View v = inflater.inflate(R.layout.ccb_querypicker_item,parent,false);
        final SmallGroup item = items.get(position);
        TextView tv = (TextView) v.findViewById(R.id.query_item_name);
        tv.setText(item.name);
        v.findViewById(R.id.icon).setVisibility(View.GONE);
        // Each row handles its own click; setDialogFragment must be called before any row is
        // tapped.
        v.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		((CCBQueryItemPopupFragment) dialogFragment).updateQueryItem(item);
        	}
        });
        return v;
    }
    
    
    public void setDialogFragment(DialogFragment dialogFragment) {
    	this.dialogFragment = dialogFragment;
    }

}
