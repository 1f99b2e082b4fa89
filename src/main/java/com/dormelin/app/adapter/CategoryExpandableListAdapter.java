/*
 * Shows categories as a two-level expandable list, where each group is a Category taken from a
 * SparseArray and its children come from that category's getChildren list. The list widget asks
 * for counts and items by position. getGroupView and getChildView inflate a row or reuse one,
 * keeping its views in a small holder object stored in the view tag. Both kinds of row print the
 * cleaned name with its count, and a tap on the title passes that category to the
 * CategoryInterfaceClick listener given at construction.
 */
package com.dormelin.app.adapter;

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
    /**
     * Groups are read with get(groupPosition), so the keys act as positions and must run from 0 to
     * size()-1; a missing key gives null, which getChildrenCount and getGroupView then call
     * methods on.
     */
    private SparseArray<Category> categoryArrayList;
    private Context mContext;
    private CategoryInterfaceClick categoryInterfaceClick;

    /**
     * Callback for a tapped group or child title; the adapter checks it for null before each call,
     * so it may be passed as null.
     */
    public interface CategoryInterfaceClick {
        public void chooseCategory(Category category);

    }

    public CategoryExpandableListAdapter(Context context, SparseArray<Category> arrayList, CategoryInterfaceClick listener) {
        this.mContext = context;
        this.categoryArrayList = arrayList;
        this.categoryInterfaceClick = listener;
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
        return categoryArrayList.get(groupPosition).getChildren().size();
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return categoryArrayList.get(groupPosition).getChildren().get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Only childPosition is returned, so ids repeat across groups: the first child of every
        // group has id 0.
        return childPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        final CategoryParentHolder categoryParentHolder;
        // A null convertView means there is no row to recycle, so a new one is inflated and its
        // holder is stored in the tag; otherwise the tag gives back the holder without more
        // findViewById calls.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) this.mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.item_list_category_group, null);

            categoryParentHolder = new CategoryParentHolder(convertView);
            convertView.setTag(categoryParentHolder);
        } else
            categoryParentHolder = (CategoryParentHolder) convertView.getTag();
        final Category category = (Category) getGroup(groupPosition);
        // Names are lowercased and "&amp;" is turned back into "&" before capsFirst, e.g. "ROCK
        // &amp; POP" becomes "rock & pop" before capitalising, then " (12)" is appended from
        // getCount().
        categoryParentHolder.title_header.setText(AppFunction.capsFirst(category.getName().toLowerCase().replace("&amp;", "&")) +
                " (" + category.getCount() + ")");
        // The arrow shows only for categories flagged as having children, and isExpanded then
        // picks its direction; for example, an open group shows ic_arrow_up_black.
        if (category.isHaschildren())
            categoryParentHolder.iconExpandView.setVisibility(View.VISIBLE);
        else categoryParentHolder.iconExpandView.setVisibility(View.GONE);

        if (isExpanded) {
            categoryParentHolder.iconExpandView.setImageResource(R.drawable.ic_arrow_up_black);
        } else {
            categoryParentHolder.iconExpandView.setImageResource(R.drawable.ic_arrow_down_black);
        }

        // The listener is set anew on each bind, so a recycled row reports its current category
        // and not the one it showed before; it sits on the title text only.
        categoryParentHolder.title_header.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (categoryInterfaceClick != null)
                    categoryInterfaceClick.chooseCategory(category);
            }
        });


        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup viewGroup) {
        final CategoryChildHolder categoryChildHolder;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) this.mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.item_list_category_child, null);

            categoryChildHolder = new CategoryChildHolder(convertView);
            convertView.setTag(categoryChildHolder);
        } else {
            categoryChildHolder = (CategoryChildHolder) convertView.getTag();
        }
        // Children are the same Category type, so they get the same name cleaning and show their
        // own count.
        final Category category = (Category) getChild(groupPosition, childPosition);

        categoryChildHolder.title_Child.setText(AppFunction.capsFirst(category.getName().toLowerCase().replace("&amp;", "&")) +
                " (" + category.getCount() + ")");
        categoryChildHolder.title_Child.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (categoryInterfaceClick != null)
                    categoryInterfaceClick.chooseCategory(category);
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
        // Returning true lets the list treat child rows as selectable.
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
     * Holds the views of a group row, found once when the row is inflated.
     */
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

    /**
     * Holds the single title view of a child row.
     */
    private class CategoryChildHolder {
        TextView title_Child;

        CategoryChildHolder(View v) {
            title_Child = (TextView) v.findViewById(R.id.lblListItem);
        }
    }

    /**
     * Looks up a drawable id by field name through reflection on R.drawable, and falls back to
     * img_default if no field has that name or reading it fails; getInt ignores its argument for a
     * static field.
     */
    private static int getResId(String resName) {
        Class<R.drawable> res = R.drawable.class;
        int resId = R.drawable.img_default;

        try {
            Field idField = res.getDeclaredField(resName);
            resId = idField.getInt(idField);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return resId;
    }
}
