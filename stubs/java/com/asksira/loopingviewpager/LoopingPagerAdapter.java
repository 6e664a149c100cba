// Stand-in for LoopingViewPager's LoopingPagerAdapter (com.asksira.android:loopingviewpager): a
// PagerAdapter over itemList; when isInfinite and there are 2+ items it adds a fake page at each end
// (a copy of the last item before the first, and of the first after the last) so LoopingViewPager
// can wrap around. Subclasses inflate and bind the page views.
package com.asksira.loopingviewpager;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;

public abstract class LoopingPagerAdapter<T> extends PagerAdapter {
    protected Context context;
    protected ArrayList<T> itemList;
    protected boolean isInfinite;

    public LoopingPagerAdapter(Context context, ArrayList<T> itemList, boolean isInfinite) {
        this.context = context;
        this.itemList = itemList;
        this.isInfinite = isInfinite;
    }

    /** Creates the view of a page showing itemList[listPosition]. */
    protected abstract View inflateView(int viewType, ViewGroup container, int listPosition);

    /** Fills convertView with itemList[listPosition]. */
    protected abstract void bindView(View convertView, int listPosition, int viewType);

    protected int getItemViewType(int listPosition) { return 0; }

    public void setItemList(ArrayList<T> itemList) {
        this.itemList = itemList;
        notifyDataSetChanged();
    }

    /** Number of real items (the pager's getCount() adds the fake pages). */
    public int getListCount() { return itemList == null ? 0 : itemList.size(); }

    boolean hasFakePages() { return isInfinite && getListCount() > 1; }

    /** The item index that pager page position shows. */
    public int getListPosition(int position) {
        if (!hasFakePages()) return position;
        if (position == 0) return getListCount() - 1;
        if (position == getListCount() + 1) return 0;
        return position - 1;
    }

    @Override
    public int getCount() { return hasFakePages() ? getListCount() + 2 : getListCount(); }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        int listPosition = getListPosition(position);
        int viewType = getItemViewType(listPosition);
        View view = inflateView(viewType, container, listPosition);
        bindView(view, listPosition, viewType);
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) { container.removeView((View) object); }

    @Override
    public boolean isViewFromObject(View view, Object object) { return view == object; }

    @Override
    public int getItemPosition(Object object) { return POSITION_NONE; }
}
