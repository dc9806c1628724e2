/*
 * Base list adapter that shows the items of contentList followed by one extra row, a "next"
 * button, once the list is non-empty. getItemViewType separates item positions from that trailing
 * position. getView builds a row through getViewByType only when no recycled view is given, then
 * fills it through fillViewByType, which hands item rows to the subclass's getContentView and
 * fillContentView. setContentFullyLoaded controls whether the button row is built and shown, and
 * each mutating method calls notifyDataSetChanged so the list redraws.
 */
package com.sytatro.bestrecipes2.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;

import com.sytatro.bestrecipes.R;
import com.sytatro.bestrecipes2.utils.Utils;

import java.util.ArrayList;
import java.util.Collection;

public abstract class ListAdapter extends BaseAdapter
{
    protected Context ctx;
    protected ArrayList contentList;
    protected LayoutInflater inflater;
    /**
     * When true, getButtonView leaves the row empty and fillButtonView hides it.
     */
    protected Boolean isFullyLoaded = false;
    protected View.OnClickListener nextButtonClickListener;
    protected static final int TYPE_ITEM = 0;
    protected static final int TYPE_BUTTON = 1;
    /**
     * Two view types, item and button; getViewTypeCount reports this so the list recycles each
     * kind separately.
     */
    protected static final int TYPE_MAX_COUNT = TYPE_BUTTON + 1;

    //~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
    //~~~                Constructors
    //~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
    public ListAdapter(Context context)
    {
        super();

        // ctx must be set before the inflater lookup below, which reads it.
        setContext(context);

        contentList = new ArrayList();
        inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        clear();
    }

    //~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
    //~~~                The methods
    //~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
    public void setContentFullyLoaded(Boolean isFullyLoaded)
    {
        this.isFullyLoaded = isFullyLoaded;
    }
    public void setContext(Context context)
    {
        this.ctx = context;
    }
    public void clear()
    {
        contentList.clear();

        notifyDataSetChanged();
    }
    public ArrayList<?> getContentList()
    {
        return contentList;
    }
    @Override
    public int getItemViewType(int pos)
    {
        // Example: with 3 items, positions 0 to 2 are items and position 3, the extra row from
        // getCount, is the button. With 0 items every position counts as an item, though getCount
        // then reports 0.
        return pos >= contentList.size() && contentList.size() > 0 ? TYPE_BUTTON : TYPE_ITEM;
    }
    @Override
    public int getViewTypeCount()
    {
        return TYPE_MAX_COUNT;
    }
    public void setItems(ArrayList<?> items)
    {
        // The given list itself becomes the backing list, so later addItem and removeItem calls
        // change the caller's list too.
        contentList = items;

        notifyDataSetChanged();
    }
    public void removeItem(int index)
    {
        // Indexes at or past the end are ignored and no redraw is signalled.
        if (index < contentList.size()) {
            contentList.remove(index);

            notifyDataSetChanged();
        }
    }
    public void addItems(ArrayList<?> items)
    {
        // Any exception, such as a null list, is printed and swallowed, and no redraw is signalled
        // for it.
        try {
            for (int i = 0; i < items.size(); i++)
                contentList.add(items.get(i));

            notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    public abstract void prependItem(Object item);
    public abstract void prependItems(ArrayList<?> items);
    public void addItem(Object item)
    {
        contentList.add(item);

        notifyDataSetChanged();
    }
    @Override
    public int getCount()
    {
        int count = 0;

        try {
            // One extra row for the next button; e.g. 5 items give a count of 6, while an empty
            // list gives 0, so no button shows.
            count = contentList.size() > 0 ? contentList.size() + 1 : 0;
        } catch (Exception e) {
            System.out.print(e.getMessage());
        }

        return count;
    }
    @Override
    public Object getItem(int i)
    {
        Object item = null;

        try {
            // For the button position, which equals contentList.size(), get throws, and the button
            // row receives null.
            item = contentList.get(i);
        } catch (Exception ignore) {}

        return item;
    }
    public Boolean setItem(int i, Collection<Object> item)
    {
        try {
            // Inserts at index i, shifting later items, and returns false instead of throwing when
            // i is out of range.
            contentList.add(i, item);

            notifyDataSetChanged();

            return true;
        } catch (Exception ignore) {}

        return false;
    }
    @Override
    public long getItemId(int i)
    {
        return i;
    }
    protected View getViewByType(int type, View convertView)
    {
        switch (type) {
            case TYPE_ITEM :
                convertView = getContentView();
                break;

            case TYPE_BUTTON :
                convertView = getButtonView();
                break;
        }

        return convertView;
    }
    protected View fillViewByType(int type, int pos, View convertView, Object jObj)
    {
        switch (type) {
            case TYPE_ITEM :
                convertView = fillContentView(pos, convertView, jObj);
                break;

            case TYPE_BUTTON :
                convertView = fillButtonView(pos, convertView, jObj);
                break;
        }

        return convertView;
    }
    @Override
    public View getView(int pos, View convertView, ViewGroup parent)
    {
        int type = getItemViewType(pos);

        System.out.println("getView " + pos + " " + convertView);

        // Only new rows are built; a recycled convertView of the same type is refilled as it is.
        if (convertView == null)
            convertView = getViewByType(type, convertView);

        Object jObj = getItem(pos);

        fillViewByType(type, pos, convertView, jObj);

        return convertView;
    }
    protected abstract View getContentView();
    protected abstract View fillContentView(int pos, View convertView, Object jObj);
    public void setNextButtonCliCkListener(View.OnClickListener listener)
    {
        nextButtonClickListener = listener;
    }
    protected View getButtonView()
    {
        LinearLayout ln = new LinearLayout(ctx);

        // The button is inflated only while more content may load; once fully loaded, the row is
        // an empty LinearLayout.
        if (!isFullyLoaded) {
            inflater.inflate(R.layout.button_styled, ln);

            Button button = (Button) ln.findViewById(R.id.button1);
            button.setText(R.string.recipeList_ButtonNext);
            button.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // 10 dp top margin, converted to pixels by Utils.convertDpToPixel.
            params.topMargin = Utils.convertDpToPixel(10.0F, ctx);
            button.setLayoutParams(params);

            // The listener is attached only when the row is built, so it must be set through
            // setNextButtonCliCkListener before the button row is first created.
            if (nextButtonClickListener != null)
                button.setOnClickListener(nextButtonClickListener);
        }

        return ln;
    }
    protected View fillButtonView(int pos, View convertView, Object jObj)
    {
        // Visibility is reset on every fill because rows are recycled and isFullyLoaded may have
        // changed since the row was built.
        if (isFullyLoaded)
            convertView.setVisibility(View.GONE);
        else
            convertView.setVisibility(View.VISIBLE);

        return convertView;
    }
}
