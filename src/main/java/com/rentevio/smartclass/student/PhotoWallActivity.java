/*
 * Pages through the image URLs given in the "urls" extra. Each page gets a new ImageView, loaded
 * by Glide when the pager asks for it and removed when the pager releases it. The pager opens at
 * the "index" extra, or at the first image if that extra is absent.
 */
package com.rentevio.smartclass.student;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.rentevio.jqkjnet.student.R;

/**
 * Shows the images of the "urls" extra one at a time, starting at "index"; swipe to move.
 */
public class PhotoWallActivity extends WakeableActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.student_activity_photo_wall);
        final String[] urls = getIntent().getStringArrayExtra("urls");
        ViewPager pager = findViewById(R.id.photo_pager);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return urls.length;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // Each page object is its own ImageView, so identity is the match.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                ImageView image = new ImageView(container.getContext());
                Glide.with(PhotoWallActivity.this).load(urls[position]).into(image);
                container.addView(image);
                return image;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        // Set after the adapter, because the pager needs the count to place the current item.
        pager.setCurrentItem(getIntent().getIntExtra("index", 0));
    }
}
