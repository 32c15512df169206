/*
 * Shows a dropdown popup listing ListItems, and the style passed to the constructor picks the
 * content layout, the animation, each row's layout and how each row is drawn. addItem, clearItems,
 * removeSelected and selectItem change the shared items list and set adapterDirty. Each show
 * method rebuilds the adapter only if that flag is set, and then positions the popup. Tapping a
 * row closes the popup and then reports the tapped item and its position to the listener. The
 * screen size is read once in the constructor and is used by showAtCenter and showAtRatio to place
 * the popup horizontally.
 */
package app.picker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.fk189.fkshow.R;

import util.BitmapFrame;

import java.util.ArrayList;

public class MenuPopup extends PopupWindow
{
	/**
	 * In the constructor, styles 1 and 4 use popup_dropdown_1 and styles 0, 2 and 3 use
	 * popup_dropdown. In the rows, styles 2 and 3 draw color swatches, while 0, 1 and 4 draw text
	 * with an optional icon.
	 */
	private int style;
	private Context context;
	private ListView listView;
	private int screenWidth;
	private int screenHeight;
	/**
	 * This is the width exactly as passed in, which is WRAP_CONTENT (-2) from the one-argument
	 * constructor; showAtRatio subtracts it directly.
	 */
	private int popupWidth = 0;
	protected final int margin = 10;
	private Rect anchorRect = new Rect();
	private final int[] location = new int[2];
	/**
	 * 0 is Gravity.NO_GRAVITY, so the x and y given to showAtLocation act as offsets from the
	 * top-left.
	 */
	private int gravity = 0;
	private ArrayList items = new ArrayList();
	private OnMenuItemClickListener listener;
	
	/**
	 * Any change to the items sets this flag, and the show methods rebuild the adapter only when
	 * it is true.
	 */
	private boolean adapterDirty;
	
	public MenuPopup(Context context) {
		this(context, 0, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	public MenuPopup(Context context, int style, int width, int height)
	{
		this.context = context;
		this.style = style;
		setFocusable(true);
		setTouchable(true);
		setOutsideTouchable(true);
		WindowManager windowManager = (WindowManager)context.getSystemService("window");
		Point point = new Point();
		windowManager.getDefaultDisplay().getSize(point);
		screenWidth = point.x;
		screenHeight = point.y;
		
		popupWidth = width;
		
		setWidth(width);
		setHeight(height);
		setBackgroundDrawable(new BitmapDrawable(this.context.getResources(),
				(Bitmap)null));
		switch(style) {
		case 1:
		case 4:
			setContentView(LayoutInflater.from(this.context)
			.inflate(R.layout.popup_dropdown_1, null));
			// Animation styles are given as raw resource ids: styles 1 and 4 share one, and styles
			// 0, 2 and 3 share the other.
			setAnimationStyle(2131623939);
			break;
		case 0:
			setContentView(LayoutInflater.from(this.context)
			.inflate(R.layout.popup_dropdown, null));
			setAnimationStyle(2131623941);
			break;
		case 2:
		case 3:
			setContentView(LayoutInflater.from(this.context)
			.inflate(R.layout.popup_dropdown, null));
			setAnimationStyle(2131623941);
			break;
		}
		
		// This call must come after setContentView, because it looks up popup_list inside the
		// content view.
		setupItemClick();
	}
	
    private void setupItemClick()
    {
      this.listView = ((ListView)getContentView().findViewById(R.id.popup_list));
      this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
      {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
          // The popup is dismissed before the listener runs, and the listener receives the tapped
          // ListItem together with its position.
          MenuPopup.this.dismiss();
          if (MenuPopup.this.listener != null)
            MenuPopup.this.listener.onMenuItemClick((ListItem)MenuPopup.this.items.get(position), position);
        }
      });
    }
	
    /**
     * Selection is single-choice: an index that is out of range or already checked changes
     * nothing. Otherwise the target is checked and every other item is cleared; for example, with
     * B checked in A,B,C, selectItem(2) leaves only C checked and marks the adapter dirty.
     */
    public void selectItem(int index)
    {
      if ((index < 0) || (index >= this.items.size()))
        return;
      if (((ListItem)this.items.get(index)).checked)
        return;
      
      for (int i = 0; i < this.items.size(); ++i) {
	      if (i == index)
	      {
	        ((ListItem)this.items.get(i)).checked = true;
	        this.adapterDirty = true;
	      }
	      else
	      {
	        ((ListItem)this.items.get(i)).checked = false;
	      }
      }
    }
	
	/**
	 * Builds a new adapter over the live items list on each call. Its getView inflates a fresh row
	 * every time and ignores convertView, because in style 2 the row layout depends on the
	 * position.
	 */
	private void setupAdapter()
	{
	  this.adapterDirty = false;
	  this.listView.setAdapter(new BaseAdapter()
	  {
	    private View createView(int position)
	    {
	      View view;
	      switch (style)
	      {
	      // With more than one item, the last row gets a special layout: listitem_color_3 when it
	      // is at index 3 (four items), otherwise listitem_color_2. For example, three items give
	      // index 2 listitem_color_2, and a single item uses plain listitem_color.
	      case 2:
	    	  // the last of several items gets its own layout
	    	  if(items.size() > 1 && position == items.size() - 1) {
	    		  if(position == 3) {
	    			  view = LayoutInflater.from(context)
	    				        .inflate(R.layout.listitem_color_3, null);
	    		  }else {
	    			  view = LayoutInflater.from(context)
	      				        .inflate(R.layout.listitem_color_2, null);
	    		  }
		    	  
	    	  }else {
	    		  view = LayoutInflater.from(context)
	    				        .inflate(R.layout.listitem_color, null);
	    	  }
          break;
	      case 3:
	        view = LayoutInflater.from(context)
	          .inflate(R.layout.listitem_color, null);
	        break;
	      default:
	        view = LayoutInflater.from(context)
	          .inflate(R.layout.listitem, null);
	        break;
	      }
	      return view;
	    }

	    private void bindView(View view, int position)
	    {
	      TextView textView = (TextView)BitmapFrame.findView(view, R.id.popup_item_text);
	      switch (style)
	      {
	      case 2:
	        // Every row except the last of several is a swatch: the item text must be a decimal
	        // int, which is parsed as an ARGB color, and parseInt throws on anything else. A
	        // single item is both first and last, so it is colored too, while the special last row
	        // keeps its layout's own text.
	        if ((position == 0) || (position != items.size() - 1))
	        {
	          textView.setText("");
	          textView.setBackgroundColor(Integer.parseInt(((ListItem)items.get(position)).text.toString()));
	        }
	        break;
	      case 3:
	        textView.setText("");
	        textView.setBackgroundColor(Integer.parseInt(((ListItem)items.get(position)).text.toString()));
	        break;
	      case 0:
	      case 1:
			// Text colors here are packed ARGB ints, and a text size of 16 is in scaled pixels.
			textView.setTextColor(-1);
			textView.setTextSize(16);
			textView.setGravity(Gravity.CENTER_VERTICAL);
			textView.setSingleLine(true);
	        ListItem item = (ListItem)items.get(position);
	        textView.setText(item.text);
	        if (item.icon != null)
	        {
	          textView.setCompoundDrawablePadding(10);
	          textView.setCompoundDrawablesWithIntrinsicBounds(
	          item.icon, null, null, null);
	        }
	        break;
	      case 4:
			textView.setTextSize(16);
			textView.setGravity(Gravity.CENTER_VERTICAL);
			textView.setSingleLine(true);
	        ListItem entry = (ListItem)items.get(position);
	        textView.setText(entry.text);
	        // Style 4 uses one text color for highlighted items and another for all the rest.
	        if (!entry.highlighted)
	          textView.setTextColor(-7829368);
	        else
	          textView.setTextColor(-1);
	        if (entry.icon != null)
	        {
	          textView.setCompoundDrawablePadding(10);
	          textView.setCompoundDrawablesWithIntrinsicBounds(
	          entry.icon, null, null, null);
	        }
	        break;
	    }
	   }

	   public int getCount()
	   {
	     return MenuPopup.this.items.size();
	   }

	   public Object getItem(int position)
	   {
	     return MenuPopup.this.items.get(position);
	   }

	   public long getItemId(int position)
	   {
	     return position;
	   }

	   public View getView(int position, View convertView, ViewGroup parent)
	   {
	      View view = createView(position);
	      bindView(view, position);
	      return view;
	    }
	  });
	}
	
	public void addItem(ListItem item)
	{
	  if (item == null)
	    return;
	  this.items.add(item);
	  this.adapterDirty = true;
	}

	public void clearItems()
	{
	  if (this.items.isEmpty())
	    return;
	  this.items.clear();
	  this.adapterDirty = true;
	}

	/**
	 * Removes the first checked item. If no item is checked, index stays 0, so nothing is removed;
	 * for example, A,B(checked),C becomes A,C.
	 */
	public void removeSelected()
	{
	      int index = 0;
	      int i = 0;
	      while (i < this.items.size())
	      {
	        if (((ListItem)this.items.get(i)).checked)
	        {
	          index = i;
	          break;
	        }
	        ++i;
	      }
	      // the first item is never removed
	      if (index != 0)
	      {
	        this.items.remove(index);
	        this.adapterDirty = true;
	       }
	}

	public void setListener(OnMenuItemClickListener listener) {
	    this.listener = listener;
	}

	public void showAtCenter(View anchor) {
	  anchor.getLocationOnScreen(location);
	  this.anchorRect.set(location[0], location[1], 
			  location[0] + anchor.getWidth(), location[1] + anchor.getHeight());
	  
	  if (this.adapterDirty) {
	     setupAdapter();
	  }
	  // x is screenWidth minus margin minus half the width, and y is the anchor's bottom edge on
	  // screen. With a screen of 1080 and a width of 400, x = 1080 - 10 - 200 = 870.
	  showAtLocation( anchor,  gravity,  screenWidth - margin - getWidth() / 2, this.anchorRect.bottom);
	 }
	
	public void showAtRatio(View anchor) {
	  anchor.getLocationOnScreen(location);
	  this.anchorRect.set(location[0], location[1], 
			  location[0] + anchor.getWidth(), location[1] + anchor.getHeight());
	  
	  if (this.adapterDirty) {
	     setupAdapter();
	  }
	  // x is 80% of the screen width minus margin and popupWidth; for example, a screen of 1080
	  // and a width of 300 give 864 - 10 - 300 = 554.
	  showAtLocation( anchor,  gravity,  (int)(0.8 * screenWidth) - margin - popupWidth, this.anchorRect.bottom);
	 }

	public void showBelow(View anchor) {
	  anchor.getLocationOnScreen(location);
	  this.anchorRect.set(location[0], location[1], 
			  location[0] + anchor.getWidth(), location[1] + anchor.getHeight());
	  
	  if (this.adapterDirty) {
	    setupAdapter();
	  }
	  // Placement here comes from the anchor view itself; anchorRect is filled in but not used for
	  // positioning.
	  showAsDropDown(anchor);
	}
	
	/**
	 * Unchecks every item without setting adapterDirty.
	 */
	public void clearSelection()
    {
      for (int i = 0; i < this.items.size(); ++i)
        ((ListItem)this.items.get(i)).checked = false;
    }

	public static abstract interface OnMenuItemClickListener {
		abstract void onMenuItemClick(ListItem item, int position);
	}
}
