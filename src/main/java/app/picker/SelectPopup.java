/*
 * Shows a full-width popup panel listing ListItems, and the type passed to the constructor decides
 * the row layout, which views a row holds, how they are filled, and whether a title and close
 * button are shown. One adapter is created with the popup and reads the shared items list live.
 * Adding or clearing items, or moving the check with selectItem, sets dirty, and showBelow
 * re-attaches the adapter when that flag is set. Tapping a row in most types closes the popup and
 * leaves that row as the only checked one, while type 6 toggles the row and keeps the popup open.
 * In both cases the listener then receives the item and its position.
 */
package app.picker;

import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.fk189.fkshow.R;

import java.util.ArrayList;

public class SelectPopup 
	extends PopupWindow
	implements android.view.View.OnClickListener {

	private Context context;
	private ListView listView;
	
	/**
	 * This is a raw list of ListItem, read live by the adapter and by the click handler.
	 */
	private ArrayList items = new ArrayList();
	
	/**
	 * Set when items change or when selectItem moves the check; showBelow then re-attaches the
	 * adapter.
	 */
	private boolean dirty;
	
	/**
	 * Values 0 to 7 pick the row layout, the holder fields and the binding, and any value other
	 * than 0 also shows the title and close button.
	 */
	private int type = 0;
	private String title = "";
	
	private OnItemPickListener listener;
	
	public SelectPopup(Context context, int type, String title) {
		
	    this.context = context;
	    setFocusable(true);
	    setTouchable(true);
	    setOutsideTouchable(true);
	    setBackgroundDrawable(new BitmapDrawable());
	   WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
	   Point screenSize = new Point();
			wm.getDefaultDisplay().getSize(screenSize);
			// The panel spans the full width and is only as tall as its content.
			setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
			setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
			this.type = type;
			this.title = title;
			setContentView(LayoutInflater.from(this.context)
			.inflate(R.layout.panel_select, null));
			
			setAnimationStyle(2131623938);
			// This runs after type and title are assigned and the content view is set, since it
			// reads all three.
			setupListView();
	}
	
	/**
	 * A single adapter is created with the popup. It reads items and type only when the list asks
	 * for rows, so it can be built before the constructor body runs.
	 */
	private BaseAdapter adapter = new BaseAdapter() {
		
		@Override
	    public int getCount()
	    {
	      return items.size();
	    }

	    @Override
	    public Object getItem(int position)
	    {
	      return items.get(position);
	    }

	    @Override
	    public long getItemId(int position)
	    {
	      return position;
	    }

	    @Override
	    public View getView(int position, View convertView, ViewGroup parent)
	    {
	      View view = null;
	      ViewHolder holder;
	      // Rows are recycled, and a reused view carries its ViewHolder in its tag. This works
	      // because inflateView depends only on type, so every row of one popup has the same
	      // layout.
	      if (convertView == null)
	      {
	    	view = inflateView();
	    	holder = createHolder(view);
	      }
	      else
	      {
	        holder = (ViewHolder)convertView.getTag();
	        view = convertView;
	      }
	      bindHolder(holder, position);
	      return view;
	    }
		
	    class ViewHolder {
	    	ImageView checkView;
		    TextView titleView;
		    TextView subtitleView;
		    TextView detailView;
		    ImageView iconView;
	    }
	    
	    // Finds only the views that the type's layout binds: types 3, 5 and 7 get no iconView.
	    // bindHolder touches iconView only for types 2 and 4, which have one.
	    private ViewHolder createHolder(View view) {
	    	ViewHolder holder = new ViewHolder();
	    	switch(type) {
	    	case 0:
	    	case 1:
	    	case 2:
	    	case 6:
	    	case 4:
		    	holder.checkView = ((ImageView) view.findViewById(R.id.checkIcon));
		    	holder.titleView = ((TextView) view.findViewById(R.id.titleText));
		    	holder.iconView = ((ImageView) view.findViewById(R.id.nameIcon));
		    	break;
	    	case 3:
	    	case 5:
	    	   	holder.checkView = ((ImageView) view.findViewById(R.id.checkIcon));
		    	holder.titleView = ((TextView) view.findViewById(R.id.titleText));
		    	break;
	    	case 7:
	    		holder.checkView = ((ImageView) view.findViewById(R.id.checkIcon));
		    	holder.titleView = ((TextView) view.findViewById(R.id.fileTitle));
		    	holder.subtitleView = ((TextView) view.findViewById(R.id.subtitle));
		    	holder.detailView = ((TextView) view.findViewById(R.id.detail));
		    	break;
	    	}
	    	view.setTag(holder);
	    	return holder;
	    }
	    
	    private View inflateView() {
	    	View view = null;
	    	switch(type) {
	    	case 0:
	    	case 1:
	    	case 2:
	    	case 6:
	   	      view = LayoutInflater.from(context)
	    	    .inflate(R.layout.listitem_select, null);
	   	      break;
	    	case 4:
	    		   	      view = LayoutInflater.from(context)
	    	    	  	    	    	    	    	    	    	    	    .inflate(R.layout.listitem_guide, null);
	    	    break;
	    	case 3:
	    	case 5:		
	    	      view = LayoutInflater.from(context)
	  	    	    .inflate(R.layout.listitem_select_color, null);
	    	      break;
	    	case 7:
	    	      view = LayoutInflater.from(context)
	  	    	    .inflate(R.layout.listitem_file, null);
	    	      break;
	    	}
	    	return view;
	    }
	    
	    private void bindHolder(ViewHolder holder, int position) {
	    	ListItem item = (ListItem) items.get(position);
	    	// Visibility is set on every bind, because a recycled view may still show an earlier
	    	// row's check state.
	    	if(item.checked) {
	    		holder.checkView.setVisibility(View.VISIBLE);
	    	}else {
	    		holder.checkView.setVisibility(View.GONE);
	    	}
	    	
	    	switch(type) {
	    	case 0:
	    	case 1:
	    	case 6:
    	        holder.titleView.setText(item.text);
    	        break;
	    	// Type 2 shows the icon beside the text, and a null icon clears the image.
	    	case 2:
    	        holder.titleView.setText(item.text);
      	        holder.iconView.setVisibility(View.VISIBLE);
      	        holder.iconView.setImageDrawable(item.icon);
      	        break;
	    	case 3:
     	        // The text must be a decimal int, which is parsed as an ARGB color for the swatch;
     	        // parseInt throws on anything else.
     	        holder.titleView.setBackgroundColor(Integer.parseInt(item.text.toString()));
     	        break;
	    	case 5:
   	        // Background and text are reset first because recycled rows keep them. A lone item is
   	        // drawn as a swatch. With several items, the last shows its text and the rest are
   	        // swatches; for example, two color numbers followed by "More" give two swatches and a
   	        // row reading More.
   	        holder.titleView.setBackgroundColor(0xffffffff);
	        holder.titleView.setText("");
	        if(items.size() == 1) {
	        	holder.titleView.setBackgroundColor(Integer.parseInt(item.text.toString()));
	        }else {
	        	if(position == items.size() - 1) {
	    	        holder.titleView.setText(item.text);
	    	      }else {
	    	        holder.titleView.setBackgroundColor(Integer.parseInt(item.text.toString()));
	    	      }
	        }
	        break;
	    	case 4:
	        	  holder.titleView.setVisibility(View.GONE);
	        	  holder.iconView.setVisibility(View.GONE);
	        	  // In type 4, the first row shows only its text and every other row shows only
	        	  // its icon.
	        	  if(position == 0) {
	        		  holder.titleView.setVisibility(View.VISIBLE);
	        		  holder.titleView.setText(item.text);
	        	  }else {
	        		  holder.iconView.setVisibility(View.VISIBLE);
		        	  holder.iconView.setImageDrawable(item.icon);
	        	  }
	        	  break;
	    	case 7:
	        	holder.titleView.setText(item.text);
	        	holder.subtitleView.setText(item.subtitle);
	        	holder.detailView.setText(item.detail);
	        	break;
	    	}
	    }
	};
	
    private void refreshAdapter()
    {
      // Setting the same adapter again makes the ListView query all of its rows afresh.
      this.dirty = false;
      this.listView.setAdapter(this.adapter);
    }
    
    /**
     * Follows the same single-choice rule as MenuPopup.selectItem: an index that is out of range
     * or already checked is ignored, and otherwise only that index stays checked.
     */
    public void selectItem(int index)
    {
      if ((index < 0) || (index >= this.items.size()))
        return;
      if (((ListItem)this.items.get(index)).checked)
        return;
      for (int i = 0; i < this.items.size(); ++i)
        if (i == index)
        {
          ((ListItem)this.items.get(i)).checked = true;
          this.dirty = true;
        }
        else
        {
          ((ListItem)this.items.get(i)).checked = false;
        }
    }
    
	/**
	 * Changes only the flag; dirty is not set and the adapter is not notified.
	 */
	public void setChecked(int position, boolean checked) {
		if(position < 0 || position >= items.size()) return;
		((ListItem)this.items.get(position)).checked = checked;
	}
	
    public void addItem(ListItem item) {
    	if (item == null)
    		return;
    	items.add(item);
    	this.dirty = true;
    }
    
    public void clearItems() {
    	if (this.items.isEmpty())
    		return;
    	this.items.clear();
    	this.dirty = true;
    }
	
    public boolean containsItem(String text) {
    	for(int i = 0; i < items.size(); ++i) {
    		if(((ListItem)items.get(i)).text.equals(text)) return true;
    	}
    	return false;
    }
    
    public ListItem getItem2(int position) {
    	if(position < 0 || position >= items.size()) return null;
    	return (ListItem)items.get(position);
    }
    
    /**
     * Returns the first index whose text equals the argument, or 0 when none does, so a miss looks
     * the same as a match at 0.
     */
    public int indexOfItem(String text) {
    	int result = 0;
    	for(int i = 0; i < items.size(); ++i) {
    		if(((ListItem)items.get(i)).text.equals(text)) {
    			result = i;
    			break;
    		}
    	}
    	return result;
    }
    
    /**
     * Unlike indexOfItem, this reports no match as -1.
     */
    public int indexOfGroup(int group) {
    	for(int i = 0; i < items.size(); ++i) {
    		if(((ListItem)items.get(i)).group == group) {
    			return i;
    		}
    	}
    	return -1;
    }
    
    private void setupListView() {
    	listView = (ListView)getContentView().findViewById(R.id.listView);
    	
    	// Type 0 leaves the title and close button as the layout defines them.
    	if(type != 0) {
	    	TextView titleText = getContentView().findViewById(R.id.title);
	    	titleText.setVisibility(View.VISIBLE);
	    	titleText.setText(title);
	    	ImageView closeView = getContentView().findViewById(R.id.backButton);
	    	closeView.setVisibility(View.VISIBLE);
	    	closeView.setOnClickListener(this);
    	}
    	
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
          @Override
          public void onItemClick(AdapterView<?> parent, View view, int position, long id)
          {
        	  // type 6 allows several checked items
        	  if(type != 6) {
        		  // Every type other than 6 closes at once and keeps exactly the tapped row
        		  // checked. The listener is called afterwards in both branches.
        		  dismiss();
        		  for (int i = 0; i < items.size(); ++i)
                      ((ListItem)items.get(i)).checked = (i == position);
        	  }else {
        		  ((ListItem)items.get(position)).checked = !((ListItem)items.get(position)).checked;
        		  // Type 6 stays open, so the rows are redrawn right away to show the toggled
        		  // check.
        		  adapter.notifyDataSetChanged();
        	  }
            if (listener != null)
            	listener.onItemPick((ListItem)items.get(position), position);
          }
        });
    }
    
	@Override
	public void onClick(View view) {
		switch(view.getId()) {
		case R.id.backButton:
			dismiss();
			break;
		}
	}

	public void setListener(OnItemPickListener listener) {
	    this.listener = listener;
	}
	
	/**
	 * Wraps the select listener as a pick listener. Both overloads store into the same field, so
	 * whichever is called last wins.
	 */
	public void setListener(final OnItemSelectListener listener) {
	    setListener(new OnItemPickListener() {
	    	@Override
	    	public void onItemPick(ListItem item, int position) {
	    		listener.onItemSelected(item, position);
	    	}
	    });
	}

	/**
	 * getItem and getItemAt both go through getItem2, so both return null for positions out of
	 * range.
	 */
	public ListItem getItem(int position) {
		return getItem2(position);
	}

	public ListItem getItemAt(int position) {
		return getItem2(position);
	}

	public void show(View anchor) {
		showBelow(anchor);
	}

	public void showBelow(View anchor) {
	  if (this.dirty) {
		  refreshAdapter();
	  }
	  showAsDropDown(anchor);
	}
	
	public static abstract interface OnItemPickListener {
		abstract void onItemPick(ListItem item, int position);
	}

	public static abstract interface OnItemSelectListener {
		abstract void onItemSelected(ListItem item, int position);
	}
}
