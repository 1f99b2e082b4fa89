/*
 * Backs a two-level expandable list of categories held in a SparseArray, where each group is a
 * Category and its children come from that category's getChildren list. Group and child rows are
 * inflated once and then reused through holder objects stored as view tags. Each bind rewrites the
 * text, the expand arrow and the click listener for the category now shown. A tap on a row's title
 * hands that Category to the CategoryInterfaceClick given to the constructor; if that callback is
 * null, taps do nothing.
 */
package com.calteto.online.adapter;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dormelin.app.R;
import com.dormelin.app.model.Category;
import com.dormelin.app.utils.AppFunction;

import java.lang.reflect.Field;

public class CategoryExpandableListAdapter extends BaseExpandableListAdapter {

    private Context mContext;
    /**
     * Groups are looked up with SparseArray.get by key, while the group count is the array's size,
     * so the keys need to run from 0 to size minus 1 for every group position to find a Category.
     */
    private SparseArray<Category> categoryArrayList;
    private CategoryInterfaceClick categoryInterfaceClick;

    public CategoryExpandableListAdapter(Context context, final SparseArray<Category> categoryArrayList, CategoryInterfaceClick categoryInterfaceClick) {
        this.mContext = context;
        this.categoryArrayList = categoryArrayList;
        this.categoryInterfaceClick = categoryInterfaceClick;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return categoryArrayList.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return categoryArrayList.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // The child count is read from the group's own children list on every call, so changes to
        // that list show once the list asks the adapter again after notifyDataSetChanged.
        return categoryArrayList.get(groupPosition).getChildren().size();
    }

    @Override
    public Object getChild(final int groupPosition, final int childPosition) {
        // Children are Category objects too, so getChildView casts the result and shows the same
        // name and count format as the groups.
        return categoryArrayList.get(groupPosition).getChildren().get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        CategoryParentHolder categoryParentHolder;
        // A null convertView means no row is free for reuse, so a new one is inflated and its
        // holder is attached as the tag. A reused row hands back that holder, which saves
        // repeating the findViewById calls.
        if (convertView == null) {
            LayoutInflater inf = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inf.inflate(R.layout.item_list_category_group, null);
            categoryParentHolder = new CategoryParentHolder(convertView);
            convertView.setTag(categoryParentHolder);
        } else {
            categoryParentHolder = (CategoryParentHolder) convertView.getTag();
        }
		
		// Names arrive lowercased with "&amp;" replaced by "&", then capsFirst is applied, so
		// "ROCK &amp; POP" with count 12 shows as "Rock & pop (12)" if capsFirst capitalizes only
		// the first letter.
		final Category category = (Category) getGroup(groupPosition);
        String nameCate = category.getName().toLowerCase().replace("&amp;","&");
        categoryParentHolder.title_header.setText(AppFunction.capsFirst(nameCate)
                + " (" + category.getCount() + ")");

        // The arrow is shown only when the category's haschildren flag is set, and its image is
        // then chosen by isExpanded: up when open, down when closed.
        if (category.isHaschildren()) {
            categoryParentHolder.iconExpandView.setVisibility(View.VISIBLE);
        } else {
            categoryParentHolder.iconExpandView.setVisibility(View.GONE);
        }

        if (isExpanded) {
            categoryParentHolder.iconExpandView.setImageResource(R.drawable.ic_arrow_up_black);
        } else {
            categoryParentHolder.iconExpandView.setImageResource(R.drawable.ic_arrow_down_black);
        }

        // A new listener is set on every bind because a reused row may have shown another
        // category; the listener captures the category bound now. Only the title view carries it,
        // so a tap on the title is what picks the category.
        categoryParentHolder.title_header.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (categoryInterfaceClick != null) {
                    categoryInterfaceClick.chooseCategory(category);
                }
            }
        });

        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup viewGroup) {
        CategoryChildHolder categoryChildHolder;
        if (convertView == null) {
            LayoutInflater inf = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inf.inflate(R.layout.item_list_category_child, null);
            categoryChildHolder = new CategoryChildHolder(convertView);
            convertView.setTag(categoryChildHolder);
        } else {
            categoryChildHolder = (CategoryChildHolder) convertView.getTag();
        }

        final Category category = (Category) getChild(groupPosition, childPosition);
        String nameCate = category.getName().toLowerCase().replace("&amp;","&");
        categoryChildHolder.title_Child.setText(AppFunction.capsFirst(nameCate)
                + " (" + category.getCount() + ")");

        // As with groups, the listener is replaced on each bind so a recycled child row reports
        // the category it currently shows.
        categoryChildHolder.title_Child.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (categoryInterfaceClick != null) {
                    categoryInterfaceClick.chooseCategory(category);
                }
            }
        });

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public void onGroupCollapsed(int groupPosition) {
        super.onGroupCollapsed(groupPosition);
    }

    @Override
    public void onGroupExpanded(int groupPosition) {
        super.onGroupExpanded(groupPosition);
    }

    /**
     * Finds the static field named resName in the generated R.drawable class by reflection and
     * reads its int id. Any failure, such as no field by that name, prints the trace and falls
     * back to img_default. For example, "ic_arrow_up_black" gives the id of
     * R.drawable.ic_arrow_up_black.
     */
    private static int getResId(String resName) {
        int drawableResourceId;
        Class<R.drawable> res = R.drawable.class;
        try {
            Field idField = res.getDeclaredField(resName);
            drawableResourceId = idField.getInt(idField);
        } catch (Exception e) {
            e.printStackTrace();
            drawableResourceId = R.drawable.img_default;
        }
        return drawableResourceId;
    }

    /**
     * Implemented by whoever builds the adapter, to receive the Category picked from either a
     * group row or a child row.
     */
    public interface CategoryInterfaceClick {
        void chooseCategory(Category category);
    }

    private class CategoryParentHolder {
        TextView title_header;
        ImageView iconExpandView;
        ImageView categoryIcon;

        CategoryParentHolder(View v) {
            title_header = (TextView) v.findViewById(R.id.tv_category_name);
            iconExpandView = (ImageView) v.findViewById(R.id.iv_expand_group);
            categoryIcon = (ImageView) v.findViewById(R.id.iv_category_icon);
        }
    }

    private class CategoryChildHolder {
        TextView title_Child;

        CategoryChildHolder(View v) {
            title_Child = (TextView) v.findViewById(R.id.lblListItem);
        }
    }
}
