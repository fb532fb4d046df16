/*
 * Binds a list of Category entries to the rows of a RecyclerView laid out by a
 * StaggeredGridLayoutManager, alternating small and big row types by position. The type from
 * getItemViewType reaches onCreateViewHolder as viewType, and a one-shot pre-draw listener
 * captures it to set each new row's width and, for small rows, a margin. The listener then asks
 * the layout manager to recompute span assignments. Binding loads the thumbnail with Picasso and
 * sets the name, and a row click reports the Category at the holder's adapter position to the
 * registered listener.
 */
package com.evtedor.arosiring.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.evtedor.arosiring.Entities.Category;
import com.evtedor.arosiring.R;
import com.evtedor.arosiring.Views.RoundedImageView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class CategoryAdapter extends RecyclerView.Adapter<CategoryAdapter.CategoryViewHolder> {

    public static final String TAG = CategoryViewHolder.class.getSimpleName();

    private static final int TYPE_BIG = 0;
    private static final int TYPE_SMALL = 1;

    private LayoutInflater mInflater;

    private Context mContext;

    private ArrayList<Category> mCategories;

    /**
     * mode and index are scratch values that every getItemViewType call overwrites, so they carry
     * nothing between calls.
     */
    private int mode = 0;
    private int index = 0;
    /**
     * A 0/1 toggle shared by every small row. It flips each time a small row's pre-draw listener
     * runs, so a row's margin side follows the order in which rows are first drawn, not their
     * positions.
     */
    private int leftMargin = 0;

    /**
     * Stays null until setOnItemClickListener is called; until then row clicks do nothing.
     */
    private OnItemClickListener listener;

    public CategoryAdapter(Context context, ArrayList<Category> categories) {

        mCategories = categories;
        mContext = context;

        mInflater = LayoutInflater.from(context);

    }

    @Override
    public CategoryViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {

        // Inflating against parent with attachToRoot false gives the view layout params built by
        // the RecyclerView without attaching it; the instanceof check in the listener depends on
        // them.
        final View view = mInflater.inflate(R.layout.list_row_category, parent, false);

        final ViewTreeObserver observer = view.getViewTreeObserver();
        // The listener runs just before the view's first draw, once it has grid layout params. It
        // removes itself, so sizing happens once per created view and not on each bind.
        observer.addOnPreDrawListener(
                new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {

                        ViewGroup.LayoutParams params = view.getLayoutParams();
                        // With any other params type, nothing is changed, but the listener is
                        // still removed below.
                        if (params instanceof StaggeredGridLayoutManager.LayoutParams) {

                            StaggeredGridLayoutManager.LayoutParams p =
                                    (StaggeredGridLayoutManager.LayoutParams) params;

                            // getDimension returns pixels as a float, and the cast drops the
                            // fraction.
                            int margin = (int) mContext.getResources().getDimension(R.dimen.category_margin);
                            int width = (int) mContext.getResources().getDimension(R.dimen.category_width);

                            // Both types get the same fixed width and no full span; only small
                            // rows get a margin.
                            switch (viewType) {
                                case TYPE_BIG:
                                    p.setFullSpan(false);
                                    p.width = width;

                                    break;
                                case TYPE_SMALL:
                                    p.setFullSpan(false);
                                    p.width = width;

                                    // Small items alternate between a right and a left margin
                                    if (leftMargin == 0) {
                                        p.rightMargin = margin;
                                        leftMargin = 1;
                                    }
                                    else {
                                        p.leftMargin = margin;
                                        leftMargin = 0;
                                    }

                                    break;
                            }

                            // Reassigning the params requests a new layout so the width and margin
                            // take effect.
                            view.setLayoutParams(p);

                            StaggeredGridLayoutManager sgl =
                                    (StaggeredGridLayoutManager) ((RecyclerView) parent).getLayoutManager();
                            // The item's size changed after the manager placed it, so its span
                            // assignments are recomputed.
                            sgl.invalidateSpanAssignments();

                        }

                        view.getViewTreeObserver().removeOnPreDrawListener(this);
                        // Returning true lets the current draw go ahead with the new params.
                        return true;
                    }
                });

        return new CategoryViewHolder(view);

    }

    @Override
    public void onBindViewHolder(CategoryViewHolder holder, int position) {

        // position indexes mCategories directly, so the list must match what the adapter was last
        // notified of.
        setupValues(mCategories.get(position), holder);

    }

    /**
     * The type follows from the position alone, in whatever order it is asked: position 0 small,
     * 1–2 big, 3–4 small, 5–6 big.
     */
    @Override
    public int getItemViewType(int position) {

        // The first item is small; afterwards the type switches every second item
        if (position == 0) {
            mode = TYPE_SMALL;
        }
        else {
            index = position - 1;
            if ((index / 2) % 2 == 0) {
                mode = TYPE_BIG;
            }
            else {
                mode = TYPE_SMALL;
            }
        }

        return mode;

    }

    @Override
    public int getItemCount() {
        return mCategories.size();
    }

    public class CategoryViewHolder extends RecyclerView.ViewHolder {

        private TextView mTitle_category;
        private RoundedImageView mIcon_category;

        public CategoryViewHolder(View itemView) {
            super(itemView);

            mIcon_category = itemView.findViewById(R.id.mIcon_category);
            mTitle_category = itemView.findViewById(R.id.mTitle_category);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    int position = getAdapterPosition();

                    if (listener != null) {
                        listener.onItemClick(mCategories.get(position));
                    }

                }
            });

        }
    }

    private void setupValues(Category category, CategoryViewHolder holder) {

        // For the category whose name matches the my_downloded string, the thumbnail holds a
        // drawable resource id in text form; parseInt throws if it is not numeric.
        if (category.getName().equals(mContext.getString(R.string.my_downloded))) {

            Picasso.with(mContext).load(
                    Integer.parseInt(category.getThumbnail()))
                    .placeholder(R.drawable.thumbnail)
                    .error(R.drawable.thumbnail)
                    .into(holder.mIcon_category);

        }
        else {

            // For every other category, the thumbnail is a path appended to a fixed base URL. The
            // placeholder shows while loading, and the error image shows if the load fails.
            Picasso.with(mContext).load(
                    "http://images.example/" + category.getThumbnail())
                    .placeholder(R.drawable.thumbnail)
                    .error(R.drawable.thumbnail)
                    .into(holder.mIcon_category);

        }

        holder.mTitle_category.setText(category.getName());

    }

    public interface OnItemClickListener {
        void onItemClick(Category category);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

}
