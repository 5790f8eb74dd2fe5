/*
 * Shows a grid of AlbumItem entries, each row with its thumbnail, name, date and duration.
 * newInstance packs the list into the fragment's arguments, and onCreateView reads it back into
 * the items field. The inner adapter and the click listener both read that field. A click hands
 * the whole list and the clicked position to the hosting activity. That activity must implement
 * ImageSelectListener, or the cast in the listener throws ClassCastException at click time.
 */
package com.rentevio.smartclass.student.album;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.rentevio.jqkjnet.student.R;

import java.util.ArrayList;

/**
 * A grid of class files: thumbnail, name, date and duration. A click goes to the activity's
 * ImageSelectListener.
 */
public class AlbumFragment extends Fragment {

    /**
     * Set in onCreateView before the adapter is attached, so getCount and getView can rely on it.
     */
    private ArrayList<AlbumItem> items;

    /**
     * The list goes into the arguments Bundle as a Serializable, which is why AlbumItem implements
     * Serializable; the framework keeps arguments when it re-creates the fragment.
     */
    public static AlbumFragment newInstance(ArrayList<AlbumItem> items) {
        final Bundle args = new Bundle();
        args.putSerializable("items", items);
        final AlbumFragment fragment = new AlbumFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    @SuppressWarnings("unchecked")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Read again on every view creation. It works only for fragments built through
        // newInstance, since without arguments getArguments() returns null and this line throws.
        items = (ArrayList<AlbumItem>) getArguments().getSerializable("items");
        // The layout's root view must be a GridView, because the inflated view is cast to one
        // directly.
        final GridView grid = (GridView) inflater.inflate(R.layout.student_fragment_album, container, false);
        grid.setAdapter(new AlbumAdapter());
        // getActivity() is resolved at click time, so the current host activity receives the
        // click.
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ((ImageSelectListener) getActivity()).onItemClick(items, position);
            }
        });
        return grid;
    }

    /**
     * Adapter over the items field; an item's id is simply its position.
     */
    private class AlbumAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses the view the GridView recycles, and inflates student_item_album only when
            // there is none.
            final View view = convertView != null ? convertView
                    : LayoutInflater.from(parent.getContext()).inflate(R.layout.student_item_album, parent, false);
            final AlbumItem item = items.get(position);
            // Glide is bound to the fragment's lifecycle. Every field of the row is set here, so a
            // recycled row never keeps the previous item's image or text.
            Glide.with(AlbumFragment.this).load(item.thumbnailUrl).into((ImageView) view.findViewById(R.id.thumbnail));
            ((TextView) view.findViewById(R.id.name)).setText(item.name);
            ((TextView) view.findViewById(R.id.date)).setText(item.dateTime);
            ((TextView) view.findViewById(R.id.duration)).setText(item.duration);
            return view;
        }
    }
}
