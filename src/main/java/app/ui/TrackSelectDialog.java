/*
 * Builds a dialog listing the stored tracks that are not embedded, with a checkbox on each row,
 * for choosing tracks. The dialog owns a selected array parallel to its tracks list: the adapter
 * reads it to draw checkboxes, and the row and button listeners change it and refresh the adapter.
 * Both dialog buttons go to the caller's listener, which tells them apart by its which argument
 * and can read selected and tracks.
 */
package app.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.evmerex.tabaccomapp.R;

import java.util.ArrayList;
import java.util.List;

import app.tracks.TrackDatabase;
import tracking.TrackSession;

public class TrackSelectDialog extends AlertDialog {
    public final TrackListAdapter adapter;
    public final ArrayList<TrackSession> tracks;
    /**
     * Holds one flag per entry of tracks, in the same order, filled in the constructor once tracks
     * is filtered.
     */
    public boolean[] selected = null;

    public static class TrackListAdapter extends BaseAdapter {
        /**
         * Back reference used only to read the dialog's selected flags in getView.
         */
        public TrackSelectDialog dialog;
        public final LayoutInflater inflater;
        public final ArrayList<TrackSession> tracks;

        public static class ViewHolder {
            public CheckBox checkBox;
            public TextView descriptionView;
            public TextView nameView;

            public ViewHolder() {
            }
        }

        public TrackListAdapter(Context context, ArrayList<TrackSession> arrayList, TrackSelectDialog trackSelectDialog) {
            this.tracks = arrayList;
            this.dialog = trackSelectDialog;
            this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override // android.widget.Adapter
        public int getCount() {
            return this.tracks.size();
        }

        @Override // android.widget.Adapter
        public Object getItem(int i) {
            return this.tracks.get(i);
        }

        @Override // android.widget.Adapter
        public long getItemId(int i) {
            // The row id is the track's own id, the same value the constructor compares with
            // selectedTimestamp.
            return this.tracks.get(i).id;
        }

        @Override // android.widget.BaseAdapter, android.widget.Adapter
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder viewHolder;
            // Recycled rows reuse their ViewHolder from the tag, so the three findViewById lookups
            // happen only when a row is first inflated.
            if (view == null) {
                view = this.inflater.inflate(R.layout.track_list_row, viewGroup, false);
                viewHolder = new ViewHolder();
                viewHolder.checkBox = view.findViewById(R.id.checkBoxTrackListRow);
                viewHolder.nameView = view.findViewById(R.id.textViewTrackListRowName);
                viewHolder.descriptionView = view.findViewById(R.id.textViewTrackListRowDescription);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }
            TrackSession trackSession = this.tracks.get(i);
            viewHolder.descriptionView.setText(trackSession.notes);
            viewHolder.nameView.setText(trackSession.name);
            viewHolder.checkBox.setChecked(this.dialog.selected[i]);
            // The checkbox is made non-clickable so taps reach the list row, whose
            // ItemClickListener toggles the flag.
            viewHolder.checkBox.setClickable(false);
            return view;
        }
    }

    @SuppressLint({"InflateParams"})
    public TrackSelectDialog(Context context, TrackDatabase trackDatabase, long selectedTimestamp, DialogInterface.OnClickListener onClickListener) {
        super(context);
        List<TrackSession> tracks2 = trackDatabase.getTracks();
        this.tracks = new ArrayList<>(tracks2.size());
        // Embedded tracks are left out, so positions here do not match positions in the database
        // list.
        for (TrackSession trackSession : tracks2) {
            if (!trackSession.embedded) {
                this.tracks.add(trackSession);
            }
        }
        this.selected = new boolean[this.tracks.size()];
        for (int i = 0; i < this.tracks.size(); i++) {
            // Rows whose id equals selectedTimestamp start checked and every other row starts
            // unchecked; if none matches, nothing is preselected.
            if (this.tracks.get(i).id == selectedTimestamp) {
                this.selected[i] = true;
            } else {
                this.selected[i] = false;
            }
        }
        setTitle(R.string.share_select_track_dialog_title);
        View inflate = getLayoutInflater().inflate(R.layout.dialog_upload_select, (ViewGroup) null);
        setView(inflate);
        ListView listView = inflate.findViewById(R.id.listViewUploadSelectDialog);
        // The adapter is created after selected is filled, because getView reads selected[i] for
        // each row.
        this.adapter = new TrackListAdapter(context, this.tracks, this);
        listView.setAdapter(this.adapter);
        listView.setOnItemClickListener(new ItemClickListener(this, 0));
        inflate.findViewById(R.id.buttonDialogUploadSelectAll).setOnClickListener(new ActionClickListener(this, 0));
        inflate.findViewById(R.id.buttonDialogUploadUnselectAll).setOnClickListener(new UnselectCheckboxForgotClickListener(this, 0));
        // Both buttons share the one listener supplied by the caller.
        setButton(DialogInterface.BUTTON_POSITIVE, context.getString(android.R.string.ok), onClickListener);
        setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(android.R.string.cancel), onClickListener);
    }
}
