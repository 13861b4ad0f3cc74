/*
 * Builds one plain TextView row per string of R.array.drawer_rows and forwards taps to the
 * listener given at construction. Both the row count and each row's text come from that array, so
 * the position a listener receives is the array index. Reordering the array therefore changes
 * which action each position triggers in the listener.
 */
package v4;

import android.content.res.Resources;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import de.quataro.android.ssp.R;

/**
 * Zeilen der Navigationsleiste: Prognose, Meldungen, Einstellungen, Tutorial, Demofahrt, Hilfe,
 * Über. Ein Klick meldet die Position an den Zuhörer.
 */
public class DrawerAdapter extends RecyclerView.Adapter<DrawerAdapter.RowHolder> {

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    static class RowHolder extends RecyclerView.ViewHolder {
        RowHolder(TextView v) {
            super(v);
        }
    }

    private final OnItemClickListener listener;
    private final String[] rows;

    public DrawerAdapter(OnItemClickListener listener, Resources resources) {
        this.listener = listener;
        this.rows = resources.getStringArray(R.array.drawer_rows);
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        TextView v = new TextView(parent.getContext());
        v.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        v.setTextColor(Color.WHITE);
        // This padding is in raw pixels, unlike the text size, which is in sp.
        v.setPadding(48, 24, 48, 24);
        return new RowHolder(v);
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        ((TextView) holder.itemView).setText(rows[position]);
        // The position is read at click time through getAdapterPosition rather than taken from
        // this bind, so it follows moved rows. It is RecyclerView.NO_POSITION (-1) while the row
        // is being removed.
        holder.itemView.setOnClickListener(v -> listener.onItemClick(v, holder.getAdapterPosition()));
    }

    @Override
    public int getItemCount() {
        return rows.length;
    }
}
