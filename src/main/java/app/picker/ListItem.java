/*
 * Holds the data for one row of the picker popups: main text, optional subtitle and detail, an
 * icon, a group number, and checked and highlighted flags. Each constructor fills a different
 * subset of these, and any field it skips keeps its Java default (null, 0 or false). The fields
 * are public, and the popups set checked directly when the selection changes.
 */
package app.picker;

import android.content.Context;
import android.graphics.drawable.Drawable;

public class ListItem {

	public Drawable icon;
	public CharSequence text;
	public CharSequence subtitle;
	public CharSequence detail;
	/**
	 * SelectPopup.indexOfGroup returns the first item whose group matches, so items built without
	 * a group all share 0.
	 */
	public int group;
	public boolean checked;
	public boolean highlighted;

	public ListItem(Context context, String text, int group, int iconRes, boolean checked)
	{
		this.text = text;
		this.group = group;
		// The icon is resolved from its resource id here, so the context is used only during
		// construction and is not stored.
		this.icon = context.getResources().getDrawable(iconRes);
		this.checked = checked;
	}

	public ListItem(Context context, int textRes, int iconRes)
	{
		this.text = context.getResources().getText(textRes);
		this.icon = context.getResources().getDrawable(iconRes);
	}

	public ListItem(Context context, int textRes, int iconRes, boolean highlighted)
	{
		this.text = context.getResources().getText(textRes);
		this.icon = context.getResources().getDrawable(iconRes);
		this.highlighted = highlighted;
	}

	public ListItem(Context context, CharSequence text, int iconRes)
	{
		this.text = text;
		this.icon = context.getResources().getDrawable(iconRes);
	}

	public ListItem(Context context, CharSequence text, boolean checked)
	{
		this.text = text;
		this.icon = null;
		this.checked = checked;
	}
	
	public ListItem(Context context, CharSequence text)
	{
		this.text = text;
		this.icon = null;
	}
	
	public ListItem(Context context, CharSequence text, int group, boolean checked)
	{
		this.text = text;
		this.group = group;
		this.icon = null;
		this.checked = checked;
	}

	public ListItem(CharSequence text, CharSequence subtitle, Drawable icon, boolean checked)
	{
		this.text = text;
		this.subtitle = subtitle;
		this.icon = icon;
		this.checked = checked;
	}

	public ListItem(Context context, Drawable icon, boolean checked)
	{
		// Text is set to an empty string, so SelectPopup.containsItem and indexOfItem, which call
		// text.equals, still work on icon-only items.
		this.text = "";
		this.icon = icon;
		this.checked = checked;
	}
	
	public ListItem(Context context, Drawable icon, int group, boolean checked)
	{
		this.text = "";
		this.group = group;
		this.icon = icon;
		this.checked = checked;
	}
	   
	/**
	 * This is the only constructor that sets detail, and it leaves icon null.
	 */
	public ListItem(CharSequence text, CharSequence subtitle, CharSequence detail, boolean checked)
	{
		this.text = text;
		this.subtitle = subtitle;
		this.detail = detail;
		this.checked = checked;
	}

	public ListItem(CharSequence text, CharSequence subtitle, boolean checked)
	{
		this.text = text;
		this.subtitle = subtitle;
		this.checked = checked;
	}
}
