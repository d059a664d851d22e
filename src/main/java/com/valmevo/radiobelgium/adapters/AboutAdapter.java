/*
 * Shows an about screen as a list whose first row is a header with the app's version name,
 * followed by one row per SocialOption with its icon and title. Every position after the header is
 * shifted by one, so position 1 maps to the first social option. Both getItem and getView apply
 * that offset. Each row view is inflated fresh from its own layout.
 */
package com.valmevo.radiobelgium.adapters;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.valmevo.radiobelgium.R;

import java.util.List;

public class AboutAdapter extends BaseAdapter {
    Context context;
    List<SocialOption> socialOptions;

    public AboutAdapter(Context context, List<SocialOption> socialOptions) {
        this.context = context;
        this.socialOptions = socialOptions;
    }

    @Override
    public int getCount() {
        // The extra row is the header, so three social options give a count of 4.
        return socialOptions.size() + 1;
    }

    @Override
    public Object getItem(int i) {
        // The header at position 0 has no data item and returns null; later positions step back
        // one, so position 2 returns socialOptions element 1.
        return i == 0 ? null : socialOptions.get(i - 1);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View convertView, final ViewGroup viewGroup) {
        // convertView is ignored, so every call inflates a new header or social row.
        if (i == 0) {
            View headerView = LayoutInflater.from(context).inflate(R.layout.list_item_about_header, viewGroup, false);
            // setOnClickListener marks the view clickable even with a null listener, so taps on
            // the header are taken by the header view itself.
            headerView.setOnClickListener(null);
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo;
            // Keeps its initial value when the package lookup below throws, because the exception
            // is swallowed.
            String version = "";
            try {
                // Looks up the app's own package with no extra flags, only to read its version
                // name.
                packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
                version = packageInfo.versionName;
            } catch (PackageManager.NameNotFoundException ignored) {

            }

            TextView versionTextView = headerView.findViewById(R.id.text_view_list_item_about_header_version);
            versionTextView.setText(version);
            return headerView;
        }
        View itemView = LayoutInflater.from(context).inflate(R.layout.list_item_about_social, viewGroup, false);

        // getItem already subtracts the header row, so i here is a list position, not a
        // socialOptions index.
        SocialOption socialOption = (SocialOption) getItem(i);
        ImageView socialImageView = itemView.findViewById(R.id.image_view_list_item_about_social);
        socialImageView.setImageDrawable(ContextCompat.getDrawable(context, socialOption.iconResId));
        TextView socialTextView = itemView.findViewById(R.id.text_view_list_item_about_social);
        socialTextView.setText(context.getString(socialOption.titleResId));

        return itemView;
    }

    /**
     * Pairs an icon and a title, both given as resource ids, with a Runnable for the row's tap
     * action. The fields are public and are set once by the constructor.
     */
    public static class SocialOption {
        public int iconResId;
        public int titleResId;
        public Runnable onClick;

        public SocialOption(int iconResId, int titleResId, Runnable onClick) {
            this.iconResId = iconResId;
            this.titleResId = titleResId;
            this.onClick = onClick;
        }
    }
}
