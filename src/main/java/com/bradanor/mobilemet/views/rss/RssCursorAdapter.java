/*
 * Binds rows of an RSS item cursor to list rows. newView inflates a row and caches its title,
 * description, timestamp and icon views in a ViewHolder tag, and bindView fills those views from
 * the cursor's title, description, date and icon columns. Dates are read as UTC "yyyy-MM-dd
 * HH:mm:ss" strings by one shared formatter and shown as relative time. A row's icon comes from
 * its URL through Glide with both caches off, or from a local file when the row has no URL and
 * local icons are enabled.
 */
package com.bradanor.mobilemet.views.rss;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;

import com.sybemex.forecastsdk.utils.Logger;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.wsil.android.weather.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

class RssCursorAdapter extends CursorAdapter
{
    /**
     * Kept from the constructor; newView inflates and logs with this context rather than its own
     * parameter.
     */
    Context context;

    /**
     * File path read by Drawable.createFromPath, used only when useLocalIcon is true and a row has
     * no icon URL.
     */
    final String iconPath;
    final boolean useLocalIcon;

    public RssCursorAdapter(Context context, Cursor cursor, String iconPath, boolean useLocalIcon)
    {
        super(context, cursor, 0);
        this.context = context;

        // One formatter serves every bindView call; SimpleDateFormat is not thread-safe, so it
        // must only be used on the thread that binds rows.
        dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Stored timestamps are read as UTC instants, so the relative text is correct in any
        // device time zone.
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        this.iconPath = iconPath;
        this.useLocalIcon = useLocalIcon;
    }


    /**
     * @param context activity/context to check
     * @return true if context is valid for calling glide, false otherwise
     */
    public static boolean isValidContextForGlide(final Context context) {
        if (context == null) {
            return false;
        }
        // Only an Activity can be destroyed or finishing; other contexts, such as the application
        // context, pass without further checks.
        if (context instanceof Activity) {
            final Activity activity = (Activity) context;
            if (activity.isDestroyed() || activity.isFinishing()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor)
    {
        // The tag is set in newView, so every view passed here must have been created by newView.
        ViewHolder holder = (ViewHolder)view.getTag();

        holder.titleView.setText(cursor.getString(cursor.getColumnIndexOrThrow("title")));

        // findViewById returns null when the row layout has no txtDescription view, so the
        // description is skipped then.
        if (holder.descriptionView != null)
        {
            holder.descriptionView.setText(cursor.getString(cursor.getColumnIndexOrThrow("description")));
        }

        try
        {
            Date date = dateFormat.parse(cursor.getString(cursor.getColumnIndexOrThrow("date")));

            // With minute resolution and a one-week transition, a recent item reads like "5
            // minutes ago, 10:15", while an item older than a week shows an absolute date.
            holder.timeView.setText(DateUtils.getRelativeDateTimeString(
                context,
                date.getTime(),
                DateUtils.MINUTE_IN_MILLIS,
                DateUtils.WEEK_IN_MILLIS,
                0)
            );
        }
        catch (ParseException e)
        {
            // On an unparseable date, timeView is emptied, so a reused row shows no other item's
            // time.
            holder.timeView.setText("");
            e.printStackTrace();
        }

        String iconUrl = cursor.getString(cursor.getColumnIndexOrThrow("icon"));

        // Both a null and an empty icon value mean the row has no remote icon.
        if (iconUrl == null || iconUrl.length() == 0)
        {
            // See if we have a local icon that is being used instead
            if (useLocalIcon)
            {
                // createFromPath returns null for a missing or undecodable file, which clears the
                // image. useLocalIcon is fixed per adapter, so this branch never sees a row hidden
                // by the GONE branch.
                Drawable iconDrawable = Drawable.createFromPath(iconPath);
                holder.iconView.setImageDrawable(iconDrawable);
            }
            else
            {
                holder.iconView.setVisibility(View.GONE);
            }

            return;
        }

        // A recycled row may have been hidden by the GONE branch, so visibility is restored before
        // loading.
        holder.iconView.setVisibility(View.VISIBLE);
        if (isValidContextForGlide(context)) {

            // Skipping the memory and disk caches makes each bind fetch the icon URL again.
            Glide.with(context)
                    .load(iconUrl)
                    .apply(RequestOptions.skipMemoryCacheOf(true))
                    .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE))
                    .into(holder.iconView);

        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent)
    {
        Logger.dLog("NewsAdapter", String.format("newView %d", cursor.getPosition()), this.context);

        View view = LayoutInflater.from(this.context).inflate(R.layout.tablet_categories_view_item, parent, false);

        ViewHolder holder = new ViewHolder();

        holder.titleView = (TextView) view.findViewById(R.id.txtTitle);
        holder.descriptionView = (TextView) view.findViewById(R.id.txtDescription);
        holder.timeView = (TextView) view.findViewById(R.id.txtTimestamp);
        holder.iconView = (ImageView) view.findViewById(R.id.imageView);

        cursor.getPosition();

        view.setTag(holder);

        return view;
    }

    /**
     * Holds the row's child views so bindView does not call findViewById on every bind.
     */
    static class ViewHolder
    {
        TextView titleView;
        TextView descriptionView;
        TextView timeView;
        ImageView iconView;
    }

    final SimpleDateFormat dateFormat;
}
